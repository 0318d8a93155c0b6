/*
 * Checks the care-team list against the providers the stubbed server holds for the logged-in
 * patient. Each test launches the care-team feature from home, closes the sorting tutorial, then
 * reads the list's text, its provider pictures and the sort spinner. Hiding and showing go through
 * setStatus, which opens a provider's dialog and taps its button, and are confirmed in the
 * server's audit log and by a toast. picture draws a row's image onto a recording canvas to tell a
 * loaded photo from a drawn initial.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;


import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** Care team: after logging in, the user opens the care team and sees the providers the server lists for them, with their roles and photos (else initials), sorted as they choose; a hidden provider is listed again with the hidden-providers box and shown on the care team again. */
@RunWith(RobolectricTestRunner.class)
public class CareTeamJobTest {
    /**
     * Driver and home activity are set afresh in setUp for each test and the driver is stopped in
     * tearDown.
     */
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
    public void careTeamListsThePatientsProviders() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.CARE_TEAM_ACTIVITY));
        Activity careTeam = mDriver.next(mHome);
        assertEquals(ComponentActivity.class, careTeam.getClass());
        AppDriver.closeTutorial("Use the filter to sort your care team");
        boolean shown = AppDriver.waitFor(careTeam, text -> text.contains("Priya Raman, MD") && text.contains("Marcus Bell, MD"));
        String text = AppDriver.text(careTeam);
        assertTrue(text, shown);
        assertTrue(text, text.contains("Dana Ortiz, RN") && text.contains("Dermatologist") && text.contains("Care Coordinator"));
        // A provider the server holds but does not place on this patient's list must not appear.
        assertFalse(text, text.contains("Omar Haddad"));
        // The photo arrives later, so the picture is polled through a supplier; the provider
        // without a photo gets the initial at once.
        assertTrue(AppDriver.waitFor(() -> picture(careTeam, "Priya Raman, MD"), "photo"::equals));
        assertEquals("M", picture(careTeam, "Marcus Bell, MD"));
        View image = AppDriver.rowShowing(careTeam, "Marcus Bell, MD").findViewById(com.brivitra.patientengagement.careteam.R.id.wp_careteam_providerlist_item_image);
        // The image must have been laid out with a real height, not just be present.
        assertTrue(AppDriver.waitFor(careTeam, screen -> image.getHeight() > 1));

        Spinner sort = careTeam.findViewById(com.brivitra.patientengagement.careteam.R.id.wp_careteam_filter_spinner);
        // The default Relevance sort puts Priya Raman first, right under the spinner's label.
        assertTrue(AppDriver.text(careTeam), AppDriver.waitFor(careTeam, screen -> screen.startsWith("Sort by\nRelevance\nPriya Raman, MD")));
        // The "Name" entry is chosen by its label, not a fixed index; the loop doesn't stop early,
        // but only one entry matches.
        for (int i = 0; i < sort.getCount(); i++) {
            if ("Name".equals(sort.getItemAtPosition(i))) {
                sort.setSelection(i);
            }
        }
        // (?s) lets .* cross line breaks; sorted by name the order is Dana, Marcus, Priya, by
        // first name.
        assertTrue(AppDriver.text(careTeam), AppDriver.waitFor(careTeam, screen -> screen.matches("(?s)Sort by\nName\nDana Ortiz, RN.*Marcus Bell, MD.*Priya Raman, MD.*")));
    }

    @Test
    public void aHiddenProviderIsListedWithTheHiddenBoxAndShownOnTheCareTeamAgain() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.CARE_TEAM_ACTIVITY));
        Activity careTeam = mDriver.next(mHome);
        assertTrue(AppDriver.waitFor(careTeam, text -> text.contains("Marcus Bell, MD")));
        AppDriver.closeTutorial("Use the filter to sort your care team");
        assertEquals("Care Team", careTeam.getTitle().toString());
        // No toast yet, so the later check can't be satisfied by an older toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        setStatus(careTeam, "Hide from care team");
        // The audit log records the hide for P200, the provider tapped in setStatus.
        assertTrue(AppDriver.waitFor(careTeam, text -> mDriver.server.data().auditLog().contains("care team P200 hidden")));
        assertTrue(AppDriver.waitFor(careTeam, text -> "Your care team was updated.".equals(ShadowToast.getTextOfLatestToast()) && !text.contains("Marcus Bell, MD")));

        AppDriver.clickText(careTeam, "Show hidden providers");
        assertTrue(AppDriver.text(careTeam), AppDriver.waitFor(careTeam, text -> text.contains("Marcus Bell, MD")));
        // Clearing the first "updated" toast makes the next check wait for a new one.
        ShadowToast.reset();
        setStatus(careTeam, "Show on care team");
        assertTrue(AppDriver.waitFor(careTeam, text -> mDriver.server.data().auditLog().contains("care team P200 shown")));
        // With no provider hidden any more, the "Show hidden providers" link disappears.
        assertTrue(AppDriver.waitFor(careTeam, text -> "Your care team was updated.".equals(ShadowToast.getTextOfLatestToast())
                && text.contains("Marcus Bell, MD") && !text.contains("Show hidden providers")));
    }

    /** What the provider's picture on the list draws: "photo" for the photo, else the initial. */
    private static String picture(Activity careTeam, String name) {
        // The row is found by the provider's name, and its image view holds the drawable being
        // checked.
        ImageView image = AppDriver.rowShowing(careTeam, name).findViewById(com.brivitra.patientengagement.careteam.R.id.wp_careteam_providerlist_item_image);
        // A 1×1 bitmap is enough because the shadow canvas records draw calls; their pixels are
        // never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        image.getDrawable().draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // Any drawn text means the initial, and the first text drawn is returned; otherwise a
        // first circle painted with a BitmapShader means the photo; anything else gives "".
        return drawn.getTextHistoryCount() > 0 ? drawn.getDrawnTextEvent(0).text : drawn.getDrawnCircle(0).paint.getShader() instanceof BitmapShader ? "photo" : "";
    }

    /** Taps the provider, then the detail's button that hides or shows them. */
    private static void setStatus(Activity careTeam, String button) throws Exception {
        // Tapping the name opens a dialog whose buttons include hide or show; the wait makes sure
        // the wanted button is there before tapping it.
        AppDriver.clickText(careTeam, "Marcus Bell, MD");
        assertTrue(AppDriver.waitForDialog(text -> text.contains(button)));
        AppDriver.tapDialog(button);
    }
}
