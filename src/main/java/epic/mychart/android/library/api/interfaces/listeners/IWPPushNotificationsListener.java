/*
 * Receives push notification results: onPushNotificationsStatusReturned gives the current on, off
 * or not-supported state, and onSetPushNotificationsStatusResultReturned gives the outcome of a
 * request to change that state.
 */
package epic.mychart.android.library.api.interfaces.listeners;

import epic.mychart.android.library.api.enums.WPAPIPushNotificationsStatus;
import epic.mychart.android.library.api.enums.WPAPISetPushNotificationsStatusResult;

/**
 * Receives the push notification status, or the outcome of changing it.
 */
public interface IWPPushNotificationsListener {
    void onPushNotificationsStatusReturned(WPAPIPushNotificationsStatus status);

    void onSetPushNotificationsStatusResultReturned(WPAPISetPushNotificationsStatusResult result);
}
