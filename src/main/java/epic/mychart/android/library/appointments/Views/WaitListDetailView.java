/*
 * A future-appointment detail row that, when bound to an `AppointmentWaitListViewModel`, also
 * toggles the wait list each time its button is clicked. It remembers the wait-list view model in
 * `setViewModel` and uses it in `onButtonClick`, after the base click handling has run.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.AppointmentWaitListViewModel;
import epic.mychart.android.library.appointments.ViewModels.FutureDetailItemViewModel;

/**
 * Detail view for wait list
 */
public class WaitListDetailView extends FutureDetailItemView {
    /**
     * Set only when `setViewModel` receives a wait-list view model; while it is null, button
     * clicks do just the base handling.
     */
    private AppointmentWaitListViewModel waitListViewModel;

    @Keep
    public WaitListDetailView(Context context) {
        super(context);
    }

    @Override
    protected void onButtonClick() {
        // The base click behavior runs before the wait-list toggle.
        super.onButtonClick();
        if(waitListViewModel != null) {
            waitListViewModel.toggleWaitList();
        }
    }

    @Override
    public void setViewModel(FutureDetailItemViewModel viewModel) {
        super.setViewModel(viewModel);
        // Other view model types are still passed to the base view, but they do not change this
        // field.
        if (viewModel instanceof AppointmentWaitListViewModel) {
            waitListViewModel = (AppointmentWaitListViewModel) viewModel;
        }
    }

    public WaitListDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaitListDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
