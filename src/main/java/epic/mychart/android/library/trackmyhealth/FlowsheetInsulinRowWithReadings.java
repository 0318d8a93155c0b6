/*
 * Combines a bolus insulin row and a basal insulin row into one row graphed as INSULIN. Each added
 * reading is kept in this row's own list and also sent to the first row if it is bolus or to the
 * second if it is basal. Clearing empties all three. hasReadings checks only the two sub-rows.
 * setTimeRange turns the chosen period into timeRangeCode, which copy carries over.
 */
package epic.mychart.android.library.trackmyhealth;

import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.graphics.GraphView;

/**
 * A flowsheet row with readings that combines a bolus insulin row and a basal insulin row for graphing.
 */
public class FlowsheetInsulinRowWithReadings extends FlowsheetRowWithReadings {
    private FlowsheetRowWithReadings firstRow;
    private FlowsheetRowWithReadings secondRow;
    /**
     * Starts as "2", the same code that setTimeRange gives for DAY.
     */
    private String timeRangeCode = "2";

    public FlowsheetInsulinRowWithReadings(FlowsheetRowWithReadings rowWithReadings1, FlowsheetRowWithReadings rowWithReadings2, String displayName, String subtitle) {
        firstRow = rowWithReadings1;
        secondRow = rowWithReadings2;

        setShortDisplayName("insulin");
        setLongDisplayName(displayName);
        setUnit(subtitle);
        // The row index is taken from the first row's decimals.
        setRowIndex(firstRow.getDecimals());
    }

    @Override
    void addReading(FlowsheetReading reading) {
        super.addReading(reading);

        // A reading that is neither bolus nor basal stays only in this row's own list, which
        // hasReadings does not check.
        if (reading.isBolusInsulin()) {
            firstRow.addReading(reading);
        } else if (reading.isBasalInsulin()) {
            secondRow.addReading(reading);
        }
    }

    @Override
    void clearReadings() {
        super.clearReadings();

        firstRow.clearReadings();
        secondRow.clearReadings();

    }

    @Override
    GraphView.GraphType getGraphType() {
        return GraphView.GraphType.INSULIN;
    }

    public String getTimeRangeCode() {
        return timeRangeCode;
    }

    @Override
    boolean isGraphSupported() {
        return true;
    }

    /**
     * Ignores this row's own list, so it is false when only non-insulin readings were added.
     */
    @Override
    public boolean hasReadings() {
        return firstRow.hasReadings() || secondRow.hasReadings();
    }

    public FlowsheetRowWithReadings getSecondRow() {
        return secondRow;
    }

    public FlowsheetRowWithReadings getFirstRow() {
        return firstRow;
    }

    @Override
    public FlowsheetInsulinRowWithReadings copy() {
        // The sub-rows are copied through their own copy, and this row's readings come from the
        // superclass copy, so the new row does not share reading lists with this one.
        FlowsheetInsulinRowWithReadings newFlowsheetRow = new FlowsheetInsulinRowWithReadings(firstRow.copy(), secondRow.copy(), getDisplayName(), getSubtitle());
        newFlowsheetRow.replaceReadings(super.copy().getReadings());
        newFlowsheetRow.timeRangeCode = timeRangeCode;
        return newFlowsheetRow;
    }

    public void setTimeRange(DayWeekMonthYear rangeType) {
        // WEEK and MONTH both map to "3"; null or any other value falls back to "2".
        if (rangeType == DayWeekMonthYear.DAY) {
            timeRangeCode = "2";
        } else if (rangeType == DayWeekMonthYear.WEEK) {
            timeRangeCode = "3";
        } else if (rangeType == DayWeekMonthYear.MONTH) {
            timeRangeCode = "3";
        } else if (rangeType == DayWeekMonthYear.YEAR) {
            timeRangeCode = "5";
        } else {
            timeRangeCode = "2";
        }
    }
}
