/*
 * The result of a request to turn push notifications on or off; it tells which way was tried and
 * whether it worked, or that they are not supported.
 */
package epic.mychart.android.library.api.enums;

/**
 * The outcome of turning push notifications on or off.
 */
public enum WPAPISetPushNotificationsStatusResult {
    TURNED_ON,
    TURNED_OFF,
    FAILED_TO_TURN_ON,
    FAILED_TO_TURN_OFF,
    NOT_SUPPORTED
}
