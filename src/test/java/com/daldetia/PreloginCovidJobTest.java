/*
 * Drives the COVID-19 status screen's switch that shows the status on the login screen, and checks
 * the server's audit log. It confirms a token is issued on opt-in, a login is recorded when the
 * login screen fetches the status without a password, and the token is removed on opt-out.
 * tapShowOnLoginScreen opens the status from home and taps the switch's container after checking
 * the switch's state. optIn takes the user through the onboarding from the off state. The other
 * two tests open the barcode and detail sheets from the login screen. Each test creates its own
 * AppDriver, so the audit log and the stored opt-in start fresh.
 */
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
 * access token); turning it off removes the token on the device and the server. The login screen's status opens the
 * barcodes and the details in sheets.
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
        assertTrue(AppDriver.waitFor(status, text -> text.contains("In progress: 1 of 2 doses received") && text.contains("Show COVID-19 status before login")));
        // Checks the switch before the tap, so a caller passing true must already have opted in.
        assertEquals(on, ((SwitchCompat) status.findViewById(R.id.wp_covid_status_enable_status_preview_toggle)).isChecked());
        // The tap goes to the container around the switch, not to the switch itself.
        AppDriver.click(status.findViewById(R.id.wp_covid_status_enable_status_preview_container));
        return status;
    }

    /** Opts in from the status screen through the onboarding; the status screen, once it says the status shows on the login screen. */
    private Activity optIn(Activity home) throws Exception {
        Activity status = tapShowOnLoginScreen(home, false);
        assertTrue(AppDriver.waitFor(status, text -> text.contains("See your status without logging in")));
        AppDriver.clickText(status, "Show on login screen");
        // Waits for the status screen's content to return after the onboarding closes.
        assertTrue(AppDriver.waitFor(status, text -> text.contains("Dana Ortiz, RN")));
        // The predicate ignores the screen text and waits for the confirming toast instead.
        assertTrue(AppDriver.waitFor(status, text -> "Your status now shows on the login screen.".equals(ShadowToast.getTextOfLatestToast())));
        return status;
    }

    @Test
    public void statusShowsOnTheLoginScreenAfterOptingInUntilTurnedOff() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        Activity status = optIn(home);
        assertTrue(mDriver.server.data().auditLog().contains("restricted access token issued for jdoe"));
        status.finish();

        // Records the log's size so the next check only looks at entries added after logging out.
        int logins = mDriver.server.data().auditLog().size();
        Activity login = mDriver.logOut(home);
        assertTrue(AppDriver.text(login), AppDriver.waitFor(login, text -> text.contains("Status for Jane Doe") && text.contains("In progress: 1 of 2 doses received")));
        // The only new entries come from the logged-out login screen fetching the status, so a
        // "login jdoe" among them shows a login made without a password.
        assertTrue(mDriver.server.data().auditLog().subList(logins, mDriver.server.data().auditLog().size()).contains("login jdoe"));

        AppDriver.logIn(login, "jdoe", "Spring2026!");
        home = mDriver.next(login);
        assertTrue(AppDriver.waitFor(home, text -> text.contains("Jane Doe")));
        status = tapShowOnLoginScreen(home, true);
        // Turning the switch off asks for confirmation before anything is removed.
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Stop showing the status?")));
        AppDriver.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Waits on the server's log, not the screen, because removing the token is a server-side
        // change.
        assertTrue(AppDriver.waitFor(status, text -> mDriver.server.data().auditLog().contains("restricted access token removed for jdoe")));
        status.finish();
        login = mDriver.logOut(home);
        // An absence can't be waited for, so the test idles long enough for the login screen to
        // load before checking that the status is gone.
        AppDriver.idleFor(2000);
        assertFalse(AppDriver.text(login), AppDriver.text(login).contains("Status for Jane Doe"));
    }

    /** The login screen's status opens the barcodes in a sheet that closes, and its details without the status screen's switches. */
    @Test
    public void theLoginScreensStatusOpensItsBarcodesAndItsDetails() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        optIn(home).finish();
        Activity login = mDriver.logOut(home);
        assertTrue(AppDriver.text(login), AppDriver.waitFor(login, text -> text.contains("Status for Jane Doe")));

        AppDriver.clickText(login, "Show vaccination barcodes");
        assertTrue(AppDriver.waitForDialog(sheet -> sheet.contains("Show these barcodes to share your COVID-19 records.")));
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        // Exactly one barcode view is expected in the sheet's barcode container.
        assertEquals(1, ((android.view.ViewGroup) sheet.findViewById(R.id.covid_qr_display_vaccination_barcode_container)).getChildCount());
        AppDriver.clickText(sheet.getWindow().getDecorView(), "Close");
        // This overload polls the dialog's showing state as text until it reads "false".
        assertTrue(AppDriver.waitFor(() -> String.valueOf(sheet.isShowing()), "false"::equals));

        AppDriver.clickText(login, "Show details");
        assertTrue(AppDriver.waitForDialog(details -> details.contains("In progress: 1 of 2 doses received") && details.contains("NB4417")));
        // Neither the quick-access options nor their label may show in the login screen's details
        // sheet.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.wp_covid_status_quick_access_options).isShown()
                || ShadowDialog.getLatestDialog().findViewById(R.id.wp_covid_status_quick_access_label).isShown());
        android.app.Dialog details = ShadowDialog.getLatestDialog();
        AppDriver.clickText(details.getWindow().getDecorView(), "Close");
        assertTrue(AppDriver.waitFor(() -> String.valueOf(details.isShowing()), "false"::equals));
    }

    /** The login screen's details sheet shows the status without the status screen's barcodes button. */
    @Test
    public void theLoginScreensDetailsOfferNoBarcodesButton() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        optIn(home).finish();
        Activity login = mDriver.logOut(home);
        assertTrue(AppDriver.text(login), AppDriver.waitFor(login, text -> text.contains("Status for Jane Doe")));

        AppDriver.clickText(login, "Show details");
        assertTrue(AppDriver.waitForDialog(details -> details.contains("In progress: 1 of 2 doses received") && details.contains("NB4417")));
        // The barcodes button exists in the sheet's layout but must not be shown there.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.wp_covid_status_qr_codes_button).isShown());
    }
}
