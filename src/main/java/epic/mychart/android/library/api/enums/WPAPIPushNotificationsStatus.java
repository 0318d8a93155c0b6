/*
 * The push notification state returned through IWPPushNotificationsListener: on, off, or not
 * supported on this device.
 */
package epic.mychart.android.library.api.enums;

/**
 * Whether push notifications are on for this device.
 */
public enum WPAPIPushNotificationsStatus {
    ON,
    OFF,
    NOT_SUPPORTED
}
