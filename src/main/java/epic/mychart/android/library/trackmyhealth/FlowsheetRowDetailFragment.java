package epic.mychart.android.library.trackmyhealth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.DayWeekMonthYearFragment;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.graphics.BarGraphView;
import epic.mychart.android.library.graphics.GraphDataView;
import epic.mychart.android.library.graphics.GraphView;
import epic.mychart.android.library.graphics.InsulinGraphView;
import epic.mychart.android.library.graphics.LineGraphView;
import epic.mychart.android.library.graphics.SeriesUtil;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A fragment that shows the graph view and the list of readings of a flowsheet row.
 */

public class FlowsheetRowDetailFragment extends MyChartFragment {

    // A flag indicating whether two rows with readings are included.
    private boolean hasSecondRow = false;

    // Root view of this fragment.
    private View rootView;
    // RecyclerView that contains the list of readings.
    private RecyclerView rowsView;
    // LayoutManager used for the RecyclerView above.
    private LinearLayoutManager layoutManager;
    // GraphView that contains graph.
    private GraphView graphView;
    // Add readings button shown at the bottom of this fragment.
    private CoreButton addReadingsButton;
    // DayWeekMonthYearFragment on the top
    private DayWeekMonthYearFragment dayWeekMonthYearFragment;
    // The container of DayWeekMonthYearFragment
    private FrameLayout dayWeekMonthYearContainer;
    // The container layout of the last readings on two-pane layout
    private LinearLayout lastReadingRoot;
    // View that serves as empty space on the left side of the two-pane layout
    private View leftEmptyView;
    // View that serves as empty space on the right side of the two-pane layout
    private View rightEmptyView;
    // TextViews of the last readings
    private TextView lastReadingView;
    private TextView lastReading2View;
    private TextView lastReadingDateView;
    private TextView lastReadingUnitView;
    // Slash used for showing the last readings of a two-readings row (only on two-pane)
    private TextView slashView;
    // A view used to show that there is at least one abnormal value in the readings.
    private View abnormalValuesView;

    // A flag indicating whether there is at least one abnormal value showing in the readings.
    private boolean hasAbnormalValues = false;
    // The adapter for the RecyclerView above.
    private FlowsheetReadingAdapter adapter;
    // The current period, which is DAY, WEEK, MONTH, or YEAR.
    private DayWeekMonthYear period = DayWeekMonthYear.DAY;
    // A flag indicating whether it is an RTL language.
    private boolean rtl;
    // A flag indicating whether it is in landscape mode.
    private boolean isLandscape;

    // Flowsheet model.
    private Flowsheet flowsheet;
    // Readings of the first row.
    private List<FlowsheetReading> readings;
    // Readings of the second row (only for FlowsheetTwoRowsWithReadings)
    private List<FlowsheetReading> secondReadings;
    // All the readings displayed in the RecyclerView. This is a combination of rows above.
    private final List<FlowsheetReading> displayedReadings = new ArrayList<>();
    // Row model of the flowsheet shown in this fragment.
    private FlowsheetRowWithReadings row;
    // Row ID of the row above.
    private String rowId;

    // Locale saved at onCreate for restoring Locale after add readings.
    private Locale locale;

    /**
     * Creates a new {@link FlowsheetRowDetailFragment} having the flowsheet and rowId to load.
     */
    public static FlowsheetRowDetailFragment newInstance(Flowsheet flowsheet, String rowId) {
        // The argument keys are prefixed with the class name and must match the keys read in
        // onCreate.
        FlowsheetRowDetailFragment fragment = new FlowsheetRowDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(FlowsheetRowDetailFragment.class.getName() + "#EXTRA_FLOWSHEET", flowsheet);
        bundle.putString(FlowsheetRowDetailFragment.class.getName() + "#EXTRA_FLOWSHEET_ROW_ID", rowId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns true if there are readings within the time range of today, this week, this
     * month, or this year.
     */
    private boolean hasReadingsInPeriod() {
        // Year view and rows that are not visible are drawn as line series, so a line series is
        // checked for them. Other cases check a bar series.
        if (period == DayWeekMonthYear.YEAR || !row.hasGraphTypeCode2()) {
            // Checks if the line series has any value.
            return SeriesUtil.hasValues(FlowsheetChartBuilder.createLineSeries(row, period.getStartDate()));
        }

        // Checks if the bar series has any reading.
        return FlowsheetChartBuilder.createBarSeries(row, period.getStartDate()).hasReadings();
    }

    /**
     * Shows the label if any abnormal value is included in the displayed readings.
     */
    private void updateAbnormalValuesView() {
        // Focusable only while visible, so accessibility focus never lands on a hidden label.
        if (hasAbnormalValues) {
            abnormalValuesView.setVisibility(View.VISIBLE);
            abnormalValuesView.setFocusable(true);
        } else {
            abnormalValuesView.setVisibility(View.GONE);
            abnormalValuesView.setFocusable(false);
        }
    }

    /**
     * Sets the readings of the row to the GraphView for the given period.
     */
    private void updateGraph(final DayWeekMonthYear period) {
        // Rows without graph support hide the graph entirely.
        if (row.isGraphSupported()) {
            if (period == DayWeekMonthYear.YEAR && row.hasGraphTypeCode2()) {
                // The year view is drawn as a line graph.
                graphView.setData(row, period, GraphView.GraphType.LINE);
            } else {
                graphView.setData(row, period, row.getGraphType());
            }

            // Shows the empty reading message.
            if (graphView.isDataViewEmpty()) {
                graphView.showMessage(getResources().getString(R.string.wp_flowsheet_empty_reading));
            }
        } else {
            graphView.setVisibility(View.GONE);
        }
    }

    /**
     * Updates last reading, date, and unit.
     */
    private void updateLastReadingView() {
        if (!hasReadingsInPeriod()) {
            lastReadingRoot.setVisibility(View.GONE);
            return;
        }

        // Shows the last updated date as target date.
        String firstRowId = row.getId();
        Date targetDate = FlowsheetUtil.getLatestDate(flowsheet, firstRowId);
        // If the first row has no latest date, the second row's id is tried.
        if (targetDate == null) {
            // Falls back to the second row of a two-row flowsheet.
            if (row instanceof FlowsheetTwoRowsWithReadings) {
                String secondRowId = ((FlowsheetTwoRowsWithReadings) row).getSecondRowId();
                targetDate = FlowsheetUtil.getLatestDate(flowsheet, secondRowId);
            }
        }

        if (targetDate != null) {
            // The two spacer weights are proportional to the time before and after the target
            // date. For example, with a period of 0 to 100 and a target of 25, the weights are 25
            // and 75, which places the label a quarter of the way across.
            long pre = targetDate.getTime() - period.getStartDate().getTime();
            long post = period.getEndDate().getTime() - targetDate.getTime();

            LinearLayout.LayoutParams preParams = new LinearLayout.LayoutParams(0, 0, pre);
            leftEmptyView.setLayoutParams(preParams);

            LinearLayout.LayoutParams postParams = new LinearLayout.LayoutParams(0, 0, post);
            rightEmptyView.setLayoutParams(postParams);

            String date = DateUtil.formatDate(getContext(), targetDate, DateUtil.DateFormatType.LONG);
            lastReadingDateView.setText(date);

            if (!displayedReadings.isEmpty()) {
                // Shows the row subtitle, falling back to the second row's subtitle.
                String latestUnit = row.getSubtitle();
                if (StringUtils.isNullOrEmpty(latestUnit)) {
                    if (row instanceof FlowsheetTwoRowsWithReadings) {
                        latestUnit = ((FlowsheetTwoRowsWithReadings) row).getSecondRowSubtitle();
                    }
                }
                if (!StringUtils.isNullOrEmpty(latestUnit)) {
                    lastReadingUnitView.setText(latestUnit);
                    lastReadingUnitView.setVisibility(View.VISIBLE);
                }

                // Index 0 is the newest reading, because displayedReadings is kept newest first.
                FlowsheetReading lastReading = displayedReadings.get(0);
                lastReadingView.setTextColor(
                        FlowsheetUtil.getTextColor(getContext(), lastReading.isAbnormal()));
                lastReadingView.setText(lastReading.formatValue(true, row.getDecimals()));

                if (lastReading instanceof FlowsheetTwoReadings) {
                    slashView.setVisibility(View.VISIBLE);
                    lastReading2View.setTextColor(
                            FlowsheetUtil.getTextColor(getContext(), ((FlowsheetTwoReadings) lastReading).isSecondAbnormal()));
                    lastReading2View.setText(((FlowsheetTwoReadings) lastReading)
                            .formatSecondValue(true, row.getDecimals()));
                    lastReading2View.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Fills the displayed readings with the readings that are not older than endDate.
     * If endDate is null, all readings are included.
     */
    private void populateReadings(final Date endDate) {
        // Clears all data first.
        displayedReadings.clear();

        // Use dummy reading to hold place of the readings that do not exist.
        DummyReading dummyReading = new DummyReading(getString(R.string.wp_flowsheet_dummy_reading));

        if (hasSecondRow) {
            // Merges the two rows' readings into pairs, walking both lists from index 0. The early
            // stops on endDate assume each list is ordered newest first, so once one reading is
            // older than endDate, every later one is too.
            int index1 = 0, index2 = 0, size1 = readings.size(), size2 = secondReadings.size();
            // An empty list counts as finished from the start. If both lists are empty, the loop
            // never runs and nothing is displayed.
            boolean isReportFinished1 = (size1 == 0), isReportFinished2 = (size2 == 0);

            while (!isReportFinished1 || !isReportFinished2) {
                // Once one list is exhausted, the rest of the other list is added with
                // placeholders until it runs out or reaches a reading older than endDate. The
                // outer loop then ends with a break, because nothing is left to compare.
                if (isReportFinished1) {
                    while (index2 < size2) {
                        FlowsheetReading reading2 = secondReadings.get(index2);
                        if (endDate != null) {
                            if (reading2.getInstantTaken().before(endDate)) {
                                break;
                            }
                        }

                        displayedReadings.add(new FlowsheetTwoReadings(dummyReading, reading2));
                        index2 += 1;
                    }

                    break;
                } else if (isReportFinished2) {
                    while (index1 < size1) {
                        FlowsheetReading reading1 = readings.get(index1);
                        if (endDate != null) {
                            if (reading1.getInstantTaken().before(endDate)) {
                                break;
                            }
                        }

                        displayedReadings.add(new FlowsheetTwoReadings(reading1, dummyReading));
                        index1 += 1;
                    }

                    break;
                }

                FlowsheetReading reading1 = readings.get(index1);
                FlowsheetReading reading2 = secondReadings.get(index2);

                long timeInMillis1 = reading1.getInstantTaken().getTime();
                long timeInMillis2 = reading2.getInstantTaken().getTime();
                // The newer timestamp is emitted first, paired with the placeholder in the other
                // slot. For example, with readings at 10:00 (first row) and 09:00 (second row),
                // the 10:00 reading is added alone, and the 09:00 reading is compared again on the
                // next pass.
                if (timeInMillis1 > timeInMillis2) {
                    // If the first row has a newer reading, adds it with a missing dummy reading.
                    if (endDate == null || !reading1.getInstantTaken().before(endDate)) {
                        displayedReadings.add(new FlowsheetTwoReadings(reading1, dummyReading));
                        index1 += 1;
                        if (index1 == size1) {
                            isReportFinished1 = true;
                        }
                    } else {
                        isReportFinished1 = true;
                    }
                } else if (timeInMillis1 < timeInMillis2) {
                    // If the second row has a newer reading, adds it with a missing dummy reading.
                    if (endDate == null || !reading2.getInstantTaken().before(endDate)) {
                        displayedReadings.add(new FlowsheetTwoReadings(dummyReading, reading2));
                        index2 += 1;
                        if (index2 == size2) {
                            isReportFinished2 = true;
                        }
                    } else {
                        isReportFinished2 = true;
                    }
                } else {
                    // Equal timestamps are combined into one entry holding both values, and both
                    // indexes advance together.
                    if (endDate != null && reading1.getInstantTaken().before(endDate)) {
                        // If the two readings have the same timestamp and are older than the end date,
                        // both rows are finished.
                        isReportFinished1 = true;
                        isReportFinished2 = true;
                    } else {
                        displayedReadings.add(new FlowsheetTwoReadings(reading1, reading2));
                        index1 += 1;
                        if (index1 == size1) {
                            isReportFinished1 = true;
                        }

                        index2 += 1;
                        if (index2 == size2) {
                            isReportFinished2 = true;
                        }
                    }
                }

                // Accumulates with OR, so the flag is only ever set here and is never cleared. It
                // is reset in reloadReadings.
                hasAbnormalValues |= reading1.isAbnormal() || reading2.isAbnormal();
            }
        } else {
            // If there is no second row with readings, simply copies the first row readings to the
            // displayedReadings.
            for (int index1 = 0; index1 < readings.size(); index1 += 1) {
                FlowsheetReading reading1 = readings.get(index1);

                if (endDate != null) {
                    // If the reading is old enough to decide not to show, then stops.
                    if (reading1.getInstantTaken().before(endDate)) {
                        break;
                    }
                }

                displayedReadings.add(reading1);
                hasAbnormalValues |= reading1.isAbnormal();
            }
        }

        // Shows the abnormal values label if any reading included in the displayedReadings is abnormal.
        updateAbnormalValuesView();
    }


    /** Builds the new adapter for the RecyclerView. */
    private void buildAdapter() {
        // This list is used to show section headers on the RecyclerView.
        List<FlowsheetReading> readingsToShow = new ArrayList<>();
        Date latestReadingDate = null;
        for (FlowsheetReading readingToShow : displayedReadings) {
            Date instantTaken =  readingToShow.getInstantTaken();
            // A paired entry with no first date takes the second row's date, and the entry is
            // updated in place. This gives it a date for its header and for later searches.
            if (instantTaken == null) {
                if (readingToShow instanceof FlowsheetTwoReadings) {
                    instantTaken = ((FlowsheetTwoReadings) readingToShow).getSecondDate();
                    readingToShow.setInstantTaken(instantTaken);
                }
            }

            // A header is added each time the day changes. This relies on the readings being
            // grouped by day, as the newest-first order provides.
            if (latestReadingDate == null || !DateUtil.isSameDay(latestReadingDate, instantTaken)) {
                // A new reading showed up, add a section header.
                FlowsheetReadingSectionHeader section = new FlowsheetReadingSectionHeader(instantTaken);
                readingsToShow.add(section);
                latestReadingDate = instantTaken;
            }

            readingsToShow.add(readingToShow);
        }

        // Creates new adapter and attaches to RecyclerView.
        adapter = new FlowsheetReadingAdapter(this, flowsheet, row, readingsToShow);
        rowsView.setAdapter(adapter);
    }

    /**
     * Reloads the readings from SessionStore.
     */
    private void reloadReadings() {
        // Clears all the readings.
        row.clearReadings();
        // Cleared before the readings are re-accumulated, because every update below uses OR.
        hasAbnormalValues = false;
        if (row instanceof FlowsheetTwoRowsWithReadings) {
            ((FlowsheetTwoRowsWithReadings) row).clearSecondReadings();
        }

        List<FlowsheetReading> readingsInSessionStore = SessionStore.getFlowsheetReadings(flowsheet.getEpisodeId());
        // Walks the session store list from its last element to its first, so readings are added
        // to the row in reverse of the store's order.
        for (int index1 = readingsInSessionStore.size() - 1; index1 >= 0; index1 -= 1) {
            FlowsheetReading reading1 = readingsInSessionStore.get(index1);
            // A reading belongs to this row when its row ID equals the row's format string, not
            // the rowId argument.
            if (reading1.getRowId().equals(row.getId())) {
                // Sets the readings if the row ID of a reading matches the current row ID.
                row.addReading(reading1);
                hasAbnormalValues |= reading1.isAbnormal();
            } else if (row instanceof FlowsheetInsulinRowWithReadings
                       && (reading1.isBasalInsulin() || reading1.isBolusInsulin())) {
                // For insulin rows, also adds the basal and bolus insulin readings.
                row.addReading(reading1);
                hasAbnormalValues |= reading1.isAbnormal();
            } else if (row instanceof FlowsheetTwoRowsWithReadings) {
                if (reading1.getRowId().equals(((FlowsheetTwoRowsWithReadings) row).getSecondRowId())) {
                    // Adds reading to secondReadings of the FlowsheetTwoRowsWithReadings.
                    ((FlowsheetTwoRowsWithReadings) row).addSecondReading(reading1);

                    // For two-row flowsheets, the abnormal flag takes every second row reading
                    // into account, including its second value.
                    hasAbnormalValues |= reading1.isAbnormal();
                    if (reading1 instanceof FlowsheetTwoReadings) {
                        hasAbnormalValues |= ((FlowsheetTwoReadings) reading1).isSecondAbnormal();
                    }
                }
            }
        }

        updateAbnormalValuesView();
    }

    /**
     * Returns the index of FlowsheetReading at the user-touched position.
     */
    private int getReadingIndexAt(final GraphDataView graphDataView, float currentX) {
        if (displayedReadings.isEmpty()) {
            return -1;
        } else if (!(graphDataView instanceof LineGraphView)
                   && !(graphDataView instanceof BarGraphView)
                   && !(graphDataView instanceof InsulinGraphView)) {
            return -1;
        }

        double dataPosition = graphDataView.toDataValue(currentX);
        // Only positions strictly inside the plotted range (0, 1) map to a reading. Touches on or
        // beyond the edges return -1.
        if (dataPosition <= 0 || dataPosition >= 1) {
            return -1;
        }

        long startDate = period.getStartDate().getTime();
        long endDate = period.getEndDate().getTime();
        long timeSpan = endDate - startDate;
        // Maps the touch position in the graph to a time in the period. For example, a 7-day week
        // at position 0.5 gives start + 3.5 days; Math.round keeps the result in whole
        // milliseconds.
        long targetDate = startDate + Math.round(timeSpan * dataPosition);
        int[] dateTolerances = getDateTolerance();

        // The search covers the whole list as the half-open range [0, size).
        int index1 = binarySearchReading(displayedReadings, 0, displayedReadings.size(), targetDate, dateTolerances);

        // Moves back to the first reading of the same date group.
        while (index1 > 0) {
            // The search may land anywhere inside a group of readings that match within the
            // tolerances. Stepping back to the first reading of the group lets the scroll show the
            // whole group.
            if (DateUtil.areEqualInFields(displayedReadings.get(index1).getInstantTaken(),
                                    displayedReadings.get(index1 - 1).getInstantTaken(), dateTolerances)) {
                index1 -= 1;
            } else {
                break;
            }
        }

        return index1;
    }

    /**
     * Binary search algorithm to find the reading by date and tolerances.
     */
    private int binarySearchReading(final List<FlowsheetReading> readings, int startIndex, int endIndex,
                                    long targetDate, int[] dateTolerances) {
        // Midpoint of the half-open range [startIndex, endIndex). For example, 0 and 5 give 2. The
        // index equals endIndex only when the range is empty, and then the element just before it
        // is returned.
        int index = (startIndex + endIndex) / 2;
        if (index == endIndex) {
            // It is the end point, so stops and returns.
            return index - 1;
        }

        FlowsheetReading reading = readings.get(index);
        Date instantTaken = reading.getInstantTaken();
        // The range has narrowed to a single element. The element at endIndex, if it exists, is
        // also compared, and whichever first or second date lies closer to the target wins.
        if (index == startIndex) {
            // It is the start point, so stops and returns.
            if (endIndex >= readings.size()) {
                return index;
            }

            long smallestDifference = Long.MAX_VALUE;
            if (instantTaken != null) {
                smallestDifference = Math.abs(instantTaken.getTime() - targetDate);
            }
            if (reading instanceof FlowsheetTwoReadings) {
                Date secondInstantTaken = ((FlowsheetTwoReadings) reading).getSecondDate();
                if (secondInstantTaken != null) {
                    long secondValue = Math.abs(secondInstantTaken.getTime() - targetDate);
                    if (secondValue < smallestDifference) {
                        smallestDifference = secondValue;
                    }
                }
            }

            FlowsheetReading endReading = readings.get(endIndex);
            Date endInstantTaken = endReading.getInstantTaken();
            if (endInstantTaken != null) {
                long endValue = Math.abs(endInstantTaken.getTime() - targetDate);
                if (endValue < smallestDifference) {
                    smallestDifference = endValue;
                    index = endIndex;
                }
            }
            if (endReading instanceof FlowsheetTwoReadings) {
                Date endSecondInstantTaken = ((FlowsheetTwoReadings) endReading).getSecondDate();
                if (endSecondInstantTaken != null) {
                    long endSecondValue = Math.abs(endSecondInstantTaken.getTime() - targetDate);
                    if (endSecondValue < smallestDifference) {
                        // If the different value in the second date is the smallest, uses it instead.
                        index = endIndex;
                    }
                }
            }

            return index;
        } else {
            boolean goLeft = false;

            Date targetInstantTaken = new Date(targetDate);
            if (instantTaken != null) {
                if (DateUtil.areEqualInFields(instantTaken, targetInstantTaken, dateTolerances)) {
                    // It is the result, so stops and returns.
                    return index;
                }
                // The list is newest first, so a target later than this reading lies toward lower
                // indexes, which is the left half.
                goLeft = (targetDate > instantTaken.getTime());
            } else {
                // If this reading has no first instant taken, then go to the left side.
                goLeft = true;
            }
            if (reading instanceof FlowsheetTwoReadings) {
                Date secondInstantTaken = ((FlowsheetTwoReadings) reading).getSecondDate();
                if (secondInstantTaken != null) {
                    if (DateUtil.areEqualInFields(secondInstantTaken, targetInstantTaken, dateTolerances)) {
                        // It is the result, so stops and returns.
                        return index;
                    } else {
                        // When a second date exists, it decides the direction instead of the first
                        // date.
                        goLeft = (targetDate > secondInstantTaken.getTime());
                    }
                }
            }

            // Looks for next reading recursively.
            if (goLeft) {
                endIndex = index;
            } else {
                // Excludes the midpoint just checked, so each call strictly shrinks the range and
                // the recursion ends.
                startIndex = index + 1;
            }
            return binarySearchReading(readings, startIndex, endIndex, targetDate, dateTolerances);
        }
    }

    /**
     * Returns the number of sections from all the readings indexes 0 to index.
     */
    private int countSectionsBefore(final List<FlowsheetReading> readings, int index) {
        if (readings == null || readings.size() == 0) {
            return 0;
        }

        int ret = 1;
        Date latestDate = null;
        // Counts day boundaries from index back to 0, starting at 1 for the first header. For
        // example, readings on days A, A, B up to index 2 give 2 sections.
        for (int n = index; n >= 0; n -= 1) {
            Date instantTaken = readings.get(n).getInstantTaken();
            if (latestDate != null) {
                if (!DateUtil.isSameDay(latestDate, instantTaken)) {
                    ret += 1;
                }
            }

            latestDate = instantTaken;
        }

        return ret;
    }

    /**
     * Updates the layout based on the current orientation.
     */
    private void updateLayout() {
        // The two-pane layout needs both a tablet in landscape and a row with graph support.
        // Otherwise the list layout is used.
        if (isTwoPane() && row.isGraphSupported()) {
            // In two-pane landscape layout, the RecyclerView and AddReadings button are concealed.
            rowsView.setVisibility(View.GONE);
            dayWeekMonthYearContainer.setVisibility(View.GONE);
            addReadingsButton.setVisibility(View.GONE);
            lastReadingRoot.setVisibility(View.VISIBLE);
            // The root view expands to fill its parent.
            rootView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The graph view fills its parent.
            graphView.setFullHeightLayout();
            // Shows the last reading and date.
            updateLastReadingView();
            // The graph shows last reading line.
            graphView.setTryShowLastReadingLine(true);
        } else {
            lastReadingRoot.setVisibility(View.GONE);
            // Portrait layout shows everything.
            rowsView.setVisibility(View.VISIBLE);
            dayWeekMonthYearContainer.setVisibility(View.VISIBLE);
            // The add button is shown only for active flowsheets that are not synced from a
            // device. The two-pane branch hides it in every case.
            if (flowsheet.isActiveNotDeviceSynced()) {
                addReadingsButton.setVisibility(View.VISIBLE);
            }

            rootView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            graphView.setWrapHeightLayout();
            graphView.setTryShowLastReadingLine(false);
        }

        // Updates the graph.
        updateGraph(period);
    }

    /**
     * Inflates and loads the DayWeekMonthYearFragment.
     */
    private void setupPeriodFragment() {
        dayWeekMonthYearFragment = (DayWeekMonthYearFragment)
                getChildFragmentManager().findFragmentById(R.id.wp_day_week_month_year_layout);
        // After the fragment is recreated, the child fragment may already exist in its container.
        // It is reused rather than created again.
        if (dayWeekMonthYearFragment == null) {
            dayWeekMonthYearFragment = DayWeekMonthYearFragment.newInstance(
                    DayWeekMonthYear.get(FlowsheetUtil.loadRangePosition(rtl),
                            rtl));
        }

        // Avoids adding the same fragment instance twice.
        if (!dayWeekMonthYearFragment.isAdded()) {
            getChildFragmentManager().beginTransaction()
                .add(R.id.wp_day_week_month_year_layout, dayWeekMonthYearFragment).commit();
        }
    }

    /**
     * Loads all the readings into memory.
     */
    private void loadReadings() {
        // The lists are held by reference from the row, so reloading the row also changes what
        // these fields see.
        readings = row.getReadings();
        if (row instanceof FlowsheetTwoRowsWithReadings) {
            hasSecondRow = true;
            secondReadings = ((FlowsheetTwoRowsWithReadings) row).getSecondReadings();
        }

        // A null end date includes every reading.
        populateReadings(null);
    }

    /**
     * Returns true if it is two-pane landscape layout.
     */
    private boolean isTwoPane() {
        return DeviceUtil.isTablet(getContext()) && isLandscape;
    }

    /** Launches the AddFlowsheetReadingsActivity. */
    @SuppressLint("SourceLockedOrientationActivity")
    private void launchAddReadings() {
        if (flowsheet.isDayEntryMode()) {
            // Locks the device orientation if it is a tablet.
            if (DeviceUtil.isTablet(getContext())) {
                // On tablets, portrait is locked while the date is picked. restoreLocale and
                // openReadingDate both release it to the sensor.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // The default Locale is replaced while the picker is shown. restoreLocale puts back
            // the Locale saved in onCreate.
            Locale.setDefault(LocaleUtil.getAppLocale());
            DatePickerFragment newFragment = new DatePickerFragment(-1, -1, -1, DatePickerFragment.AllowedDateType.Past, null);
            newFragment.setTitle(flowsheet.getName());
            newFragment.setMessage(getString(R.string.wp_flowsheet_select_date_instruction));
            newFragment.setAcceptButtonText(getString(R.string.wp_flowsheet_select_date_for_add_readings));
            newFragment.setRejectButtonText(getString(R.string.wp_flowsheet_cancel_date_for_add_readings));
            newFragment.show(getChildFragmentManager(), "FlowsheetRowDetailFragment#launchAddReadings");
        } else {
            // This request code must match the one checked in onActivityResult.
            startActivityForResult(AddFlowsheetReadingsActivity.createAddIntent(getContext(), flowsheet),
                    12345);
        }
    }

    /** Restores the original Locale. */
    public void restoreLocale() {
        // If the orientation was locked, unlocks it.
        if (DeviceUtil.isTablet(getContext())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        Locale.setDefault(locale);
    }

    /** Launches the AddFlowsheetReadingsActivity after user selects day. */
    public void openReadingDate(Date date) {
        // Unlocks the device orientation.
        if (DeviceUtil.isTablet(getContext())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        FlowsheetUtil.startAddReadingActivity(this, flowsheet, date);
    }

    /**
     * Updates the configuration of the FlowsheetRowDetailFragment when the orientation is changed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The layout will be different in portrait and landscape orientations.
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Updates the layout.
        updateLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rtl = com.brivitra.patientengagement.core.utilities.LocaleUtil.isRightToLeft(getContext());
        period = DayWeekMonthYear.get(FlowsheetUtil.loadRangePosition(rtl), rtl);
        isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        if (getArguments() != null) {
            flowsheet = getArguments()
                    .getParcelable(FlowsheetRowDetailFragment.class.getName() + "#EXTRA_FLOWSHEET");
            rowId = getArguments()
                    .getString(FlowsheetRowDetailFragment.class.getName() + "#EXTRA_FLOWSHEET_ROW_ID");

            // The row is looked up by rowId in the episode's full readings map and cast to a row
            // with readings.
            row = (FlowsheetRowWithReadings) SessionStore.getFullReadingsMap(flowsheet.getEpisodeId()).get(rowId);
        }

        // Saves the current Locale.
        locale = Locale.getDefault();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.wp_tmh_flowsheet_row_detail_fragment, container, false);

        // Views related to the DayWeekMonthYearFragment on top.
        rootView = fragmentView.findViewById(R.id.wp_flowsheet_row_detail_root);
        dayWeekMonthYearContainer = (FrameLayout) fragmentView.findViewById(R.id.wp_day_week_month_year_layout);

        // Gets the views for two-pane mode.
        lastReadingRoot = (LinearLayout) fragmentView.findViewById(R.id.wp_tmh_last_reading_root);
        leftEmptyView = fragmentView.findViewById(R.id.wp_tmh_left_empty);
        rightEmptyView = fragmentView.findViewById(R.id.wp_tmh_right_empty);
        lastReadingView = (TextView) fragmentView.findViewById(R.id.wp_tmh_last_reading);
        lastReading2View = (TextView) fragmentView.findViewById(R.id.wp_tmh_last_reading2);
        slashView = (TextView) fragmentView.findViewById(R.id.wp_tmh_slash);
        lastReadingDateView = (TextView) fragmentView.findViewById(R.id.wp_tmh_last_reading_date);
        lastReadingUnitView = (TextView) fragmentView.findViewById(R.id.wp_tmh_last_reading_unit);

        abnormalValuesView = fragmentView.findViewById(R.id.wp_flowsheet_row_detail_abnormal_values_view);

        graphView = (GraphView) fragmentView.findViewById(R.id.wp_flowsheet_row_graph);
        // Scrolls the list to the reading at the touched position of the graph.
        graphView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Scrolling only applies where the list is visible, which is outside two-pane
                // mode.
                if (!isTwoPane() && event.getAction() == MotionEvent.ACTION_DOWN) {
                    int index = getReadingIndexAt(graphView.getDataView(), event.getX());
                    if (index >= 0) {
                        // Adding sections before the index because there are date headers.
                        layoutManager.scrollToPositionWithOffset(index + countSectionsBefore(displayedReadings, index), 0);
                    }
                }
                // Returns whatever performClick returns, so click handling and accessibility still
                // see the touch.
                return v.performClick();
            }
        });
        // The graph canvas background in two-pane mode
        lastReadingRoot.setBackgroundColor(getResources().getColor(R.color.wp_graph_canvas_background));

        // Prepares the RecyclerView of readings.
        rowsView = (RecyclerView) fragmentView.findViewById(R.id.wp_flowsheet_rows_view);
        // Sets the LayoutManager.
        layoutManager = new LinearLayoutManager(getActivity());
        rowsView.setLayoutManager(layoutManager);

        addReadingsButton = (CoreButton) fragmentView.findViewById(R.id.wp_add_readings);
        if (flowsheet.isActiveNotDeviceSynced()) {
            // Apply extra padding to bottom to allow the user to scroll past the add readings button.
            int paddingBottom = getResources().getDimensionPixelSize(R.dimen.wp_room_for_bottom_button);
            // Bottom padding lets the last reading scroll above the add button.
            rowsView.setPadding(0, 0, 0, paddingBottom);
            addReadingsButton.setVisibility(View.VISIBLE);
            addReadingsButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchAddReadings();
                        }
                    });
            addReadingsButton.setRecyclerView(rowsView);
        }
        addReadingsButton.setContentDescription(
                getString(R.string.wp_trackmyhealth_acc_add_readings_btn, flowsheet.getName()));

        if (row.isGraphSupported()) {
            setupPeriodFragment();
        }

        IPETheme iPETheme = ContextProvider.getCurrentTheme();
        if (iPETheme != null) {
            fragmentView.setBackgroundColor(
                    iPETheme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The order matters. The readings must be loaded before the adapter is built, and
        // updateLayout comes last because it needs the views and readings already in place.
        loadReadings();
        // The first draw uses DAY. updateLayout then redraws with the saved period.
        updateGraph(DayWeekMonthYear.DAY);
        buildAdapter();
        updateLayout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 12345 && resultCode == Activity.RESULT_OK) {
            // reloadReadings refills the row from the session store, and loadReadings then
            // rebuilds the displayed list from it. Reversing them would show the stale readings.
            reloadReadings();
            loadReadings();

            // Marks a change so the calling screen can refresh.
            getActivity().setResult(Activity.RESULT_OK);
            // When no readings remain, the screen is closed. The graph and adapter updates below
            // still run first.
            if (displayedReadings.isEmpty()) {
                // Closes the screen when no readings are left in the row.
                getActivity().finish();
            }

            updateGraph(period);
            buildAdapter();
        }
    }

    /**
     * Sets the new period to the fragment and updates both graph view and date headers.
     */
    public void setPeriod(DayWeekMonthYear newPeriod) {
        this.period = newPeriod;

        // Saves the latest selected range position.
        FlowsheetUtil.saveRangePosition(newPeriod.getPosition(rtl));

        // Update graph view.
        updateLayout();

        // In two-pane mode, the period can change without a tap on the tabs, so the selected tab
        // is synced here.
        if (DeviceUtil.isTablet(getContext()) && isLandscape) {
            if (dayWeekMonthYearFragment != null && dayWeekMonthYearFragment.isAdded()) {
                dayWeekMonthYearFragment.selectTab(newPeriod.getPosition(rtl));
            }
        }

        getActivity().setResult(Activity.RESULT_OK);
    }

    /** Returns the date tolerances for the current period. */
    int[] getDateTolerance() {
        // Each period uses its own date tolerance for matching a touch to readings. Any other
        // period gets an empty array.
        switch (period) {
            case DAY:
                return FlowsheetChartBuilder.getSeriesIndices("2");

            case WEEK:
            case MONTH:
                return FlowsheetChartBuilder.getSeriesIndices("3");

            case YEAR:
                return FlowsheetChartBuilder.getSeriesIndices("5");
        }

        return new int[0];
    }
}
