/*
 * Logs in through the driver, opens the medications list by starting its springboard launch
 * intent, taps a row and checks the text of the detail screen. openMedication is the shared path
 * and returns whatever screen the row tap started. setUp gives each test a fresh driver, which
 * tearDown stops. One user has refill access and one does not, so the same detail screen is
 * checked with and without its Request refill button.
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

import epic.mychart.android.library.medications.MedRefillListActivity;
import epic.mychart.android.library.medications.MedicationBodyActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** Medication detail: from the medications list the user opens a medication and sees how to take it, its prescriber and refills; without refill access the refill count stays and only Request refill goes. */
@RunWith(RobolectricTestRunner.class)
public class MedicationDetailJobTest {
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
    public void aMedicationShowsItsDetail() throws Exception {
        Activity detail = openMedication(mDriver.logInAsJaneDoe(), "Lisinopril 10 mg tablet");
        assertEquals(MedicationBodyActivity.class, detail.getClass());
        // The newlines in the expected text require the name, directions and approver to show as
        // consecutive lines in that order.
        boolean shown = AppDriver.waitFor(detail, text -> text.contains("Lisinopril 10 mg tablet\nTake 1 tablet by mouth once daily.\nApproved by Priya Raman, MD\n"));
        // The screen text is read once after the wait, so a failure message shows what was
        // actually on screen.
        String text = AppDriver.text(detail);
        assertTrue(text, shown);
        assertTrue(text, text.contains("Refills remaining: 3\n") && text.contains("Springfield Pharmacy\n555-0150\n12 Main Street, Springfield\n"));
    }

    @Test
    public void requestRefillOnAMedicationOpensItsRefill() throws Exception {
        Activity detail = openMedication(mDriver.logInAsJaneDoe(), "Lisinopril 10 mg tablet");
        assertTrue(AppDriver.text(detail), AppDriver.waitFor(detail, text -> text.contains("Request refill")));
        AppDriver.clickText(detail, "Request refill");
        Activity refill = mDriver.next(detail);
        assertEquals(MedRefillListActivity.class, refill.getClass());
        // Expects the tapped medication followed by its comment field, then the other refillable
        // medication.
        assertTrue(AppDriver.text(refill), AppDriver.waitFor(refill, text -> text.contains("Lisinopril 10 mg tablet\nAdd a comment\nAtorvastatin 20 mg tablet")));
    }

    @Test
    public void withoutRefillAccessTheRefillCountStaysAndOnlyTheButtonGoes() throws Exception {
        Activity detail = openMedication(mDriver.logInAs("rgray", "Ward2026!", "Ruth Gray"), "Metformin 500 mg tablet");
        assertTrue(AppDriver.text(detail), AppDriver.waitFor(detail, text -> text.contains("Metformin 500 mg tablet\nTake 1 tablet by mouth twice daily with meals.")));
        String text = AppDriver.text(detail);
        // The refill count is still shown while the button's label is absent.
        assertTrue(text, text.contains("Refills remaining: 5\n") && !text.contains("Request refill"));
    }

    /** Opens the medication list from its springboard feature and taps the medication; its detail. */
    private Activity openMedication(Activity home, String medication) throws Exception {
        // Starting the launch intent from home stands in for tapping the springboard feature; next
        // then yields the list screen.
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.MEDICATIONS_LIST));
        Activity medications = mDriver.next(home);
        assertTrue(AppDriver.text(medications), AppDriver.waitFor(medications, text -> text.contains(medication)));
        // The detail screen is taken from next on the list screen, after the row tap.
        AppDriver.clickRow(medications, medication);
        return mDriver.next(medications);
    }
}
