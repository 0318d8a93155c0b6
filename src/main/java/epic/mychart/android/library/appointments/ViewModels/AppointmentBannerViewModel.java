/*
 * Builds the status banner for a telemedicine appointment. setAppointment filters out
 * non-telemedicine, admission and upcoming ED appointments and stores the appointment through the
 * base class. configureStatusBanner then picks the title, message, purpose and visibility from the
 * reason the user can't join, handing off to configureCheckinBanner when e-check-in is incomplete.
 * pushValuesToObservables publishes the result. refreshContent later forwards to the listener
 * while check-in is unfinished. All these steps read and write fields inherited from
 * BannerViewModel.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.CustomStrings;

public class AppointmentBannerViewModel extends BannerViewModel implements ViewModelBinder {

    /**
     * The order of checks matters: an admission or upcoming ED appointment is rejected even when
     * it is also telemedicine, and otherwise the telemedicine flag alone decides.
     */
    public static boolean isEligible(@NonNull Appointment appointment){
        if(appointment.isAdmission()) {
            return false;
        }
        if(appointment.isUpcomingED()){
            return false;
        }
        return appointment.isTelemedicine();
    }

    public static boolean isHolderEligible(@NonNull AppointmentBinding holder){
        return isEligible(holder.appointment);
    }

    @Override
    public void setAppointment(Appointment appointment) {
        // An ineligible appointment is ignored entirely, so the banner keeps whatever appointment
        // and text it had before.
        if(!isEligible(appointment)) {
            return;
        }
        super.setAppointment(appointment);
        // Guards against the base class leaving the appointment null after storing it, since the
        // configuration below has nothing to read without one.
        if(this.appointment == null){
            return;
        }
        // The fields must be filled before they are pushed, because pushValuesToObservables
        // publishes the current field values.
        configureStatusBanner();
        pushValuesToObservables();
    }

    @Override
    public void refreshContent() {
        // Without a listener there is nobody to notify, and without an appointment there is no
        // status to read.
        if(listener == null || this.appointment == null) {
            return;
        }
        // Only an unfinished check-in (NotStarted or InProgress) triggers the primary action;
        // Completed and any other status do nothing.
        switch (this.appointment.getECheckInStatus()) {
            case NotStarted:
            case InProgress:
                listener.onPrimaryAction(this.appointment);
                break;
            case Completed:
                break;
            default:
                break;
        }
    }

    /**
     * Needs both an appointment and a theme, and returns before touching any field if either is
     * missing. Colors are resolved against the application context held by MyChartManager rather
     * than a context passed in.
     */
    public void configureCheckinBanner() {
        if(this.appointment == null || theme == null){
            return;
        }
        Context context = MyChartManager.applicationContext;
        topPadding = theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR);
        bottomPadding = theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR);
        // WARNING is the starting purpose here; only the Completed branch replaces it with
        // SUCCESS.
        purpose = BannerPurpose.WARNING;
        switch (this.appointment.getECheckInStatus()) {
            case NotStarted:
                // The title and message are formatted with the custom e-check-in label from
                // CustomStrings, so the configured name of the feature appears in the text.
                defaultLeftIcon = new LocalizedText.FormattedResourceText(
                        R.string.wp_future_appointment_echeckin_title,
                        CustomStrings.getString(context, CustomStrings.StringType.ECHECKIN));
                defaultRightIcon = new LocalizedText.FormattedResourceText(
                        R.string.wp_future_appointment_echeckin_message_alert,
                        CustomStrings.getString(context, CustomStrings.StringType.ECHECKIN));
                visible = true;
                defaultTrailingIcon = new LocalizedText.FormattedResourceText(
                        R.string.wp_video_visit_banner_not_started_button_text,
                        CustomStrings.getString(context,CustomStrings.StringType.ECHECKIN));
                break;
            case InProgress:
                defaultLeftIcon = new LocalizedText.FormattedResourceText(
                        R.string.wp_futureappointment_echeckin_title,
                        CustomStrings.getString(context, CustomStrings.StringType.ECHECKIN));
                defaultRightIcon = new LocalizedText.FormattedResourceText(
                        R.string.wp_video_visit_banner_started_content);
                visible = true;
                defaultTrailingIcon = new LocalizedText.FormattedResourceText(
                        R.string.wp_video_visit_banner_started_button_text,
                        CustomStrings.getString(context,CustomStrings.StringType.ECHECKIN));
                break;
            case Completed:
                defaultLeftIcon = new LocalizedText.FormattedResourceText(
                        R.string.wp_video_visit_banner_completed_title,
                        CustomStrings.getString(context,CustomStrings.StringType.ECHECKIN));
                defaultRightIcon = new LocalizedText.FormattedResourceText(
                        R.string.wp_video_visit_banner_completed_content);
                // A finished check-in hides the banner; this branch does not set
                // defaultTrailingIcon.
                visible = false;
                purpose = BannerPurpose.SUCCESS;
                break;
        }
    }

    @Override
    public void setListener(Object listener) {
        super.setListener(listener);
    }

    /**
     * Returns silently when there is no appointment.
     */
    public void configureStatusBanner() {
        if(this.appointment == null){
            return;
        }
        // Purpose and visibility are reset first, so each reason starts from an informational,
        // hidden banner; in this method only the e-check-in path can set visible to true.
        purpose = BannerPurpose.INFORMATIONAL;
        visible = false;

        //display a different banner depending on why a user can't join the telemed visit
        switch (this.appointment.getCannotJoinReason()) {
            case ECHECK_IN_INCOMPLETE:
                configureCheckinBanner();
                break;
            case CONFERENCE_FULL:
                defaultLeftIcon = new LocalizedText.FormattedResourceText(R.string.wp_video_visit_banner_waiting_for_notification_title);
                defaultRightIcon = new LocalizedText.FormattedResourceText(R.string.wp_future_appointments_video_visit_conference_full_message);
                break;
            case HAS_DENY_JOINING_VISIT_SECURITY_POINT:
                defaultLeftIcon = new LocalizedText.FormattedResourceText(R.string.wp_video_visit_banner_waiting_for_notification_title);
                defaultRightIcon = new LocalizedText.FormattedResourceText(R.string.wp_appointment_not_allowed_to_join_video_message);
                break;
            case RULE_PREVENTING_JOINING_VIDEO_VISIT:
                defaultLeftIcon = new LocalizedText.FormattedResourceText(R.string.wp_video_visit_banner_waiting_for_notification_title);
                defaultRightIcon = new LocalizedText.FormattedResourceText(R.string.wp_appointment_cannot_join_video_visit_message);
                break;
            case OUTSIDE_WINDOW:
                defaultLeftIcon = new LocalizedText.FormattedResourceText(R.string.wp_video_visit_banner_not_time_title);
                defaultRightIcon = new LocalizedText.FormattedResourceText(R.string.wp_video_visit_banner_not_time_content);
                break;
            case UNDEFINED:
                defaultLeftIcon = new LocalizedText.FormattedResourceText(R.string.wp_video_visit_banner_waiting_for_notification_title);
                defaultRightIcon = new LocalizedText.FormattedResourceText(R.string.wp_video_visit_banner_undefined_cannot_join_reason_content);
                break;
            case NONE:
                // A scheduled visit, or an on-demand visit whose notification has been sent, shows
                // the ready text with SUCCESS. For example, an on-demand visit with no
                // notification yet keeps the informational waiting-for-notification text.
                if (!this.appointment.isOnDemand() || this.appointment.hasNotificationBeenSent()) {
                    defaultLeftIcon = new LocalizedText.FormattedResourceText(R.string.wp_video_visit_banner_ready_title);
                    defaultRightIcon = new LocalizedText.FormattedResourceText(R.string.wp_video_visit_banner_ready_content);
                    purpose = BannerPurpose.SUCCESS;
                }
                else {
                    defaultLeftIcon = new LocalizedText.FormattedResourceText(R.string.wp_video_visit_banner_waiting_for_notification_title);
                    defaultRightIcon = new LocalizedText.FormattedResourceText(R.string.wp_video_visit_banner_waiting_for_notification_content);
                }
                break;
        }
    }
}
