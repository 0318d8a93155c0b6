/*
 * Publishes one banner message for a video visit through the banners observable.
 * onAppointmentEvent ignores appointments that are admissions, upcoming ED visits or not
 * telemedicine; for the rest it maps the cannot-join reason to a specific message and falls back
 * to the general banner for any other reason. Custom-string and e-check-in messages are built only
 * when a Context is supplied.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.webapp.LoginTokenManager;

/**
    * Shows a banner that displays information about video visits.
    */
public class VideoVisitBannerViewModel implements ViewModelBinder {

    /**
     * Starts null and is only replaced, never cleared, by this class; each show method sets a new
     * non-null value.
     */
    public final PEChangeObservable<LocalizedText> banners = new PEChangeObservable<>(null);

    /**
     * Shows the custom message for a user who is not allowed to join the video visit.
     */
    void showNotAllowedMessage() {
        banners.setValue(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
            @Override
            public String resolve(Context context) {
                return CustomStrings.getCustomString(context, CustomStrings.StringType.NOT_ALLOWED_TO_JOIN_VIDEO_VISIT_MESSAGE);
            }
        }));
    }

    /**
     * Shows that the video visit conference is full.
     */
    void showConferenceFullMessage() {
        banners.setValue(new LocalizedText.FormattedResourceText(R.string.wp_future_appointments_video_visit_conference_full_message));
    }

    /**
     * Shows the general video visit banner message.
     */
    void showBannerMessage() {
        banners.setValue(new LocalizedText.FormattedResourceText(R.string.wp_future_appointments_video_visit_banner_message));
    }

    /**
     * Shows the custom message for a video visit that a rule prevents joining.
     */
    void showCannotJoinMessage() {
        banners.setValue(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
            @Override
            public String resolve(Context context) {
                return CustomStrings.getCustomString(context, CustomStrings.StringType.CANNOT_JOIN_VIDEO_VISIT_MESSAGE);
            }
        }));
    }

    /**
     * Ignores any listener, so this banner never calls back.
     */
    @Override
    public void setListener(Object listener) {
        // No-op
    }

    @Override
    public void onAppointmentEvent(AppointmentBinding data) {
        // Appointments that fail the type check leave the current banner unchanged.
        if (!isVideoVisitJoinable(data)) {
            return;
        }

        final Appointment appointment = data.appointment;

        // Expects a non-null reason, as a switch on a null enum throws; each listed reason sets
        // its message and returns, while any other falls through to the general banner.
        switch (appointment.getCannotJoinReason()) {
            case ECHECK_IN_INCOMPLETE:
                banners.setValue(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                    @Override
                    public String resolve(Context context) {
                        String verbName = AppointmentDisplayUtils.getECheckInTypeLabel(context, appointment);
                        // Chooses between two strings depending on whether mobile-optimized web is
                        // available; both take the e-check-in type label as their argument.
                        if (LoginTokenManager.isMobileOptimizedWebAvailable()) {
                            return context.getString(R.string.wp_appointment_video_echeckin_required_alert_message, verbName);
                        }
                        return context.getString(R.string.wp_appointment_video_echeckin_required_alert_message_website, verbName);
                    }
                }));
                return;
            case CONFERENCE_FULL:
                showConferenceFullMessage();
                return;
            case HAS_DENY_JOINING_VISIT_SECURITY_POINT:
                showNotAllowedMessage();
                return;
            case RULE_PREVENTING_JOINING_VIDEO_VISIT:
                showCannotJoinMessage();
                return;
        }

        // Fallback to general message:
        showBannerMessage();
    }

    /**
     * Checks only the visit type, not the cannot-join reason: true just for telemedicine
     * appointments that are neither admissions nor upcoming ED visits.
     */
    public static boolean isVideoVisitJoinable(AppointmentBinding data) {
        Appointment appointment = data.appointment;
        if (appointment.isAdmission()) {
            return false;
        } else if (appointment.isUpcomingED()) {
            return false;
        } else if (!appointment.isTelemedicine()) {
            return false;
        }

        return true;
    }
}
