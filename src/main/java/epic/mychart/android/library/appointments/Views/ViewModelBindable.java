/*
 * Declares the one call through which a list row view receives the ListItemViewModel it shows.
 */
package epic.mychart.android.library.appointments.Views;

import epic.mychart.android.library.appointments.ViewModels.ListItemViewModel;

/**
 * A list row view that is bound to a list item view model.
 */
public interface ViewModelBindable {
    void setViewModel(ListItemViewModel viewModel);
}
