/*
 * Opens the hub of an admitted patient's stay and taps View problems. The test requires the stay's
 * main problem under its own heading, followed by a second heading over the remaining problems.
 */
package com.daldetia;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Problem list: from the hub of a patient's hospital stay, View problems lists the stay's main problem apart from the others. */
@RunWith(RobolectricTestRunner.class)
public class EncounterProblemsJobTest {
    private AppDriver mDriver;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        mHome = mDriver.logInAs("rgray", "Ward2026!", "Ruth Gray");
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void viewProblemsListsTheMainProblemApartFromTheOthers() throws Exception {
        Activity hub = mDriver.openEncounterHub(mHome);
        AppDriver.clickText(hub, "View problems");
        // The line breaks pin the order: the main-problem heading, its one problem, then the other
        // heading and its problems.
        assertTrue(AppDriver.text(hub), AppDriver.waitFor(hub, text -> text.contains(
                "YOUR MAIN PROBLEM\nCommunity-acquired pneumonia\nOTHER PROBLEMS\nDehydration\nType 2 diabetes\n")));
    }
}
