/*
 * Drives two push notification flows end to end through AppDriver against its test server. Each
 * test logs in, then calls openNotification, which hands a JSON payload to the listener service,
 * reads the newest notification from the shadow NotificationManager, and starts the Intent saved
 * in that notification's content PendingIntent. It then polls the started activity's queue of
 * launched intents until one targets MessagesActivity, and starts that as the inbox screen. Each
 * test assigns mDriver first, and tearDown stops it after every test.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.pushnotifications.CustomFcmListenerService;
import epic.mychart.android.library.utilities.DeviceUtil2;

/** Push: the device's new token is registered with the server; a message posts a notification that opens its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class PushNotificationJobTest {
    private AppDriver mDriver;

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void theDeviceRegistersAndANotificationOpensItsScreen() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();

        AppDriver.handPushToken("fcm-token-1");
        // Registration happens off the main thread, so the test polls the server's stored token
        // for this user and DeviceUtil2's device id until it equals the token handed in.
        assertTrue(AppDriver.waitFor(home, text -> "fcm-token-1".equals(mDriver.server.data().pushToken("jdoe", DeviceUtil2.getDeviceId()))));

        Activity inbox = openNotification(home, "PN1001", "You have a new message in your inbox.");
        // The inbox text is the failure message, so a timeout reports what the screen actually
        // showed.
        assertTrue(AppDriver.text(inbox), AppDriver.waitFor(inbox, text -> text.contains("Your lab results are ready") && text.contains("Flu shot reminder")));
    }

    @Test
    public void aNotificationForAnotherPatientOpensHisScreen() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();

        // Only the id and alert differ from the first test. The inbox reached must list the other
        // patient's message and not the logged-in patient's flu reminder.
        Activity inbox = openNotification(home, "PN2001", "Sam has a new message in his inbox.");
        assertTrue(AppDriver.text(inbox), AppDriver.waitFor(inbox, text -> text.contains("Well-child visit summary")));
        assertFalse(AppDriver.text(inbox).contains("Flu shot reminder"));
    }

    /** Hands the device's message for a notification to the app, checks the notification it posts, opens it and starts the screen it leads to. */
    private Activity openNotification(Activity home, String id, String alert) throws Exception {
        // Robolectric.setupService builds the service and runs its onCreate, so onMessageReceived
        // runs on a fully created service.
        CustomFcmListenerService fcm = Robolectric.setupService(CustomFcmListenerService.class);
        // The whole notification travels as one JSON string under the data key payload. The alert
        // text is checked below as the posted notification's content text.
        fcm.onMessageReceived(new RemoteMessage.Builder("portal@fcm").addData("payload",
                "{\"alert\":\"" + alert + "\",\"messageTitle\":\"Northwind Health\",\"notificationID\":\"" + id + "\",\"orgID\":\"NWH\"}").build());
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        java.util.List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // The last entry in the list is taken as the notification just posted. An empty list would
        // throw IndexOutOfBoundsException here.
        Notification notification = notifications.get(notifications.size() - 1);
        assertEquals(alert, shadowOf(notification).getContentText().toString());

        // The content intent is a PendingIntent. Its shadow exposes the wrapped Intent, which the
        // driver starts as an activity instead of sending the PendingIntent.
        Activity opened = mDriver.start(shadowOf(notification.contentIntent).getSavedIntent());
        Intent target = null;
        // Polls at most 100 times with a 50 ms sleep each, about five seconds in all. Each pass
        // drains every intent the opened activity started and keeps one whose component is
        // MessagesActivity.
        for (int i = 0; i < 100 && target == null; i++) {
            AppDriver.idle();
            Thread.sleep(50);
            for (Intent started = shadowOf(opened).getNextStartedActivity(); started != null; started = shadowOf(opened).getNextStartedActivity()) {
                if (MessagesActivity.class.getName().equals(started.getComponent().getClassName())) {
                    target = started;
                }
            }
        }
        assertNotNull("no inbox opened from the notification", target);
        // The inbox intent is started for real so that its screen text can be read by the callers.
        return mDriver.start(target);
    }
}
