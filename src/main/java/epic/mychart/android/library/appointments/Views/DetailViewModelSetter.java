package epic.mychart.android.library.appointments.Views;

import epic.mychart.android.library.appointments.ViewModels.VisitStateListener;

/**
 * Interface definition for a callback that will be called when populating a view with data.
 */
public interface DetailViewModelSetter {

    /**
     * Called when the view needs to be populated with data.
     * @param visitState The view model used to populate the view.
     */
    void setViewModel(VisitStateListener visitState);
}
