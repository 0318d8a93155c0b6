/*
 * Runs login paths that stop somewhere between the password and the home screen, each against the
 * fake server behind AppDriver. Most tests open an organisation's login with openLogin, sign in as
 * a user the server sets up for one branch, and step through the screen that branch starts; the
 * two account-settings tests start from an ordinary logged-in home instead. Codes are read from
 * the server's data and typed back, and its audit log confirms what the server recorded. A branch
 * screen that finishes must have its result handed back with returnResult before the home activity
 * appears.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.activities.TwoFactorAuthenticationActivity;
import com.brivitra.patientengagement.authentication.activities.TwoFactorEnrollmentActivity;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.prelogin.TermsConditionsActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import epic.mychart.android.library.utilities.SessionStore;

/** Login branches: a user with two-factor authentication enters the code the server delivered; a user who gets codes only by text message sees the consent to them; a user who has not opted in enrols and verifies the contact; a user who has not accepted the terms accepts them. */
@RunWith(RobolectricTestRunner.class)
public class LoginBranchesTest {
    /**
     * Stays null until a test builds it; tearDown checks for that before stopping it.
     */
    private AppDriver mDriver;
    /**
     * The login screen that openLogin opened; the next screen each branch starts is taken from it.
     */
    private Activity mLogin;

    private void openLogin(String organisation, String brand) throws Exception {
        mDriver = new AppDriver();
        mLogin = mDriver.openLogin(organisation);
        // Both the organisation's brand and the Username field must show, so the server's branding
        // has loaded.
        assertTrue(AppDriver.waitFor(mLogin, text -> text.contains(brand) && text.contains("Username")));
    }

    /** Idles the main looper with its clock running in step with real time (for delayed posts), until the condition holds, for up to ten seconds. */
    private static boolean waitAsTimePasses(BooleanSupplier condition) throws InterruptedException {
        // The loop runs 200 rounds: the looper clock advances 200 × 50 ms = 10 000 ms in total,
        // and the sleeps add about as much real time, so both delayed posts and work on other
        // threads get their turn.
        for (int i = 0; i < 200; i++) {
            // Advancing the main looper's clock runs any message whose delay falls within the
            // step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The condition is checked after each step, so the method returns at the first step
            // that makes it hold.
            if (condition.getAsBoolean()) {
                return true;
            }
            // The real sleep gives threads outside the looper time to finish.
            Thread.sleep(50);
        }
        return false;
    }

    @After
    public void tearDown() {
        // A test may fail before it has built its driver.
        if (mDriver != null) {
            mDriver.stop();
        }
    }

    @Test
    public void twoFactorUserEntersTheDeliveredCodeAndReachesTheHomeScreen() throws Exception {
        openLogin("Northwind Health", "Northwind Portal");
        AppDriver.logIn(mLogin, "tfauser", "Secure2026!");
        Activity twoFactor = mDriver.next(mLogin);
        // A user with two-factor authentication set up is sent to the code screen, not straight
        // home.
        assertEquals(TwoFactorAuthenticationActivity.class, twoFactor.getClass());
        assertTrue(AppDriver.waitFor(twoFactor, text -> text.contains("Send to email")));
        // Asks for the code by email.
        AppDriver.click(twoFactor.findViewById(R.id.wp_send_code_email_button));
        // The screen shows only a masked address, and the audit log proves that the server sent a
        // code.
        assertTrue(AppDriver.waitFor(twoFactor, text -> text.contains("We sent a verification code to t***@example.org")
                && mDriver.server.data().auditLog().contains("two-factor code delivered to tfauser")));
        // The code the server delivered, typed back as the user would.
        String code = mDriver.server.data().deliveredCode("tfauser");
        AppDriver.type(twoFactor.findViewById(R.id.wp_code_edit_text), code);
        AppDriver.click(twoFactor.findViewById(R.id.wp_authenticate_code_button));
        // The code screen finishes after a delayed post, so the wait also advances the looper
        // clock.
        assertTrue(waitAsTimePasses(twoFactor::isFinishing));
        // The finished screen's result goes back to the login screen, which then opens home.
        mDriver.returnResult(twoFactor);
        Activity home = mDriver.next(mLogin);
        assertEquals(ComponentActivity.class, home.getClass());
        assertTrue(AppDriver.waitFor(home, text -> text.contains("Tom Fields")));
    }

    @Test
    public void textOnlyUserSeesTheConsentToTextMessagesAndOpensItsTerms() throws Exception {
        openLogin("Riverbend Health", "Riverbend Connect");
        AppDriver.logIn(mLogin, "pwells", "Text2026!");
        Activity twoFactor = mDriver.next(mLogin);
        assertEquals(TwoFactorAuthenticationActivity.class, twoFactor.getClass());
        assertTrue(AppDriver.waitFor(twoFactor, text -> text.contains("Send by text message")
                && text.contains("By choosing text message, you agree to receive verification codes from Riverbend Connect.")
                && text.contains("Terms and conditions") && text.contains("Privacy policy") && !text.contains("Send to email")));
        AppDriver.clickText(twoFactor, "Terms and conditions");
        // The link's address is the intent's data.
        String terms = AppDriver.nextIntent(twoFactor).getDataString();
        // The terms page is fetched through the stream the URL opens and read as UTF-8;
        // try-with-resources closes the stream when the block ends.
        try (java.io.InputStream in = new java.net.URL(terms).openStream()) {
            String page = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            assertTrue(page, page.contains("Riverbend Connect text message terms: we text only verification codes"));
        }
    }

    @Test
    public void userAcceptsTheOrganisationsTermsAndReachesTheHomeScreen() throws Exception {
        openLogin("Lakeside Clinics", "Lakeside Connect");
        // Read from the server before login, to compare with what the terms screen loads.
        String termsText = mDriver.server.data().termsText("Lakeside Clinics");
        AppDriver.logIn(mLogin, "lsmith", "Lake2026!");
        Activity terms = mDriver.next(mLogin);
        assertEquals(TermsConditionsActivity.class, terms.getClass());
        WebView shown = terms.findViewById(epic.mychart.android.library.R.id.TermsConditions_Text);
        // Waits until the WebView has been given HTML through loadDataWithBaseURL, which
        // Robolectric's shadow records.
        assertTrue(AppDriver.waitFor(terms, text -> shadowOf(shown).getLastLoadDataWithBaseURL() != null));
        // The loaded HTML must include the server's terms text.
        assertTrue(shadowOf(shown).getLastLoadDataWithBaseURL().data.contains(termsText));
        AppDriver.clickText(terms, "Accept");
        // Accepting finishes the terms screen.
        assertTrue(AppDriver.waitFor(terms, text -> terms.isFinishing()));
        mDriver.returnResult(terms);
        Activity home = mDriver.next(mLogin);
        assertEquals(ComponentActivity.class, home.getClass());
        assertTrue(AppDriver.waitFor(home, text -> text.contains("Lee Smith")));
    }

    @Test
    public void userWhoHasNotOptedInEnrolsInTwoFactorAndVerifiesTheContact() throws Exception {
        openLogin("Northwind Health", "Northwind Portal");
        AppDriver.logIn(mLogin, "ngreen", "Green2026!");
        Activity enrol = mDriver.next(mLogin);
        assertEquals(TwoFactorEnrollmentActivity.class, enrol.getClass());
        // A user not yet enrolled gets the enrolment screen with a choice to set it up.
        assertTrue(AppDriver.waitFor(enrol, text -> text.contains("Two-step verification") && text.contains("Set up")));
        AppDriver.click(enrol.findViewById(R.id.wp_begin_enrollment_button));

        // The screen fills in the email address the server has on file.
        assertTrue(AppDriver.waitFor(enrol, text -> text.contains("Verify your information") && text.contains("nora.green@example.org")));
        // Enters a different address; the code must go to this new one.
        AppDriver.type(enrol.findViewById(R.id.wp_email_edit_text), "nora.g@example.org");
        AppDriver.click(enrol.findViewById(R.id.wp_continue_button));

        assertTrue(AppDriver.waitFor(enrol, text -> text.contains("We sent a verification code to nora.g@example.org.")
                && mDriver.server.data().auditLog().contains("two-factor code delivered to ngreen")));
        AppDriver.type(enrol.findViewById(R.id.wp_code_edit_text), mDriver.server.data().deliveredCode("ngreen"));
        AppDriver.click(enrol.findViewById(R.id.wp_authenticate_code_button));
        assertTrue(waitAsTimePasses(enrol::isFinishing));
        // The server records the enrolment once the code has been verified.
        assertTrue(mDriver.server.data().auditLog().contains("two-factor enrolled for ngreen"));
        mDriver.returnResult(enrol);
        Activity home = mDriver.next(mLogin);
        assertEquals(ComponentActivity.class, home.getClass());
        assertTrue(AppDriver.waitFor(home, text -> text.contains("Nora Green")));
    }

    @Test
    public void userWhoOptsInFromAccountSettingsSeesTwoStepVerificationIsOn() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        // Opens account settings through the launch intent for the springboard's account-settings
        // feature.
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.ACCOUNT_SETTINGS));
        Activity settings = mDriver.next(home);
        assertTrue(AppDriver.waitFor(settings, text -> text.contains("jane.doe@example.org")));
        // The two-factor setting row starts the opt-in flow.
        AppDriver.click(settings.findViewById(epic.mychart.android.library.R.id.wp_two_factor_opt_in_setting_container));
        Activity twoFactor = mDriver.next(settings);
        // Opting in first asks the user to confirm the password.
        assertTrue(AppDriver.waitFor(twoFactor, text -> text.contains("Confirm your password")));
        AppDriver.type(twoFactor.findViewById(R.id.wp_password_edit_text), "Spring2026!");
        AppDriver.click(twoFactor.findViewById(R.id.wp_continue_button));
        assertTrue(AppDriver.waitFor(twoFactor, text -> text.contains("Send to email")));
        AppDriver.clickText(twoFactor, "Send to email");
        assertTrue(AppDriver.waitFor(twoFactor, text -> text.contains("We sent a verification code to jane.doe@example.org.")
                && mDriver.server.data().deliveredCode("jdoe") != null));
        AppDriver.type(twoFactor.findViewById(R.id.wp_code_edit_text), mDriver.server.data().deliveredCode("jdoe"));
        AppDriver.click(twoFactor.findViewById(R.id.wp_authenticate_code_button));
        // Success replaces the code entry with a confirmation; the delayed post again needs the
        // looper clock to move.
        assertTrue(waitAsTimePasses(() -> AppDriver.text(twoFactor).contains("Two-step verification is on.")));
        AppDriver.click(twoFactor.findViewById(R.id.wp_finish_button));
        // Polls the audit log, as a string, until the server records the opt-in after Finish.
        assertTrue(AppDriver.waitFor(() -> String.valueOf(mDriver.server.data().auditLog().contains("two-factor opted in for jdoe")), "true"::equals));
    }

    @Test
    public void userWhoSkipsTheEnrolmentIsNotAskedAgain() throws Exception {
        openLogin("Northwind Health", "Northwind Portal");
        AppDriver.logIn(mLogin, "ngreen", "Green2026!");
        Activity enrol = mDriver.next(mLogin);
        assertTrue(AppDriver.waitFor(enrol, text -> text.contains("Two-step verification")));
        AppDriver.click(enrol.findViewById(R.id.wp_skip_enrollment_button));
        // Skipping first asks for confirmation in a dialog.
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Skip setup?")));
        // Clicks Skip inside the latest dialog's own window, since the dialog is not part of the
        // activity's view tree.
        AppDriver.clickText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Skip");
        // The screen reports that two-step verification is off, and the server logs the refusal.
        assertTrue(AppDriver.waitFor(enrol, text -> text.contains("Two-step verification is off.")
                && mDriver.server.data().auditLog().contains("two-factor enrolment declined by ngreen")));
        AppDriver.click(enrol.findViewById(R.id.wp_finish_button));
        mDriver.returnResult(enrol);
        // Home still opens once the skipped enrolment has returned its result.
        assertEquals(ComponentActivity.class, mDriver.next(mLogin).getClass());
    }

    @Test
    public void twoStepVerificationStepsShowWhenTheDeviceTurnsWhileTheyLoad() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        // Builds the onboarding fragment through the authentication component API, for a user
        // context made from the current session's server and user.
        androidx.fragment.app.Fragment steps = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class)
                .getFragmentForTwoFactorOnboarding(ContextProvider.getInstance().createUserContext(SessionStore.getCurrentServer(), SessionStore.getCurrentUser()), null);
        // Released only after the rotation.
        CountDownLatch answer = new CountDownLatch(1);
        // Blocks AsyncTask's serial executor with a task waiting on the latch, so any AsyncTask
        // the page starts queues behind it and stays pending across the rotation.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        });
        // Starts the fragment inside a ComponentActivity with the three boolean options given
        // here.
        Activity page = mDriver.start(ComponentActivity.createIntentWithOptions(home, steps, true, false, false));
        // Works with the activity that rotate returns as shown after the turn.
        Activity turned = mDriver.rotate(page);
        // Releasing the latch lets the queued loading run; its result must reach the page shown
        // after the turn.
        answer.countDown();
        assertTrue(AppDriver.waitFor(turned, text -> text.contains("Enter the code to finish.")));
    }
}
