/*
 * Walks the rate-the-app path from the home screen. The test opens the Menu quick link, taps the
 * Rate the App row, accepts the warning dialog, and then checks the intent the home activity
 * started. The dialog may be either an AppCompat or a framework AlertDialog, so its positive
 * button is reached through whichever type it is.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.homepage.menu.views.MenuRowView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Rate the app: the home menu's item warns that reviews are public, then opens the app's store page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class RateAppJobTest {
    private AppDriver mDriver;

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void rateTheAppWarnsThenOpensTheStorePage() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        AppDriver.waitFor(home, text -> text.contains("Menu"));
        AppDriver.click(AppDriver.quickLink(home.getWindow().getDecorView(), "Menu"));
        assertTrue(AppDriver.waitFor(home, text -> text.contains("Rate the App")));
        // The row is found by view class and text together, so other views showing the same text
        // are not picked.
        AppDriver.click(AppDriver.viewShowing(home.getWindow().getDecorView(), MenuRowView.class, "Rate the App"));

        assertTrue(AppDriver.waitForDialog(text -> text.contains("Warning") && text.contains("Google Play") && text.contains("Reviews are public")));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // ShadowDialog returns a plain Dialog, and AppCompat's AlertDialog is not a subclass of
        // the framework one, hence the two casts.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AppDriver.idle();
        // The intent must be ACTION_VIEW for the store details page of the app's package. A null
        // here would mean nothing was started.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.daldetia", store.getDataString());
    }
}
