/*
 * The status passed to didFinishCheckInWorkflow when a check-in ends: checked in, signed in, or an
 * error.
 */
package epic.mychart.android.library.api.enums;

/**
 * The outcome of an appointment check-in.
 */
public enum WPAPIAppointmentArrivalStatus {
    CHECKED_IN,
    SIGNED_IN,
    ERROR
}
