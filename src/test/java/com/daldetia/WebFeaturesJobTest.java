/*
 * Logs in once per test and opens web-backed features in two ways: through the springboard launch
 * intent (page) or through a deep link (linkPage). Both helpers start from mHome, take the next
 * activity it started, require that activity's exact class and return its page text. setUp first
 * drains the extra start of the home screen, so that next in the helpers returns the feature's
 * activity and not that leftover start.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.evisit.EVisitWebViewActivity;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.CustomWebModeJumpActivity;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import epic.mychart.android.library.symptomchecker.SymptomCheckerWebViewActivity;

/** Other web features: each opens its portal page, which the server builds for the patient behind a one-use token. */
@RunWith(RobolectricTestRunner.class)
public class WebFeaturesJobTest {
    private AppDriver mDriver;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        mHome = mDriver.logInAsJaneDoe();
        // Login starts the home screen twice (the login screen and the hosting application's onLoginCompleted); the second start is no part of these jobs.
        while (shadowOf(mHome).getNextStartedActivity() != null) {
            AppDriver.idle();
        }
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /**
     * Launches the feature the way its springboard item does and returns the page text of the
     * activity it opens.
     */
    private String page(BaseFeatureType feature, Class<? extends Activity> screen) throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, feature));
        Activity opened = mDriver.next(mHome);
        // The class is compared with assertEquals rather than instanceof, so a subclass of the
        // expected screen fails.
        assertEquals(screen, opened.getClass());
        return mDriver.webPage(opened);
    }

    private String linkPage(String link, Class<? extends Activity> screen) throws Exception {
        // executeUrl routes the link from the home activity, the same starting point that page
        // uses.
        DeepLinkRouter.executeUrl(mHome, link);
        Activity opened = mDriver.next(mHome);
        assertEquals(screen, opened.getClass());
        return mDriver.webPage(opened);
    }

    @Test
    public void eVisitSymptomCheckerAndFamilyAccessOpenTheirPages() throws Exception {
        String evisit = page(BaseFeatureType.EVISIT, EVisitWebViewActivity.class);
        assertTrue(evisit, evisit.contains("Start an e-visit, Jane Doe: answer a few questions and Priya Raman, MD (Primary Care Provider)"));
        String symptoms = page(BaseFeatureType.SYMPTOMCHECKER, SymptomCheckerWebViewActivity.class);
        assertTrue(symptoms, symptoms.contains("Symptom checker for Jane Doe") && symptoms.contains("Your primary care provider: Priya Raman, MD."));
        String family = page(BaseFeatureType.FAMILY_ACCESS, WebFamilyAccessActivity.class);
        assertTrue(family, family.contains("Family access for Jane Doe: you can see the records of Sam Doe."));
    }

    @Test
    public void screeningsAndCustomModeOpenFromTheirLinks() throws Exception {
        // Screenings open in ComponentActivity, the same class as the verifications below, so only
        // the page text tells these features apart.
        String screenings = linkPage("epichttp://screening", ComponentActivity.class);
        assertTrue(screenings, screenings.contains("Screenings for Jane Doe: Tuberculosis screening: Answer a few questions about TB exposure."));
        String custom = linkPage("epichttp://custommode?webmode=wellness", CustomWebModeJumpActivity.class);
        assertTrue(custom, custom.contains("Wellness programs for Jane Doe."));
    }

    @Test
    public void contactEmailAndMobileVerificationOpenTheirPages() throws Exception {
        // All three verification features open the same class and the same confirmation page; the
        // feature name leads the failure message, so a failing one is identified.
        for (BaseFeatureType verification : new BaseFeatureType[] {BaseFeatureType.CONTACT_VERIFICATION, BaseFeatureType.EMAIL_VERIFICATION, BaseFeatureType.MOBILE_VERIFICATION}) {
            String page = page(verification, ComponentActivity.class);
            assertTrue(verification + ": " + page, page.contains("Please confirm your contact information, Jane Doe: email jane.doe@example.org, mobile phone 555-0101."));
        }
    }
}
