/*
 * Holds the title, style and visibility of a Start Video button as three observables, and
 * recomputes them from an Appointment. updateButton picks one of two paths by the appointment's
 * getFdiid(). A non-empty value takes the video-visit path, which styles a join title by
 * canJoinVideoVisit. Otherwise the hardware path also checks the device's camera and microphone.
 * Both paths hide the button when their own eligibility check fails, and otherwise set title and
 * style before turning visibility on, so observers of visibility never see stale content.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.DeviceUtil;

/**
 * A {@link PEChangeObservable} wrapper class around the properties of a Start Video button.
 */
public class StartVideoButtonViewModel {

    public enum ButtonStyle {
        AVAILABLE,
        UNAVAILABLE
    }

    /**
     * Title and style start null and visibility false, so until the first update observers see a
     * hidden button with no content.
     */
    private final PEChangeObservable<LocalizedText> titleObservable = new PEChangeObservable<>(null);
    private final PEChangeObservable<ButtonStyle> styleObservable = new PEChangeObservable<>(null);
    private final PEChangeObservable<Boolean> visibilityObservable = new PEChangeObservable<>(false);


    private void updateVideoVisitButton(Appointment appt) {
        if (!canShowVideoVisit(appt)) {
            visibilityObservable.setValue(false);
            return;
        }

        // Set title:
        getTitle().setValue(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_start_video_button_title));

        // Set status icon and color:
        ButtonStyle style = appt.canJoinVideoVisit() ? ButtonStyle.AVAILABLE : ButtonStyle.UNAVAILABLE;
        getButtonStyle().setValue(style);

        // Show the button:
        visibilityObservable.setValue(true);
    }

    private void updateHardwareButton(Context context, Appointment appt) {
        if (!shouldShowHardwareTest(appt)) {
            visibilityObservable.setValue(false);
            return;
        }

        // Set title and style:
        int titleResId = 0;
        ButtonStyle style = ButtonStyle.UNAVAILABLE;
        // Missing hardware keeps the UNAVAILABLE style and changes only the title; the AVAILABLE
        // style is reachable only in the ALL_HARDWARE_PRESENT branch.
        switch (DeviceUtil.getDeviceHardwareStatus(context)) {
            case NO_CAMERA_OR_MICROPHONE:
                titleResId = R.string.wp_future_appointment_video_button_title_no_mike_no_camera;
                break;
            case NO_CAMERA:
                titleResId = R.string.wp_future_appointment_video_button_title_no_camera;
                break;
            case NO_MICROPHONE:
                titleResId = R.string.wp_future_appointment_video_button_title_no_mike;
                break;
            case ALL_HARDWARE_PRESENT:
                if (appt.canJoinVideoVisit()) {
                    // Visit can be joined; show normal join visit button:
                    titleResId = R.string.wp_future_appointment_start_video_button_title;
                    style = ButtonStyle.AVAILABLE;
                } else {
                    // Example: with all hardware present, a visit that cannot be joined and the
                    // reason OUTSIDE_WINDOW, the button gets the test-video title with AVAILABLE
                    // style; any other reason gives the start title with UNAVAILABLE style.
                    if (appt.getCannotJoinReason() == Appointment.TelemedicineCannotJoinReason.OUTSIDE_WINDOW) {
                        // Outside video visit window; show test visit button:
                        titleResId = R.string.wp_future_appointment_test_video_button_title;
                        style = ButtonStyle.AVAILABLE;
                    } else {
                        // Show the video visit button (unavailable):
                        titleResId = R.string.wp_future_appointment_start_video_button_title;
                    }
                }
                break;
        }

        getTitle().setValue(new LocalizedText.FormattedResourceText(titleResId));
        getButtonStyle().setValue(style);
        visibilityObservable.setValue(true);
    }

    private boolean canShowVideoVisit(Appointment appointment) {
        // True when organization info is off for the appointment or telehealth is enabled, so only
        // an organization-info appointment with telehealth off is hidden.
        return !appointment.isOrganizationInfoEnabled() || TelemedicineUtil.isTelehealthEnabled();
    }

    private boolean shouldShowHardwareTest(Appointment appointment) {
        return AppointmentDisplayUtils.isVideoVisitJoinable(appointment);
    }


    // Getters:


    public PEChangeObservable<ButtonStyle> getButtonStyle() {
        return styleObservable;
    }
    public PEChangeObservable<Boolean> getVisibility() {
        return visibilityObservable;
    }
    public PEChangeObservable<LocalizedText> getTitle() {
        return titleObservable;
    }


    // Setters:


    void setTestVideoTitle() {
        // Changes only the title; style and visibility keep whatever the last update set.
        getTitle().setValue(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_test_video_button_title));
    }


    // Public methods:


    public void updateButton(Context context, Appointment appt) {
        // getFdiid() must return non-null here, since equals is called on its result.
        if (!appt.getFdiid().equals("")) {
            updateVideoVisitButton(appt);
        } else {
            updateHardwareButton(context, appt);
        }
    }


    public void hideButton() {
        // Hides the button without clearing title or style, so a later update that shows it again
        // overwrites them anyway.
        visibilityObservable.setValue(false);
    }
}
