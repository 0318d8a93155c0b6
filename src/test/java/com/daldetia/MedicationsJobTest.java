package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/**
 * Medications: after login the user opens the medications list and sees the medications the server holds for them; a list
 * the organisation may have filtered says so.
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
        assertFalse(text, text.contains("Some medications may not be shown."));
    }

    @Test
    public void aListThatMayBeFilteredSaysSo() throws Exception {
        Activity medications = openMedications(mDriver.logInAs("rgray", "Ward2026!", "Ruth Gray"));
        assertTrue(AppDriver.text(medications), AppDriver.waitFor(medications, text -> text.contains("Some medications may not be shown.")));
    }

    /** From the home screen, the medications list as the springboard opens it. */
    private Activity openMedications(Activity home) throws Exception {
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.MEDICATIONS_LIST));
        Activity medications = mDriver.next(home);
        assertEquals(MedicationsActivity.class, medications.getClass());
        return medications;
    }
}
