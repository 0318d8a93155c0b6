/*
 * Checks the change-password screen against the server. A confirmation mismatch is refused on the
 * device with a toast. A wrong current password comes back from the server as a dialog. A correct
 * change finishes the screen, and the new password is then used for a real login. setUp logs in
 * before each test, and the fill helper types all three fields and submits. The three attempts run
 * in order on the same screen, so each one sees what the previous one left behind.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** Change password: the server checks the old password; the new one works at the next login; a mismatch is refused on the screen. */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeJobTest {
    private AppDriver mDriver;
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
     * Types the old, new and confirmation passwords, in that order, then taps submit; every
     * attempt goes through the same four steps.
     */
    private static void fill(Activity change, String oldPassword, String newPassword, String confirmation) {
        AppDriver.type(change.findViewById(R.id.wp_old_password_edittext), oldPassword);
        AppDriver.type(change.findViewById(R.id.wp_new_password_edittext), newPassword);
        AppDriver.type(change.findViewById(R.id.wp_confirm_password_edittext), confirmation);
        AppDriver.click(change.findViewById(R.id.wp_password_change_submit_button));
    }

    @Test
    public void passwordChangeIsCheckedByTheServerAndWorksAtTheNextLogin() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.CHANGE_PASSWORD));
        Activity change = mDriver.next(mHome);
        assertEquals(PasswordChangeActivity.class, change.getClass());

        // The confirmation differs by one character, so the screen refuses it with a toast and
        // never asks the server.
        fill(change, "Spring2026!", "Summer2026!", "Summer2027!");
        assertEquals("The new passwords do not match.", ShadowToast.getTextOfLatestToast());

        fill(change, "Winter2020!", "Summer2026!", "Summer2026!");
        // This old password is wrong, so the server's refusal arrives as a dialog rather than a
        // toast.
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Your current password is incorrect.")));
        // The dialog is dismissed so the screen can take the next attempt.
        ShadowDialog.getLatestDialog().dismiss();

        fill(change, "Spring2026!", "Summer2026!", "Summer2026!");
        // The predicate ignores the text: success is the screen finishing itself.
        assertTrue(AppDriver.waitFor(change, text -> change.isFinishing()));
        assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast());

        // A fresh launch shows the login form, where only the new password is tried.
        Activity login = mDriver.launch();
        assertTrue(AppDriver.waitFor(login, text -> text.contains("Username")));
        AppDriver.logIn(login, "jdoe", "Summer2026!");
        Activity home = mDriver.next(login);
        assertTrue(AppDriver.waitFor(home, text -> text.contains("Jane Doe")));
    }
}
