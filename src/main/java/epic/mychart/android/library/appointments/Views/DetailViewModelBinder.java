package epic.mychart.android.library.appointments.Views;

import epic.mychart.android.library.appointments.ViewModels.ViewModelBinder;

/**
 * Interface definition for a callback that will be called when binding a view to the ViewModel.
 */
public interface DetailViewModelBinder {
    /**
     * Called when the view needs to be bound to a ViewModel.
     * @param viewModel The ViewModel used to populate the view.
     */
    void setViewModel(ViewModelBinder viewModel);
}
