/*
 * Checks that createBarSeries totals a row's readings per calendar day, from the start day through
 * today, with zero for days that have no readings. The default time zone is pinned to UTC around
 * each test, so day boundaries do not move with the machine's zone.
 */
package epic.mychart.android.library.trackmyhealth;

import static org.junit.Assert.assertArrayEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FlowsheetChartBuilderTest {

    private TimeZone mDefaultZone;

    @Before
    public void fixZone() {
        mDefaultZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(mDefaultZone);
    }

    @Test
    public void barSeriesHasOneDailyTotalPerDayUpToAndIncludingToday() {
        FlowsheetRowWithReadings row = new FlowsheetRowWithReadings();
        // Readings arrive newest first.
        row.addReading(reading(0, 3));
        row.addReading(reading(0, 2));
        row.addReading(reading(2, 4));

        // With no start date the series begins at the earliest reading: two days ago 4, yesterday
        // 0, today 3 + 2 = 5.
        assertArrayEquals(new double[]{4, 0, 5}, FlowsheetChartBuilder.createBarSeries(row, null).getValues(), 0);
        // Starting yesterday drops the earlier day, leaving yesterday 0 and today 5.
        assertArrayEquals(new double[]{0, 5}, FlowsheetChartBuilder.createBarSeries(row, startOfDay(1)).getValues(), 0);
    }

    private static FlowsheetReading reading(int daysAgo, double value) {
        FlowsheetReading reading = new FlowsheetReading();
        // One minute past midnight keeps each reading well inside its day.
        reading.setInstantTaken(new Date(startOfDay(daysAgo).getTime() + 60_000L));
        reading.setNumericValue(value);
        return reading;
    }

    private static Date startOfDay(int daysAgo) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
