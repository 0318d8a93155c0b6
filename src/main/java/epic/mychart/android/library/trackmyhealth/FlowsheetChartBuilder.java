package epic.mychart.android.library.trackmyhealth;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.graphics.BarSeries;
import epic.mychart.android.library.graphics.ChartPoint;
import epic.mychart.android.library.graphics.InsulinSeries;
import epic.mychart.android.library.graphics.LineSeries;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A static class that contains methods to help with creating two dimensional Chart series from {@link FlowsheetRowWithReadings}.
 */
public final class FlowsheetChartBuilder {

    /**
     * Given the rowType corresponding to a cumulative/aggregated [Flowsheet] row, return the {@link Calendar} fields
     * that are cleared so that readings in the same interval share one date.
     * @param rowType The row type of the row we are drawing.
     * @return An array with the {@link Calendar} fields to clear.
     */
    public static int[] getSeriesIndices(String rowType) {
        // Types 2, 3 and 5 bucket readings by hour, day and month. For example, 14:37:12 truncates
        // to 14:00:00 for type 2. Any other type clears only milliseconds.
        switch (rowType) {
            case "2":
                return new int[]{Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};

            case "3":
                return new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};

            case "5":
                return new int[]{Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};

            default:
                return new int[]{Calendar.MILLISECOND};
        }
    }

    /**
     * Given a number of readings we know should be combined in an aggregated manner, add the point to the chart
     * at the the appropriate point time.
     * @param chartLine The line to contain the series.
     * @param readings The set of readings for the row.
     * @param earliestInstant The earliest instant that we care about. Nothing before this point will be charted. Can be null.
     * @param rowType The type of the row we are graphing.
     */
    private static void addIntervalPoints(LineSeries chartLine, List<FlowsheetReading> readings, Date earliestInstant, String rowType) {
        addIntervalPointsWithOffset(chartLine, readings, earliestInstant, rowType, false);
    }

    /**
     * Given a number of readings we know should be combined in an aggregated manner, add the point to the chart
     * at the the appropriate point time.
     * @param chartLine The line to contain the series.
     * @param readings The set of readings for the row.
     * @param earliestInstant The earliest instant that we care about. Nothing before this point will be charted. Can be null.
     * @param rowType The type of the row we are graphing.
     * @param useIntervalStartForPoints true to shift each point by half of its interval, false to keep the interval's date.
     */
    private static void addIntervalPointsWithOffset(LineSeries chartLine, List<FlowsheetReading> readings, Date earliestInstant, String rowType, boolean useIntervalStartForPoints) {
        // Find the index of the first reading we are interested in.
        int startingIndex = findReadingIndex(readings, earliestInstant );

        // -1 means no reading is at or after earliestInstant, so nothing is charted.
        if (startingIndex == -1) {
            return;
        }

        FlowsheetReading startingReading = readings.get(startingIndex);
        int[] indices = getSeriesIndices(rowType);
        Date curDate = DateUtil.truncate(startingReading.getInstantTaken(), indices);
        double curValue = startingReading.getNumericValue();

        // Readings are assumed newest first, so walking from startingIndex down to 0 moves forward
        // in time and adjacent readings in one bucket are summed.
        if (readings.size() > 1) {
            //There is more than one reading. We need to loop through them for charting.
            for (int i = startingIndex - 1; i >= 0; i--) {
                if (curDate != null) {
                    FlowsheetReading curReading = readings.get(i);
                    Date aggregationDate = DateUtil.truncate(curReading.getInstantTaken(), indices);

                    if (curDate.compareTo(aggregationDate) == 0) {
                        //We're in the same aggregation type
                        curValue += curReading.getNumericValue();
                    } else {
                        //We're in a new aggregation type. Add the current point to the chart line
                        long offset = (useIntervalStartForPoints) ? getIntervalSeconds(rowType, curDate) * 1000 : 0;
                        chartLine.addPoint(new ChartPoint(curDate.getTime() + offset, curValue, curReading.isAbnormal(), null));
                        curValue = curReading.getNumericValue();
                        curDate = aggregationDate;
                    }
                }
            }
        }

        // The last bucket is always flushed after the loop, and its abnormal flag is always false.
        if (curDate != null) {
            //Add the last point
            long offset = (useIntervalStartForPoints) ? getIntervalSeconds(rowType, curDate) * 1000 : 0;
            chartLine.addPoint(new ChartPoint(curDate.getTime() + offset, curValue, false, null));
        }
    }

    /**
     * Given a list of readings that represent instant in time readings, add chart points for each item to the
     * provided chart line.
     * @param chartLine The chart line to add the points to.
     * @param readings The list of reading with valid chart data.
     * @param earliestInstant The earliest instant we'd like to contain. Items before this will be skipped.
     */
    private static void addInstantPoints(LineSeries chartLine, List<FlowsheetReading> readings, Date earliestInstant) {
        // Find the index of the first reading we are interested in.
        int startingIndex = findReadingIndex(readings, earliestInstant);

        // If no reading qualifies, startingIndex is -1 and the loop does not run.
        for (int i = startingIndex; i >= 0; i--) {
            FlowsheetReading curReading = readings.get(i);
            // Readings with no numeric value are still plotted, using the time-only point
            // constructor.
            double instantInMs = curReading.getInstantTaken().getTime();

            if (curReading.isNumeric()) {
                double value = curReading.getNumericValue();
                boolean isAbnormal = curReading.isAbnormal();
                chartLine.addPoint(new ChartPoint(instantInMs, value, isAbnormal, curReading.getStrictMetadata()));
            } else {
                chartLine.addPoint(new ChartPoint(instantInMs, curReading.isAbnormal(), curReading.getStrictMetadata()));
            }
        }
    }

    /**
     * Given an instantInTimeRow and an optional earliestDate filter, return Series representing a line that should be drawn the row.
     * @param rowWithReadings The row we are graphing.
     * @param earliestInstant The earliest instant to keep in the graph or null if no filter should be applied..
     * @return An array of series objects representing each series that should be graphed.
     */
    public static LineSeries[] createLineSeries(FlowsheetRowWithReadings rowWithReadings, Date earliestInstant) {
        String title = rowWithReadings.getName();
        String units = rowWithReadings.getSubtitle();
        boolean isGraphable = rowWithReadings.isGraphSupported();
        LineSeries.Builder chartBuilder;

        chartBuilder  = new LineSeries.Builder(title, rowWithReadings.getDecimals());

        if (!StringUtils.isBlank(units)) {
            chartBuilder.setSubtitle(units);
        }

        if (isGraphable) {
            // Create the series for the primary row in the flowsheet.
            if (rowWithReadings.hasMinValue()) {
                chartBuilder.setMinValue(rowWithReadings.getWarningMaxValue());
            }

            if (rowWithReadings.hasWarningMinValue()) {
                chartBuilder.setMaxValue(rowWithReadings.getWarningMinValue());
            }
        }

        LineSeries primarySeries = chartBuilder.build();

        // Determine the points for the primary series.
        if (rowWithReadings.hasAccumulationPeriodCode3()) {
            // Readings are summed per interval before being charted.
            addIntervalPoints(primarySeries, rowWithReadings.getReadings(), earliestInstant, "3");
        } else {
            // Each reading represents a unique measurement.
            addInstantPoints(primarySeries, rowWithReadings.getReadings(), earliestInstant);
        }

        if (rowWithReadings instanceof FlowsheetTwoRowsWithReadings) {
            // We have two rows. Create a seconds line to be drawn
            FlowsheetTwoRowsWithReadings twoRowsWithReadings = (FlowsheetTwoRowsWithReadings)rowWithReadings;
            String secondRowTitle = twoRowsWithReadings.getSecondRowName();
            String secondRowSubtitle = twoRowsWithReadings.getSecondRowSubtitle();
            // This reads the primary row's graph flag, not a second-row flag.
            boolean isSecondRowGraphable = rowWithReadings.isGraphSupported();

            chartBuilder  = new LineSeries.Builder(secondRowTitle, rowWithReadings.getDecimals());

            if (!StringUtils.isBlank(secondRowSubtitle)) {
                chartBuilder.setSubtitle(secondRowSubtitle);
            }

            if (isSecondRowGraphable) {
                // Create the series for the secondary row in the flowsheet.
                if (twoRowsWithReadings.secondRowHasMinValue()) {
                    chartBuilder.setMinValue(twoRowsWithReadings.getSecondRowWarningMaxValue());
                }

                if (twoRowsWithReadings.secondRowHasWarningMinValue()) {
                    chartBuilder.setMaxValue(twoRowsWithReadings.getSecondRowWarningMinValue());
                }
            }

            LineSeries secondarySeries = chartBuilder.build();

            // Determine the points for the secondary series.
            if (twoRowsWithReadings.secondRowHasAccumulationPeriodCode3()) {
                addIntervalPoints(secondarySeries, twoRowsWithReadings.getSecondReadings(), earliestInstant, "3");
            } else {
                // Each reading represents a unique measurement.
                addInstantPoints(secondarySeries, twoRowsWithReadings.getSecondReadings(), earliestInstant);
            }
            return new LineSeries[]{primarySeries, secondarySeries};
        } else {
            return new LineSeries[]{primarySeries};
        }
    }

    /**
     * Get half the length, in seconds, of an interval of the given type.
     * @param type Type of segment to determine the length of.
     * @param startDate The date that we want to match to a given interval.
     * @return Half the interval length in seconds.
     */
    public static long getIntervalSeconds(String type, Date startDate) {
        final long ONE_DAY_IN_SECONDS = 86400L;

        switch (type) {
            case "2":
                return 1800L; //1/2 an hour

            case "3":
                return 43200L; //1/2 a day

            case "5":
                // Half the days in the month.
                Calendar nextMonthCal = Calendar.getInstance(LocaleUtil.getLocale());
                nextMonthCal.setTime(startDate);
                nextMonthCal.add(Calendar.MONTH, 1);
                int daysInMonth = DateUtil.daysBetween(startDate, nextMonthCal.getTime());
                // Half the month's length: a 31-day month gives 15.5 × 86400 = 1339200 seconds.
                return (long)(daysInMonth / 2.0F * ONE_DAY_IN_SECONDS);

            default:
                // Unknown types get no offset, which matches the millisecond-only truncation for
                // those types.
                return 0;
        }
    }

    /**
     * Given an [instantInTimeRow] and an optional earliestDate filter, return a [BarSeries] representing
     * the graph for the row.
     * @param rowWithReadings The row we are graphing.
     * @param earliestInstant The earliest instant to keep in the graph. Can be null if no filter should be applied.
     * @return The [BarSeries] object to graph.
     */
    public static BarSeries createBarSeries(FlowsheetRowWithReadings rowWithReadings, Date earliestInstant) {
        String title = rowWithReadings.getName();
        String units = rowWithReadings.getSubtitle();
        Date now = new Date();
        int daysBetween;

        if (earliestInstant == null) {
            // Use the oldest reading of the row when no filter is given.
            Date oldestReading = rowWithReadings.getReadings().get(rowWithReadings.getReadings().size() - 1).getInstantTaken();
            daysBetween = DateUtil.daysBetween(oldestReading, now);
        } else {
            daysBetween = DateUtil.daysBetween(earliestInstant, now);
        }

        // One bucket per day from the start up to and including today.
        double[] values = new double[daysBetween + 1];

        for (FlowsheetReading item : rowWithReadings.getReadings()) {
            Date instantTaken = item.getInstantTaken();

            // Since the items are sorted in desc order, we can bail once the earliest date is encountered.
            if (earliestInstant != null && instantTaken.before(earliestInstant)) {
                break;
            }

            // Older readings land at lower indices. A reading from today gives index daysBetween.
            int index = daysBetween - DateUtil.daysBetween(item.getInstantTaken(), now);
            values[index] += item.getNumericValue();
        }

        BarSeries.Builder chartBuilder = new BarSeries.Builder(title, values, rowWithReadings.getDecimals());

        if (!StringUtils.isBlank(units)) {
            chartBuilder.setSubtitle(units);
        }

        if (rowWithReadings.hasMinValue()) {
            chartBuilder.setMinValue(rowWithReadings.getWarningMaxValue());
        }

        if (rowWithReadings.hasWarningMinValue()) {
            chartBuilder.setMaxValue(rowWithReadings.getWarningMinValue());
        }

        return chartBuilder.build();
    }

    /**
     * Given an insulin row with two series for insulin reading display, create the {@link InsulinSeries} object to display the data.
     * @param insulinRow The row containing the insulin data to display.
     * @param earliestInstant The earliest instant to keep in the graph or null if no filter should be applied..
     * @return The newly constructed {@link InsulinSeries} that should be drawn.
     */
    public static InsulinSeries createInsulinSeries(FlowsheetInsulinRowWithReadings insulinRow, Date earliestInstant) {
        LineSeries.Builder bloodGlucoseSeriesBuilder;
        LineSeries.Builder insulinSeriesBuilder;
        LineSeries insulinSeriesBg;
        LineSeries insulinSeries;

        bloodGlucoseSeriesBuilder = new LineSeries.Builder(insulinRow.getFirstRow().getName(), insulinRow.getDecimals());
        insulinSeriesBg = bloodGlucoseSeriesBuilder.build();
        // The insulin row's time range code picks the bucket size, and points are shifted to
        // mid-interval.
        addIntervalPointsWithOffset(insulinSeriesBg, insulinRow.getFirstRow().getReadings(), earliestInstant, insulinRow.getTimeRangeCode(), true);

        insulinSeriesBuilder = new LineSeries.Builder(insulinRow.getSecondRow().getName(), insulinRow.getDecimals());
        insulinSeries = insulinSeriesBuilder.build();
        addIntervalPointsWithOffset(insulinSeries, insulinRow.getSecondRow().getReadings(), earliestInstant, insulinRow.getTimeRangeCode(), true);

        return new InsulinSeries(insulinRow.getName(), insulinSeriesBg, insulinSeries, insulinRow.getDecimals());
    }

    /**
     * Given a set of readings and an earliest instant, find the index of the last reading that is not
     * before the provided earliest instant.
     * @param readings The list of readings to loop through.
     * @param earliestInstant The earliest instant to consider. Can be null.
     */
    private static int findReadingIndex(List<FlowsheetReading> readings, Date earliestInstant) {
        int startingIndex;

        if (earliestInstant == null) {
            // Without a filter the oldest reading, the last in the list, is the start; an empty
            // list gives -1.
            startingIndex = readings.size() - 1;
        } else {
            // Loop backwards to find the first date that is not earlier than our earliest instant.
            startingIndex = -1;

            for (int i = readings.size() - 1; i >= 0; i--) {
                FlowsheetReading startingItem = readings.get(i);

                // A reading exactly at earliestInstant is kept.
                if (!startingItem.getInstantTaken().before(earliestInstant)) {
                    startingIndex = i;
                    break;
                }
            }
        }

        return startingIndex;
    }
}
