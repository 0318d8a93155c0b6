/*
 * Logs in as a user whose password has expired and walks the new-password screen that login
 * starts. Rejected entries must keep the screen open and leave the server unchanged. An accepted
 * entry finishes the screen, continues the login to home, and lets a later login use the new
 * password. A second test turns the screen while the form is shown and requires the login still to
 * go through. The private enter helper fills both fields and submits, the one sequence every try
 * repeats.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.components.ComponentActivity;

/** Expired password: the user whose password has expired is asked for a new one at login, sets it and reaches home; the server keeps the new one. */
@RunWith(RobolectricTestRunner.class)
public class ExpiredPasswordJobTest {
    /**
     * Created inside each test rather than in a setUp, and stopped in tearDown.
     */
    private AppDriver mDriver;

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /**
     * Types the new password and its confirmation into their fields, then taps submit; the outcome
     * is read from the toast or from the screen finishing.
     */
    private static void enter(Activity change, String password, String confirmation) {
        AppDriver.type(change.findViewById(R.id.wp_new_password_edittext), password);
        AppDriver.type(change.findViewById(R.id.wp_confirm_password_edittext), confirmation);
        AppDriver.click(change.findViewById(R.id.wp_password_change_submit_button));
    }

    @Test
    public void userWithAnExpiredPasswordSetsANewOneAndReachesHome() throws Exception {
        mDriver = new AppDriver();
        Activity login = mDriver.openLogin("Northwind Health");
        AppDriver.logIn(login, "expired", "Old2020!");
        Activity change = mDriver.next(login);
        assertEquals(PasswordChangeActivity.class, change.getClass());
        // The form asks only for the new password; no Current password field may show.
        assertTrue(AppDriver.waitFor(change, text -> text.contains("Your Password Has Expired") && text.contains("Your new password must be different from your old password.")
                && text.contains("New password") && !text.contains("Current password")));

        // Different values in the two fields are rejected before anything else.
        enter(change, "Summer2026!", "Summer2026?");
        assertEquals("The new passwords do not match.", ShadowToast.getTextOfLatestToast());
        // Empty matching fields are rejected with the incorrect-password toast.
        enter(change, "", "");
        assertEquals("The password is incorrect.", ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());
        // Neither rejected try may set the password on the server, as its audit log shows.
        assertFalse(mDriver.server.data().auditLog().contains("password set for expired"));

        enter(change, "Summer2026!", "Summer2026!");
        boolean finished = AppDriver.waitFor(change, text -> change.isFinishing());
        assertTrue(finished);
        assertTrue(mDriver.server.data().auditLog().contains("password set for expired"));
        // Once the change screen finishes, the login screen goes on to start home.
        Activity home = mDriver.next(login);
        assertEquals(ComponentActivity.class, home.getClass());
        assertTrue(AppDriver.waitFor(home, text -> text.contains("Eve Expired")));

        // A fresh launch shows the login screen again, and the new password logs in, which proves
        // the server kept it.
        Activity again = mDriver.launch();
        assertTrue(AppDriver.waitFor(again, text -> text.contains("Northwind Portal") && text.contains("Username")));
        AppDriver.logIn(again, "expired", "Summer2026!");
        assertEquals(ComponentActivity.class, mDriver.next(again).getClass());
    }

    @Test
    public void turningTheScreenWhileSettingANewPasswordKeepsTheLoginGoing() throws Exception {
        mDriver = new AppDriver();
        Activity login = mDriver.openLogin("Northwind Health");
        AppDriver.logIn(login, "expired", "Old2020!");
        // The change screen is turned before anything is entered; submitting on the recreated
        // screen must still finish it and reach home.
        Activity change = mDriver.rotate(mDriver.next(login));
        assertEquals(PasswordChangeActivity.class, change.getClass());
        assertTrue(AppDriver.text(change), AppDriver.waitFor(change, text -> text.contains("Your Password Has Expired") && text.contains("New password")));
        enter(change, "Summer2026!", "Summer2026!");
        assertTrue(AppDriver.waitFor(change, text -> change.isFinishing()));
        Activity home = mDriver.next(login);
        assertEquals(ComponentActivity.class, home.getClass());
        assertTrue(AppDriver.text(home), AppDriver.waitFor(home, text -> text.contains("Eve Expired")));
    }
}
