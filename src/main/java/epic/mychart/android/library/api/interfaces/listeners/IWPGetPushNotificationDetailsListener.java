/*
 * Callback for push notification details, which arrive as a string-to-string map; failure is
 * reported without an error value.
 */
package epic.mychart.android.library.api.interfaces.listeners;

import java.util.Map;

/**
 * Receives the details of a push notification.
 */
public interface IWPGetPushNotificationDetailsListener {
    void onGetPushNotificationDetails(Map<String, String> details);

    void onFailToGetPushNotificationDetails();
}
