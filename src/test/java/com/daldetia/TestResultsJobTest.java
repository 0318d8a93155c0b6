/*
 * Checks the results list and its marks through AppDriver. setUp logs in; each test starts the
 * list feature, waits for known results, scrolls to the end for older ones, and reads the icons in
 * a result's row. A mark counts only when its ImageView is seen and holds a drawable, so a hidden
 * or empty icon reads as unmarked. The linked-organisation test also opens the mark's dialog and
 * the result's detail.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** Test results: after login the user opens the results list and sees the results the server holds for them; a result from a linked organisation is marked. */
@RunWith(RobolectricTestRunner.class)
public class TestResultsJobTest {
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
    public void userOpensTestResultsAndSeesTheirResultsNewestFirst() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.TEST_RESULTS_LIST));
        Activity results = mDriver.next(mHome);
        assertEquals(ComponentActivity.class, results.getClass());
        // The three newest results must all be loaded before their order is checked.
        assertTrue(AppDriver.waitFor(results, text -> text.contains("Lipid Panel") && text.contains("Complete Blood Count")
                && text.contains("COVID-19 PCR")));
        // The abnormal icon may be set after the row text appears, so it is polled.
        assertTrue(AppDriver.waitFor(results, text -> abnormalMark(results, "Lipid Panel")));
        String shown = AppDriver.text(results);
        // Newest first is checked by the positions of the three names in the screen text.
        assertTrue(shown, shown.indexOf("Lipid Panel") < shown.indexOf("Complete Blood Count")
                && shown.indexOf("Complete Blood Count") < shown.indexOf("COVID-19 PCR"));
        AppDriver.scrollToEnd(results);
        // A result further down the list and a provider name appear only after scrolling to the
        // end.
        assertTrue(AppDriver.text(results), AppDriver.waitFor(results, text -> text.contains("Chest X-Ray") && text.contains("Marcus Bell, MD")));
    }

    @Test
    public void aResultFromALinkedOrganisationIsMarkedWithWhereItCameFrom() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.TEST_RESULTS_LIST));
        Activity results = mDriver.next(mHome);
        assertTrue(AppDriver.waitFor(results, text -> text.contains("Lipid Panel")));
        AppDriver.scrollToEnd(results);
        assertTrue(AppDriver.text(results), AppDriver.waitFor(results, text -> text.contains("Allergy Panel") && text.contains("MRI Left Knee")));
        assertTrue(AppDriver.waitFor(results, text -> externalMark(results, "Allergy Panel")));
        // A result from the patient's own organisation carries no external mark.
        assertFalse(externalMark(results, "MRI Left Knee"));

        AppDriver.click(AppDriver.rowShowing(results, "Allergy Panel").findViewById(com.brivitra.patientengagement.testresults.R.id.wp_external_data_icon));
        // Tapping the mark opens a dialog naming the result and the organisation it came from; it
        // is dismissed so the list can be clicked again.
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Allergy Panel\nLakeside Clinics\n")));
        ShadowDialog.getLatestDialog().dismiss();

        AppDriver.clickText(results, "Allergy Panel");
        Activity detail = mDriver.next(results);
        // The detail of an external result starts with the source organisation's name above the
        // result's title.
        assertTrue(AppDriver.text(detail), AppDriver.waitFor(detail, text -> text.startsWith("Lakeside Clinics\nAllergy Panel\n")));
    }

    /**
     * rowShowing finds the list row showing the name, so the icon id is looked up within that row
     * only.
     */
    private static boolean externalMark(Activity results, String name) {
        ImageView mark = AppDriver.rowShowing(results, name).findViewById(com.brivitra.patientengagement.testresults.R.id.wp_external_data_icon);
        return AppDriver.seen(mark) && mark.getDrawable() != null;
    }

    private static boolean abnormalMark(Activity results, String name) {
        ImageView mark = AppDriver.rowShowing(results, name).findViewById(com.brivitra.patientengagement.testresults.R.id.wp_testresultslistitem_abnormal_indicator);
        return AppDriver.seen(mark) && mark.getDrawable() != null;
    }
}
