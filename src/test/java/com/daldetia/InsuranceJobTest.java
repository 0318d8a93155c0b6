/*
 * Checks the insurance feature end to end. setUp logs in and then empties the queue of started
 * activities. The test launches the legacy insurance feature directly and waits for the coverage
 * list. It opens one coverage's details and reads the HTML last loaded into the ID-card WebView,
 * then goes back and opens a coverage that has no card. Each screen is taken with next, so the
 * queue must hold only activities that this test starts.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.R;
import epic.mychart.android.library.insurance.CoverageDetailsActivity;
import epic.mychart.android.library.insurance.InsuranceActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/**
 * Insurance: after logging in, the user opens insurance, sees the coverages the server holds and opens one coverage's ID card;
 * a coverage without a card says there is none.
 */
@RunWith(RobolectricTestRunner.class)
public class InsuranceJobTest {
    private AppDriver mDriver;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        mHome = mDriver.logInAsJaneDoe();
        // Login starts the home screen twice (the login screen and the hosting application's onLoginCompleted); the second start is no part of this job.
        while (shadowOf(mHome).getNextStartedActivity() != null) {
            // Idling between polls lets any further starts queued by the login run, so the loop
            // ends only when a poll made after idling finds nothing.
            AppDriver.idle();
        }
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void coveragesListAndACoveragesIdCard() throws Exception {
        // The feature's launch intent bypasses the home screen's navigation, and next then returns
        // the activity that intent started.
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.INSURANCE_LEGACY));
        Activity insurance = mDriver.next(mHome);
        assertEquals(InsuranceActivity.class, insurance.getClass());
        assertTrue(AppDriver.text(insurance), AppDriver.waitFor(insurance, text -> text.contains("Northwind Mutual PPO Gold") && text.contains("Lakeshore Dental Dental Basic")));
        assertTrue(AppDriver.text(insurance).contains("Member ID: NWM-449201"));

        AppDriver.clickText(insurance, "Northwind Mutual PPO Gold");
        Activity details = mDriver.next(insurance);
        assertEquals(CoverageDetailsActivity.class, details.getClass());
        WebView card = details.findViewById(R.id.wp_idCard);
        // The card view is looked up once, before waiting; the null check keeps the condition from
        // throwing when the layout has no such view, so the wait just returns false.
        assertTrue(AppDriver.text(details), AppDriver.waitFor(details, text -> card != null && shadowOf(card).getLastLoadData() != null));
        // The card is rendered from HTML passed to loadData, so its text is checked in that data
        // rather than in the screen's text.
        String html = shadowOf(card).getLastLoadData().data;
        assertTrue(html, html.contains("Northwind Mutual") && html.contains("Member: Jane Doe, ID NWM-449201") && html.contains("Group: G-1180"));

        // Going back returns to the list, so the second coverage is tapped on the same insurance
        // activity.
        details.onBackPressed();
        AppDriver.clickText(insurance, "Lakeshore Dental Dental Basic");
        Activity noCard = mDriver.next(insurance);
        assertTrue(AppDriver.text(noCard), AppDriver.waitFor(noCard, text -> text.contains("There is no ID card on file for this coverage.")));
    }
}
