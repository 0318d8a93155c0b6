/*
 * Covers proxy access. A login whose account can see another person's record lands on a splash
 * screen listing people, and AppDriver.choosePerson picks one. The first test checks that the home
 * page, menu and appointments are then scoped to that person, with features that person lacks
 * removed. The second ticks the remember container before choosing and checks that a later login
 * skips the splash. Each test makes its own driver, which tearDown stops.
 */
package com.daldetia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** Proxy access: Jane Doe chooses whose record to see on the proxy splash screen; the home page is then Sam Doe's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class SwitchPatientJobTest {
    private AppDriver mDriver;

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void proxySwitchesToSamAndSeesHisHomePage() throws Exception {
        mDriver = new AppDriver();
        Activity login = mDriver.openLogin("Northwind Health");
        AppDriver.logIn(login, "jdoe", "Spring2026!");
        Activity home = mDriver.next(login);
        // The splash must list the person before choosePerson can pick them.
        assertTrue(AppDriver.waitFor(home, text -> text.contains("Choose someone to begin") && text.contains("Sam Doe")));

        AppDriver.choosePerson(home, "Sam Doe");
        assertTrue(AppDriver.waitFor(home, text -> !text.contains("Choose someone to begin") && text.contains("Messages")));
        String shown = AppDriver.text(home);
        // The page must now open on the chosen person's name, and the two visits must appear in
        // the order the home page lists them.
        assertTrue(shown, shown.startsWith("Sam Doe") && shown.indexOf("Well Child Visit") < shown.indexOf("Annual Physical"));
        // quickLink returns null when no quick link has the label, so Test Results is absent for
        // the chosen person while Appointments stays.
        assertNull(AppDriver.quickLink(home.getWindow().getDecorView(), "Test Results"));
        assertNotNull(AppDriver.quickLink(home.getWindow().getDecorView(), "Appointments"));

        AppDriver.click(AppDriver.quickLink(home.getWindow().getDecorView(), "Menu"));
        // The menu lists the chosen person's features; Cancel closes it before the Appointments
        // quick link is used.
        assertTrue(AppDriver.waitFor(home, text -> text.contains("Sam Doe") && text.contains("Communication")));
        assertFalse(AppDriver.text(home).contains("Test Results"));
        AppDriver.clickText(home, "Cancel");

        AppDriver.click(AppDriver.quickLink(home.getWindow().getDecorView(), "Appointments"));
        Activity appointments = mDriver.next(home);
        assertTrue(AppDriver.waitFor(appointments, text -> text.contains("Well Child Visit")));
        // The appointments list holds the chosen person's visit and not the other one.
        assertFalse(AppDriver.text(appointments).contains("Annual Physical"));
    }

    @Test
    public void aRememberedChoiceOpensTheNextLoginOnThatPersonWithoutTheSplashScreen() throws Exception {
        mDriver = new AppDriver();
        Activity login = mDriver.openLogin("Northwind Health");
        AppDriver.logIn(login, "jdoe", "Spring2026!");
        Activity home = mDriver.next(login);
        assertTrue(AppDriver.waitFor(home, text -> text.contains("Choose someone to begin") && text.contains("Remember my choice")));
        // Ticked before choosing so the choice is stored for the next login.
        AppDriver.click(home.findViewById(com.brivitra.patientengagement.homepage.R.id.wp_remember_container));
        AppDriver.choosePerson(home, "Sam Doe");

        assertTrue(AppDriver.waitFor(home, text -> text.startsWith("Sam Doe") && text.contains("Appointments")));

        // logOut returns the login activity the app goes back to, where the same account logs in
        // again.
        Activity loginAgain = mDriver.logOut(home);
        AppDriver.logIn(loginAgain, "jdoe", "Spring2026!");
        Activity homeAgain = mDriver.next(loginAgain);
        assertTrue(AppDriver.text(homeAgain), AppDriver.waitFor(homeAgain, text -> text.startsWith("Sam Doe") && text.contains("Appointments")));
        // The remembered choice must skip the splash entirely, not just pass through it on the way
        // to the home page.
        assertFalse(AppDriver.text(homeAgain).contains("Choose someone to begin"));
    }
}
