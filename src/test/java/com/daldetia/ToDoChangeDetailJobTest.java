/*
 * Robolectric tests for the to-do feature at an organisation whose changes open a native detail
 * screen and which has no home page. Each test gets a fresh AppDriver from setUp, and tearDown
 * stops it, so no login or server state carries between tests. openChanges is the shared path from
 * login into the Changes tab. Assertions read the screen text and the driver's server data, and
 * print the current screen text when they fail.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import com.brivitra.patientengagement.todo.R;

import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/**
 * To-do changes at an organisation whose change details are not a mobile web page (Lakeside Clinics): a change opens
 * its own detail screen, with why it was made, the message it sent and the tasks it added. With no home page there, To Do
 * also lists the patient's coming visits and due health reminders.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoChangeDetailJobTest {
    /**
     * Built anew for every test. tearDown stops it, so server data such as viewed changes starts
     * fresh in each test.
     */
    private AppDriver mDriver;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /** Dana Khan logs in, opens To Do and its Changes; returns To Do. */
    private Activity openChanges() throws Exception {
        // The organisation is named explicitly because the behaviour under test depends on its
        // settings: native change details, and no home page.
        Activity home = mDriver.logInAs("Lakeside Clinics", "dkhan", "Lake2026!", "Dana Khan");
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.TODO));
        Activity toDo = mDriver.next(home);
        assertTrue(AppDriver.text(toDo), AppDriver.waitFor(toDo, text -> text.contains("Changes")));
        // The click goes to the parent of the view labelled "Changes", not to the label itself.
        AppDriver.click((View) AppDriver.labelled(toDo.getWindow().getDecorView(), "Changes").getParent());
        return toDo;
    }

    @Test
    public void aChangeShowsWhyTheMessageSentAndTheTasksAdded() throws Exception {
        Activity toDo = openChanges();
        assertTrue(AppDriver.text(toDo), AppDriver.waitFor(toDo, text -> text.contains("Message sent to Primary Care Provider")));
        AppDriver.click(AppDriver.rowShowing(toDo, "Message sent to Primary Care Provider"));
        // The detail's sections must appear in this order, each heading directly followed by its
        // body, and the screen must not offer to send a message.
        assertTrue(AppDriver.text(toDo), AppDriver.waitFor(toDo, text -> text.contains("Why the change\nYour peak flow readings were low.\nNext steps\nA message was sent to Primary Care Provider.\n")
                && text.contains("Tasks\nCheck your peak flow") && !text.contains("Send a message")));
        // A tap on the detail where a row of the list lies beneath it: the detail takes it, no row opens.
        String detail = AppDriver.text(toDo);
        // The list row is still found after the detail has opened, so it lies beneath the detail
        // in the same window.
        View row = AppDriver.rowShowing(toDo, "Message sent to Primary Care Provider");
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The touch point is the row's horizontal centre, one pixel below its top edge, in window
        // coordinates. A row at (0, 200) that is 1080 wide is touched at (540, 201).
        AppDriver.touch(toDo.getWindow().getDecorView(), at[0] + row.getWidth() / 2, at[1] + 1);
        // The screen text is unchanged, so the touch reached the detail and no row opened.
        assertEquals(detail, AppDriver.text(toDo));
        // Opening the detail must mark change C4001 as viewed on the server. String.valueOf turns
        // the result into "true" or "false" for the comparison.
        assertTrue(AppDriver.waitFor(() -> String.valueOf(mDriver.server.data().toDoChangeViewed("C4001")), "true"::equals));
        assertTrue(AppDriver.text(toDo), AppDriver.text(toDo).contains("A message was sent to Primary Care Provider.\nOmar Haddad, MD\n"));
        View photo = toDo.findViewById(R.id.wp_todo_change_detail_message_sent_recipient_frame).findViewById(epic.mychart.android.library.R.id.wp_fragment_pt_providers_photo);
        // The recipient's photo must be laid out taller than one pixel before the clicks below.
        assertTrue(AppDriver.waitFor(toDo, text -> photo.getHeight() > 1));
        // Earlier started activities are cleared, so the null check on the next line covers only
        // the clicks on the recipient frame.
        shadowOf(toDo).clearNextStartedActivities();
        clickAll(toDo.findViewById(R.id.wp_todo_change_detail_message_sent_recipient_frame));
        // Tapping the recipient or any view inside it must start no activity.
        assertNull(shadowOf(toDo).getNextStartedActivity());
    }

    /** Taps the view and every view inside it. */
    private static void clickAll(View view) {
        view.performClick();
        // Depth-first walk. For a view that is not a ViewGroup the condition fails at once, so
        // only the view itself is clicked.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            clickAll(((ViewGroup) view).getChildAt(i));
        }
        // Idles after each subtree, so each click's work runs before the next view is tapped.
        AppDriver.idle();
    }

    @Test
    public void aChangeThatAddedNoTasksDoesNotSayItDid() throws Exception {
        Activity toDo = openChanges();
        // The change's date, four days back, formatted as an abbreviated month, an unpadded day
        // and the year in the default locale.
        String day = java.time.LocalDate.now().minusDays(4).format(java.time.format.DateTimeFormatter.ofPattern("MMM d, yyyy", java.util.Locale.getDefault()));
        assertTrue(AppDriver.text(toDo), AppDriver.waitFor(toDo, text -> text.contains(day)));
        // The date line is directly followed by the message-sent line, so no "tasks added" line
        // sits between them for this change.
        assertTrue(AppDriver.text(toDo), AppDriver.text(toDo).contains(day + "\nMessage sent to Primary Care Provider\n"));
    }

    @Test
    public void withoutAHomePageToDoListsTheComingVisitAndTheDueReminderWhichIsMarkedComplete() throws Exception {
        // This test does not use openChanges, because it checks the main list, which carries the
        // visits and reminders.
        Activity home = mDriver.logInAs("Lakeside Clinics", "dkhan", "Lake2026!", "Dana Khan");
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.TODO));
        Activity toDo = mDriver.next(home);
        // The health reminder shows its due line, and the list offers an "Upcoming tasks" section.
        assertTrue(AppDriver.text(toDo), AppDriver.waitFor(toDo, text -> text.contains("Pneumococcal vaccine\nDue on ") && text.contains("Upcoming tasks")));
        AppDriver.click(AppDriver.rowShowing(toDo, "Pneumococcal vaccine"));
        // Tapping the reminder's row opens a dialog that says to contact the clinic. The dialog is
        // dismissed before the row's action button is used.
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Pneumococcal vaccine\nContact your clinic to request an appointment for this.")));
        ShadowDialog.getLatestDialog().dismiss();

        AppDriver.click(AppDriver.rowShowing(toDo, "Pneumococcal vaccine").findViewById(R.id.secondActionButton));
        Activity markComplete = mDriver.next(toDo);
        // The completion date is today. DatePicker months are zero-based, hence the minus one on
        // the next line.
        LocalDate done = LocalDate.now();
        ((DatePicker) markComplete.findViewById(epic.mychart.android.library.R.id.wp_advisory_mark_complete_date)).updateDate(done.getYear(), done.getMonthValue() - 1, done.getDayOfMonth());
        AppDriver.click(markComplete.findViewById(epic.mychart.android.library.R.id.wp_advisory_mark_complete_submit));
        // The server must store the last-done date in ISO form, matching LocalDate.toString.
        assertTrue(AppDriver.waitFor(() -> mDriver.server.data().healthAdvisoryLastDone("dkhan", "Pneumococcal vaccine"), done.toString()::equals));

        AppDriver.clickText(toDo, "Upcoming tasks");
        // The coming visit shows its title, start time and provider on consecutive lines.
        assertTrue(AppDriver.text(toDo), AppDriver.waitFor(toDo, text -> text.contains("Asthma Follow-Up\nStarts at 10:30 AM\nOmar Haddad, MD")));
    }
}
