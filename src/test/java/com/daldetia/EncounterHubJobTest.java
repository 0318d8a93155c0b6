/*
 * Drives the app as an admitted patient through her hospital stay's hub, from the home screen
 * reached at login. Each test gets its own driver and home screen in setUp, and the driver is
 * stopped in tearDown. Tests open the hub through the driver and tap its activities through
 * openActivity. Web-backed pages go through openPastTutorial, which first closes the tutorial
 * shown on a screen's first opening. Within one test the hub remembers that its welcome was seen,
 * so later openings start no popup.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.activities.MyChartNowWelcomePopupActivity;

/**
 * Encounter hub: a patient in a hospital stay opens the stay's hub; a welcome popup greets her the first time, and the
 * hub shows the stay, the reason for it and what she can do in it: the stay's test results and the pages for her
 * requests, her care after the stay, her documents and the messages of her stay, each computed from her stay.
 */
@RunWith(RobolectricTestRunner.class)
public class EncounterHubJobTest {
    /**
     * Built anew before every test and stopped after it; every screen, web page and server check
     * below goes through it.
     */
    private AppDriver mDriver;
    /**
     * The home screen after login; every opening of the hub starts from here.
     */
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
    public void theWelcomeShowsOnceAndTheHubShowsTheStay() throws Exception {
        Activity hub = mDriver.openEncounterHub(mHome);
        String text = AppDriver.text(hub);
        // The screen text is passed as the assertion message, so a failure shows what was actually
        // on screen.
        assertTrue(text, text.contains("Hospital stay") && text.contains("You are here for Community-acquired pneumonia") && text.contains("and 1 other problem"));
        assertTrue(text, text.contains("Your care today") && text.contains("Test results") && text.contains("After your stay") && text.contains("Documents"));

        // The hub starts the welcome popup itself on its first opening, so the popup is the next
        // activity after the hub.
        Activity welcome = mDriver.next(hub);
        assertEquals(MyChartNowWelcomePopupActivity.class, welcome.getClass());
        text = AppDriver.text(welcome);
        assertTrue(text, text.contains("Hi, Ruth Gray") && text.contains("Your care team will stop by each morning to go over your plan for the day."));
        AppDriver.clickText(welcome, "Get started");
        assertTrue(welcome.isFinishing());
        // The finished popup's result is handed back before the hub is opened again, so the hub
        // can see the welcome was dismissed.
        mDriver.returnResult(welcome);

        Activity again = mDriver.openEncounterHub(mHome);
        // Idling for a second gives any delayed start a chance to happen before the check that the
        // second opening started nothing.
        AppDriver.idleFor(1000);
        assertNull(shadowOf(again).peekNextStartedActivity());
    }

    @Test
    public void theHubOpensTheStaysResultsRequestsAftercareAndDocuments() throws Exception {
        Activity hub = openActivity("Test results");
        // Waits for the stay's results to appear rather than reading the screen at once; the check
        // on the next line requires a result not of this stay to stay out of the list.
        assertTrue(AppDriver.text(hub), AppDriver.waitFor(hub, text -> text.contains("Blood Culture") && text.contains("Basic Metabolic Panel")));
        assertFalse(AppDriver.text(hub).contains("Hemoglobin A1c"));

        // Each page's tutorial is closed before the driver reads the web page behind it.
        String page = mDriver.webPage(openPastTutorial("Requests", "Send a request to your care team here."));
        assertTrue(page, page.contains("Extra blanket (Delivered). Visit from the chaplain (In progress)."));

        page = mDriver.webPage(openPastTutorial("After your stay", "Here you can see the care planned for you"));
        assertTrue(page, page.contains("Home oxygen arranged with Northwind Home Care."));

        page = mDriver.webPage(openPastTutorial("Documents", "Find your documents"));
        assertTrue(page, page.contains("Consent for treatment") && page.contains("Patient rights and responsibilities"));
    }

    @Test
    public void theHubOpenedAThirdTimeOpensItsTestResults() throws Exception {
        // The first opening shows the welcome, which is dismissed; the second opening is plain, so
        // openActivity below makes the third.
        Activity welcome = mDriver.next(mDriver.openEncounterHub(mHome));
        AppDriver.clickText(welcome, "Get started");
        mDriver.returnResult(welcome);
        mDriver.openEncounterHub(mHome);

        Activity hub = openActivity("Test results");
        assertTrue(AppDriver.text(hub), AppDriver.waitFor(hub, text -> text.contains("Blood Culture") && text.contains("Basic Metabolic Panel")));
    }

    @Test
    public void theHubsMessagesListTheStaysMessages() throws Exception {
        String page = mDriver.webPage(openPastTutorial("Messages", "Read and send messages to your care team here."));
        // The counts cover only the stay's messages; the next line requires a message not of this
        // stay to stay out of the page.
        assertTrue(page, page.contains("Messages for Ruth Gray during this stay: 1 in your inbox (1 unread), 0 sent. Your walk this afternoon"));
        assertFalse(page, page.contains("Your flu shot is due"));
    }

    /** Opens the stay's hub from home and taps the hub's activity with the given name; the hub's screen. */
    private Activity openActivity(String name) throws Exception {
        Activity hub = mDriver.openEncounterHub(mHome);
        // The tap is limited to the activity list, so a matching label elsewhere on the hub, such
        // as the Test results heading under Your care today, is not the one tapped.
        AppDriver.clickText(hub.findViewById(R.id.wp_mychart_now_activity_list), name);
        return hub;
    }

    /** As openActivity, then closes the tutorial that the screen shows on its first opening. */
    private Activity openPastTutorial(String name, String tutorial) throws Exception {
        Activity hub = openActivity(name);
        AppDriver.closeTutorial(tutorial);
        return hub;
    }
}
