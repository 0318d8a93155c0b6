/*
 * A future-appointment detail row whose button also confirms the appointment. setViewModel keeps
 * the model when it is a ConfirmAppointmentViewModel, and onButtonClick runs the base click
 * handling before calling confirm on it.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.ViewModels.ConfirmAppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.VisitStateListener;

/// <summary>
/// This class is a custom view that is based on FutureDetailItemView.
/// </summary>
public class ConfirmationDetailView extends FutureDetailItemView {

    /**
     * Null until setViewModel receives a ConfirmAppointmentViewModel. Clicks before then run only
     * the base handling.
     */
    private ConfirmAppointmentViewModel confirmViewModel;

    @Keep
    public ConfirmationDetailView(Context context) {
        super(context);
    }

    public ConfirmationDetailView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfirmationDetailView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onButtonClick() {
        super.onButtonClick();
        if (confirmViewModel != null) {
            confirmViewModel.confirm();
        }
    }

    @Override
    public void setViewModel(VisitStateListener viewModel) {
        // The base class binds the model first, whatever its type; only the typed reference is
        // specific to this class.
        super.setViewModel(viewModel);
        if (viewModel instanceof ConfirmAppointmentViewModel) {
            confirmViewModel = (ConfirmAppointmentViewModel) viewModel;
        }
    }

}
