/*
 * Opens the medications screen for different users and reads its text, tab bar and pager.
 * openMedications starts the list from the home screen's springboard intent and asserts its class.
 * warned checks a tab's error icon, and page finds which pager child shows a given text. The
 * linked-organisation test uses all three to check that each organisation's medications sit on
 * their own page and that only the tab of the failed organisation carries the warning.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import epic.mychart.android.library.R;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/**
 * Medications: after login the user opens the medications list and sees the medications the server holds for them; a list
 * the organisation may have filtered says so; medications from a linked organisation get a tab of its own, and a linked
 * organisation whose medications failed to load a warning on its tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicationsJobTest {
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
    public void userOpensMedicationsAndSeesTheirMedications() throws Exception {
        Activity medications = openMedications(mDriver.logInAsJaneDoe());
        boolean shown = AppDriver.waitFor(medications, text -> text.contains("Atorvastatin 20 mg tablet")
                && text.contains("Lisinopril 10 mg tablet"));
        String text = AppDriver.text(medications);
        assertTrue(text, shown);
        // This user's list is not marked as possibly filtered; the other user's is.
        assertFalse(text, text.contains("Some medications may not be shown."));
    }

    @Test
    public void aListThatMayBeFilteredSaysSo() throws Exception {
        Activity medications = openMedications(mDriver.logInAs("rgray", "Ward2026!", "Ruth Gray"));
        assertTrue(AppDriver.text(medications), AppDriver.waitFor(medications, text -> text.contains("Some medications may not be shown.")));
    }

    @Test
    public void medicationsFromTwoOrganisationsShowATabEachAndTheFailedOneAWarning() throws Exception {
        Activity medications = openMedications(mDriver.logInAs("kbrooks", "Linked2026!", "Kate Brooks"));
        // Waits until all three tab names, a linked medication and the failure text are on screen
        // before looking at the tabs.
        assertTrue(AppDriver.text(medications), AppDriver.waitFor(medications, text -> text.contains("Northwind Health")
                && text.contains("Lakeside Clinics") && text.contains("Riverbend Health") && text.contains("Montelukast 10 mg tablet") && text.contains("could not be loaded")));
        assertFalse(warned(medications, "Northwind Health"));
        assertFalse(warned(medications, "Lakeside Clinics"));
        assertTrue(warned(medications, "Riverbend Health"));
        ViewPager pages = medications.findViewById(R.id.wp_medications_viewpager);
        // One pager child per organisation: the user's own, the linked one and the failed one.
        assertEquals(3, pages.getChildCount());
        View own = page(pages, "Albuterol 90 mcg inhaler");
        View linked = page(pages, "Montelukast 10 mg tablet");
        View failed = page(pages, "Medications from some organizations could not be loaded.");
        // The failure text must sit on a page of its own, apart from both medication pages.
        assertTrue(own != null && linked != null && failed != null && failed != own && failed != linked);
        // Neither medication appears on the other organisation's page.
        assertTrue(AppDriver.viewShowing(own, View.class, "Montelukast") == null && AppDriver.viewShowing(linked, View.class, "Albuterol") == null);
    }

    private static boolean warned(Activity medications, String tab) {
        // The tab is found by its name, and the error icon is looked up inside it.
        ImageView icon = AppDriver.tappable(medications, tab).findViewById(R.id.wp_medications_tabbar_h2g_error);
        // A warning counts only when the icon is seen and has a drawable set; a visible empty icon
        // does not count.
        return AppDriver.seen(icon) && icon.getDrawable() != null;
    }

    /** The pager's page that shows the given text. */
    private static View page(ViewPager pages, String shown) {
        // Returns the first child that shows the text, or null when none does.
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (AppDriver.viewShowing(pages.getChildAt(i), View.class, shown) != null) {
                return pages.getChildAt(i);
            }
        }
        return null;
    }

    /** From the home screen, the medications list as the springboard opens it. */
    private Activity openMedications(Activity home) throws Exception {
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.MEDICATIONS_LIST));
        Activity medications = mDriver.next(home);
        assertEquals(MedicationsActivity.class, medications.getClass());
        return medications;
    }
}
