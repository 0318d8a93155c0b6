/*
 * Logs in as the standard test patient and opens her health reminders from the springboard. The
 * first test marks the overdue reminder done three days ago through its mark-complete screen. It
 * then checks the date the server stored and the reloaded list. The second test turns the device
 * and requires the reminders to stay shown.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.DatePicker;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.healthadvisories.HealthAdvisoriesActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** Health reminders: the user sees their reminders, marks one done, and it stays done on the server and on reload. */
@RunWith(RobolectricTestRunner.class)
public class HealthRemindersJobTest {
    private AppDriver mDriver;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        mHome = mDriver.logInAsJaneDoe();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void markingAReminderDoneKeepsItDone() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.HEALTH_REMINDERS_LIST));
        Activity reminders = mDriver.next(mHome);
        assertEquals(HealthAdvisoriesActivity.class, reminders.getClass());
        // The overdue reminder is listed under its own Overdue heading, ahead of the Due section.
        boolean shown = AppDriver.waitFor(reminders, text -> text.contains("Overdue\nColorectal cancer screening\nOverdue since "));
        String text = AppDriver.text(reminders);
        assertTrue(text, shown);
        assertTrue(text, text.contains("Due\nInfluenza vaccine\nDue on ") && text.contains("Last done on Oct 11, 2025\n"));
        AppDriver.clickText(reminders, "Mark as complete");
        Activity markComplete = mDriver.next(reminders);
        assertTrue(AppDriver.text(markComplete), AppDriver.text(markComplete).contains("Colorectal cancer screening"));
        // A date three days back shows that the chosen date, not today, is what gets stored.
        LocalDate done = LocalDate.now().minusDays(3);
        ((DatePicker) markComplete.findViewById(epic.mychart.android.library.R.id.wp_advisory_mark_complete_date)).updateDate(done.getYear(), done.getMonthValue() - 1, done.getDayOfMonth());
        AppDriver.click(markComplete.findViewById(epic.mychart.android.library.R.id.wp_advisory_mark_complete_submit));
        // Waits for the screen to finish after submitting.
        assertTrue(AppDriver.waitFor(() -> String.valueOf(markComplete.isFinishing()), "true"::equals));
        // The server stores the date in the form LocalDate.toString() gives.
        assertEquals(done.toString(), mDriver.server.data().healthAdvisoryLastDone("jdoe", "Colorectal cancer screening"));
        mDriver.returnResult(markComplete);
        // Returning the mark-complete result leads the reminders screen to start the reloaded
        // list.
        Activity reloaded = mDriver.next(reminders);
        // The reminder must no longer be overdue, and its last-done date shows in the US
        // month-day-year form.
        assertTrue(AppDriver.text(reloaded), AppDriver.waitFor(reloaded, shownNow -> shownNow.contains("Colorectal cancer screening\n")
                && !shownNow.contains("Overdue") && shownNow.contains("Last done on " + DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US).format(done))));
    }

    @Test
    public void turningTheDeviceKeepsTheRemindersShown() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.HEALTH_REMINDERS_LIST));
        Activity reminders = mDriver.next(mHome);
        assertTrue(AppDriver.text(reminders), AppDriver.waitFor(reminders, text -> text.contains("Colorectal cancer screening")));
        // The turned screen is a new activity, which must show the reminder under Overdue again.
        Activity turned = mDriver.rotate(reminders);
        assertTrue(AppDriver.text(turned), AppDriver.waitFor(turned, text -> text.contains("Overdue\nColorectal cancer screening\n")));
    }
}
