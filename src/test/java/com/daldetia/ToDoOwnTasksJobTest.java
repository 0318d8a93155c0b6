/*
 * Robolectric tests for the tasks a patient creates, edits and deletes. setUp logs in and opens To
 * Do, and each test reaches the forms through the More menu with openMoreMenuItem. Fields are
 * filled with enter, which focuses a field before typing into it. Every outcome is checked against
 * the server's list of own tasks for the logged-in user, as well as on screen.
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

import com.brivitra.patientengagement.todo.R;

/** To-do, own tasks: the user creates a task, edits it and deletes it; a task without a name cannot be saved. */
@RunWith(RobolectricTestRunner.class)
public class ToDoOwnTasksJobTest {
    private AppDriver mDriver;
    /**
     * The To Do screen opened in setUp, loaded with a known task before each test starts.
     */
    private Activity mToDo;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.TODO));
        mToDo = mDriver.next(home);
        assertTrue(AppDriver.waitFor(mToDo, text -> text.contains("Take blood pressure reading")));
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    private void openMoreMenuItem(String item) throws Exception {
        AppDriver.click((View) AppDriver.labelled(mToDo.getWindow().getDecorView(), "More").getParent());
        AppDriver.click(AppDriver.rowShowing(mToDo, item));
        // Gives the chosen form half a second to open before its fields are used.
        AppDriver.idleFor(500);
    }

    /** Moves to a field, then types into it, as a user does (the form reacts to the focus change first). */
    private void enter(int field, String text) {
        mToDo.findViewById(field).requestFocus();
        AppDriver.idleFor(500);
        AppDriver.type(mToDo.findViewById(field), text);
    }

    private void typeAndSave(String name) throws Exception {
        enter(R.id.pctDetailEnterName, name);
        View save = mToDo.findViewById(R.id.wp_pctSubmitButton);
        // The save button must be enabled once a name is present.
        assertTrue(save.isEnabled());
        AppDriver.click(save);
    }

    @Test
    public void createsEditsAndDeletesAnOwnTask() throws Exception {
        openMoreMenuItem("Create a task");
        enter(R.id.pctDetailEnterDescription, "Before lunch.");
        typeAndSave("Drink a glass of water");
        // The saved task must appear in the server's own-task list for this user.
        assertTrue(AppDriver.waitFor(mToDo, text -> mDriver.server.data().ownToDoTasks("jdoe").contains("Drink a glass of water")));

        openMoreMenuItem("Manage my tasks");
        // The management list shows each task with its description on the next line.
        assertTrue(AppDriver.text(mToDo), AppDriver.waitFor(mToDo, text -> text.contains("Drink a glass of water\nBefore lunch.")));
        AppDriver.click(AppDriver.rowShowing(mToDo, "Drink a glass of water"));
        AppDriver.idleFor(500);
        // Editing the name of the opened task. The server list must then hold only the new name,
        // so the edit replaces the task rather than adding one.
        typeAndSave("Drink two glasses of water");
        assertTrue(AppDriver.waitFor(mToDo, text -> mDriver.server.data().ownToDoTasks("jdoe").equals(Collections.singletonList("Drink two glasses of water"))));
        assertTrue(AppDriver.text(mToDo), AppDriver.waitFor(mToDo, text -> text.contains("Drink two glasses of water\nBefore lunch.")));

        // Each managed row carries its own delete button.
        AppDriver.click(AppDriver.rowShowing(mToDo, "Drink two glasses of water").findViewById(R.id.pctDelete));
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Delete Drink two glasses of water from your to-do list?")));
        // button1 is the dialog's positive button, which confirms the deletion.
        AppDriver.click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        assertTrue(AppDriver.waitFor(mToDo, text -> mDriver.server.data().ownToDoTasks("jdoe").isEmpty()));
        // With no tasks left, the management list shows its empty message.
        assertTrue(AppDriver.text(mToDo), AppDriver.waitFor(mToDo, text -> text.contains("You have not created any tasks")));
    }

    @Test
    public void aTaskWithoutANameIsNotSaved() throws Exception {
        openMoreMenuItem("Create a task");
        enter(R.id.pctDetailEnterName, "Stretch");
        // A name is typed, then cleared, so the check covers the button turning disabled again
        // after the field empties.
        enter(R.id.pctDetailEnterName, "");
        AppDriver.idleFor(500);
        View save = mToDo.findViewById(R.id.wp_pctSubmitButton);
        assertFalse(save.isEnabled());
        // A raw touch is used on the disabled button, so it must not save even when pressed.
        AppDriver.touch(save);
        AppDriver.idleFor(500);
        assertFalse(mDriver.server.data().ownToDoTasks("jdoe").contains("Stretch"));
        // Nothing at all reaches the server, not only the named task.
        assertEquals(0, mDriver.server.data().ownToDoTasks("jdoe").size());
    }
}
