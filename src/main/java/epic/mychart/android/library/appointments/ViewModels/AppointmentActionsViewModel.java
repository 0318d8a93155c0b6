/*
 * Relays taps from the per-appointment action view models to one outer AppointmentActionsListener,
 * and publishes those child view models through three observables. onAppointmentEvent always
 * builds a CancelRescheduleViewModel, and builds the wait-list and video-participant models only
 * when their static checks pass. It passes itself as each child's callback. Each callback forwards
 * the call to the listener stored by setListener, so nothing is delivered until setListener has
 * received a matching object. Admission appointments are skipped entirely.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.ServiceError;

public class AppointmentActionsViewModel implements ViewModelBinder, CancelRescheduleViewModel.CancelRescheduleListener, AppointmentWaitListViewModel.WaitListCallbacks, VideoParticipantsViewModel.OnParticipantsClickListener {
    /**
     * Set only by setListener when the object implements AppointmentActionsListener. While it is
     * null, every forwarding method does nothing.
     */
    private AppointmentActionsListener listener;

    /**
     * An appointment counts as visible unless it is an admission. dataBinding.appointment is
     * dereferenced here, so it has to be non-null.
     */
    public static boolean isVisibleAppointment(AppointmentBinding dataBinding) {
        Appointment appointment = dataBinding.appointment;
        return !appointment.isAdmission();
    }

    public interface AppointmentActionsListener {
        void onRequestCancel(Appointment appointment);
        void onCallToCancel(Appointment appointment);
        void onDocumentSelected(ServiceError documentServiceError);
        void onCancelReschedule(Appointment appointment);
        void onShowCancelInfo(Appointment appointment);
        void onViewDetails(Appointment appointment);
        void onDirectCancel(Appointment appointment);
        void onDocumentOpened(ServiceError documentServiceError);
        void onReschedule(Appointment appointment);
        void onAddToCalendar(Appointment appointment);
        void onContactDetails(String headerText, String bodyText);
        void onDismiss();
    }

    /**
     * All three start at null. Each run of onAppointmentEvent on a visible appointment puts a new
     * child model into them.
     */
    public final PEChangeObservable<CancelRescheduleViewModel> actionButtons = new PEChangeObservable<>(null);
    public final PEChangeObservable<AppointmentWaitListViewModel> secondaryAction = new PEChangeObservable<>(null);
    public final PEChangeObservable<VideoParticipantsViewModel> tertiaryAction = new PEChangeObservable<>(null);

    @Override
    public void onAppointmentEvent(AppointmentBinding data) {
        // For an admission the method returns before any setValue, so whatever the three
        // observables held from an earlier event stays in place.
        if (!isVisibleAppointment(data)) {
            return;
        }
        Appointment appointment = data.appointment;
        actionButtons.setValue(new CancelRescheduleViewModel(appointment, this));

        // Setting null when the check fails clears a wait-list model left from a previous
        // appointment. tertiaryAction below is handled the same way.
        if (AppointmentWaitListViewModel.shouldShowWaitList(appointment)) {
            secondaryAction.setValue(new AppointmentWaitListViewModel(appointment, this));
        } else {
            secondaryAction.setValue(null);
        }

        if (VideoParticipantsViewModel.hasParticipantsFor(appointment)) {
            tertiaryAction.setValue(new VideoParticipantsViewModel(appointment, this));
        } else {
            tertiaryAction.setValue(null);
        }
    }

    @Override
    public void showError(ServiceError error) {
        if (this.listener != null) {
            listener.onDocumentSelected(error);
        }
    }

    @Override
    public void onRequestCancel(Appointment appointment) {
        if (this.listener != null) {
            listener.onRequestCancel(appointment);
        }
    }

    @Override
    public void onDirectCancel(Appointment appointment) {
        if (this.listener != null) {
            listener.onDirectCancel(appointment);
        }
    }

    @Override
    public void onCallToCancel(Appointment appointment) {
        if (this.listener != null) {
            listener.onCallToCancel(appointment);
        }
    }

    @Override
    public void onCancelReschedule(Appointment appointment) {
        if (this.listener != null) {
            listener.onCancelReschedule(appointment);
        }
    }

    @Override
    public void onShowCancelInfo(Appointment appointment) {
        if (this.listener != null) {
            listener.onShowCancelInfo(appointment);
        }
    }

    @Override
    public void onReschedule(Appointment appointment) {
        if (this.listener != null) {
            listener.onReschedule(appointment);
        }
    }

    @Override
    public void onAddToCalendar(Appointment appointment) {
        if (this.listener != null) {
            listener.onAddToCalendar(appointment);
        }
    }

    @Override
    public void showWarning(ServiceError documentServiceError) {
        if (this.listener != null) {
            listener.onDocumentOpened(documentServiceError);
        }
    }

    @Override
    public void openWaitListDialog() {
        if (this.listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public void onViewDetails(Appointment appointment) {
        if (this.listener != null) {
            listener.onViewDetails(appointment);
        }
    }

    /**
     * Does nothing when no wait-list model is published. Otherwise it calls removeFromWaitList on
     * the current one.
     */
    public void refreshSecondaryAction() {
        AppointmentWaitListViewModel viewModel = secondaryAction.getValue();
        if (viewModel == null) {
            return;
        }

        viewModel.removeFromWaitList();
    }

    @Override
    public void onContactDetails(String headerText, String bodyText) {
        if (this.listener != null) {
            listener.onContactDetails(headerText, bodyText);
        }
    }

    @Override
    public void setListener(Object listener) {
        if (listener instanceof AppointmentActionsListener) {
            this.listener = (AppointmentActionsListener) listener;
        }
    }
}
