/*
 * Opens the care team from the home screen and taps providers to show their detail dialog. From
 * the dialog it follows each button to the bio, message, scheduling or request page, and checks
 * the provider-specific text on that page. careTeam opens the list and closes its tutorial.
 * tapDetailButton reopens the detail dialog and returns whichever screen the chosen button starts.
 * The springboard care-team test checks the same detail from the home springboard's tile. Every
 * screen opens over the care team, so next(careTeam) picks up the screen each button starts.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.brivitra.patientengagement.careteam.R;

import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/**
 * Provider detail: tapping a provider on the care team shows the provider's detail; from it the user reads the bio,
 * writes to the provider or schedules with them, each on the page the server computes for that provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderDetailJobTest {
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

    private Activity careTeam() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.CARE_TEAM_ACTIVITY));
        Activity careTeam = mDriver.next(mHome);
        assertTrue(AppDriver.waitFor(careTeam, text -> text.contains("Priya Raman, MD")));
        // Closes the tutorial shown over the list, identified by its text, before the providers
        // are tapped.
        AppDriver.closeTutorial("Use the filter to sort your care team");
        return careTeam;
    }

    /** Taps the provider on the care team list and then the detail's button; the screen that button opens. */
    private Activity tapDetailButton(Activity careTeam, int button) throws Exception {
        AppDriver.clickText(careTeam.getWindow().getDecorView(), "Priya Raman, MD");
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Priya Raman, MD")));
        AppDriver.click(ShadowDialog.getLatestDialog().findViewById(button));
        return mDriver.next(careTeam);
    }

    @Test
    public void tappingAProviderShowsTheDetailAndTheBio() throws Exception {
        Activity careTeam = careTeam();
        AppDriver.clickText(careTeam.getWindow().getDecorView(), "Priya Raman, MD");
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Primary care provider") && text.contains("Family Medicine")
                && text.contains("Send a message") && text.contains("Schedule an appointment") && text.contains("View details")));
        // The predicate ignores the text and waits until the provider photo in the dialog has a
        // height above one pixel.
        assertTrue(AppDriver.waitForDialog(text -> ShadowDialog.getLatestDialog().findViewById(R.id.wp_fragment_pt_providers_photo).getHeight() > 1));
        AppDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_viewdetailsbutton));
        Activity details = mDriver.next(careTeam);
        assertEquals(ComponentActivity.class, details.getClass());
        String page = mDriver.webPage(details);
        assertTrue(page, page.contains("Dr. Raman has cared for families in Springfield since 2012."));
        assertTrue(page, page.contains("What do you enjoy outside of work? Hiking with my two dogs."));
    }

    @Test
    public void messagingAndSchedulingOpenThePagesForThatProvider() throws Exception {
        Activity careTeam = careTeam();
        Activity compose = tapDetailButton(careTeam, R.id.wp_careteam_outpatient_providerdetail_fragment_messagebutton);
        assertEquals(ComposeActivity.class, compose.getClass());
        String page = mDriver.webPage(compose);
        // The message page names both the patient and the provider with the provider's role.
        assertTrue(page, page.contains("New message from Jane Doe to Priya Raman, MD (Primary Care Provider)."));

        Activity scheduling = tapDetailButton(careTeam, R.id.wp_careteam_outpatient_providerdetail_fragment_schedulebutton);
        assertEquals(WebSchedulingActivity.class, scheduling.getClass());
        page = mDriver.webPage(scheduling);
        // Scheduling opens with the provider's own department, so a different provider would
        // produce a different page.
        assertTrue(page, page.contains("Schedule an appointment with Priya Raman, MD at Springfield Family Medicine."));
    }

    @Test
    public void requestingAnAppointmentOpensTheRequestPageForThatProvider() throws Exception {
        Activity careTeam = careTeam();
        assertTrue(AppDriver.waitFor(careTeam, text -> text.contains("Marcus Bell, MD")));
        AppDriver.clickText(careTeam.getWindow().getDecorView(), "Marcus Bell, MD");
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Request an appointment")));
        // This provider's dialog offers a request instead of direct scheduling, and the request
        // still opens the scheduling screen.
        AppDriver.tapDialog("Request an appointment");
        Activity request = mDriver.next(careTeam);
        assertEquals(WebSchedulingActivity.class, request.getClass());
        String page = mDriver.webPage(request);
        assertTrue(page, page.contains("Request an appointment with Marcus Bell, MD at Shelbyville Dermatology."));
    }

    @Test
    public void theSpringboardCareTeamShowsAProvidersDetail() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.CARE_TEAM));
        Activity springboard = mDriver.next(mHome);
        assertEquals(MainActivity.class, springboard.getClass());
        assertTrue(AppDriver.waitFor(springboard, text -> text.contains("Care Team") && text.contains("Marcus Bell, MD")));
        // The name's label sits inside the provider's tile, so its parent is the view that holds
        // the photo.
        View provider = (View) AppDriver.labelled(springboard.getWindow().getDecorView(), "Marcus Bell, MD").getParent();
        View photo = provider.findViewById(R.id.wp_fragment_pt_providers_photo);
        // Waits until both the tile and its photo have been laid out before tapping.
        assertTrue(AppDriver.waitFor(springboard, text -> provider.getWidth() > 1 && photo.getHeight() > 1));
        AppDriver.clickText(springboard.getWindow().getDecorView(), "Marcus Bell, MD");
        // The dialog is captured right after the tap, and the last check confirms that same dialog
        // is still showing once its text has appeared.
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Marcus Bell, MD") && text.contains("Dermatologist") && text.contains("Dermatology")));
        assertTrue(detail.isShowing());
    }
}
