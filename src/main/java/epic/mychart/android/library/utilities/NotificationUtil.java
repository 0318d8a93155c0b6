package epic.mychart.android.library.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.firebase.messaging.RemoteMessage;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.deeplink.DeepLinkDataLoader;
import epic.mychart.android.library.pushnotifications.NotificationActivity;
import epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to help with constructing / handling notifications
 */
public class NotificationUtil {

    /**
     * Builds a persistent notification when monitoring arrival at an appointment.
     *
     * @param context The Android context to use
     * @param isBluetooth true if we're using Bluetooth. Otherwise, false.
     * @return The built notification
     */
    public static Notification buildArrivalNotification(final Context context, final boolean isBluetooth) {
        Notification.Builder builder = new Notification.Builder(context);
        int smallIcon = R.drawable.wp_icon_location;
        builder.setSmallIcon(smallIcon);
        // Tapping the notification should not dismiss it.
        builder.setAutoCancel(false);
        builder.setContentTitle(context.getString(R.string.wp_appointment_arrival_notification_content_title));

        // Set the content text appropriately (depending on whether we're using bluetooth or not)
        @StringRes int contentText;
        if (isBluetooth) {
            contentText = R.string.wp_appointment_arrival_notification_content_text_bluetooth;
        }
        else {
            contentText = R.string.wp_appointment_arrival_notification_content_text;
        }

        builder.setContentText(context.getString(contentText));
        // Local-only keeps this status notification on the phone and off bridged devices such as a
        // paired watch.
        builder.setLocalOnly(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            // The badge icon type is set from a drawable id even though the method expects a
            // badge-icon constant.
            builder.setBadgeIconType(smallIcon);

            // Acquire the notification manager
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Attempt to acquire a notification channel. If none exists, create one.
                String channelId = "wp_appt_arrival_notification_channel";
                // Channel settings such as sound, vibration and visibility are fixed once the
                // channel exists, so they are applied only when it is first created; changing them
                // here has no effect on devices that already have the channel.
                if (notificationManager.getNotificationChannel(channelId) == null) {
                    String channelName = context.getString(R.string.wp_appointment_arrival_notification_channel_name);
                    channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

                    String channelDescription = context.getString(R.string.wp_appointment_arrival_notification_channel_description);
                    channel.setDescription(channelDescription);
                    channel.setShowBadge(true);
                    // A single zero-length entry keeps the pattern non-empty without producing any
                    // vibration.
                    channel.setVibrationPattern(new long[] { 0 });
                    channel.setSound(null, null);
                    // Secret visibility hides this notification entirely on a secure lock screen.
                    channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

                    // Persist the channel.
                    notificationManager.createNotificationChannel(channel);
                } else {
                    channel = notificationManager.getNotificationChannel(channelId);
                }

                // The channel is set only when a notification manager was obtained; otherwise the
                // notification is built without a channel.
                String id = channel.getId();
                builder.setChannelId(id);
            }
        } else {
            // No vibration or sound for this notification.
            builder.setVibrate(new long[] { 0 });
            builder.setSound(null, null);
        }

        // We want this notification to be non-dismissible
        builder.setOngoing(true);

        return builder.build();
    }

    /**
     * Builds deep link parameters from push notification JSON. Returns null if the session is not expired,
     * the JSON contains no deep link or the JSON is invalid.
     *
     * @param notificationJson Notification JSON
     * @return deep link parameters or null
     */
    public static DeepLinkDataLoader.DeepLinkParams parseDeepLink(final JSONObject notificationJson) {
        final IApplicationComponentAPI application = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // A deep link is parsed only when no application API is registered or its session has
        // expired; a live session makes this return null.
        if (application != null && !application.isSessionExpired()) {
            return null;
        }

        try {
            // ONLY if "DEBUG_url" exist, it is a deep link.
            if (notificationJson.isNull("DEBUG_url")) { return null; }

            // getString throws when "DEBUG_focusWPR" is absent, so a URL without it ends in the
            // catch block and yields null.
            String url = notificationJson.getString("DEBUG_url");
            // "DEBUG_focusWPR" is expected to appear together with "DEBUG_url".
            String focusWebPageId = notificationJson.getString("DEBUG_focusWPR");
            // Have to handle this in case it does not appear.
            String simulateFailedDetailsService = notificationJson.isNull("DEBUG_simulateFailedDetailsService")
                    ? "0" : notificationJson.getString("DEBUG_simulateFailedDetailsService");
            // Only the exact string "1" turns on the simulated failure; any other value, or a
            // missing key, leaves it off.
            boolean simulateFailure  = ("1".equals(simulateFailedDetailsService));
            return new DeepLinkDataLoader.DeepLinkParams(url, focusWebPageId, simulateFailure);
        } catch (JSONException e) {
            Log.e("JSONException", e.toString());
            return null;
        }
    }

    /**
     * Creates the general channel once and returns its ID, or an empty string below Android O or
     * when no notification manager is available.
     */
    public static String ensureGeneralChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "";
        }

        String channelId = "wp_general_notification_channel";
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return "";
        }
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            String channelName = context.getString(R.string.wp_general_notification_category_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            channel = new NotificationChannel(channelId, channelName, importance);
            channel.enableLights(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    /**
     * Same pattern as the general channel, but with high importance so these alerts can show as
     * heads-up notifications.
     */
    private static String ensureGoogleFitChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "";
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return "";
        }

        String channelId = "wp_google_fit_notification_channel";
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            String channelName = context.getString(R.string.wp_google_fit_notification_category_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            channel = new NotificationChannel(channelId, channelName, importance);
            channel.enableLights(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    /**
     * Creates the to-do channel on first use and returns its ID; returns an empty string below
     * Android O or without a notification manager.
     */
    public static String ensureTodoChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "";
        }

        String channelId = "wp_todo_notification_channel";
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return "";
        }
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            String channelName = context.getString(R.string.wp_todo_notification_category_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            channel = new NotificationChannel(channelId, channelName, importance);
            channel.enableLights(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    /**
     * Low importance, with no badge: waiting-room notifications make no sound on this channel.
     */
    private static String ensureVideoVisitChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "";
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return "";
        }
        String channelId = "wp_video_visit_notification_channel";
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            String channelName = context.getString(R.string.wp_videovisit_notification_category_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            channel = new NotificationChannel(channelId, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    /**
     * Sends a push notification indicating the results of a community update request.
     *
     * @param context - The Android context to use
     * @param serverDisplayName - The friendly name of the server
     * @param successfulOrgs - A comma separated string describing the organizations that were successfully updated. Empty if none were
     *                 successfully updated.
     * @param errorInfo - A user friendly string describing the organizations that were not able to be updated. Empty is all were
     *                    successfully updated.
     * @param orgName - The name shown in the notification text
     * @param wprId - The WPR ID passed along when exactly one organization was updated
     * @param deeplinkUrl - The deep link URL passed along when exactly one organization was updated
     */
    public static void sendCommunityUpdateNotification(Context context, String serverDisplayName,
                                                          String successfulOrgs, String errorInfo ,String orgName, String wprId, String deeplinkUrl) {
        // Create the notification
        Resources res = context.getResources();
        String notificationTitle;
        boolean hasSuccess = !StringUtils.isBlank(successfulOrgs);
        boolean hasError = !StringUtils.isBlank(errorInfo);

        // A blank success list and a blank error string both mean there is nothing to report, so
        // nothing is shown.
        if (!hasSuccess && !hasError) {
            // If the notification does not contain errors or general information than it should not be displayed to the user.
            return;
        }

        // Create the intent which will be broadcasted when the user taps the notification
        Intent intent = new Intent(context, NotificationActivity.class);

        String applicationName = MyChartManager.getApplicationName(context);

        // The first two branches show the error-only or mixed title; only a fully successful
        // update reaches the last branch, which can attach a deep link.
        if (!hasSuccess || hasError) {
            if (!hasSuccess) {
                notificationTitle = res.getString(R.string.wp_community_update_complete_with_error_notification_title, serverDisplayName,
                        errorInfo, orgName, res.getString(R.string.wp_community_tap_view_view_message));
            } else {
                notificationTitle = res.getString(R.string.wp_community_update_complete_with_success_and_error_notification_title,
                        serverDisplayName, successfulOrgs, errorInfo, orgName,  res.getString(R.string.wp_community_tap_view_view_message));
            }
        } else {
            notificationTitle = res.getString(R.string.wp_community_update_complete_notification_title, serverDisplayName,
                    successfulOrgs, orgName, res.getString(R.string.wp_community_tap_view_view_message));
            // Only add the deeplink if there is exactly one org in the list
            if (!successfulOrgs.contains(",")) {

                intent.putExtra("H2GPPAsynNotifications", true);
                intent.putExtra("epic.mychart.android.library.utilities.NotificationUtil#wprid", wprId);
                intent.putExtra("epic.mychart.android.library.utilities.NotificationUtil#deeplinkurl", deeplinkUrl);
                intent.putExtra("customerID", SessionStore.getOrganization().getOrgId());
            }
        }

        // Create the sound URI for our notification
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Display the notification (it should have an ID unique to all other types)
        String requestCode = Long.toString(System.currentTimeMillis() / 1000);
        // The notification ID is "50002" followed by digits 2 to 5 from the right of the
        // epoch-seconds value. For example, seconds 1700001234 give the suffix "0123" and the ID
        // 500020123. The result always fits in an int, and it repeats every 10000 seconds.
        int requestTemp = Integer.parseInt("50002" + requestCode.substring(requestCode.length() - 5, requestCode.length() - 1));
        postNotification(context, intent, applicationName, notificationTitle, soundUri, true, requestTemp,
                PendingIntent.FLAG_CANCEL_CURRENT, false, ensureGeneralChannel(context));
    }

    /**
     * Sends a push notification with the specified information.
     *
     * @param context - The Android context to use
     * @param title - A string to title the notification
     * @param message - The main text of the notification message
     * @param notificationId - A unique ID for this notification
     * @param broadcastAction - The intent to start when the notification is tapped
     * @param flags - The PendingIntent flags used when the pending intent is created
     */
    public static void sendNotification(Context context, String title, String message, int notificationId, Intent broadcastAction, int flags) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        postNotification(context, broadcastAction, title, message, soundUri, true, notificationId, flags, false, ensureGeneralChannel(context));
    }

    /** Shows the track my health alert notification.
     *
     * @param context Any valid Android context, preferably application context
     * @param message The alert message to show as the main text of the notification.
     */
    public static void sendTrackMyHealthAlert(Context context, String message) {
        Intent intent = new Intent(context, TrackMyHealthActivity.class);
        String title = MyChartManager.getApplicationName(context);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // A fixed ID of 50000 means each new alert replaces the previous one; the badge count of 1
        // applies only below Android O.
        buildAndNotify(context, intent, title, message, soundUri, true, 50000, PendingIntent.FLAG_CANCEL_CURRENT, false,
                ensureGeneralChannel(context), 1);
    }

    /** Shows the track my health alert notification with a different ID each time.
     *
     * @param context Any valid Android context, preferably application context
     * @param message The alert message to show as the main text of the notification.
     */
    public static void sendTrackMyHealthAlertTimestamped(Context context, String message) {
        Intent intent = new Intent(context, TrackMyHealthActivity.class);
        String title = MyChartManager.getApplicationName(context);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Truncating milliseconds to an int gives a different ID on almost every call, so these
        // alerts stack instead of replacing each other.
        int uniqueId = (int)(System.currentTimeMillis());
        buildAndNotify(context, intent, title, message, soundUri, true, uniqueId, PendingIntent.FLAG_CANCEL_CURRENT, false,
                ensureGoogleFitChannel(context), 0);
    }

    public static void sendApplicationError(Context context, String message, String errorOrgId) {
        // Create the intent which will be broadcasted when the user taps the notification
        Intent intent = new Intent(context, NotificationActivity.class);
        String title = MyChartManager.getApplicationName(context);

        intent.putExtra("ApplicationError", true);
        // If a non-empty organization ID was provided, then save it off in the intent
        if (!StringUtils.isBlank(errorOrgId)) {
            intent.putExtra("epic.mychart.android.library.utilities.NotificationUtil#errororgid", errorOrgId);
        }

        // Create the sound URI for our notification
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The fixed ID 50003 means a newer application error replaces the earlier one.
        postNotification(context, intent, title, message, soundUri, true, 50003,
                PendingIntent.FLAG_CANCEL_CURRENT, false, ensureGeneralChannel(context));
    }

    /**
     * Shows a notification with the given information. Default settings if not provided: <br/>
     * - Text format: plain text <br/>
     *
     * @param context - The Android context to use
     * @param intent - The Intent to start when the notification is tapped
     * @param title - A string to title the notification
     * @param message - The main text of the notification
     * @param alertSound - A URI for a sound to play when the notification is received. null for no sound.
     * @param autoDismiss - Whether the notification is dismissed when tapped
     * @param id - An integer representing the unique id to assign to the notification
     * @param pendingFlags - An integer or combination of flags to pass to a PendingIntent
     * @param isOngoing Whether or not the notification was ongoing (i.e. persistent).
     * @param channelId - The notification channel ID
     */
    private static void postNotification(final Context context, final Intent intent, final String title, final String message,
                                         final Uri alertSound, final boolean autoDismiss, final int id, int pendingFlags,
                                         boolean isOngoing, String channelId) {
        buildAndNotify(context, intent, title, message, alertSound, autoDismiss, id, pendingFlags, isOngoing, channelId, 0);
    }

    private static void buildAndNotify(Context context, Intent intent, String title, String message,
                                       Uri alertSound, boolean autoDismiss, int id, int pendingFlags, boolean isOngoing,
                                       String channelId, int badgeNumber) {
        // On versions below O an empty channel ID is passed here, and NotificationCompat ignores
        // it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        builder.setSmallIcon(R.drawable.branding_notification_icon);
        builder.setSound(alertSound);
        builder.setContentTitle(title);

        // Use the big text style for long messages
        builder.setContentText(message);
        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
        textStyle.bigText(message);
        builder.setStyle(textStyle);

        builder.setAutoCancel(autoDismiss);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below O the count is shown as a number on the notification; on O and later the
            // channel's badge setting applies instead.
            builder.setNumber(badgeNumber);
        }

        builder.setOngoing(isOngoing);

        // The notification will launch the given intent when the user interacts with it
        pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        // The notification ID is also the request code, so notifications with different IDs get
        // separate PendingIntents and their extras do not overwrite each other.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, pendingFlags);
        builder.setContentIntent(contentIntent);

        // Build the notification and then post it
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(id, notification);
        }
    }

    /**
     * Shows a waiting room video visit notification.
     *
     * @param context The android context.
     * @param appointment The video visit Appointment that needs to be shown in the notification.
     */
    public static void sendVideoVisitWaitingRoomNotification(Context context, Appointment appointment) {
        Intent intent = TelehealthWaitingRoomActivity.createIntent(context, appointment);
        String title = MyChartManager.getApplicationName(context);
        String message = context.getResources().getString(R.string.wp_videovisit_waitroom_backgroundmsg);
        String videoVisitChannelId = ensureVideoVisitChannel(context);
        // With no sound and ongoing set, this stays until replaced under the same resource ID.
        postNotification(context, intent, title, message, null, true, R.id.wp_VideoCallNotification,
                PendingIntent.FLAG_CANCEL_CURRENT, true, videoVisitChannelId);
    }

    /** Shows a push notification with the specified information.
     *
     * @param context The Android context to use
     * @param title A string to title the notification
     * @param message The main text of the notification message
     * @param notificationId A unique ID for this notification
     * @param channelId The notification channel ID.
     * @param pushMessage The push message to use to generate the intent.
     * @param flags The PendingIntent flags used when the pending intent is created
     */
    public static void sendPushNotification(Context context, String title, String message, int notificationId, String channelId, RemoteMessage pushMessage, int flags) {
        Intent broadcastAction = IntentFactory.createNotificationIntent(context, pushMessage);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        postNotification(context, broadcastAction, title, message, soundUri, true, notificationId, flags, false, channelId);
    }
}
