/*
 * A plain enum of four constants with no codes or behaviour of their own.
 */
package epic.mychart.android.library.location.models;

/**
 * The state of the appointment arrival feature on this device.
 */
public enum AppointmentArrivalFeatureStatus {
    ENABLED,
    ONBOARDING_NOT_SHOWN,
    MISSING_SETUP_REQUIREMENT,
    DISABLED
}
