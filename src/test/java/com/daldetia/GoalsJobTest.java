/*
 * Logs in as the standard test patient and opens the care team springboard. It waits for both of
 * her goals to show, then checks a goal's latest reading and its progress. No goal may be left
 * without a reading.
 */
package com.daldetia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** Goals: the patient's springboard shows each goal the care team set, with its latest reading and how it is going. */
@RunWith(RobolectricTestRunner.class)
public class GoalsJobTest {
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
    public void goalsShowWithTheirLatestReadings() throws Exception {
        // Goals appear on the care team springboard, which is launched from home by its feature
        // type.
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.CARE_TEAM));
        Activity springboard = mDriver.next(mHome);
        // The wait keys on the goals themselves; the screen text read afterwards serves as the
        // assertion message.
        boolean shown = AppDriver.waitFor(springboard, text -> text.contains("Goals") && text.contains("Keep my blood pressure below 130/80")
                && text.contains("Walk 30 minutes five days a week"));
        String text = AppDriver.text(springboard);
        assertTrue(text, shown);
        assertTrue(text, text.contains("124/78") && text.contains("Improving"));
        // Every goal shown has a reading, so the placeholder for a goal without one must not
        // appear.
        assertFalse(text, text.contains("No reading yet"));
    }
}
