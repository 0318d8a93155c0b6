/*
 * The state of the appointment arrival feature on the device: enabled, disabled, or held back by
 * onboarding that has not been shown or by a missing setup requirement.
 */
package epic.mychart.android.library.api.enums;

/**
 * The state of the appointment arrival feature on this device.
 */
public enum WPAPIAppointmentArrivalFeatureStatus {
    ENABLED,
    ONBOARDING_NOT_SHOWN,
    MISSING_SETUP_REQUIREMENT,
    DISABLED
}
