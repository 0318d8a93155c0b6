/*
 * Follows how the app reports on the update of a patient's records at linked organisations. The
 * health summary is opened first, which shows the loading banner; the test results list, opened
 * next, shows its own banner, and AppDriver.idleFor moves time on so the app's repeated checks
 * change that banner step by step. The last step also posts a notification, which the test reads
 * from the shadow notification manager, and the banner's Refresh then opens the linked-accounts
 * page.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/**
 * Other organisations' data being updated: Kate Brooks's health summary starts checking on the update of her records at her
 * linked organisations; her test results, opened next, say the list may be out of date, then follow the checks the app goes
 * on making (loading, then one organisation's records in, as a notification says too), and Refresh opens her linked accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityUpdateJobTest {
    /**
     * Created per test in setUp; the login happens in the test, since it needs a patient with
     * linked organisations.
     */
    private AppDriver mDriver;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void testResultsFollowTheUpdateThenRefreshOpensTheLinkedAccounts() throws Exception {
        Activity home = mDriver.logInAs("kbrooks", "Linked2026!", "Kate Brooks");
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.HEALTH_SUMMARY));
        Activity summary = mDriver.next(home);
        // The summary must show both its own data and the update banner with its Dismiss button.
        assertTrue(AppDriver.text(summary), AppDriver.waitFor(summary, text -> text.contains("Latex")
                && text.contains("Getting your latest information from other organizations…\nDismiss\n")));
        // Back closes the summary so the results list is opened from home.
        summary.onBackPressed();

        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.TEST_RESULTS_LIST));
        Activity results = mDriver.next(home);
        assertTrue(AppDriver.text(results), AppDriver.waitFor(results, text -> text.contains("Spirometry")
                && text.contains("Information from other organizations may be out of date\nRefresh to get the latest information.\nRefresh\n")));
        // Five seconds on, the next check runs: the banner shows loading and the Refresh button is
        // gone.
        AppDriver.idleFor(5000);
        assertTrue(AppDriver.text(results), AppDriver.waitFor(results, text -> text.contains("Getting your latest information from other organizations…\nDismiss\n")
                && !text.contains("Refresh")));
        // Another five seconds: one organisation's records are in, and the banner names that
        // organisation.
        AppDriver.idleFor(5000);
        assertTrue(AppDriver.text(results), AppDriver.waitFor(results, text -> text.contains(
                "Information from Lakeside Clinics may be out of date\nRefresh to get the latest information.\nRefresh\n")));
        NotificationManager notifications = (NotificationManager) results.getSystemService(Context.NOTIFICATION_SERVICE);
        // "android.text" is the key of Notification.EXTRA_TEXT; the first posted notification
        // carries the update message.
        assertEquals("Northwind Portal: Kate Brooks's information from Lakeside Clinics is updated. Tap to view.",
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));

        AppDriver.clickText(results, "Refresh");
        // Passing the class makes the driver return the activity of that type that Refresh
        // started.
        Activity accounts = mDriver.next(results, WebCommunityManageMyAccountsActivity.class);
        String page = mDriver.webPage(accounts);
        assertTrue(page, page.contains("Accounts linked to Kate Brooks's record at Northwind Health: Lakeside Clinics. Riverbend Health."));
    }
}
