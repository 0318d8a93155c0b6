/*
 * Tests passcode and biometric quick login end to end through AppDriver, checking both the screens
 * and the test server's audit log. Setup starts a feature intent from home and passes the password
 * confirmation. The passcode is then entered by tapping keypad buttons found through the DIGITS
 * table. Each login test then logs out, takes the quick-login path and follows the next activity
 * to the component screen. The audit log size is noted just before the final step, so only entries
 * written by that login are searched. The biometric test makes Robolectric's BiometricManager
 * report that authentication is possible before logging in.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.passcode.PasscodeSettingActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import epic.mychart.android.library.todo.PatientAssignedQuestionnaireWebViewActivity;

/**
 * Quick login: after a password login the user sets a passcode (the to-do offers it, or account settings) or turns on
 * biometric login in account settings; after logging out, the passcode (a wrong one is refused) or the biometric prompt
 * logs in again. With a passcode set, the to-do offers no setup.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickLoginJobTest {
    /**
     * Indexed by digit value: DIGITS[3] is the id of the button for 3, so the entries must stay in
     * order from 0 to 9.
     */
    private static final int[] DIGITS = {R.id.Passcode_Button0, R.id.Passcode_Button1, R.id.Passcode_Button2, R.id.Passcode_Button3,
            R.id.Passcode_Button4, R.id.Passcode_Button5, R.id.Passcode_Button6, R.id.Passcode_Button7, R.id.Passcode_Button8, R.id.Passcode_Button9};
    private AppDriver mDriver;

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /** Taps the digits of a passcode on the keypad the view holds. */
    private static void tap(View keypad, String passcode) {
        for (char digit : passcode.toCharArray()) {
            // A character's distance from '0' picks the button, for example '7' - '0' = 7. A
            // character that is not a digit would index outside 0 to 9 and throw.
            AppDriver.click(keypad.findViewById(DIGITS[digit - '0']));
        }
    }

    @Test
    public void userSetsAPasscodeAndLogsInWithItAfterLoggingOut() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        // The To-Do leads on to account settings; the inner next takes the To-Do, and the outer
        // one takes the screen it starts and names the class it must be.
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.TODO));
        Activity settings = mDriver.next(mDriver.next(home), AccountSettingsActivity.class);
        // Password confirmation comes before the passcode screen is started.
        mDriver.confirmPassword(settings, "Spring2026!");
        Activity setup = mDriver.next(settings);
        assertEquals(PasscodeSettingActivity.class, setup.getClass());
        assertTrue(AppDriver.waitFor(setup, text -> text.contains("Enter a 4-digit passcode")));
        // The same four digits are entered twice, first to set the passcode and then to confirm
        // it.
        tap(setup.getWindow().getDecorView(), "1357");
        assertTrue(AppDriver.waitFor(setup, text -> text.contains("Enter the passcode again to confirm it")));
        tap(setup.getWindow().getDecorView(), "1357");
        // The predicate ignores the text and waits only for the setup screen to finish.
        assertTrue(AppDriver.waitFor(setup, text -> setup.isFinishing()));
        // Saving a passcode registers this device on the server under the user.
        assertTrue(mDriver.server.data().auditLog().contains("device added for jdoe"));

        Activity login = mDriver.logOut(home);
        assertTrue(AppDriver.waitFor(login, text -> text.contains("Log in with passcode")));
        AppDriver.clickText(login.getWindow().getDecorView(), "Log in with passcode");
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Enter your passcode")));
        View keypad = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(keypad, "2468");
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Wrong passcode. 4 attempts left.")));
        // Advances the main looper 300 ms past any delayed work posted after the wrong entry,
        // before new digits go to the same keypad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The earlier password login already wrote a login entry, so only entries after this index
        // count as the passcode login.
        int logins = mDriver.server.data().auditLog().size();
        tap(keypad, "1357");
        Activity again = mDriver.next(login);
        assertEquals(ComponentActivity.class, again.getClass());
        assertTrue(AppDriver.waitFor(again, text -> text.contains("Jane Doe")));
        assertTrue(mDriver.server.data().auditLog().subList(logins, mDriver.server.data().auditLog().size()).contains("login jdoe"));
    }

    /**
     * Maya Lee has no device on file and her organisation offers no push notifications, so account settings opens on its
     * empty message; she sets a passcode from the To-Do, and the screen then lists this device.
     */
    @Test
    public void aPasscodeSetFromTheEmptyDeviceListAddsThisDevice() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAs("mlee", "Harbor2026!", "Maya Lee");
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.TODO));
        Activity settings = mDriver.next(mDriver.next(home), AccountSettingsActivity.class);
        mDriver.confirmPassword(settings, "Harbor2026!");
        Activity setup = mDriver.next(settings);
        assertEquals(PasscodeSettingActivity.class, setup.getClass());
        // The same four digits twice in one call, covering both the entry and the confirmation
        // steps.
        tap(setup.getWindow().getDecorView(), "24682468");
        assertTrue(AppDriver.waitFor(setup, text -> setup.isFinishing()));
        // Returning the result lets account settings refresh, after which it must list this
        // device.
        mDriver.returnResult(setup);
        assertTrue(AppDriver.text(settings), AppDriver.waitFor(settings, text -> text.contains("This device")));
    }

    @Test
    public void withAPasscodeSetToDoOpensATaskWithNoSetupStarted() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.ACCOUNT_SETTINGS));
        Activity settings = mDriver.next(home);
        assertTrue(AppDriver.waitFor(settings, text -> text.contains("Jane's Tablet")));
        AppDriver.click(settings.findViewById(R.id.wp_passcode_container));
        mDriver.confirmPassword(settings, "Spring2026!");
        Activity passcode = mDriver.next(settings);
        tap(passcode.getWindow().getDecorView(), "24682468");
        assertTrue(AppDriver.waitFor(passcode, text -> passcode.isFinishing()));
        // The passcode is set through account settings here, so the To-Do below has no setup left
        // to offer.
        mDriver.returnResult(passcode);
        settings.finish();
        // Clears what home has started so far, so the next activity taken from home is the To-Do.
        shadowOf(home).clearNextStartedActivities();

        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.TODO));
        Activity toDo = mDriver.next(home);
        assertTrue(AppDriver.waitFor(toDo, text -> text.contains("Asthma check-in") && text.contains("Changes\n1")));
        AppDriver.click(AppDriver.rowShowing(toDo, "Asthma check-in"));
        assertEquals(PatientAssignedQuestionnaireWebViewActivity.class, mDriver.next(toDo).getClass());
        // After the questionnaire, nothing else was started from the To-Do, so no passcode setup
        // was offered.
        assertNull(shadowOf(toDo).getNextStartedActivity());
    }

    @Test
    public void userTurnsOnBiometricLoginAndLogsInWithItAfterLoggingOut() throws Exception {
        mDriver = new AppDriver();
        Application app = RuntimeEnvironment.getApplication();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        Activity home = mDriver.logInAsJaneDoe();
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.ACCOUNT_SETTINGS));
        Activity settings = mDriver.next(home);
        assertTrue(AppDriver.waitFor(settings, text -> text.contains("Biometric login") && text.contains("Jane's Tablet")));
        AppDriver.click(settings.findViewById(R.id.wp_biometric_row));
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Use your fingerprint or face to log in on this device?")));
        // Accepting the dialog is followed by a password confirmation before the toggle turns on.
        AppDriver.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        mDriver.confirmPassword(settings, "Spring2026!");
        SwitchCompat biometric = settings.findViewById(R.id.wp_biometric_toggle);
        // The wait checks the switch state, with the screen text as the failure message.
        assertTrue(AppDriver.text(settings), AppDriver.waitFor(settings, text -> biometric.isChecked()));
        assertTrue(mDriver.server.data().auditLog().contains("device added for jdoe"));
        // Settings is finished so that logging out starts from home.
        settings.finish();

        Activity login = mDriver.logOut(home);
        AppDriver.clickText(login, "Log in with biometrics");
        // The prompt started by the tap must exist, and its title must name the organisation's
        // portal.
        assertEquals("Log in as Northwind Portal", ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
        int logins = mDriver.server.data().auditLog().size();
        // Robolectric reports the prompt as passed, which must start the component screen from
        // login.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Activity again = mDriver.next(login);
        assertEquals(ComponentActivity.class, again.getClass());
        assertTrue(AppDriver.waitFor(again, text -> text.contains("Jane Doe")));
        assertTrue(mDriver.server.data().auditLog().subList(logins, mDriver.server.data().auditLog().size()).contains("login jdoe"));
    }
}
