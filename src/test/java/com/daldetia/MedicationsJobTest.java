package com.daldetia;

import static org.junit.Assert.assertEquals;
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

/** Medications: after login the user opens the medications list and sees the medications the server holds for them. */
@RunWith(RobolectricTestRunner.class)
public class MedicationsJobTest {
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
    public void userOpensMedicationsAndSeesTheirMedications() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.MEDICATIONS_LIST));
        Activity medications = mDriver.next(mHome);
        assertEquals(MedicationsActivity.class, medications.getClass());
        boolean shown = AppDriver.waitFor(medications, text -> text.contains("Atorvastatin 20 mg tablet")
                && text.contains("Lisinopril 10 mg tablet"));
        String text = AppDriver.text(medications);
        assertTrue(text, shown);
    }
}
