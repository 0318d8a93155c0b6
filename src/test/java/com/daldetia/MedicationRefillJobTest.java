/*
 * Walks the refill flow from the medications list to submission and checks both the screens and
 * what the driver's server recorded. Each step waits on the current screen's text before tapping.
 * Afterwards the medications list is opened again from home to check that the new status comes
 * back from the server.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.medications.MedRefillActivity;
import epic.mychart.android.library.medications.MedRefillListActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** Refill request: the user picks medications that can be refilled and a pharmacy; the server records the request. */
@RunWith(RobolectricTestRunner.class)
public class MedicationRefillJobTest {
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
    public void theChosenRefillsAreSentToTheChosenPharmacy() throws Exception {
        Activity medications = openMedications();
        AppDriver.clickText(medications, "Request refills");
        Activity list = mDriver.next(medications);
        assertEquals(MedRefillListActivity.class, list.getClass());
        // Only refillable medications appear, in this order, one per line.
        boolean shown = AppDriver.waitFor(list, text -> text.contains("Atorvastatin 20 mg tablet\nLisinopril 10 mg tablet"));
        assertTrue(AppDriver.text(list), shown);
        assertFalse("a medication without refills cannot be chosen", AppDriver.text(list).contains("Prednisone"));
        // Exactly one row is chosen before Next, so the refill screen reports a single medication.
        AppDriver.clickRow(list, "Lisinopril 10 mg tablet");
        AppDriver.clickText(list, "Next");
        Activity refill = mDriver.next(list);
        assertEquals(MedRefillActivity.class, refill.getClass());
        assertTrue(AppDriver.text(refill), AppDriver.waitFor(refill, text -> text.contains("1 medication selected")
                && text.contains("Springfield Pharmacy\n12 Main Street, Springfield\nShelbyville Drugs\n80 Oak Avenue, Shelbyville")));
        AppDriver.clickText(refill, "Shelbyville Drugs");
        AppDriver.click(refill.findViewById(epic.mychart.android.library.R.id.wp_medrefill_submit));
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Your refill request was sent.")));
        // The server keeps each request as medication-and-pharmacy text for the user; a list of
        // one entry shows exactly one request was made.
        assertEquals(Arrays.asList("Lisinopril 10 mg tablet at Shelbyville Drugs"), mDriver.server.data().refillRequests("jdoe"));

        Activity reloaded = openMedications();
        // The reloaded list marks the medication as requested, on the line after its strength.
        assertTrue(AppDriver.text(reloaded), AppDriver.text(reloaded).contains("Lisinopril 10 mg tablet\n10 mg\nRefill requested\n"));
    }

    private Activity openMedications() throws Exception {
        // Used for both the first opening and the reload; each call starts a fresh list screen
        // from home and waits for its Request refills button.
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.MEDICATIONS_LIST));
        Activity medications = mDriver.next(mHome);
        assertTrue(AppDriver.waitFor(medications, text -> text.contains("Request refills")));
        return medications;
    }
}
