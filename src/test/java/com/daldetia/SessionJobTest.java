/*
 * Tests the session lifecycle by moving the main looper's clock forward with idleFor. After login
 * the app refreshes its ticket on a timer and ends the session after idle time; logging out from
 * the menu also ends it. callWith checks the server directly by sending a ticket captured after
 * login and returning the HTTP status: 200 while the session lives, 401 once it has ended.
 * Refreshes, logins and logouts reach the server off the main thread, so the tests poll the
 * server's audit log for them.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivitra.patientengagement.authentication.login.activities.LoginActivity;
import com.brivitra.patientengagement.core.mychartweb.MyChartJavascriptInterface;

import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.general.LogoutActivity;
import epic.mychart.android.library.utilities.WebServiceClient;

/**
 * Session: the ticket is kept fresh while the user works and the session ends after the idle time, counted again from
 * the user's last activity in a portal page; logging out from the home menu ends the server's session and brings back
 * the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobTest {
    private AppDriver mDriver;

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /** The status the server answers a call made with the given Authorization header. */
    private int callWith(String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(mDriver.server.baseUrl() + "/NWH/api/customStrings").openConnection();
        // The header value is the scheme prefix the app uses followed by the value from
        // buildAuthorizationValue.
        connection.setRequestProperty("Authorization", "MyChart " + authorization);
        // getResponseCode sends the request and returns a 401 as a number instead of throwing, as
        // reading the body would.
        return connection.getResponseCode();
    }

    @Test
    public void theTicketIsRefreshedWhileTheUserWorksAndTheSessionEndsAfterTheIdleTime() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        // The ticket is captured before any refresh, so the end of the test can show this same
        // ticket is refused.
        String ticket = WebServiceClient.buildAuthorizationValue();

        // Five minutes of looper time must bring at least one refresh into the audit log. Opening
        // messages afterwards shows the session is still alive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(AppDriver.waitFor(home, text -> mDriver.server.data().auditLog().contains("ticket updated for jdoe") && text.contains("Messages")));
        AppDriver.click(AppDriver.quickLink(home.getWindow().getDecorView(), "Messages"));
        Activity messages = mDriver.next(home);
        assertTrue(AppDriver.waitFor(messages, text -> text.contains("Your lab results are ready")));

        // Sixteen more minutes with no use end the session: the messages activity starts the
        // logout screen and then the login screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        Activity logout = mDriver.next(messages);
        assertEquals(LogoutActivity.class, logout.getClass());
        Activity login = mDriver.next(messages);
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(AppDriver.waitFor(login, text -> text.contains("Northwind Portal") && text.contains("Username")));
        assertTrue(AppDriver.waitFor(login, text -> mDriver.server.data().auditLog().contains("logout jdoe")));
        // The old ticket is now refused, so the session also ended on the server and not only on
        // screen.
        assertEquals(401, callWith(ticket));
    }

    @Test
    public void aTicketRefreshThatFailsWhileTheServerIsUnreachableIsTriedAgainLater() throws Exception {
        mDriver = new AppDriver();
        mDriver.logInAsJaneDoe();
        // The port is kept so the restarted server listens at the same address the app already
        // calls.
        int port = new URL(mDriver.server.baseUrl()).getPort();
        mDriver.server.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        Thread.sleep(1000); // the refresh runs in the background: let it fail before the server is back
        AppDriver.settle();
        mDriver.server.start(port);

        // Another six minutes bring the next scheduled refresh. It must reach the server, so the
        // earlier failure did not stop later refreshes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        // The log text itself is polled, since no activity screen is involved.
        assertTrue(mDriver.server.data().auditLog().toString(), AppDriver.waitFor(() -> mDriver.server.data().auditLog().toString(), log -> log.contains("ticket updated for jdoe")));
    }

    @Test
    public void activityInAPortalPageCountsAsUseAndRestartsTheIdleTime() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        DeepLinkRouter.executeUrl(home, "epichttp://screening");
        Activity web = mDriver.next(home);
        assertTrue(mDriver.webPage(web).contains("Screenings for Jane Doe"));

        // The sequence is fifteen minutes, then a call through the page's JavaScript interface
        // named Android, then fifteen more. That is thirty minutes in all with no logout, so the
        // call restarted the idle count. Six further idle minutes then end the session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        ((MyChartJavascriptInterface) shadowOf(AppDriver.webView(web)).getJavascriptInterface("Android")).webViewIsActive();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        // peekNextStartedActivity leaves the queue untouched, so mDriver.next(web) below still
        // finds the logout screen.
        assertNull(shadowOf(web).peekNextStartedActivity());
        assertFalse(mDriver.server.data().auditLog().contains("logout jdoe"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertEquals(LogoutActivity.class, mDriver.next(web).getClass());
    }

    @Test
    public void logOutFromTheMenuEndsTheServersSessionAndShowsTheLoginScreen() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        String ticket = WebServiceClient.buildAuthorizationValue();
        // A 200 here proves the ticket works, so the 401 after logout comes from the session
        // ending.
        assertEquals(200, callWith(ticket));

        Activity login = mDriver.logOut(home);
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(AppDriver.waitFor(login, text -> text.contains("Northwind Portal")));
        assertTrue(mDriver.server.data().auditLog().toString(), AppDriver.waitFor(login, text -> mDriver.server.data().auditLog().contains("logout jdoe")));
        assertEquals(401, callWith(ticket));
    }
}
