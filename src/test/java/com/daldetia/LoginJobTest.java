/*
 * Checks login against the driver's server for one organisation. setUp opens the login screen and
 * waits for its username field; each test types credentials through AppDriver.logIn and checks
 * either the home screen or an error dialog; tearDown stops the driver. The lockout tests share
 * failUntilLockedOut, which leaves the final error dialog open for the test to read. Two users
 * show the two outcomes: one is offered a password reset, the other is told to contact the
 * organisation.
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


import epic.mychart.android.library.components.ComponentActivity;

/** Login: the user picks an organisation, types a username and password, and reaches the home screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    private AppDriver mDriver;
    private Activity mLogin;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        mLogin = mDriver.openLogin("Northwind Health");
        assertTrue(AppDriver.waitFor(mLogin, text -> text.contains("Northwind Portal") && text.contains("Username")));
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void userLogsInAndReachesTheHomeScreen() throws Exception {
        // A successful login starts the home screen from the login activity, and its text must
        // show the user's name once it has loaded.
        AppDriver.logIn(mLogin, "jdoe", "Spring2026!");
        Activity home = mDriver.next(mLogin);
        assertEquals(ComponentActivity.class, home.getClass());
        assertTrue(AppDriver.waitFor(home, text -> text.contains("Jane Doe")));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnLogin() throws Exception {
        AppDriver.logIn(mLogin, "jdoe", "Autumn2025?");
        assertTrue(AppDriver.waitForDialog(text -> text.contains("The Username or Password you entered is incorrect.")));
        assertFalse(mLogin.isFinishing());
        // peekNextStartedActivity leaves the queue as it is; null means the failed login started
        // no screen.
        assertNull(shadowOf(mLogin).peekNextStartedActivity());
        assertTrue(AppDriver.text(mLogin).contains("Username"));
    }

    /** Logs in with a wrong password until the organisation's limit of failed logins is reached; the last error shows. */
    private void failUntilLockedOut(String username) throws Exception {
        // Attempts 1 and 2 each show the wrong-password error and are dismissed with OK; the third
        // attempt after the loop is left undismissed, so three wrong passwords are sent in all.
        for (int attempt = 1; attempt < 3; attempt++) {
            AppDriver.logIn(mLogin, username, "Autumn2025?");
            assertTrue(AppDriver.waitForDialog(text -> text.contains("The Username or Password you entered is incorrect.")));
            AppDriver.tapDialog("OK");
        }
        AppDriver.logIn(mLogin, username, "Autumn2025?");
    }

    @Test
    public void failedLoginsPastTheLimitOfferThePasswordReset() throws Exception {
        failUntilLockedOut("jdoe");
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Too many failed login attempts. Reset your Password to log in.")));
        // Reset Password in the lockout dialog opens the reset page in the account management
        // screen.
        AppDriver.tapDialog("Reset Password");
        Activity reset = mDriver.next(mLogin);
        assertEquals(epic.mychart.android.library.prelogin.AccountManagementWebViewActivity.class, reset.getClass());
        String page = mDriver.webPage(reset);
        assertTrue(page, page.contains("Reset your Northwind Portal password"));
    }

    @Test
    public void failedLoginsPastTheLimitWithTheResetTriesUsedUpSayToContactTheOrganisation() throws Exception {
        failUntilLockedOut("mlee");
        assertTrue(AppDriver.waitForDialog(text -> text.contains("The Password you entered is incorrect. Contact your healthcare organization to reset it.")));
        AppDriver.tapDialog("OK");
        // A further login for the locked user, with a different password, still gets the contact
        // message and starts no screen.
        AppDriver.logIn(mLogin, "mlee", "Harbor2026!");
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Contact your healthcare organization to reset it.")));
        assertNull(shadowOf(mLogin).peekNextStartedActivity());
    }
}
