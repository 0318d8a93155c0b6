/*
 * Robolectric tests for the native to-do list. They cover today's tasks and the overdue count,
 * marking a task done and undoing it, progress per range, and the Changes list that opens a change
 * as a web page. Every test logs in through a fresh AppDriver in setUp, and most reach the list
 * through openToDo. Done and undo are checked on the server and again after the screen is
 * reopened, so the state comes back from the server rather than from the open screen.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/**
 * To-do: the tasks due today, with the count of overdue ones, as the server computes them from each task's schedule;
 * marking a task done and undoing it; the progress of each range; the changes the care team made.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoJobTest {
    private AppDriver mDriver;
    /**
     * The home activity after login, used to launch To Do by its feature type.
     */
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

    /**
     * Launches To Do from home, checks that it is a ComponentActivity, and returns only once a
     * known task is listed, so callers start from a loaded list.
     */
    private Activity openToDo() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.TODO));
        Activity toDo = mDriver.next(mHome);
        assertEquals(ComponentActivity.class, toDo.getClass());
        assertTrue(AppDriver.text(toDo), AppDriver.waitFor(toDo, text -> text.contains("Take blood pressure reading")));
        return toDo;
    }

    @Test
    public void listsTodaysTasksAndCountsTheOverdueOnes() throws Exception {
        Activity toDo = openToDo();
        String text = AppDriver.text(toDo);
        // Each task is followed on the next line by its time slot or its clock time.
        assertTrue(text, text.contains("Walk for 30 minutes\nEvening") && text.contains("Asthma check-in\n12:00 PM"));
        assertTrue(text, text.contains("OVERDUE TASKS: 1"));
        // This task exists in the change data but is not due today, so it must not be listed.
        assertFalse(text, text.contains("Refill inhaler"));
    }

    @Test
    public void marksATaskDoneAndUndoesIt() throws Exception {
        Activity toDo = openToDo();
        // The task count sits on the line after the "Tasks" heading. It must drop from 4 to 3 once
        // a task is done.
        assertTrue(AppDriver.text(toDo), AppDriver.text(toDo).contains("Tasks\n4"));
        AppDriver.click(AppDriver.labelled(AppDriver.rowShowing(toDo, "Walk for 30 minutes"), "Done"));
        // The status of task T1002, instance 0, must become "done" on the server.
        assertTrue(AppDriver.waitFor(toDo, text -> "done".equals(mDriver.server.data().toDoStatus("T1002", 0))));
        assertTrue(AppDriver.waitFor(toDo, text -> !text.contains("Walk for 30 minutes") && text.contains("Tasks\n3")));
        // The screen is finished and reopened, so the next checks read what the server returns.
        toDo.finish();

        toDo = openToDo();
        assertFalse(AppDriver.text(toDo), AppDriver.text(toDo).contains("Walk for 30 minutes"));
        AppDriver.click((View) AppDriver.labelled(toDo.getWindow().getDecorView(), "More").getParent());
        androidx.recyclerview.widget.RecyclerView moreMenu = toDo.findViewById(com.brivitra.patientengagement.todo.R.id.wp_todo_bottom_sheet_recycler_view);
        // "Show finished tasks" sits at the end of the bottom sheet. Scrolling to the last
        // position makes its row bound before it is looked up.
        moreMenu.scrollToPosition(moreMenu.getAdapter().getItemCount() - 1);
        assertTrue(AppDriver.waitFor(toDo, text -> AppDriver.rowShowing(moreMenu, "Show finished tasks") != null));
        // The switch is clicked directly; this shows finished tasks again so the undo button can
        // be reached.
        AppDriver.rowShowing(moreMenu, "Show finished tasks").findViewById(com.brivitra.patientengagement.todo.R.id.wp_todo_bottomsheet_switch).performClick();
        assertTrue(AppDriver.waitFor(toDo, text -> text.contains("Walk for 30 minutes")));
        AppDriver.click(AppDriver.labelled(AppDriver.rowShowing(toDo, "Walk for 30 minutes"), "Undo"));
        assertTrue(AppDriver.waitFor(toDo, text -> "to do".equals(mDriver.server.data().toDoStatus("T1002", 0))));
        toDo.finish();

        toDo = openToDo();
        // After undoing and reopening, the task is back with a "Done" button.
        assertTrue(AppDriver.text(toDo), AppDriver.labelled(AppDriver.rowShowing(toDo, "Walk for 30 minutes"), "Done") != null);
    }
    @Test
    public void progressCountsTheRecordedHistoryOfEachRange() throws Exception {
        Activity toDo = openToDo();
        AppDriver.click((View) AppDriver.labelled(toDo.getWindow().getDecorView(), "Progress").getParent());
        // Progress shows completed over total per category, 2 of 5 in the default range.
        assertTrue(AppDriver.text(toDo), AppDriver.waitFor(toDo, text -> text.contains("General\n2/5")));
        AppDriver.touch(AppDriver.labelled(toDo.getWindow().getDecorView(), "Last month"));
        // Switching to "Last month" recounts from the recorded history, giving 10 of 15.
        assertTrue(AppDriver.text(toDo), AppDriver.waitFor(toDo, text -> text.contains("General\n10/15")));
    }
    @Test
    public void changesListTheAddedTasksAndOpenTheChange() throws Exception {
        // This feature type opens the changes list directly, without the main To Do screen.
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.TODO_CHANGE));
        Activity changes = mDriver.next(mHome);
        // A change lists the tasks it added, one per line, under its title.
        assertTrue(AppDriver.text(changes), AppDriver.waitFor(changes, text -> text.contains("New tasks were added to your list\nTake blood pressure reading\nRefill inhaler")));
        AppDriver.click(AppDriver.rowShowing(changes, "New tasks were added to your list"));
        String page = mDriver.webPage(changes);
        assertTrue(page, page.contains("Added after your visit with Dr. Raman. Tasks added: Take blood pressure reading, Refill inhaler."));
        // Opening the change as a web page marks C3001 as viewed on the server.
        assertTrue(mDriver.server.data().toDoChangeViewed("C3001"));
    }
}
