/*
 * Exercises flowsheet tracking against the fake server. Each test reaches a child screen with
 * mDriver.next and hands its result back with mDriver.returnResult, after which the parent screen
 * must show the change. Server readings are compared as ordered lists after each save. setUp only
 * builds the driver: most tests log in through openWeightTracking, and one logs in as another
 * user. The qualifiers fix one screen size for every test.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthActivity;
import epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsActivity;
import epic.mychart.android.library.trackmyhealth.FlowsheetRowDetailActivity;
import epic.mychart.android.library.graphics.GraphView;

/** Track my health: the user's flowsheets and readings from the server, the chart, and a new reading that then shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TrackMyHealthJobTest {
    /**
     * Set by openWeightTracking; the blood pressure test logs in on its own and leaves it unset.
     */
    private AppDriver mDriver;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        // Login is left to each test because the tests do not all use the same user.
        mDriver = new AppDriver();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void aNewReadingShowsWithTheOthersAndInTheChart() throws Exception {
        Activity tracking = openWeightTracking();
        AppDriver.clickText(tracking, "Add readings");
        // The add screen is a separate activity, taken as the next one started from tracking.
        Activity add = mDriver.next(tracking);
        assertEquals(AddFlowsheetReadingsActivity.class, add.getClass());
        // findViewById returns the first reading field in the layout; on this flowsheet that is
        // the one whose value lands in the Weight readings.
        AppDriver.type(add.findViewById(epic.mychart.android.library.R.id.wp_flowsheet_row_reading), "169.4");
        // Save is a menu item, so it is clicked through the shadow activity rather than through a
        // view.
        shadowOf(add).clickMenuItem(epic.mychart.android.library.R.id.wp_tmh_save_readings);
        // A refused value keeps the screen open, as the next test shows, so a finishing screen
        // here means the save was accepted.
        assertTrue(AppDriver.waitFor(() -> String.valueOf(add.isFinishing()), "true"::equals));
        // The new value follows the three seeded readings 172.4, 171.8 and 171.0.
        assertEquals(Arrays.asList(172.4, 171.8, 171.0, 169.4), mDriver.server.data().readings("jdoe", "Weight"));
        // The tracking screen is checked for the new value only after the result is handed back.
        mDriver.returnResult(add);
        // 169.4 replaces 171.0 as the row's latest value.
        assertTrue(AppDriver.text(tracking), AppDriver.waitFor(tracking, text -> text.contains("Weight\n169.4\nlb")));

        AppDriver.clickText(tracking, "169.4");
        Activity row = mDriver.next(tracking);
        assertEquals(FlowsheetRowDetailActivity.class, row.getClass());
        // The indexOf comparisons check that the detail lists readings in reverse of the server's
        // order: 169.4, then 171.0, then 171.8.
        assertTrue(AppDriver.text(row), AppDriver.waitFor(row, text -> text.indexOf("169.4") < text.indexOf("171.0") && text.indexOf("171.0") < text.indexOf("171.8")));
        // The graph must hold data, not only the list below it.
        assertFalse(((GraphView) row.findViewById(epic.mychart.android.library.R.id.wp_flowsheet_row_graph)).isDataViewEmpty());
    }

    @Test
    public void aValueAboveTheRowsMaximumIsRefused() throws Exception {
        Activity tracking = openWeightTracking();
        AppDriver.clickText(tracking, "Add readings");
        Activity add = mDriver.next(tracking);
        // 900 must be refused, and the dialog must name both the value and the row.
        AppDriver.type(add.findViewById(epic.mychart.android.library.R.id.wp_flowsheet_row_reading), "900");
        shadowOf(add).clickMenuItem(epic.mychart.android.library.R.id.wp_tmh_save_readings);
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Unexpected value") && text.contains("900") && text.contains("Weight")));
        // The screen stays open after the refusal.
        assertFalse(add.isFinishing());
        // The server still holds only the three seeded weights.
        assertEquals(Arrays.asList(172.4, 171.8, 171.0), mDriver.server.data().readings("jdoe", "Weight"));
    }

    /**
     * Two readings added for a day, then one of them edited from the row's readings: the server keeps the new value only;
     * "Delete readings" removes the day's readings from the server and the screen.
     */
    @Test
    public void aDaysReadingsAreEditedAndThenDeleted() throws Exception {
        Activity tracking = openWeightTracking();
        AppDriver.clickText(tracking, "Add readings");
        Activity add = mDriver.next(tracking);
        // The test waits for the Heart Rate row before typing, because field starts from that
        // label and needs it on screen.
        assertTrue(AppDriver.waitFor(add, text -> text.contains("Heart Rate")));
        AppDriver.type(field(add, "Weight"), "169.4");
        AppDriver.type(field(add, "Heart Rate"), "81");
        shadowOf(add).clickMenuItem(epic.mychart.android.library.R.id.wp_tmh_save_readings);
        assertTrue(AppDriver.waitFor(() -> String.valueOf(add.isFinishing()), "true"::equals));
        mDriver.returnResult(add);
        // Heart rate ends with [79.0] after the edit and with nothing after the delete, so 81 is
        // its only reading here.
        assertTrue(AppDriver.text(tracking), AppDriver.waitFor(tracking, text -> text.contains("Heart Rate\n81\nbpm")));

        AppDriver.clickText(tracking, "81");
        Activity row = mDriver.next(tracking);
        assertTrue(AppDriver.text(row), AppDriver.waitFor(row, text -> text.contains("81")));
        // Tapping a reading on the detail screen opens an edit screen; its Delete readings button
        // sets it apart from the add screen.
        AppDriver.clickText(row, "81");
        Activity edit = mDriver.next(row);
        assertTrue(AppDriver.text(edit), AppDriver.waitFor(edit, text -> text.contains("Delete readings")));
        AppDriver.type(field(edit, "Heart Rate"), "79");
        shadowOf(edit).clickMenuItem(epic.mychart.android.library.R.id.wp_tmh_save_readings);
        assertTrue(AppDriver.waitFor(() -> String.valueOf(edit.isFinishing()), "true"::equals));
        // The edited value replaces 81 rather than joining it, and the weight saved alongside it
        // is unchanged.
        assertEquals(Arrays.asList(79.0), mDriver.server.data().readings("jdoe", "Heart Rate"));
        assertEquals(Arrays.asList(172.4, 171.8, 171.0, 169.4), mDriver.server.data().readings("jdoe", "Weight"));
        mDriver.returnResult(edit);

        // The detail screen must show the edit once the result is returned to it.
        assertTrue(AppDriver.text(row), AppDriver.waitFor(row, text -> text.contains("79") && !text.contains("81")));
        AppDriver.clickText(row, "79");
        Activity delete = mDriver.next(row);
        assertTrue(AppDriver.waitFor(delete, text -> text.contains("Delete readings")));
        AppDriver.clickText(delete, "Delete readings");
        // Deletion asks first; the server is checked only after Delete is tapped.
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Delete all readings for this date?")));
        AppDriver.tapDialog("Delete");
        assertTrue(AppDriver.waitFor(() -> String.valueOf(delete.isFinishing()), "true"::equals));
        // The delete clears the day's heart rate reading and the day's 169.4 weight, leaving the
        // three seeded weights.
        assertEquals(Arrays.asList(), mDriver.server.data().readings("jdoe", "Heart Rate"));
        assertEquals(Arrays.asList(172.4, 171.8, 171.0), mDriver.server.data().readings("jdoe", "Weight"));
        mDriver.returnResult(delete);
        assertTrue(AppDriver.text(row), AppDriver.waitFor(row, text -> !text.contains("79")));
    }

    /** A date picked for new readings, then the device turned before "Select": the screen takes the picked date, not today. */
    @Test
    public void aDatePickedBeforeTurningTheDeviceIsTheOneTaken() throws Exception {
        Activity tracking = openWeightTracking();
        AppDriver.clickText(tracking, "Add readings");
        Activity add = mDriver.next(tracking);
        // Clicking the date row opens the date picker dialog.
        AppDriver.click(add.findViewById(epic.mychart.android.library.R.id.wp_flowsheet_add_readings_date_root));
        java.util.Calendar picked = java.util.Calendar.getInstance();
        // Three days back, so the picked date differs from the default of today.
        picked.add(java.util.Calendar.DAY_OF_MONTH, -3);
        ((android.widget.DatePicker) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(epic.mychart.android.library.R.id.wp_datepickerdialog_datepicker))
                .updateDate(picked.get(java.util.Calendar.YEAR), picked.get(java.util.Calendar.MONTH), picked.get(java.util.Calendar.DAY_OF_MONTH));
        // rotate recreates the add screen; the picked date has to carry over to the new instance.
        Activity turned = mDriver.rotate(add);
        AppDriver.tapDialog("Select");
        // idle runs the queued main-thread work after each Select tap, before the date label is
        // read.
        AppDriver.idle();
        AppDriver.tapDialog("Select");
        AppDriver.idle();
        // The date is read from the recreated activity, the one rotate returned.
        String shown = ((android.widget.TextView) turned.findViewById(epic.mychart.android.library.R.id.wp_flowsheet_add_readings_date)).getText().toString();
        // The expected text comes from the app's own date formatter, so its format matches the
        // label.
        String day = epic.mychart.android.library.utilities.DateUtil.format(turned, picked.getTime(), epic.mychart.android.library.utilities.DateUtil.DateFormatType.MEDIUM);
        assertTrue(shown + " / " + day, shown.contains(day));
    }

    /** Bea Hale's blood pressure of 118/76, both in range: her row's readings show it without the abnormal mark. */
    @Test
    public void aNormalBloodPressureShowsNoAbnormalMark() throws Exception {
        // Logs in as a different user, one with a blood pressure reading, and opens the feature
        // directly instead of through openWeightTracking.
        Activity home = mDriver.logInAs("bhale", "Pulse2026!", "Bea Hale");
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.TRACK_MY_HEALTH));
        Activity tracking = mDriver.next(home);
        // The systolic value, the slash and the diastolic value each sit on their own line.
        assertTrue(AppDriver.text(tracking), AppDriver.waitFor(tracking, text -> text.contains("Blood pressure\n118\n/\n76\nmmHg")));
        AppDriver.clickText(tracking, "118");
        Activity row = mDriver.next(tracking);
        assertTrue(AppDriver.text(row), AppDriver.waitFor(row, text -> text.contains("118\n/\n76\n")));
        // The reading's row is found by its diastolic value, 76.
        View reading = AppDriver.rowShowing(row, "76");
        assertFalse(AppDriver.seen(reading.findViewById(epic.mychart.android.library.R.id.wp_flowsheet_row_detail_reading_abnormal_icon)));
    }

    /** The reading field of the add screen's row with the given name. */
    private static android.view.View field(Activity add, String row) {
        android.view.View view = AppDriver.labelled(add.getWindow().getDecorView(), row);
        // Climbs from the label to the first ancestor that contains a reading field; the label
        // must sit inside such a row.
        while (view.findViewById(epic.mychart.android.library.R.id.wp_flowsheet_row_reading) == null) {
            view = (android.view.View) view.getParent();
        }
        return view.findViewById(epic.mychart.android.library.R.id.wp_flowsheet_row_reading);
    }

    /** Jane Doe's Track my health from its feature; with one active flowsheet the app opens it directly, showing each row's latest reading. */
    private Activity openWeightTracking() throws Exception {
        // Logs in here rather than in setUp and keeps the home screen for this test.
        mHome = mDriver.logInAsJaneDoe();
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.TRACK_MY_HEALTH));
        Activity tracking = mDriver.next(mHome);
        assertEquals(TrackMyHealthActivity.class, tracking.getClass());
        // 171.0, the last of the seeded weights, is what the tracking screen shows for Weight.
        assertTrue(AppDriver.text(tracking), AppDriver.waitFor(tracking, text -> text.contains("Weight Tracking") && text.contains("Weight\n171.0\nlb")));
        return tracking;
    }
}
