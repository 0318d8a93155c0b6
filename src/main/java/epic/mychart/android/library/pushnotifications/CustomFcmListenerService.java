/*
 * Turns Firebase Cloud Messaging data messages into device notifications and passes new
 * registration tokens to RegistrationIntentService. onMessageReceived parses the "payload" JSON
 * and picks a title, body, sequential ID and channel. It sends a local broadcast for companion
 * sources, then posts the notification. Any Exception or AssertionError on that path is logged and
 * the message is dropped without a notification. Notification IDs live in PreferenceStore, so they
 * keep counting up across process restarts.
 */
package epic.mychart.android.library.pushnotifications;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives push notifications from Google Firebase Cloud Messaging.
 */
public class CustomFcmListenerService extends FirebaseMessagingService {

    // Key for the notification ID.
    private static final String COMPANION_NOTIFICATION_ID = "FirebaseMessagingService#PushNotificationID";
    /**
     * Action of the local broadcast sent when a message's source is a companion source; receivers
     * get no extras, only the action.
     */
    public static String RECEIVED_COMPANION_NOTIFICATION = "CustomFcmListenerService.RECEIVED_COMPANION_NOTIFICATION";
    /**
     * Extra key under which onNewToken hands the new token to RegistrationIntentService.
     */
    public static String RECEIVED_FIREBASE_TOKEN = "CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN";

    // Handles the receipt of push notifications from Firebase Cloud Messaging.
    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            // Obtain the payload within the message.
            String payload = message.getData().get("payload");
            JSONObject payloadJson = getJsonObjectPayload(payload);
            // A missing or JSON-null messageTitle falls back to the application name, but "alert"
            // has no fallback: without it getString throws JSONException and no notification is
            // posted.
            String messageTitle = !payloadJson.isNull("messageTitle") ? payloadJson.getString("messageTitle") : MyChartManager.getApplicationName(this);
            String body = payloadJson.getString("alert");
            int id = getNextNotificationId();
            String sender = getNotificationSource(payloadJson);
            if (isCompanionNotification(sender)) {
                sendBroadcastToLocalBroadcastManager(new Intent(RECEIVED_COMPANION_NOTIFICATION));
            }
            String channel = getNotificationChannel(sender);
            sendNotification(messageTitle, body, id, channel, message);
        } catch (AssertionError i) {
            Log.e("PayloadException", i.toString());
        } catch (Exception e) {
            Log.e("PayloadException", e.toString());
        }
    }

    public static String getOrgId(String notificationSource) {
        String orgID = "";

        // Returns the text after the last hyphen, e.g. "Alerts-ABC" gives "ABC"; no hyphen gives
        // "", and a trailing hyphen such as "Alerts-" gives a blank part, which is also turned
        // into "".
        int lastIndexOfHyphen = notificationSource.lastIndexOf('-');
        if (lastIndexOfHyphen >= 0) {
            orgID = notificationSource.substring(lastIndexOfHyphen + 1);
            if (StringUtils.isBlank(orgID)) {
                orgID = "";
            }
        }

        return orgID;
    }

    /**
     * @return the id for the next notification sent through this class.
     */
    private static synchronized int getNextNotificationId() {
        // Get the current notification ID, then increment the ID.
        int result = PreferenceStore.getInt(COMPANION_NOTIFICATION_ID, 0);
        // The static synchronized lock makes this read-then-write atomic within the process, so
        // two messages arriving together cannot get the same ID.
        PreferenceStore.putInt(COMPANION_NOTIFICATION_ID, result + 1);

        // Returns the value before the increment, so the first ID ever handed out is 0, then 1,
        // and so on.
        return result;
    }

    private String getNotificationChannel(String notificationSource) {
        String channel;
        // Companion sources and sources where containsDelimited matches "Tasks" with the "#"
        // delimiter go to the to-do channel; all other sources use the general channel.
        if (isCompanionNotification(notificationSource) || StringUtil.containsDelimited(notificationSource, "#", "Tasks", false)) {
            channel = NotificationUtil.ensureTodoChannel(getApplicationContext());
        } else {
            channel = NotificationUtil.ensureGeneralChannel(getApplicationContext());
        }
        return channel;
    }

    private String getNotificationSource(JSONObject payloadJson) throws JSONException {
        String notificationSource = "";
        // An absent or JSON-null source becomes "", so the split and contains calls made later
        // never receive null.
        if (!payloadJson.isNull("notificationSource")) {
            notificationSource = payloadJson.getString("notificationSource");
        }
        return notificationSource;
    }

    private boolean isCompanionNotification(String notificationSource) {
        boolean viaCareCompanion = StringUtil.contains(notificationSource, "CareCompanion");
        // Only the part before the first "#" is checked for VirtualCare, while CareCompanion may
        // appear anywhere; so "VirtualCare#Tasks" counts as companion but "Tasks#VirtualCare" does
        // not.
        boolean viaAPI = StringUtil.contains(notificationSource.split("#")[0], "VirtualCare");
        return viaAPI || viaCareCompanion;
    }

    // Turns the push notification payload into a JSONObject.
    public JSONObject getJsonObjectPayload(String payload) throws JSONException {
        return new JSONObject(payload);
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);

        Intent registrationIntent = new Intent(this, RegistrationIntentService.class);
        registrationIntent.putExtra(RECEIVED_FIREBASE_TOKEN, newToken);
        RegistrationIntentService.enqueueWork(this, registrationIntent);
    }

    public boolean sendBroadcastToLocalBroadcastManager(Intent intent) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());
        // LocalBroadcastManager returns false when no receiver is registered for the action.
        return broadcastManager.sendBroadcast(intent);
    }

    public void sendNotification(String messageTitle, String body, int id, String channel, RemoteMessage message) {
        NotificationUtil.sendPushNotification(this, messageTitle, body, id, channel, message, 1073741824);
    }
}
