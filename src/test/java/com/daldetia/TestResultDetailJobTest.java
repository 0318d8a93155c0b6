package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import epic.mychart.android.library.testresults.TestResultDetailActivity;

/** Result detail: from the results list the user taps a new result and sees its components, ranges and flags; the result is read from then on. */
@RunWith(RobolectricTestRunner.class)
public class TestResultDetailJobTest {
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
    public void tappingANewResultShowsItsComponentsAndMarksItRead() throws Exception {
        Activity results = openResults();
        assertTrue(AppDriver.descriptions(results), AppDriver.descriptions(results).contains("Lipid Panel") && AppDriver.descriptions(results).contains(", new"));
        AppDriver.clickText(results, "Lipid Panel");
        Activity detail = mDriver.next(results);
        assertEquals(TestResultDetailActivity.class, detail.getClass());
        boolean shown = AppDriver.waitFor(detail, text -> text.contains("LDL Cholesterol"));
        String text = AppDriver.text(detail);
        assertTrue(text, shown);
        assertTrue(text, text.contains("Total Cholesterol mg/dL\n182\nReference range: 0 to 199 mg/dL")
                && text.contains("LDL Cholesterol mg/dL\n131\nReference range: 0 to 99 mg/dL"));
        String spoken = AppDriver.descriptions(detail);
        assertTrue(spoken, spoken.contains("LDL Cholesterol: 131 mg/dL, abnormal.") && spoken.contains("HDL Cholesterol: 58 mg/dL. "));

        assertTrue(mDriver.server.data().testResultRead("jdoe", "Lipid Panel"));
        Activity again = openResults();
        String reloaded = AppDriver.descriptions(again);
        assertTrue(reloaded, reloaded.contains("Lipid Panel") && !reloaded.contains(", new"));
    }

    private Activity openResults() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.TEST_RESULTS_LIST));
        Activity results = mDriver.next(mHome);
        assertTrue(AppDriver.waitFor(results, text -> text.contains("Lipid Panel")));
        return results;
    }
}
