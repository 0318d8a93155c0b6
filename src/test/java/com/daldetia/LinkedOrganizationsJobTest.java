/*
 * Covers linked organisations across several screens: the home feed's linked-account card and its
 * account dialog, the pager of cards for a chart linked with two organisations, the external-data
 * badge on care team provider details, the past visits header for an organisation that could not
 * be reached, and a failed link's banner and sign-up page. Each test makes its own AppDriver and
 * logs in as the user whose chart has the links it needs. It then checks screen text, dialog text
 * and whether badge views are seen.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** Linked organisations: the home feed's linked-account card shows the other organisation Jane's chart is linked with, and whose records it holds; a chart linked with two organisations gets a page for each. Kate's
 * chart is linked with Lakeside (a provider there shows the external badge) and Riverbend, whose link failed: the home feed's banner and
 * failed card, and the past visits' header listing it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class LinkedOrganizationsJobTest {
    /**
     * Made inside each test and stopped after each one by tearDown.
     */
    private AppDriver mDriver;

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void theFeedShowsTheLinkedOrganisationAndWhoseRecordsItHolds() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        // The linked-account card sits at the end of the feed, so the feed is scrolled before the
        // check; the expected text is the card's lines joined by newlines in on-screen order.
        AppDriver.scrollToEnd(home);
        assertTrue(AppDriver.text(home), AppDriver.waitFor(home, text -> text.contains("Switch accounts\nLakeside Clinics\nGo to my account")));

        // The button is found by its content description, not by visible text.
        AppDriver.tapDescribed(home, "Show accounts at this organization");
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Your information from Lakeside Clinics is shared with this person") && text.contains("Jane Doe")));
    }

    @Test
    public void aPatientLinkedToTwoOrganisationsPagesThroughBoth() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAs("kbrooks", "Linked2026!", "Kate Brooks");
        AppDriver.scrollToEnd(home);
        assertTrue(AppDriver.text(home), AppDriver.waitFor(home, text -> text.contains("Lakeside Clinics") && text.contains("Riverbend Health")));
        // The pager indicator has one child per page, so two children mean one page for each
        // linked organisation.
        ViewGroup dots = home.findViewById(com.brivitra.patientengagement.homepage.R.id.wp_pager_page_indicator);
        assertEquals(2, dots.getChildCount());
    }

    @Test
    public void aProviderFromALinkedOrganisationShowsItsBadgeAndAnOwnOneNone() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAs("kbrooks", "Linked2026!", "Kate Brooks");
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.CARE_TEAM_ACTIVITY));
        Activity careTeam = mDriver.next(home);
        // The tutorial overlay is closed first so that the provider list underneath can take taps.
        AppDriver.closeTutorial("Use the filter to sort your care team");
        assertTrue(AppDriver.text(careTeam), AppDriver.waitFor(careTeam, text -> text.contains("Ravi Menon, MD") && text.contains("Nina Patel, MD")));
        AppDriver.clickText(careTeam, "Ravi Menon, MD");
        // The dialog text and the badge are checked in one condition because the badge is looked
        // up inside the latest dialog, which exists only once the tap's dialog is built.
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Pulmonology")
                && AppDriver.seen(ShadowDialog.getLatestDialog().findViewById(com.brivitra.patientengagement.careteam.R.id.wp_careteam_outpatient_providerdetail_fragment_external_data_badge))));
        // Dismissed so that the next getLatestDialog returns the second provider's dialog rather
        // than this one.
        ShadowDialog.getLatestDialog().dismiss();
        AppDriver.clickText(careTeam, "Nina Patel, MD");
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Family Medicine")));
        // A provider of the user's own organisation gets the same detail dialog without the badge.
        assertFalse(AppDriver.seen(ShadowDialog.getLatestDialog().findViewById(com.brivitra.patientengagement.careteam.R.id.wp_careteam_outpatient_providerdetail_fragment_external_data_badge)));

        // The other care team feature shows provider details with a different layout and badge id,
        // and the badge is checked there too.
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.CARE_TEAM));
        Activity springboard = mDriver.next(home);
        assertTrue(AppDriver.text(springboard), AppDriver.waitFor(springboard, text -> text.contains("Ravi Menon, MD")));
        AppDriver.clickText(springboard, "Ravi Menon, MD");
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Pulmonologist")
                && AppDriver.seen(ShadowDialog.getLatestDialog().findViewById(epic.mychart.android.library.R.id.wp_fragment_provider_external_data_badge))));
    }

    @Test
    public void thePastVisitsHeaderListsTheOrganisationsItCouldNotReach() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAs("kbrooks", "Linked2026!", "Kate Brooks");
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.APPOINTMENTS_LIST));
        // next is given a matcher for the activity that hosts the appointments fragment.
        Activity appointments = mDriver.next(home, AppDriver.hosting(epic.mychart.android.library.appointments.AppointmentsFragment.class));
        // A supplier, so that the header is looked up again each time it is used after the list
        // has loaded; the label's grandparent is the header view that holds the icon and takes the
        // tap.
        java.util.function.Supplier<View> header = () -> (View) AppDriver.labelled(appointments.getWindow().getDecorView(), "Past visits").getParent().getParent();
        // The wait needs both a past visit and the header's icon to be on screen before the header
        // is tapped.
        assertTrue(AppDriver.waitFor(appointments, text -> text.contains("Asthma Check") && AppDriver.seen(header.get().findViewById(epic.mychart.android.library.R.id.wp_section_header_icon))));
        AppDriver.click(header.get());
        assertTrue(AppDriver.waitForDialog(text -> text.contains("We couldn't connect to Riverbend Health.")));
    }

    @Test
    public void aFailedLinkShowsTheBannerAndAFailedCardWhoseSignUpOpensTheOrganisationsSignUp() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAs("kbrooks", "Linked2026!", "Kate Brooks");
        // The failure banner is checked before scrolling, while the top of the feed is showing.
        assertTrue(AppDriver.text(home), AppDriver.waitFor(home, text -> text.contains("We could not get information from Riverbend Health.")));
        AppDriver.scrollToEnd(home);
        // The working link's card must come before the failed one, and the failed-link marker is
        // looked up in the parent of the failed organisation's label.
        assertTrue(AppDriver.text(home), AppDriver.waitFor(home, text -> text.contains("Lakeside Clinics\nGo to my account\nRiverbend Health\nSign up")
                && AppDriver.seen(((View) AppDriver.labelled(home.getWindow().getDecorView(), "Riverbend Health").getParent())
                        .findViewById(com.brivitra.patientengagement.homepage.R.id.wp_hmp_linked_account_failed_link))));
        AppDriver.clickText(home, "Sign up");
        // webPage reads the page shown by the account management web activity that the Sign up tap
        // starts.
        String page = mDriver.webPage(mDriver.next(home, AccountManagementWebViewActivity.class));
        assertTrue(page, page.contains("<p>Sign up for Riverbend Connect: "));
    }
}
