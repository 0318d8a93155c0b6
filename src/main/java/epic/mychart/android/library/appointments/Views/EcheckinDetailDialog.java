package epic.mychart.android.library.appointments.Views;

import android.view.View;

import com.brivitra.patientengagement.core.mvvmObserver.IPEEventInfoListener;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.ViewModels.EcheckinDetailViewModel;
import epic.mychart.android.library.appointments.ViewModels.EcheckinSelectionViewModel;

/**
 * Dialog to choose an appointment with echeckin to view detail information
 */
public class EcheckinDetailDialog extends AppointmentSelectionDialog<EcheckinDetailViewModel, EcheckinSelectionViewModel> {
    /**
     * Listener to notify the EcheckinDetailDialog caller when various events have taken place.
     */
    public interface EcheckinDetailListener extends DismissListener {
        /**
         * Called when particular appointment detail is selected or tapped
         */
        void onViewDetails(Appointment appointment);

        /**
         * Called when the check in button is selected or tapped
         */
        void onCheckIn(Appointment appointment);
    }

    /**
     * Held directly, not saved in arguments, so it is null after the fragment is recreated unless
     * setListener is called again.
     */
    private EcheckinDetailListener listener;

    /**
     * Basic initializer
     */
    public EcheckinDetailDialog() {
        super(new EcheckinSelectionViewModel());
    }

    /**
     * Returns a new instance of EcheckinDetailDialog
     */
    public static EcheckinDetailDialog newInstance(Appointment appointment, EcheckinDetailListener listener) {
        EcheckinDetailDialog dialog = new EcheckinDetailDialog();
        dialog.setArguments(createArguments(appointment));
        dialog.listener = listener;
        return dialog;
    }

    @Override
    protected DismissListener getDismissListener() {
        return listener;
    }

    @Override
    protected View createRowView(EcheckinDetailViewModel rowViewModel) {
        EcheckinDetailView rowView = new EcheckinDetailView(getContext());
        rowView.setViewModel(rowViewModel);
        return rowView;
    }

    @Override
    protected void bindViewModel(EcheckinSelectionViewModel viewModel) {
        // The base binding releases earlier bindings first, so the event listeners below must be
        // added after it.
        super.bindViewModel(viewModel);

        // Appointments whose echeckin is not started lead to the details screen.
        viewModel.notStartedEvent.addEventListener(this, new IPEEventInfoListener<EcheckinDetailDialog, Appointment>() {
            @Override
            public void onEvent(EcheckinDetailDialog sender, Appointment newValue) {
                if (listener != null && newValue != null) {
                    listener.onViewDetails(newValue);
                }
            }
        });

        // Appointments with echeckin in progress lead straight to check in.
        viewModel.inProgressEvent.addEventListener(this, new IPEEventInfoListener<EcheckinDetailDialog, Appointment>() {
            @Override
            public void onEvent(EcheckinDetailDialog sender, Appointment newValue) {
                if (listener != null && newValue != null) {
                    listener.onCheckIn(newValue);
                }
            }
        });
    }

    /**
     * Adds the specified listener
     * @param listener is the listener to add
     */
    public void setListener(EcheckinDetailListener listener) {
        this.listener = listener;
    }
}
