/*
 * Drives the to-do feature end to end under Robolectric. A fresh AppDriver logs in before each
 * test, and each screen is opened from the springboard through a launch intent. The tests then
 * poll the rendered text until the expected rows appear. Assertions check both what the screen
 * shows and the fake server's stored state through mDriver.server.data(), so a tap is proven to
 * reach the server and not only the view. Every test except the changes one enters through
 * openToDo, which returns only once a known row has loaded.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.pushnotifications.CustomFcmListenerService;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/**
 * To-do: the tasks due today, with the count of overdue ones, as the server computes them from each task's schedule;
 * marking a task done and undoing it; the progress of each range; the changes the care team made.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoJobTest {
    /**
     * A new driver is created for each test and stopped in tearDown, so server and activity state
     * from one test is not seen by the next.
     */
    private AppDriver mDriver;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        // The springboard screen reached after login; each screen under test is launched from it,
        // so it must be set before any test body runs.
        mHome = mDriver.logInAsJaneDoe();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /**
     * Returns the to-do activity only after the list has loaded; waiting on one known task row
     * keeps later assertions from reading a still-empty screen.
     */
    private Activity openToDo() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.TODO));
        Activity toDo = mDriver.next(mHome);
        // The to-do feature opens in ComponentActivity; any other class means the launch intent
        // resolved somewhere else.
        assertEquals(ComponentActivity.class, toDo.getClass());
        // The screen's text is the assertion message, so a timeout reports what was on screen
        // instead of a bare failure.
        assertTrue(AppDriver.text(toDo), AppDriver.waitFor(toDo, text -> text.contains("Take blood pressure reading")));
        return toDo;
    }

    @Test
    public void listsTodaysTasksAndCountsTheOverdueOnes() throws Exception {
        Activity toDo = openToDo();
        String text = AppDriver.text(toDo);
        // A task's name and its time sit on consecutive lines, so these checks also tie each task
        // to its slot: the walk in the evening, the check-in at 12:00 PM.
        assertTrue(text, text.contains("Walk for 30 minutes\nEvening") && text.contains("Asthma check-in\n12:00 PM"));
        // The header must count exactly one overdue task.
        assertTrue(text, text.contains("OVERDUE TASKS: 1"));
        // Refill inhaler is on the server, since the changes test lists it as added, yet it must
        // not be among today's tasks.
        assertFalse(text, text.contains("Refill inhaler"));
    }

    @Test
    public void marksATaskDoneAndUndoesIt() throws Exception {
        Activity toDo = openToDo();
        // The Tasks header holds the count of open tasks; it starts at 4 and must drop to 3 once
        // the walk is done.
        assertTrue(AppDriver.text(toDo), AppDriver.text(toDo).contains("Tasks\n4"));
        AppDriver.click(AppDriver.labelled(AppDriver.rowShowing(toDo, "Walk for 30 minutes"), "Done"));
        // Reading the server's status proves the Done tap reached it, not just the view.
        assertTrue(AppDriver.waitFor(toDo, text -> "done".equals(mDriver.server.data().toDoStatus("T1002", 0))));
        assertTrue(AppDriver.waitFor(toDo, text -> !text.contains("Walk for 30 minutes") && text.contains("Tasks\n3")));
        // Finishing and reopening makes the next screen load afresh, so the done state must
        // survive a new fetch.
        toDo.finish();

        toDo = openToDo();
        assertFalse(AppDriver.text(toDo), AppDriver.text(toDo).contains("Walk for 30 minutes"));
        // The click goes to the parent of the More label, the view that holds that entry.
        AppDriver.click((View) AppDriver.labelled(toDo.getWindow().getDecorView(), "More").getParent());
        androidx.recyclerview.widget.RecyclerView moreMenu = toDo.findViewById(com.brivitra.patientengagement.todo.R.id.wp_todo_bottom_sheet_recycler_view);
        // The switch is in the last row of the sheet; scrolling there gets that row bound, since a
        // RecyclerView lays out only the rows in view.
        moreMenu.scrollToPosition(moreMenu.getAdapter().getItemCount() - 1);
        assertTrue(AppDriver.waitFor(toDo, text -> AppDriver.rowShowing(moreMenu, "Show finished tasks") != null));
        // The switch is looked up inside its row and clicked directly; turning it on brings the
        // done walk back with an Undo button.
        AppDriver.rowShowing(moreMenu, "Show finished tasks").findViewById(com.brivitra.patientengagement.todo.R.id.wp_todo_bottomsheet_switch).performClick();
        assertTrue(AppDriver.waitFor(toDo, text -> text.contains("Walk for 30 minutes")));
        AppDriver.click(AppDriver.labelled(AppDriver.rowShowing(toDo, "Walk for 30 minutes"), "Undo"));
        // Undo must set the same server entry, task T1002 read with 0, back to to do.
        assertTrue(AppDriver.waitFor(toDo, text -> "to do".equals(mDriver.server.data().toDoStatus("T1002", 0))));
        toDo.finish();

        toDo = openToDo();
        // After a fresh load the walk offers Done again, so the undo outlived the screen.
        assertTrue(AppDriver.text(toDo), AppDriver.labelled(AppDriver.rowShowing(toDo, "Walk for 30 minutes"), "Done") != null);
    }
    /** With the only overdue task marked done on the overdue list, the list a care companion push reloads goes back to today's tasks. */
    @Test
    public void doingTheLastOverdueTaskLeavesTheOverdueList() throws Exception {
        Activity toDo = openToDo();
        AppDriver.clickText(toDo, "OVERDUE TASKS: 1");
        // The overdue list shows up only after the tap takes effect, so the test polls until
        // overdueList finds it with an adapter.
        assertTrue(AppDriver.text(toDo), AppDriver.waitFor(toDo, text -> overdueList(toDo.getWindow().getDecorView()) != null));
        RecyclerView overdue = overdueList(toDo.getWindow().getDecorView());
        assertTrue(AppDriver.text(toDo), AppDriver.waitFor(toDo, text -> {
            // Scrolling on every poll brings rows that are bound late into view before the match
            // is tried.
            AppDriver.scrollToEnd(overdue);
            return AppDriver.rowShowing(overdue, "Take blood pressure reading\nMorning\nDone") != null;
        }));
        AppDriver.click(AppDriver.labelled(AppDriver.rowShowing(overdue, "Take blood pressure reading\nMorning\nDone"), "Done"));
        // The overdue task is read with -1, where today's walk was read with 0.
        assertTrue(AppDriver.waitFor(toDo, text -> "done".equals(mDriver.server.data().toDoStatus("T1001", -1))));
        // Starts the push listener service under Robolectric and hands it a message built in
        // place, so the push path runs without a network.
        Robolectric.setupService(CustomFcmListenerService.class).onMessageReceived(new RemoteMessage.Builder("portal@fcm").addData("payload",
                "{\"alert\":\"Your care team updated your tasks.\",\"notificationSource\":\"NWH#CareCompanion\"}").build());
        // The overdue list must be hidden and a task of today shown; both together show the screen
        // fell back to today's list.
        assertTrue(AppDriver.text(toDo), AppDriver.waitFor(toDo, text -> !overdue.isShown() && text.contains("Walk for 30 minutes")));
    }

    /** The overdue screen's list: of the to-do lists that share its layout, the one given an adapter. */
    private static RecyclerView overdueList(View view) {
        // A matching id is not enough; the search goes on past any match whose adapter is null.
        if (view.getId() == com.brivitra.patientengagement.todo.R.id.wp_todo_overdue_recycler_view && ((RecyclerView) view).getAdapter() != null) {
            return (RecyclerView) view;
        }
        RecyclerView found = null;
        // Searches depth first; the found == null test stops at the first match, and a view that
        // is not a ViewGroup ends the loop at once.
        for (int i = 0; found == null && view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            found = overdueList(((android.view.ViewGroup) view).getChildAt(i));
        }
        // Null when nothing in the tree qualifies, which the caller's waitFor takes as not shown
        // yet.
        return found;
    }

    @Test
    public void progressCountsTheRecordedHistoryOfEachRange() throws Exception {
        Activity toDo = openToDo();
        // The click goes to the parent of the Progress label, not to the label.
        AppDriver.click((View) AppDriver.labelled(toDo.getWindow().getDecorView(), "Progress").getParent());
        assertTrue(AppDriver.text(toDo), AppDriver.waitFor(toDo, text -> text.contains("General\n2/5")));
        AppDriver.touch(AppDriver.labelled(toDo.getWindow().getDecorView(), "Last month"));
        // Switching the range must change the General ratio from 2/5 to 10/15.
        assertTrue(AppDriver.text(toDo), AppDriver.waitFor(toDo, text -> text.contains("General\n10/15")));
    }
    @Test
    public void changesListTheAddedTasksAndOpenTheChange() throws Exception {
        // The changes screen has its own feature type, so it opens straight from the springboard
        // without openToDo.
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.TODO_CHANGE));
        Activity changes = mDriver.next(mHome);
        // The change's title row is followed by the names of the tasks it added.
        assertTrue(AppDriver.text(changes), AppDriver.waitFor(changes, text -> text.contains("New tasks were added to your list\nTake blood pressure reading\nRefill inhaler")));
        AppDriver.click(AppDriver.rowShowing(changes, "New tasks were added to your list"));
        String page = mDriver.webPage(changes);
        assertTrue(page, page.contains("Added after your visit with Dr. Raman. Tasks added: Take blood pressure reading, Refill inhaler."));
        // Opening the change must also mark C3001 as viewed on the server.
        assertTrue(mDriver.server.data().toDoChangeViewed("C3001"));
    }
}
