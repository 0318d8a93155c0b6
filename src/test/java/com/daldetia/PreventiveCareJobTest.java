/*
 * Opens preventive care and a screening from the home screen, and checks the portal page text each
 * one shows for the logged-in patient. setUp logs in before each test. webPage returns the text of
 * the page a screen shows, and that text is also the failure message. The screening is reached
 * through the health summary's Immunizations section rather than from home.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.screenings.WebScreeningsActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** Preventive care and screenings: the portal pages the app opens show the patient's topics and the screening they are asked to complete. */
@RunWith(RobolectricTestRunner.class)
public class PreventiveCareJobTest {
    private AppDriver mDriver;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        mHome = mDriver.logInAsJaneDoe();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void preventiveCareShowsEachTopicAndWhenItIsDue() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.PREVENTIVE_CARE));
        Activity care = mDriver.next(mHome);
        assertEquals(ComponentActivity.class, care.getClass());
        String page = mDriver.webPage(care);
        // Dates that depend on the current day are matched only up to their fixed prefix. The
        // last-done date is fixed, so it is matched in full.
        assertTrue(page, page.contains("Preventive care for Jane Doe. Colorectal cancer screening: Overdue since ")
                && page.contains("Influenza vaccine: Due soon, on ") && page.contains("Last done 2025-10-11.")
                && page.contains("Blood pressure check: Not due until "));
    }

    @Test
    public void aScreeningStartsFromTheHealthSummary() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.HEALTH_SUMMARY));
        Activity summary = mDriver.next(mHome);
        assertTrue(AppDriver.waitFor(summary, text -> text.contains("Immunizations")));
        AppDriver.clickText(summary, "Immunizations");
        // The title, the description and the Start button are matched as consecutive lines, so the
        // Start tapped next belongs to this screening's card.
        assertTrue(AppDriver.waitFor(summary, text -> text.contains("Tuberculosis screening\nAnswer a few questions about TB exposure.\nStart")));
        AppDriver.clickText(summary, "Start");
        Activity screening = mDriver.next(summary);
        // Start opens the portal screening screen, whose page names the patient and the screening.
        assertEquals(WebScreeningsActivity.class, screening.getClass());
        String page = mDriver.webPage(screening);
        assertTrue(page, page.contains("Tuberculosis screening for Jane Doe: Answer a few questions about TB exposure."));
    }
}
