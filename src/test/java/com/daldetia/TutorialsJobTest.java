/*
 * Checks that a screen's tutorial, once closed, stays closed for that screen, including across a
 * restart of the app. Closing it must also leave other screens' tutorials untouched. Tests log in
 * and open screens through feature launch intents or the stay's hub. They close a tutorial by its
 * text, then confirm with assertNoTutorial that no dialog text appears when the screen opens
 * again.
 */
package com.daldetia;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/**
 * Tutorials: the first time a user opens the care team a tutorial points at its filter; once the user closes it (Done) it
 * shows no more, also after the app starts again, while another screen's tutorial (the stay's messages) still shows once.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialsJobTest {
    /**
     * Text of the care team's tutorial; both tests close it by matching this text.
     */
    private static final String CARE_TEAM_TUTORIAL = "Use the filter to sort your care team or to show inactive and hidden providers.";
    private AppDriver mDriver;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void theCareTeamTutorialShowsUntilTheUserClosesItAlsoAfterARestart() throws Exception {
        Activity home = mDriver.logInAsJaneDoe();
        Activity careTeam = openCareTeam(home);
        AppDriver.closeTutorial(CARE_TEAM_TUTORIAL);
        // Finishing the care team makes the second open build a fresh screen, so the tutorial
        // check runs against a new instance.
        careTeam.finish();
        openCareTeam(home);
        assertNoTutorial();

        // Re-runs the application's onCreate and starts again from the login screen, so the closed
        // tutorial must be remembered beyond the first session's screens.
        RuntimeEnvironment.getApplication().onCreate();
        Activity login = mDriver.launch();
        assertTrue(AppDriver.waitFor(login, text -> text.contains("Username")));
        AppDriver.logIn(login, "jdoe", "Spring2026!");
        home = mDriver.next(login);
        assertTrue(AppDriver.waitFor(home, text -> text.contains("Jane Doe")));
        openCareTeam(home);
        assertNoTutorial();
    }

    @Test
    public void aSecondTutorialStillShowsOnceAfterTheCareTeamsWasClosed() throws Exception {
        // A second user, whose stay hub offers the link to the whole care team.
        Activity home = mDriver.logInAs("rgray", "Ward2026!", "Ruth Gray");
        Activity hub = mDriver.openEncounterHub(home);
        assertTrue(AppDriver.waitFor(hub, text -> text.contains("See your whole care team")));
        AppDriver.clickText(hub, "See your whole care team");
        // The care team's tutorial is closed here through the hub route, not the feature launch.
        AppDriver.closeTutorial(CARE_TEAM_TUTORIAL);

        // The first Messages visit still shows its own tutorial despite the care team's being
        // closed; the second visit shows none.
        mDriver.webPage(openMessages(home));
        AppDriver.closeTutorial("Read and send messages to your care team here.");
        mDriver.webPage(openMessages(home));
        assertNoTutorial();
    }

    /** Opens the care team from the home screen; the care team once it lists the patient's providers. */
    private Activity openCareTeam(Activity home) throws Exception {
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.CARE_TEAM_ACTIVITY));
        Activity careTeam = mDriver.next(home);
        assertTrue(AppDriver.waitFor(careTeam, text -> text.contains("Priya Raman, MD")));
        return careTeam;
    }

    /** Opens the stay's hub from home and taps its Messages; the hub showing them. */
    private Activity openMessages(Activity home) throws Exception {
        Activity hub = mDriver.openEncounterHub(home);
        // Looks for Messages only inside the hub's activity list, so matching text elsewhere on
        // the hub is not clicked.
        AppDriver.clickText(hub.findViewById(com.brivitra.patientengagement.mychartnow.R.id.wp_mychart_now_activity_list), "Messages");
        return hub;
    }

    /** Lets the screen settle; no tutorial shows over it. */
    private static void assertNoTutorial() throws InterruptedException {
        // Waiting a second first catches a tutorial that appears late; the dialog predicate
        // accepts only empty text, so any tutorial text fails it.
        AppDriver.idleFor(1000);
        assertTrue(AppDriver.waitForDialog(String::isEmpty));
    }
}
