/*
 * Logs in as a patient whose messaging runs on the portal. It checks that each messaging feature
 * opens a web page in ComponentActivity, and that messaging a care team provider loads the compose
 * page inside the care team screen itself. page launches a feature from mHome, requires the next
 * started activity to be exactly ComponentActivity and returns its page text. setUp drains the
 * home screen's extra start so that next returns the feature's activity.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** Web messaging: a patient whose organisation runs messages on the portal (CommCenter) opens messages, a medical question and a customer service question as portal pages. */
@RunWith(RobolectricTestRunner.class)
public class WebMessagingJobTest {
    private AppDriver mDriver;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        mHome = mDriver.logInAs("mlee", "Harbor2026!", "Maya Lee");
        // Login starts the home screen twice (the login screen and the hosting application's onLoginCompleted); the second start is no part of these jobs.
        while (shadowOf(mHome).getNextStartedActivity() != null) {
            // Repeats until no started intent remains, so every leftover start is removed before a
            // test begins.
            AppDriver.idle();
        }
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /**
     * All three messaging features open the same class, so only the page text tells them apart.
     */
    private String page(BaseFeatureType feature) throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, feature));
        Activity opened = mDriver.next(mHome);
        assertEquals(ComponentActivity.class, opened.getClass());
        return mDriver.webPage(opened);
    }

    @Test
    public void messagesMedicalAndCustomerServiceQuestionsOpenTheirPortalPages() throws Exception {
        String messages = page(BaseFeatureType.MESSAGES_LIST);
        assertTrue(messages, messages.contains("Ask a question, Maya Lee: a medical question goes to Priya Raman, MD (Primary Care Provider); any other question goes to Northwind Health customer service."));
        String medical = page(BaseFeatureType.GET_MEDICAL_ADVICE);
        assertTrue(medical, medical.contains("New message from Maya Lee to Priya Raman, MD (Primary Care Provider)."));
        String customerService = page(BaseFeatureType.GET_CUSTOMER_SERVICE);
        assertTrue(customerService, customerService.contains("New message from Maya Lee to Northwind Health customer service."));
    }

    @Test
    public void messagingACareTeamProviderWithMessageCentreAccessOpensTheWebCompose() throws Exception {
        // Care team is opened directly rather than through page, because it is a native screen and
        // its dialog has to be driven before any web page appears.
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.CARE_TEAM_ACTIVITY));
        Activity careTeam = mDriver.next(mHome);
        assertTrue(AppDriver.waitFor(careTeam, text -> text.contains("Priya Raman, MD")));
        // closeTutorial dismisses the tip with this text before the provider's row is tapped.
        AppDriver.closeTutorial("Use the filter to sort your care team");
        AppDriver.clickText(careTeam.getWindow().getDecorView(), "Priya Raman, MD");
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Send a message")));
        AppDriver.tapDialog("Send a message");
        // The compose page is read from the care team activity itself: no new activity is started
        // for it, which the last line checks.
        String page = mDriver.webPage(careTeam);
        assertTrue(page, page.contains("New message from Maya Lee to Priya Raman, MD (Primary Care Provider)."));
        assertNull(shadowOf(careTeam).getNextStartedActivity());
    }
}
