/*
 * Opens the health summary from the springboard and reads its tabs: Allergies, Immunizations and
 * Health issues. Each tab must show the record the test server holds for the logged-in user. The
 * second test logs in a user whose items came from other organisations and requires each such item
 * to say so. mHome is set inside each test because the two tests log in different users.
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

import epic.mychart.android.library.healthsummary.HealthSummaryActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** Health summary: the user opens it and sees, tab by tab, the allergies, immunizations and health issues the server holds for them, and which other organisations an item came from. */
@RunWith(RobolectricTestRunner.class)
public class HealthSummaryJobTest {
    private AppDriver mDriver;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void eachTabShowsTheRecordFromTheServer() throws Exception {
        mHome = mDriver.logInAsJaneDoe();
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.HEALTH_SUMMARY));
        Activity summary = mDriver.next(mHome);
        assertEquals(HealthSummaryActivity.class, summary.getClass());
        // The first tab shown is Allergies, so its first allergy signals the screen has loaded.
        boolean shown = AppDriver.waitFor(summary, text -> text.contains("Peanuts\nAnaphylaxis"));
        String text = AppDriver.text(summary);
        assertTrue(text, shown);
        // The three tab titles come first, then each allergy with its reactions joined by commas.
        assertTrue(text, text.contains("Allergies\nImmunizations\nHealth issues\nPenicillin\nHives, Swelling\n"));
        AppDriver.clickText(summary, "Immunizations");
        // An immunization given more than once lists all its dates on one line, joined by commas,
        // earlier first.
        assertTrue(AppDriver.text(summary), AppDriver.waitFor(summary, shownNow -> shownNow.contains("Influenza vaccine\nOct 5, 2024, Oct 11, 2025\n")
                && shownNow.contains("Tetanus, diphtheria, pertussis (Tdap)\nApr 22, 2019\n")));
        AppDriver.clickText(summary, "Health issues");
        assertTrue(AppDriver.text(summary), AppDriver.waitFor(summary, shownNow -> shownNow.contains("Essential hypertension\nNoted Mar 10, 2021\n")
                && shownNow.contains("High cholesterol\nNoted Nov 1, 2022\n")));
    }

    @Test
    public void itemsFromLinkedOrganisationsSayWhereTheyCameFrom() throws Exception {
        mHome = mDriver.logInAs("kbrooks", "Linked2026!", "Kate Brooks");
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.HEALTH_SUMMARY));
        Activity summary = mDriver.next(mHome);
        // An item from one other organisation names it on a line under the item.
        assertTrue(AppDriver.text(summary), AppDriver.waitFor(summary, text -> text.contains("Latex\nRash\nFrom Lakeside Clinics\n")));
        AppDriver.clickText(summary, "Health issues");
        // An item from more than one organisation gives a count instead of a name.
        assertTrue(AppDriver.text(summary), AppDriver.waitFor(summary, shownNow -> shownNow.contains("Asthma\nNoted Aug 4, 2020\nFrom 2 organizations\n")));
    }
}
