/*
 * Robolectric tests that drive the account settings screens end to end through AppDriver and check
 * what the app's fake server recorded. setUp runs before each test and logs in, and every test
 * starts its screen from the resulting home activity. A test then waits for rendered text, taps or
 * types into views, and reads the server's data or BillingRecords to confirm each change was
 * saved. tearDown stops the driver after each test. togglePush is shared by the main flow and
 * asserts the push status both before and after each tap.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.NotificationPreferencesActivity;
import epic.mychart.android.library.pushnotifications.RegistrationIntentService;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import epic.mychart.android.library.utilities.DeviceUtil2;
import stubs.google.ShadowGoogleApiAvailability;
import stubs.server.BillingRecords;

/**
 * Account settings: the devices the server holds for the user, removing one, the switches and the default person; the
 * device has Google Play services (a stand-in shadow), so the push switch registers the device and saves its status.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
public class AccountSettingsJobTest {
    /**
     * Indexed by digit value, so a character c picks its keypad button as DIGITS[c - '0']; for
     * example '6' - '0' = 6 gives Passcode_Button6, so the array must stay in order 0 to 9.
     */
    private static final int[] DIGITS = {R.id.Passcode_Button0, R.id.Passcode_Button1, R.id.Passcode_Button2, R.id.Passcode_Button3, R.id.Passcode_Button4,
            R.id.Passcode_Button5, R.id.Passcode_Button6, R.id.Passcode_Button7, R.id.Passcode_Button8, R.id.Passcode_Button9};
    /**
     * Rebuilt for every test by setUp, so no driver or server state carries over between tests.
     */
    private AppDriver mDriver;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        // The home activity returned here is the launcher for every feature screen in these tests.
        mHome = mDriver.logInAsJaneDoe();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void accountSettingsShowTheDevicesAndSaveEachChange() throws Exception {
        // AppDriver.next returns the activity that the given activity just started, which is how
        // each test reaches the screen its launch intent opened.
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.ACCOUNT_SETTINGS));
        Activity settings = mDriver.next(mHome);
        assertEquals(AccountSettingsActivity.class, settings.getClass());
        // The first argument is the screen's text, so a failed wait prints what the screen showed.
        assertTrue(AppDriver.text(settings), AppDriver.waitFor(settings, text -> text.contains("Jane's Tablet") && text.contains("Kitchen Laptop")));
        // Read only after the device list has loaded; each check calls into the server again, so
        // later asserts see later state.
        BillingRecords records = new BillingRecords(mDriver.server);

        // Device rows are tagged with the server's device id, which picks out the laptop row
        // rather than a row by position.
        View laptop = settings.getWindow().getDecorView().findViewWithTag("D-LAPTOP-2");
        AppDriver.click(laptop.findViewById(R.id.wp_RemoveDeviceButton));
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Kitchen Laptop")));
        // Removal happens only after the positive button of the confirmation dialog is pressed.
        AppDriver.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(AppDriver.waitFor(settings, text -> !text.contains("Kitchen Laptop")));
        // The server must now hold only the remaining device, not just the list on screen.
        assertEquals(Arrays.asList("Jane's Tablet"), records.devices("jdoe"));

        AppDriver.click(settings.findViewById(R.id.wp_passcode_container));
        // Turning on the passcode asks for the account password first, and only then starts the
        // passcode screen.
        mDriver.confirmPassword(settings, "Spring2026!");
        Activity passcode = mDriver.next(settings);
        // Each character is mapped through DIGITS to a keypad button and tapped, eight taps in
        // all.
        for (char digit : "24682468".toCharArray()) {
            AppDriver.click(passcode.findViewById(DIGITS[digit - '0']));
        }
        // The predicate ignores the text and only polls until the passcode screen finishes itself.
        assertTrue(AppDriver.waitFor(passcode, text -> passcode.isFinishing()));
        // Hands the finished screen's result back to settings, which then saves one device token
        // and shows the switch as on.
        mDriver.returnResult(passcode);
        assertEquals(1, records.deviceTokens("jdoe"));
        assertTrue(((SwitchCompat) settings.findViewById(R.id.wp_passcode_toggle)).isChecked());

        AppDriver.click(settings.findViewById(R.id.wp_default_person_setting_container));
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Sam Doe")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertTrue(AppDriver.waitFor(settings, text -> text.contains("Currently showing Sam Doe when you log in")));

        AppDriver.click(settings.findViewById(R.id.wp_two_factor_opt_in_setting_container));
        Activity twoFactor = mDriver.next(settings);
        // The two-step flow asks for the password again before it offers any delivery choice.
        assertTrue(AppDriver.waitFor(twoFactor, text -> text.contains("Confirm your password")));
        AppDriver.type(twoFactor.findViewById(com.brivitra.patientengagement.authentication.R.id.wp_password_edit_text), "Spring2026!");
        AppDriver.click(twoFactor.findViewById(com.brivitra.patientengagement.authentication.R.id.wp_continue_button));
        assertTrue(AppDriver.waitFor(twoFactor, text -> text.contains("Send to email")));
        AppDriver.clickText(twoFactor, "Send to email");
        assertTrue(AppDriver.waitFor(twoFactor, text -> text.contains("We sent a verification code to jane.doe@example.org.")));
        // This waitFor form polls a supplier; the boolean is turned into a string so it can be
        // compared with "true", and it passes once the server has recorded a delivered code.
        assertTrue(AppDriver.waitFor(() -> String.valueOf(mDriver.server.data().deliveredCode("jdoe") != null), "true"::equals));
        // Closed without entering the code, so the two-step opt-in is left unfinished.
        twoFactor.finish();

        // The first call expects status 0 and an unchecked switch, and after the tap it waits for
        // status 1.
        togglePush(settings, false);
        // The token handed in during togglePush is the one the server stored for this device.
        assertEquals("fcm-token-7", mDriver.server.data().pushToken("jdoe", DeviceUtil2.getDeviceId()));
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.ACCOUNT_SETTINGS));
        // A fresh settings screen must show the saved state, so this call expects status 1 and a
        // checked switch, then waits for status 2.
        togglePush(mDriver.next(mHome), true);
    }

    /**
     * On the account settings screen, whose push switch shows this device's status as the server holds it, taps the
     * switch; the app queues its push registration, Firebase hands the device's token, and the server saves the new status.
     */
    private void togglePush(Activity settings, boolean on) throws Exception {
        // The row reading "This device" shows that the device list, and with it the push switch
        // state, has loaded.
        assertTrue(AppDriver.waitFor(settings, text -> text.contains("This device")));
        assertEquals(on ? 1 : 0, mDriver.server.data().pushStatus("jdoe", DeviceUtil2.getDeviceId()));
        assertEquals(on, ((SwitchCompat) settings.findViewById(R.id.wp_push_check)).isChecked());
        AppDriver.click(settings.findViewById(R.id.wp_push_checkcontainer));
        JobScheduler jobs = (JobScheduler) settings.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The tap must queue the registration job under the service's JOB_ID; nothing reaches the
        // server until a token arrives.
        assertNotNull(jobs.getPendingJob(RegistrationIntentService.JOB_ID));
        // Supplying the token lets the queued registration go on to the server.
        AppDriver.handPushToken("fcm-token-7");
        assertTrue(AppDriver.waitFor(settings, text -> mDriver.server.data().pushStatus("jdoe", DeviceUtil2.getDeviceId()) == (on ? 2 : 1)));
        // Finishing here makes the next launch build a new screen instead of reusing this one.
        settings.finish();
    }

    /**
     * The default person's choice is open when the device turns: the screen is built anew, and no choice is left
     * showing whose pick would go to the screen that has gone (and end the app).
     */
    @Test
    public void turningTheDeviceLeavesNoDefaultPersonChoiceOfTheOldScreen() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.ACCOUNT_SETTINGS));
        Activity settings = mDriver.next(mHome);
        assertTrue(AppDriver.waitFor(settings, text -> text.contains("Jane's Tablet")));
        AppDriver.click(settings.findViewById(R.id.wp_default_person_setting_container));
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Sam Doe")));
        // AppDriver.rotate rebuilds the settings activity while the dialog is still open.
        mDriver.rotate(settings);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theTwoStepVerificationDescriptionOpensItsSteps() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.ACCOUNT_SETTINGS));
        Activity settings = mDriver.next(mHome);
        assertTrue(AppDriver.waitFor(settings, text -> text.contains("jane.doe@example.org")));
        // The tap target is the description text, not the switch row used in the main flow.
        AppDriver.click(settings.findViewById(R.id.wp_two_factor_opt_in_setting_description));
        Activity steps = mDriver.next(settings);
        assertTrue(AppDriver.text(steps), AppDriver.waitFor(steps, text -> text.contains("Enter the code to finish.")));
    }

    @Test
    public void notificationPreferencesRowOpensThePatientsCommunicationPreferences() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.ACCOUNT_SETTINGS));
        Activity settings = mDriver.next(mHome);
        assertTrue(AppDriver.waitFor(settings, text -> text.contains("jane.doe@example.org")));
        AppDriver.click(settings.findViewById(R.id.wp_communication_preferences));
        // AppDriver.webPage returns the text of the page loaded by the started activity, so its
        // contents can be checked against server data.
        String page = mDriver.webPage(mDriver.next(settings));
        assertTrue(page, page.contains("Communication preferences for Jane Doe. Email: jane.doe@example.org. Text messages: 555-0101. "
                + "Appointment reminders: Email, Text message. New test results: Email. Billing statements: none."));
    }

    @Test
    public void theCopyrightRowOpensTheOrganisationsCopyrightPage() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.ACCOUNT_SETTINGS));
        Activity settings = mDriver.next(mHome);
        // The row may appear only after the screen loads, so the wait polls for the view itself
        // rather than for text.
        assertTrue(AppDriver.text(settings), AppDriver.waitFor(settings, text -> settings.findViewById(R.id.wp_copyright_row) != null));
        AppDriver.click(settings.findViewById(R.id.wp_copyright_row));
        String page = mDriver.webPage(mDriver.next(settings));
        // The expected year comes from the clock at run time, so the assertion follows the current
        // year.
        assertTrue(page, page.contains("Northwind Portal by Northwind Health. Copyright " + java.time.Year.now() + " Northwind Health."));
    }

    @Test
    public void notificationPreferencesKeepTheNewContact() throws Exception {
        // Opens notification preferences directly from the home screen, without going through
        // account settings.
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.NOTIFICATION_PREFERENCES));
        Activity preferences = mDriver.next(mHome);
        assertEquals(NotificationPreferencesActivity.class, preferences.getClass());
        BillingRecords records = new BillingRecords(mDriver.server);
        AppDriver.type(preferences.findViewById(R.id.wp_email_edittext), "jane.d@example.org");
        // "555" is too short to pass the app's phone check, so the first save must be rejected.
        AppDriver.type(preferences.findViewById(R.id.wp_phone_edittext), "555");
        AppDriver.click(preferences.findViewById(R.id.wp_notification_savebutton));
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Please enter a valid phone number.")));
        // The rejected save leaves the server's contact unchanged, stored as email and phone
        // separated by a space.
        assertEquals("jane.doe@example.org 555-0101", records.contact("jdoe"));
        // The error dialog is dismissed before the field is corrected and saved again.
        ShadowDialog.getLatestDialog().dismiss();
        AppDriver.type(preferences.findViewById(R.id.wp_phone_edittext), "555-0199");
        AppDriver.click(preferences.findViewById(R.id.wp_notification_savebutton));
        // A valid save closes the preferences screen, which shows it succeeded.
        assertTrue(AppDriver.waitFor(preferences, text -> preferences.isFinishing()));
        assertEquals("jane.d@example.org 555-0199", records.contact("jdoe"));
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.ACCOUNT_SETTINGS));
        Activity settings = mDriver.next(mHome);
        // Account settings, opened fresh, must show both the new email and the new phone.
        assertTrue(AppDriver.waitFor(settings, text -> text.contains("jane.d@example.org") && text.contains("555-0199")));
    }
}
