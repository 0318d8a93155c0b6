/*
 * Drives a detail item that lets the user confirm an appointment. onVisitStatus stores the
 * appointment, checks isConfirmable, sets the confirm button, and shows either the completed state
 * or the button state based on the confirm status. confirm() shows loading and calls
 * AppointmentService. On success it marks the action complete and sets the appointment's status to
 * Confirmed. On failure it returns to the button state and notifies the ConfirmErrorListener given
 * through onUpdate. Each state override calls super first, then picks panel or single-appointment
 * wording.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.LocalizedText.CustomStringText;
import epic.mychart.android.library.customobjects.LocalizedText.FormattedResourceText;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;
import epic.mychart.android.library.utilities.ApplicationUtil;

/**
 * An implementation of FutureDetailItemViewModel that lets the current user confirm an upcoming
 * appointment.
 */
public class ConfirmAppointmentViewModel extends FutureDetailItemViewModel implements VisitStateListener {
    public interface ConfirmErrorListener {
        /**
         * Called when we encounter an error while confirming an appointment.
         * @param error Error encountered while confirming an appointment
         * @param appointment Appointment that failed to confirm
         */
        void onError(ServiceError error, Appointment appointment);
    }

    /**
     * Assigned on every onVisitStatus call, even when the appointment is not confirmable. While it
     * is null, confirm does nothing and the state methods use single-appointment wording.
     */
    private Appointment appointment;

    /**
     * Set only when onUpdate receives a ConfirmErrorListener; any other input leaves it unchanged.
     */
    private ConfirmErrorListener listener;

    @Override
    public void onUpdate(@NonNull Object input) {
        if (input instanceof ConfirmErrorListener) {
            listener = (ConfirmErrorListener) input;
        }
    }

    @Override
    public void onVisitStatus(@NonNull AppointmentData appointmentData) {
        appointment = appointmentData.appointment;
        if (!isConfirmable(appointmentData)) {
            return;
        }

        restoreState();

        setButton(new ButtonViewModel(new FormattedResourceText(R.string.wp_future_appointment_confirm_button_title),
                R.drawable.wp_icon_confirm));

        // A Confirmed status shows the completed text; every other status that passed
        // isConfirmable shows the button.
        if (appointmentData.appointment.getConfirmStatus() == Appointment.AppointmentConfirmStatus.Confirmed) {
            markActionComplete();
        } else {
            showButtonState();
        }
    }

    /**
     * Checks if the supplied AppointmentData is eligible to be used in a ConfirmAppointmentViewModel.
     *
     * @param appointmentData AppointmentData to check.
     * @return True if the supplied AppointmentData will allow ConfirmAppointmentViewModel to display content properly.
     */
    public static boolean isConfirmable(@NonNull AppointmentData appointmentData) {
        // The checks run in order and the first failing one returns false. The feature flag is
        // tested first, so none of the appointment checks matter while it is unavailable.
        if (!ApplicationUtil.isFeatureAvailable("APPTCONFIRM")) {
            return false;
        }

        // A child appointment passes this step only when the application allows confirming child
        // appointments; non-child appointments skip the step.
        if (appointmentData.appointment.isChildAppointment()) {
            if (!ApplicationUtil.allowsChildAppointmentConfirmation()) {
                return false;
            }
        }

        if (appointmentData.appointment.getConfirmStatus() == Appointment.AppointmentConfirmStatus.CannotBeConfirmed) {
            return false;
        }

        if (appointmentData.appointment.isCanceled()) {
            return false;
        }

        if (appointmentData.appointment.isStaticallyRendered()) {
            return false;
        }

        if (appointmentData.appointment.hasPvg()) {
            return false;
        }

        if (appointmentData.appointment.isCheckedIn()){
            return false;
        }

        return true;
    }

    @Override
    public void markActionComplete() {
        super.markActionComplete();
        // Panel appointments get the multiple-item wording; a non-panel or null appointment gets
        // the single-item wording.
        if (appointment != null && appointment.isPanelAppointment()) {
            setTitleText(new FormattedResourceText(R.string.wp_appointment_confirmation_multiple_item_confirmed_title));
            setDetailText(new FormattedResourceText(R.string.wp_appointment_confirmation_item_confirmed_message_panels));
        } else {
            setTitleText(new FormattedResourceText(R.string.wp_appointment_confirmation_item_confirmed_title));
            setDetailText(new FormattedResourceText(R.string.wp_appointment_confirmation_item_confirmed_message));
        }
    }

    @Override
    public void showButtonState() {
        super.showButtonState();
        if (appointment != null && appointment.isPanelAppointment()) {
            setTitleText(new FormattedResourceText(R.string.wp_future_appointment_not_confirmed_multiple_detail_title));
            setDetailText(new FormattedResourceText(R.string.wp_future_appointment_not_confirmed_multiple_detail_message));
        } else {
            setTitleText(new FormattedResourceText(R.string.wp_future_appointment_not_confirmed_detail_title));
            // The non-panel detail text comes from the custom string APPOINTMENT_CONFIRM_DETAILS
            // rather than from a fixed resource.
            setDetailText(new CustomStringText(CustomStrings.StringType.APPOINTMENT_CONFIRM_DETAILS));
        }
    }

    @Override
    public void showLoading() {
        // Uses the same title and detail text as showButtonState; only the state set by super
        // differs.
        super.showLoading();
        if (appointment != null && appointment.isPanelAppointment()) {
            setTitleText(new FormattedResourceText(R.string.wp_future_appointment_not_confirmed_multiple_detail_title));
            setDetailText(new FormattedResourceText(R.string.wp_future_appointment_not_confirmed_multiple_detail_message));
        } else {
            setTitleText(new FormattedResourceText(R.string.wp_future_appointment_not_confirmed_detail_title));
            setDetailText(new CustomStringText(CustomStrings.StringType.APPOINTMENT_CONFIRM_DETAILS));
        }
    }

    /**
     * Confirms the appointment through AppointmentService and updates the displayed state with the
     * result. On failure, the ConfirmErrorListener is notified.
     */
    public void confirm() {
        // Does nothing until onVisitStatus has supplied an appointment.
        if (appointment == null) {
            return;
        }

        showLoading();
        AppointmentService.confirmAppointment(appointment, new AppointmentService.ConfirmAppointmentListener() {
            @Override
            public void onSuccess() {
                // The completed state is shown first, and then this Appointment object's status is
                // set to Confirmed, so a later onVisitStatus with the same object takes the
                // completed branch.
                restoreState();
                markActionComplete();
                appointment.setConfirmStatus(Appointment.AppointmentConfirmStatus.Confirmed);
            }

            @Override
            public void onFailure(ServiceError error) {
                // The button state is shown again. The error reaches the listener only if one was
                // set; without one it goes nowhere.
                restoreState();
                showButtonState();

                if (listener != null) {
                    listener.onError(error, appointment);
                }
            }
        });
    }
}
