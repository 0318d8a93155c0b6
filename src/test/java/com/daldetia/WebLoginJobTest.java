/*
 * Walks through a web login. The test opens the organisation's login screen, follows the buttons
 * to the web login activity, posts the page's form directly to the server, and hands the resulting
 * redirect to the activity's WebView client so that the app completes the login and opens home.
 * submit and logInWithToken both make plain HTTP requests to the test server: the first to get the
 * redirect, the second to replay the token the redirect carries. Last, the test checks the
 * server's audit log and the exact reply to that replayed token.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.activities.SAMLLoginActivity;

import epic.mychart.android.library.components.ComponentActivity;

/**
 * Web (SAML) login: the organisation's phonebook entry offers its identity provider; the app opens the provider's
 * login page and logs in with the token of the page the provider redirects to, which serves one login only.
 * Robolectric's WebView loads no page, so the test submits the page's form as the WebView would and hands the
 * redirect to the app's WebView client.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLoginJobTest {
    private AppDriver mDriver;

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /** Submits the login form of the page and returns where the server redirects. */
    private static String submit(String page, String username, String password) throws Exception {
        // The form's target is taken from the first action attribute on the page; if there is
        // none, the find assertion fails with the page as its message.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        assertTrue(page, action.find());
        HttpURLConnection connection = (HttpURLConnection) new URL(action.group(1)).openConnection();
        // Redirects are not followed, so the 302 and its Location header come back to the test
        // instead of the page they point to.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The body is form-encoded by hand with no escaping, so callers must pass values that
            // are already percent-encoded, as the password in the test is.
            out.write(("username=" + username + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // Only a 302 is accepted; any other status, including a 200 error page, fails here.
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    @Test
    public void userLogsInThroughTheOrganisationsWebLoginPage() throws Exception {
        mDriver = new AppDriver();
        Activity login = mDriver.openLogin("Northwind Health");
        assertTrue(AppDriver.waitFor(login, text -> text.contains("Use other login options")));
        // Clicks are searched for from the decor view, so a button anywhere in the window is
        // found.
        AppDriver.clickText(login.getWindow().getDecorView(), "Use other login options");
        assertTrue(AppDriver.waitFor(login, text -> text.contains("Log in with Northwind ID")));
        AppDriver.clickText(login.getWindow().getDecorView(), "Log in with Northwind ID");

        Activity web = mDriver.next(login);
        assertEquals(SAMLLoginActivity.class, web.getClass());
        String page = mDriver.webPage(web);
        assertTrue(page, page.contains("Log in to Northwind Portal with your Northwind ID."));
        String redirect = submit(page, "jdoe", "Spring2026%21");
        WebView view = web.findViewById(R.id.wp_webview);
        // A true return means the client took the redirect over instead of letting the WebView
        // load it; handling the redirect finishes the web activity.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect));
        assertTrue(web.isFinishing());

        // The home screen counts as started from the login activity, not from the web one, so next
        // is asked of login.
        Activity home = mDriver.next(login);
        assertEquals(ComponentActivity.class, home.getClass());
        assertTrue(AppDriver.waitFor(home, text -> text.contains("Jane Doe")));
        assertTrue(mDriver.server.data().auditLog().contains("web login jdoe at Northwind ID"));
        // The token is read from the redirect's query string, whether it is the first parameter or
        // a later one.
        Matcher token = Pattern.compile("[?&]token=([^&]+)").matcher(redirect);
        assertTrue(redirect, token.find());
        // Replays the token the app has already used; the reply body is compared whole, so any
        // extra field fails the check.
        assertEquals("{\"Status\":2}", logInWithToken(token.group(1)));
    }

    /** What the server answers a token login with the given token, as the app sends it. */
    private String logInWithToken(String token) throws Exception {
        // Posts to the token authentication endpoint under the running test server's base URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(mDriver.server.baseUrl() + "/NWH/api_2016/token/authenticate").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"Username\":\"jdoe\",\"Token\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so a non-success reply fails the test instead
        // of returning a body.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
