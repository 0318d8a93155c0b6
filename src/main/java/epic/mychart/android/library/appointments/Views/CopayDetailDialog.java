package epic.mychart.android.library.appointments.Views;

import android.view.View;

import com.brivitra.patientengagement.core.mvvmObserver.IPEEventInfoListener;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.ViewModels.CompositeCopayViewModel;
import epic.mychart.android.library.appointments.ViewModels.CopayDetailViewModel;

/**
 * Dialog to choose an appointment with a copay to view information about that copay
 */
public class CopayDetailDialog extends AppointmentSelectionDialog<CopayDetailViewModel, CompositeCopayViewModel> {
    /**
     * Listener used to notify the caller when a particular appointment is selected
     */
    public interface CopayDetailListener extends DismissListener {
        /**
         * Called when an appointment is selected.
         */
        void onAppointmentSelected(Appointment appointment);
    }

    /**
     * Held directly, not saved in arguments, so it is null after the fragment is recreated unless
     * setListener is called again.
     */
    private CopayDetailListener listener;

    /**
     * Basic initializer
     */
    public CopayDetailDialog() {
        super(new CompositeCopayViewModel());
    }

    /**
     * Get a new instance of a CopayDetailDialog
     */
    public static CopayDetailDialog newInstance(Appointment appointment, CopayDetailListener listener) {
        CopayDetailDialog dialog = new CopayDetailDialog();
        dialog.setArguments(createArguments(appointment));
        // The listener is assigned after arguments are set but before the dialog is shown, so it
        // is in place when bindViewModel runs.
        dialog.listener = listener;
        return dialog;
    }

    @Override
    protected DismissListener getDismissListener() {
        return listener;
    }

    @Override
    protected View createRowView(CopayDetailViewModel rowViewModel) {
        CopayDetailView rowView = new CopayDetailView(getContext());
        rowView.setCopayDetailViewModel(rowViewModel);
        return rowView;
    }

    @Override
    protected void bindViewModel(CompositeCopayViewModel viewModel) {
        // The base binding releases earlier bindings first, so this event listener must be added
        // after it or it would be released.
        super.bindViewModel(viewModel);

        viewModel.copayEvents.addEventListener(this, new IPEEventInfoListener<CopayDetailDialog, Appointment>() {
            @Override
            public void onEvent(CopayDetailDialog sender, Appointment newValue) {
                // Selection events with no appointment, or when no listener is set, are dropped.
                if (listener != null && newValue != null) {
                    listener.onAppointmentSelected(newValue);
                }
            }
        });
    }

    /**
     * Adds the specified listener
     * @param listener is the listener to add
     */
    public void setListener(CopayDetailListener listener) {
        this.listener = listener;
    }
}
