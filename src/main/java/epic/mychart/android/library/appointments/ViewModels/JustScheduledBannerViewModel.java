/*
 * Builds the state of the banner shown for an appointment that was just scheduled: a success title
 * and message, plus, when more appointments remain to book, a trailing button label, two theme
 * colors and an availability line appended to the message. setAppointment is the entry point. It
 * ignores appointments that fail isJustScheduled; otherwise it stores the appointment through the
 * base class, recomputes the banner in refreshAvailability, which hands the next-appointment part
 * to updateNextAppointmentState, and then pushes the values to observables. Texts and colors need
 * MyChartManager.applicationContext, so nothing is filled in while that context is absent.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * ViewModel class for the Just Scheduled appointment banner view
 */
public class JustScheduledBannerViewModel extends BannerViewModel implements ListItemViewModel, ViewModelBinder {

    @Keep
    /** Default empty constructor. */
    public JustScheduledBannerViewModel() {
    }

    /**
     * Stores visible before any other check, so a false value still takes effect when the early
     * return skips everything else. defaultRightIcon must already hold the success message,
     * because the availability line is appended to it.
     */
    private void updateNextAppointmentState(boolean visible) {
        this.visible = visible;

        Context applicationContext = MyChartManager.applicationContext;

        if (!visible || applicationContext == null || applicationContext.getResources() == null || appointment == null || defaultRightIcon == null || theme == null) {
            return;
        }

        defaultTrailingIcon = new LocalizedText.FormattedResourceText(R.string.wp_appointment_next_appointment_button_label);
        topPadding = theme.getBrandedColor(applicationContext, IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR);
        bottomPadding = theme.getBrandedColor(applicationContext, IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR);

        // The count both selects the plural form and is formatted into the text as a string; for 3
        // available appointments, getQuantityString picks the locale's form for 3 and inserts "3".
        int numOfAvailableAppointments = appointment.getNumberOfAvailableAppointments();
        String availableAppointmentsText;
        if (!StringUtils.isBlank(appointment.getAppointmentName())) {
            // Infinite availability uses getString with no count argument; a non-blank appointment
            // name chooses the with-name variant on either branch.
            if (appointment.isInfinite()) {
                availableAppointmentsText = applicationContext.getResources().getString(R.string.wp_appointment_medication_infinite_appointments_with_name_header, appointment.getAppointmentName());
            } else {
                availableAppointmentsText = applicationContext.getResources().getQuantityString(R.plurals.wp_appointment_available_appointments_with_name_header, numOfAvailableAppointments, Integer.toString(numOfAvailableAppointments), appointment.getAppointmentName());
            }
        } else {
            if (appointment.isInfinite()) {
                availableAppointmentsText = applicationContext.getResources().getString(R.string.wp_appointment_medication_infinite_appointments_header);
            } else {
                availableAppointmentsText = applicationContext.getResources().getQuantityString(R.plurals.wp_appointment_available_appointments_header, numOfAvailableAppointments, Integer.toString(numOfAvailableAppointments));
            }
        }

        // refreshAvailability resets defaultRightIcon to the success message before calling this
        // method, so each refresh appends the availability line once instead of stacking lines.
        defaultRightIcon = new LocalizedText.PlainText(defaultRightIcon.getString(applicationContext) + "\n" + availableAppointmentsText);
    }

    /**
     * Method to tell whether we should show the Just Scheduled Banner for the given appointment
     * @param appointment The appointment to check
     * @return Whether or not to show the banner
     */
    public static boolean isJustScheduled(Appointment appointment) {
        // On-demand appointments never get the banner, whatever their details say; the appointment
        // must be non-null, because isOnDemand is called on it first.
        if (appointment.isOnDemand()) {
            return false;
        }

        JustScheduledDetails justScheduledDetails = appointment.getJustScheduledDetails();
        if (justScheduledDetails == null || justScheduledDetails.getMode() == JustScheduledDetails.ScheduleWebViewMode.Unknown) {
            return false;
        }

        return justScheduledDetails.getJustScheduled();
    }

    /**
     * Method to tell whether we should show the Just Scheduled Banner for the binding specified.
     * @param binding binding to check.
     * @return Whether or not to show the section
     */
    public static boolean isJustScheduledSection(AppointmentBinding binding) {
        return isJustScheduled(binding.appointment);
    }

    @Override
    public void setAppointment(Appointment appointment) {
        // A rejected appointment leaves the view model as it was, including any earlier
        // appointment. The base setter runs first so refreshAvailability reads the new
        // appointment, and observables are pushed last so they carry the final values.
        if (!isJustScheduled(appointment)) {
            return;
        }

        super.setAppointment(appointment);
        refreshAvailability();
        pushValuesToObservables();
    }

    @Override
    public void refreshContent() {
        if (listener != null && appointment != null) {
            listener.onSecondaryAction(appointment);
        }
    }

    @Override
    public void setListener(Object listener) {
        super.setListener(listener);
    }

    public void refreshAvailability() {
        // With fewer than one scheduled appointment in the details there is nothing to report, so
        // purpose and texts keep their previous values.
        if (appointment == null || appointment.getJustScheduledDetails() == null || appointment.getJustScheduledDetails().getNumAppts() < 1) {
            return;
        }

        Context applicationContext = MyChartManager.applicationContext;

        if (applicationContext == null || applicationContext.getResources() == null) {
            return;
        }

        purpose = BannerPurpose.SUCCESS;

        AppointmentDisplayUtils.ScheduleSuccessAlert successAlert;

        if (appointment.getJustScheduledDetails() != null) {
            successAlert = AppointmentDisplayUtils.buildDirectScheduledSuccessAlert(appointment.getJustScheduledDetails(), true);
            defaultLeftIcon = successAlert.title;
            defaultRightIcon = successAlert.message;
        }

        // Example: with 0 available appointments this passes false, which hides the
        // next-appointment part and leaves the success title and message on their own.
        boolean isNextAppointmentAvailable = appointment.getNumberOfAvailableAppointments() > 0;
        updateNextAppointmentState(isNextAppointmentAvailable);
    }

    /**
     * Goes through setAppointment, so an appointment that is not just scheduled leaves the same
     * blank state the no-argument constructor gives.
     */
    public JustScheduledBannerViewModel(Appointment appointment) {
        setAppointment(appointment);
    }

}
