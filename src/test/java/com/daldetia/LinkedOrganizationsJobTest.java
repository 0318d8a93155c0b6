package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Linked organisations: the home feed's linked-account card shows the other organisation Jane's chart is linked with, and whose records it holds; a chart linked with two organisations gets a page for each. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class LinkedOrganizationsJobTest {
    private AppDriver mDriver;

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void theFeedShowsTheLinkedOrganisationAndWhoseRecordsItHolds() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        AppDriver.scrollToEnd(home);
        assertTrue(AppDriver.text(home), AppDriver.waitFor(home, text -> text.contains("Switch accounts\nLakeside Clinics\nGo to my account")));

        AppDriver.tapDescribed(home, "Show accounts at this organization");
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Your information from Lakeside Clinics is shared with this person") && text.contains("Jane Doe")));
    }

    @Test
    public void aPatientLinkedToTwoOrganisationsPagesThroughBoth() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAs("kbrooks", "Linked2026!", "Kate Brooks");
        AppDriver.scrollToEnd(home);
        assertTrue(AppDriver.text(home), AppDriver.waitFor(home, text -> text.contains("Lakeside Clinics") && text.contains("Riverbend Health")));
        ViewGroup dots = home.findViewById(com.brivitra.patientengagement.homepage.R.id.wp_pager_page_indicator);
        assertEquals(2, dots.getChildCount());
    }
}
