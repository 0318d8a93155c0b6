/*
 * Robolectric tests for to-do reminders: reminder times, time zone, the zone-difference alert,
 * grouped tasks and the daily digest. Each test logs in and opens To Do in setUp. The reminder
 * screens are reached through openReminders or openReminderTimes, which return the screen's
 * container for lookups. The server's next reminder for the user is read through reminderSentAt
 * and compared with instants built by todayAt. Tests that change the JVM default time zone depend
 * on tearDown restoring the one captured when the test object was built.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import epic.mychart.android.library.pushnotifications.CustomFcmListenerService;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

import com.brivitra.patientengagement.todo.R;

/**
 * To-do reminders: the user moves the morning reminder to 7:30 and sends reminders in another time zone; the server saves both
 * and sends the morning reminder at 7:30 in that zone, and the reminder it pushes is posted on the to-do channel. With the alert
 * on, reopening To Do on a device in another zone tells the user so.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoRemindersJobTest {
    private AppDriver mDriver;
    private Activity mHome;
    private Activity mToDo;
    /**
     * Captured when the test object is built, before any test changes the default zone, so
     * tearDown can restore it.
     */
    private final TimeZone mDeviceZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        mHome = mDriver.logInAsJaneDoe();
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.TODO));
        mToDo = mDriver.next(mHome);
        assertTrue(AppDriver.waitFor(mToDo, text -> text.contains("Take blood pressure reading")));
    }

    @After
    public void tearDown() {
        mDriver.stop();
        TimeZone.setDefault(mDeviceZone);
    }

    private String reminderSentAt() {
        // The instant at which the server will send the user's next reminder, as a string.
        return mDriver.server.data().nextToDoReminder("jdoe").get("sendAt");
    }

    private static String todayAt(String time, String zone) {
        // Today's date in the given zone at the given time, as a UTC instant string. For "07:30"
        // in America/Chicago under daylight time (UTC-5), this ends in T12:30:00Z.
        return LocalDate.now(ZoneId.of(zone)).atTime(LocalTime.parse(time)).atZone(ZoneId.of(zone)).toInstant().toString();
    }

    /** To Do → More → Manage reminders; the screen's container. */
    private View openReminders() throws Exception {
        AppDriver.click((View) AppDriver.labelled(mToDo.getWindow().getDecorView(), "More").getParent());
        RecyclerView moreMenu = mToDo.findViewById(R.id.wp_todo_bottom_sheet_recycler_view);
        // "Manage reminders" sits at the end of the bottom sheet. Scrolling to the last position
        // makes its row bound.
        moreMenu.scrollToPosition(moreMenu.getAdapter().getItemCount() - 1);
        assertTrue(AppDriver.waitFor(mToDo, text -> AppDriver.rowShowing(moreMenu, "Manage reminders") != null));
        AppDriver.click(AppDriver.rowShowing(moreMenu, "Manage reminders"));
        View reminders = mToDo.findViewById(epic.mychart.android.library.R.id.wp_component_container);
        assertTrue(AppDriver.waitFor(mToDo, text -> AppDriver.labelled(reminders, "Manage my reminder times") != null));
        return reminders;
    }

    /** To Do → More → Manage reminders → Manage my reminder times; the screen's container. */
    private View openReminderTimes() throws Exception {
        View reminders = openReminders();
        AppDriver.click((View) AppDriver.labelled(reminders, "Manage my reminder times").getParent());
        return reminders;
    }

    @Test
    public void savesTheReminderTimeAndZoneAndPostsTheReminder() throws Exception {
        View reminders = openReminderTimes();
        // Before any change, the morning reminder is sent at 8:00 in the device's zone.
        assertEquals(todayAt("08:00", ZoneId.systemDefault().getId()), reminderSentAt());
        assertTrue(AppDriver.waitFor(mToDo, text -> AppDriver.rowShowing(reminders, "Morning") != null));
        assertTrue(AppDriver.labelled(AppDriver.rowShowing(reminders, "Morning"), "8:00 AM") != null);

        AppDriver.click(AppDriver.rowShowing(reminders, "Morning"));
        Dialog picker = ShadowDialog.getLatestDialog();
        TimePicker time = picker.findViewById(R.id.wp_timepickerdialog_timepicker);
        time.setHour(7);
        time.setMinute(30);
        // button1 confirms the picker, which saves the new time.
        AppDriver.click(picker.findViewById(android.R.id.button1));
        assertTrue(AppDriver.waitFor(mToDo, text -> todayAt("07:30", ZoneId.systemDefault().getId()).equals(reminderSentAt())));
        assertTrue(AppDriver.waitFor(mToDo, text -> AppDriver.labelled(AppDriver.rowShowing(reminders, "Morning"), "7:30 AM") != null));

        AppDriver.click(AppDriver.rowShowing(reminders, "Time zone").findViewById(R.id.wp_notification_time_zone_row));
        assertTrue(AppDriver.waitFor(mToDo, text -> AppDriver.rowShowing(reminders, "Chicago") != null));
        AppDriver.click(AppDriver.rowShowing(reminders, "Chicago"));
        // Choosing Chicago keeps 7:30 but moves the send instant into that zone.
        assertTrue(AppDriver.waitFor(mToDo, text -> todayAt("07:30", "America/Chicago").equals(reminderSentAt())));

        Map<String, String> reminder = mDriver.server.data().nextToDoReminder("jdoe");
        CustomFcmListenerService device = Robolectric.setupService(CustomFcmListenerService.class);
        // The server's payload is delivered to the push service as if received from the device's
        // messaging channel.
        device.onMessageReceived(new RemoteMessage.Builder("device").addData("payload", reminder.get("payload")).build());
        List<Notification> posted = shadowOf((NotificationManager) mToDo.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Morning reminder: Take blood pressure reading", String.valueOf(shadowOf(posted.get(0)).getContentText()));
        // Exactly one notification is posted, with the morning text, on the to-do channel.
        assertEquals("wp_todo_notification_channel", posted.get(0).getChannelId());
    }

    @Test
    public void alertsOnReopeningWhenTheDeviceIsInAnotherZone() throws Exception {
        // The device is set to Los Angeles before the reminder screen opens, so the task zone
        // chosen below differs from the device zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        View reminders = openReminderTimes();
        assertTrue(AppDriver.waitFor(mToDo, text -> AppDriver.rowShowing(reminders, "Alert me when my time zone differs") != null));
        View alert = AppDriver.rowShowing(reminders, "Alert me when my time zone differs");
        AppDriver.click(alert.findViewById(R.id.wp_alert_when_time_zone_differs_row));
        // Waits until the switch's loading icon is hidden, so the alert setting is saved before
        // the zone changes.
        assertTrue(AppDriver.waitFor(mToDo, text -> alert.findViewById(R.id.wp_alert_when_time_zone_differs_switch_loading_icon).getVisibility() != View.VISIBLE));
        AppDriver.click(AppDriver.rowShowing(reminders, "Time zone").findViewById(R.id.wp_notification_time_zone_row));
        assertTrue(AppDriver.waitFor(mToDo, text -> AppDriver.rowShowing(reminders, "Chicago") != null));
        AppDriver.click(AppDriver.rowShowing(reminders, "Chicago"));
        // The morning time stays at its default of 8:00, now in Chicago.
        assertTrue(AppDriver.waitFor(mToDo, text -> todayAt("08:00", "America/Chicago").equals(reminderSentAt())));

        mToDo.finish();
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.TODO));
        mToDo = mDriver.next(mHome);
        assertTrue(AppDriver.waitFor(mToDo, text -> text.contains("Take blood pressure reading")));
        // The toast accepts both standard and daylight names, so the check holds at any time of
        // year.
        assertTrue(AppDriver.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()),
                text -> text.matches("Your device is in Pacific (Standard|Daylight) Time, but your tasks use Central (Standard|Daylight) Time\\.")));
    }

    @Test
    public void aGroupedTaskShowsItsGroupAndFollowsTheGroupsTime() throws Exception {
        // A grouped task shows its group's name in place of a time, and an icon beside it.
        assertTrue(AppDriver.waitFor(mToDo, text -> text.contains("Take blood pressure reading\nMorning")));
        ImageView icon = AppDriver.rowShowing(mToDo, "Take blood pressure reading").findViewById(R.id.secondTextImage);
        assertTrue(AppDriver.seen(icon) && icon.getDrawable() != null);
        // At 8:00 the morning group sorts before the task at 12:00 PM.
        assertTrue(AppDriver.text(mToDo).indexOf("Take blood pressure reading") < AppDriver.text(mToDo).indexOf("Asthma check-in"));

        View reminders = openReminderTimes();
        assertTrue(AppDriver.waitFor(mToDo, text -> AppDriver.rowShowing(reminders, "Morning") != null));
        AppDriver.click(AppDriver.rowShowing(reminders, "Morning"));
        TimePicker time = ShadowDialog.getLatestDialog().findViewById(R.id.wp_timepickerdialog_timepicker);
        // Moving the morning group to 13:00 puts it after the noon task.
        time.setHour(13);
        time.setMinute(0);
        AppDriver.click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        assertTrue(AppDriver.waitFor(mToDo, text -> todayAt("13:00", ZoneId.systemDefault().getId()).equals(reminderSentAt())));

        mToDo.finish();
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.TODO));
        mToDo = mDriver.next(mHome);
        assertTrue(AppDriver.waitFor(mToDo, text -> text.contains("Take blood pressure reading") && text.contains("Asthma check-in")));
        // After reopening, the grouped task follows its group's new time and now sorts after the
        // noon task.
        assertTrue(AppDriver.text(mToDo), AppDriver.text(mToDo).indexOf("Asthma check-in") < AppDriver.text(mToDo).indexOf("Take blood pressure reading"));
    }

    @Test
    public void choosesTheDailyDigestAndTheServerKeepsIt() throws Exception {
        View reminders = openReminders();
        assertTrue(AppDriver.waitFor(mToDo, text -> AppDriver.labelled(reminders, "Once a day") != null));
        // Choosing the once-a-day digest hides the per-task "REMIND ME ABOUT" section.
        AppDriver.click(reminders.findViewById(R.id.wp_notification_settings_daily_digest_row));
        assertTrue(AppDriver.waitFor(mToDo, text -> !text.contains("REMIND ME ABOUT")));

        mToDo.finish();
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.TODO));
        mToDo = mDriver.next(mHome);
        View reopened = openReminders();
        // After reopening, the digest is still selected and the when-due option is not, so the
        // choice came back from the server.
        assertTrue(AppDriver.waitFor(mToDo, text -> AppDriver.seen(reopened.findViewById(R.id.wp_notification_settings_daily_digest_checkmark))));
        assertFalse(AppDriver.seen(reopened.findViewById(R.id.wp_notification_settings_when_due_checkmark)));
        assertFalse(AppDriver.text(mToDo).contains("REMIND ME ABOUT"));
    }
}
