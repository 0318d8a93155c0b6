/*
 * Drives the login screen of a test app under Robolectric through AppDriver and checks what each
 * pre-login link, help-dialog entry, banner and feature button opens, judging by the loaded page,
 * the dialog text or the started intent. Each test creates its own driver, opens the login screen
 * for one organisation, waits for the expected labels, taps, and then takes the activity the tap
 * started from the driver. The shared field exists so that tearDown can stop whichever driver the
 * test created.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.brivitra.patientengagement.authentication.login.activities.PreloginInternalWebViewActivity;

import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity;

/** Before logging in: the login screen's sign-up, forgot-username and forgot-password links open the organisation's pages, its help lists the organisation's support options, and its banner and feature buttons open what the organisation set. */
@RunWith(RobolectricTestRunner.class)
public class LoginHelpJobTest {
    /**
     * Assigned on the first line of every test, so tearDown always has a driver to stop.
     */
    private AppDriver mDriver;

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /** Taps a link of the login screen and returns the page the screen it opens loads. */
    private String open(Activity login, String link) throws Exception {
        AppDriver.clickText(login.getWindow().getDecorView(), link);
        Activity page = mDriver.next(login);
        // The screen is checked before its page is read, so a link that opened some other screen
        // fails here rather than at the later text check.
        assertEquals(AccountManagementWebViewActivity.class, page.getClass());
        return mDriver.webPage(page);
    }

    @Test
    public void signUpForgotUsernameForgotPasswordAndHelpOpenTheOrganisationsPages() throws Exception {
        mDriver = new AppDriver();
        Activity login = mDriver.openLogin("Northwind Health");
        // All four labels must be on screen before any tap, so a missing link fails at this wait
        // instead of inside a click.
        assertTrue(AppDriver.waitFor(login, text -> text.contains("Sign up") && text.contains("Forgot Username?")
                && text.contains("Forgot Password?") && text.contains("Need help?")));

        String signUp = open(login, "Sign up");
        // Passing the page as the assertion message prints the whole loaded text when the expected
        // sentence is missing.
        assertTrue(signUp, signUp.contains("Sign up for Northwind Portal: enter your activation code"));
        String username = open(login, "Forgot Username?");
        assertTrue(username, username.contains("Forgot your Northwind Portal username?"));
        String password = open(login, "Forgot Password?");
        assertTrue(password, password.contains("Reset your Northwind Portal password"));

        // Help opens a dialog rather than an activity, so the test waits on dialog text here
        // instead of taking the next activity.
        AppDriver.clickText(login.getWindow().getDecorView(), "Need help?");
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Get help") && text.contains("555-0100") && text.contains("help@northwind.example")));
        AppDriver.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "555-0100");
        Intent call = shadowOf(login).getNextStartedActivity();
        assertEquals("tel://555-0100", call.getDataString());
        AppDriver.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "FAQs");
        // The FAQ opens in the internal pre-login web view, not the account-management screen used
        // by the three links above.
        Activity faq = mDriver.next(login);
        assertEquals(PreloginInternalWebViewActivity.class, faq.getClass());
        String page = mDriver.webPage(faq);
        assertTrue(page, page.contains("Northwind Portal frequently asked questions") && page.contains("call 555-0100"));
    }

    @Test
    public void aPictureThatFailsToLoadLeavesTheSignUpPageOpen() throws Exception {
        mDriver = new AppDriver();
        Activity login = mDriver.openLogin("Northwind Health");
        assertTrue(AppDriver.waitFor(login, text -> text.contains("Sign up")));
        AppDriver.clickText(login.getWindow().getDecorView(), "Sign up");
        Activity signUp = mDriver.next(login);
        assertTrue(mDriver.webPage(signUp).contains("Sign up for Northwind Portal"));
        WebView web = AppDriver.webView(signUp);
        Uri picture = Uri.parse(shadowOf(web).getLastLoadedUrl()).buildUpon().path("/favicon.ico").clearQuery().build();
        shadowOf(web).getWebViewClient().onReceivedError(web, new WebResourceRequest() {
            public Uri getUrl() { return picture; }
            // Returning false marks this as a sub-resource error, so the client sees a failed
            // picture and not a failed page.
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, null);
        // Runs any work the error handler posted before checking that the page screen did not
        // close itself.
        AppDriver.idle();
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void theBannerShowsAndItsTapOpensItsText() throws Exception {
        mDriver = new AppDriver();
        Activity login = mDriver.openLogin("Riverbend Health");
        assertTrue(AppDriver.waitFor(login, text -> text.contains("Riverbend Clinic moves to 40 Mill Road on 2 March. Tap for more.")));
        // This tap uses the activity itself rather than its decor view, unlike the link taps in
        // the other tests.
        AppDriver.clickText(login, "Riverbend Clinic moves to 40 Mill Road on 2 March. Tap for more.");
        // Any dialog will do here; its content is checked through its web view below.
        assertTrue(AppDriver.waitForDialog(text -> true));
        WebView longText = ShadowDialog.getLatestDialog().findViewById(com.brivitra.patientengagement.authentication.R.id.webView);
        // The long text arrives by loadDataWithBaseURL, so the wait polls the shadow's last such
        // call. Until that call happens the value is null, and String.valueOf turns it into the
        // string "null", so contains can run with no null check.
        assertTrue(AppDriver.waitFor(() -> String.valueOf(shadowOf(longText).getLastLoadDataWithBaseURL() == null ? null : shadowOf(longText).getLastLoadDataWithBaseURL().data),
                data -> data.contains("From 2 March, Riverbend Clinic sees patients at 40 Mill Road")));
    }

    @Test
    public void aLoginFeatureOpensItsPageAndASupportOptionItsLink() throws Exception {
        mDriver = new AppDriver();
        Activity login = mDriver.openLogin("Riverbend Health");
        assertTrue(AppDriver.waitFor(login, text -> text.contains("Visitor information") && text.contains("Need help?")));
        AppDriver.clickText(login, "Visitor information");
        Activity visitors = mDriver.next(login);
        assertEquals(PreloginInternalWebViewActivity.class, visitors.getClass());
        String page = mDriver.webPage(visitors);
        assertTrue(page, page.contains("Visiting Riverbend Health: visitors are welcome from 9 a.m. to 8 p.m."));

        AppDriver.clickText(login.getWindow().getDecorView(), "Need help?");
        // This organisation's help lists a guide and a help desk but no FAQs entry, so the support
        // options shown depend on the organisation.
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Portal guide") && text.contains("Call the help desk") && !text.contains("FAQs")));
        AppDriver.tapDialog("Portal guide");
        Activity guide = mDriver.next(login);
        assertEquals(PreloginInternalWebViewActivity.class, guide.getClass());
        page = mDriver.webPage(guide);
        assertTrue(page, page.contains("Riverbend Connect guide: log in with your username and password"));
    }

    @Test
    public void aLoginFeaturesPageIsAskedForInTheAppsLanguage() throws Exception {
        mDriver = new AppDriver();
        Activity login = mDriver.openLogin("Riverbend Health");
        assertTrue(AppDriver.waitFor(login, text -> text.contains("Visitor information")));
        AppDriver.clickText(login, "Visitor information");
        Activity visitors = mDriver.next(login);
        // The page text is not checked here; only the URL the web view last loaded matters.
        mDriver.webPage(visitors);
        String url = shadowOf(AppDriver.webView(visitors)).getLastLoadedUrl();
        // The URL is the failure message, so a wrong or missing lang parameter shows the full
        // request. The expected value is the locale this test run uses.
        assertEquals(url, "en-US", Uri.parse(url).getQueryParameter("lang"));
    }
}
