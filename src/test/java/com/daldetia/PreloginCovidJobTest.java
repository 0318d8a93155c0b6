package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.brivitra.patientengagement.infectioncontrol.R;

import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/**
 * COVID-19 status before login: from the status screen the user opts in to show it on the login screen; after
 * logging out, the login screen shows the status without a password (a device-token login with the restricted
 * access token); turning it off removes the token on the device and the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PreloginCovidJobTest {
    private AppDriver mDriver;

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /** Opens the COVID-19 status from home and taps the switch that shows it on the login screen, which shows whether it is on. */
    private Activity tapShowOnLoginScreen(Activity home, boolean on) throws Exception {
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.COVID_STATUS));
        Activity status = mDriver.next(home);
        assertTrue(AppDriver.waitFor(status, text -> text.contains("In progress: 1 of 2 doses received") && text.contains("Show on the login screen")));
        assertEquals(on, ((SwitchCompat) status.findViewById(R.id.wp_covid_status_enable_status_preview_toggle)).isChecked());
        AppDriver.click(status.findViewById(R.id.wp_covid_status_enable_status_preview_container));
        return status;
    }

    @Test
    public void statusShowsOnTheLoginScreenAfterOptingInUntilTurnedOff() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        Activity status = tapShowOnLoginScreen(home, false);
        assertTrue(AppDriver.waitFor(status, text -> text.contains("See your status without logging in")));
        AppDriver.clickText(status, "Show on login screen");
        assertTrue(AppDriver.waitFor(status, text -> text.contains("Dana Ortiz, RN")));
        assertTrue(AppDriver.waitFor(status, text -> "Your status now shows on the login screen.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(mDriver.server.data().auditLog().contains("restricted access token issued for jdoe"));
        status.finish();

        int logins = mDriver.server.data().auditLog().size();
        Activity login = mDriver.logOut(home);
        assertTrue(AppDriver.text(login), AppDriver.waitFor(login, text -> text.contains("Status for Jane Doe") && text.contains("In progress: 1 of 2 doses received")));
        assertTrue(mDriver.server.data().auditLog().subList(logins, mDriver.server.data().auditLog().size()).contains("login jdoe"));

        AppDriver.logIn(login, "jdoe", "Spring2026!");
        home = mDriver.next(login);
        assertTrue(AppDriver.waitFor(home, text -> text.contains("Jane Doe")));
        status = tapShowOnLoginScreen(home, true);
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Stop showing the status?")));
        AppDriver.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(AppDriver.waitFor(status, text -> mDriver.server.data().auditLog().contains("restricted access token removed for jdoe")));
        status.finish();
        login = mDriver.logOut(home);
        AppDriver.idleFor(2000);
        assertFalse(AppDriver.text(login), AppDriver.text(login).contains("Status for Jane Doe"));
    }
}
