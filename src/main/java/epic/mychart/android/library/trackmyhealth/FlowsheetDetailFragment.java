/*
 * Shows one flowsheet as a scrolling list of row cells, each with a graph, a latest-value summary,
 * an out-of-range marker and a spoken description for the range picked in a child range selector.
 * onViewCreated builds the rows, then either fetches readings from the service in backward pages
 * into the SessionStore or shows the readings already stored there. showContent and refreshAll
 * then call updateRange, which refills readingRows from the stored readings through readingsUpdate
 * and rebinds each cell with bindCell. readingRows and rowViews share row IDs, and the
 * SessionStore holds, per episode, the readings list, a full-readings copy of each row, last-taken
 * dates and adjusted rows. Trend toggles, range changes and results from the add readings and sync
 * links screens all come back through this binding path; most methods use the flowsheet from the
 * arguments without null checks.
 */
package epic.mychart.android.library.trackmyhealth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.widget.NestedScrollView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.DayWeekMonthYearFragment;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.googlefit.GoogleFitInfo;
import epic.mychart.android.library.googlefit.GoogleFitLinksActivity;
import epic.mychart.android.library.googlefit.SyncJobScheduler;
import epic.mychart.android.library.graphics.GraphView;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fragment to display the details of a selected flowsheet.
 */
public class FlowsheetDetailFragment extends MyChartFragment implements GraphView.TrendToggleListener
{
    /**
     * Argument keys under which newInstance stores the flowsheet, the optional sync info, the
     * three per-row lookup maps and the auto sign-in flag; onCreate reads them back with the same
     * keys.
     */
    private static final String EXTRA_FLOWSHEET        = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_FLOWSHEET";
    private static final String EXTRA_GOOGLE_FIT_INFO  = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_GOOGLE_FIT_INFO";
    private static final String EXTRA_ROW_NAMES        = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_ROW_NAMES";
    private static final String EXTRA_DECIMAL          = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_DECIMAL";
    private static final String EXTRA_UNIT             = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_UNIT";
    private static final String EXTRA_TRY_SIGN_IN_GOOGLE_FIT = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_TRY_SIGN_IN_GOOGLE_FIT";
    /**
     * Suffix added to the per-user key prefix in getNotShowAgainKey, so the "don't show again"
     * choice for the incomplete load dialog is kept separately for each user.
     */
    private static final String KEY_NOT_SHOW_AGAIN     = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#KEY_NOT_SHOW_AGAIN";

    /**
     * Request codes checked in onActivityResult; REQUEST_ADD_READINGS is used both for the add
     * readings activity and for the row detail activity, so a RESULT_OK from either leads to the
     * same full refresh.
     */
    private static final int REQUEST_GOOGLE_FIT_LINKS = 1;
    private static final int REQUEST_ADD_READINGS     = 12345;

    /**
     * Bound used by hasExceededRetries; because of the post-increment there, one load sends at
     * most five readings requests before paging stops and partial data is shown.
     */
    private static final int MAX_NUMBER_OF_RETRIES = 5;

    @Nullable
    private Flowsheet flowsheet;
    @Nullable
    private GoogleFitInfo googleFitInfo;
    /**
     * Lookups keyed by integer row identifiers, filled from the arguments only when sync info is
     * present; all three go to the links screen, and rowNames also goes to the sync prompt.
     */
    private final HashMap<Integer, String>  rowNames      = new HashMap<>();
    private final HashMap<Integer, Integer> decimalPlaces = new HashMap<>();
    private final HashMap<Integer, String>  units         = new HashMap<>();

    /**
     * Created in onCreate only when sync info is present; used for the connect button text and for
     * the sync prompt, so it stays null otherwise.
     */
    private SyncJobScheduler googleFitClient;

    /**
     * When true, the next rebind in updateRange opens the links screen with sign-in requested;
     * startGoogleFitLinks clears it, so the automatic launch happens at most once per true value.
     */
    private boolean tryGoogleFitSignIn;

    /**
     * View fields are set in onCreateView; most methods below dereference them without checks, so
     * they may only run once the view exists.
     */
    @Nullable
    private View detailRoot;
    @Nullable
    private NestedScrollView scrollView;
    @Nullable
    private LinearLayout detailContainer;
    @Nullable
    private CoreButton addReadingsButton;
    @Nullable
    private CoreButton manageConnectionsButton;
    @Nullable
    private View loadingDialog;

    /**
     * Set by refreshAll after the first full bind; until then onDayWeekMonthYearChanged only saves
     * the new position and does not rebind.
     */
    private final AtomicBoolean loaded = new AtomicBoolean(false);

    /**
     * Requests made in the current load; reset to zero by loadReadings and advanced on every call
     * to hasExceededRetries.
     */
    private int loadAttempts = 0;

    /**
     * Right-to-left flag read in onCreate; it is passed along with every range position load, save
     * and DayWeekMonthYear conversion in this fragment.
     */
    private boolean localeFlag;

    // Rows with their readings, keyed by row ID.
    private final Map<String, FlowsheetRowWithReadings> readingRows = new HashMap<>();

    /**
     * Inflated cell view for each row in readingRows under the same row ID; updateRange and
     * onTrendChanged look up both maps with one key.
     */
    private final Map<String, View> rowViews = new HashMap<>();

    private DayWeekMonthYearFragment dayWeekMonthYearFragment;

    /**
     * Default locale captured in onCreate; restoreOrientation puts it back after launchAddReadings
     * has switched the default to the app locale.
     */
    private Locale defaultLocale;

    /**
     * Combines the current user's key prefix with KEY_NOT_SHOW_AGAIN, so one user's opt-out does
     * not silence the dialog for another.
     */
    private String getNotShowAgainKey()
    {
        return PreferenceStore.buildUserKey() + KEY_NOT_SHOW_AGAIN;
    }

    /**
     * Answers whether the row has any reading at all, regardless of the selected range: it looks
     * up the row with the same ID in the full-readings copy cached by readingsUpdate(null),
     * whereas row.hasReadings() on the passed row reflects only the range filter. A row missing
     * from the cache counts as having no readings.
     */
    private boolean hasReadings(FlowsheetRowWithReadings row)
    {
        boolean hasReadings = false;
        //NOTE - the use of the "row" object here is just a template to identify the
        // corresponding row held in the full readings map in SessionStore.
        if (row instanceof FlowsheetTwoRowsWithReadings)
        {
            FlowsheetRowWithReadings row2 = SessionStore.getFullReadingsMap(flowsheet.getEpisodeId()).get(row.getRowId());
            if (row2 != null)
            {
                // A combined row counts as having readings when either half has one, for example
                // when only systolic values were recorded.
                hasReadings = row2.getReadingCount() > 0 || ((FlowsheetTwoRowsWithReadings) row2).getSecondReadingCount() > 0;
            }
        }
        else
        {
            FlowsheetRowWithReadings row1 = SessionStore.getFullReadingsMap(flowsheet.getEpisodeId()).get(row.getRowId());
            if (row1 != null)
            {
                hasReadings = row1.getReadingCount() > 0;
            }
        }

        return hasReadings;
    }

    private void attachDayWeekMonthYearFragment()
    {
        // Reuses the selector the child fragment manager already holds, so a recreated view does
        // not stack a second one; otherwise a new selector starts at the saved range position.
        dayWeekMonthYearFragment = (DayWeekMonthYearFragment) getChildFragmentManager().findFragmentById(R.id.wp_day_week_month_year_layout);
        if (dayWeekMonthYearFragment == null)
        {
            int position = FlowsheetUtil.loadRangePosition(localeFlag);
            dayWeekMonthYearFragment = DayWeekMonthYearFragment.newInstance(DayWeekMonthYear.get(position, localeFlag));
        }

        // A selector found by ID is already added, so only a newly created one is committed here.
        if (!dayWeekMonthYearFragment.isAdded())
        {
            getChildFragmentManager().beginTransaction()
                                     .add(R.id.wp_day_week_month_year_layout, dayWeekMonthYearFragment)
                                     .commit();
        }
    }

    private boolean hasGoogleFitInfo()
    {
        return googleFitInfo != null;
    }

    /**
     * Launches the screen to add readings. If flowsheet is day entry mode, the date picker is
     * shown. Otherwise, the activity to manually add readings is launched.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void launchAddReadings()
    {
        if (flowsheet.isDayEntryMode())
        {
            // Orientation is locked to portrait and the default locale switched to the app locale
            // while the date picker is shown; restoreOrientation undoes both changes.
            if (DeviceUtil.supportsOrientationLock(getContext()))
            {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            Locale.setDefault(LocaleUtil.getAppLocale());
            DatePickerFragment dialog = new DatePickerFragment(-1, -1, -1, DatePickerFragment.AllowedDateType.Past, null);
            dialog.setTitle(flowsheet.getName());
            dialog.setMessage(getString(R.string.wp_flowsheet_select_date_instruction));
            dialog.setAcceptButtonText(getString(R.string.wp_flowsheet_select_date_for_add_readings));
            dialog.setRejectButtonText(getString(R.string.wp_flowsheet_cancel_date_for_add_readings));
            dialog.show(getChildFragmentManager(), "FlowsheetDetailFragment#launchAddReadings");
        }
        else
        {
            Intent addReadingsIntent = AddFlowsheetReadingsActivity.createAddIntent(getContext(), flowsheet);
            // The result comes back to onActivityResult under REQUEST_ADD_READINGS, which
            // reselects the saved tab and refreshes every row on RESULT_OK.
            startActivityForResult(addReadingsIntent, REQUEST_ADD_READINGS);
        }
    }

    /**
     * Opens the links screen with the three lookup maps and the given sign-in flag, then clears
     * the field so the automatic launch in updateRange cannot fire again for the same request.
     */
    private void startGoogleFitLinks(boolean tryGoogleFitSignIn)
    {
        Intent linkGoogleFitIntent = GoogleFitLinksActivity.createIntent(getContext(), googleFitInfo, rowNames, decimalPlaces, units, tryGoogleFitSignIn);
        this.tryGoogleFitSignIn = false;
        startActivityForResult(linkGoogleFitIntent, REQUEST_GOOGLE_FIT_LINKS);
    }

    /**
     * Starts a new paged load: resets the request counter and hands fetchReadings an empty list
     * that each fetched page is prepended to.
     */
    private void loadReadings(final Date startDate, final Date endDate)
    {
        loadAttempts = 0;
        List<FlowsheetReading> readings = new LinkedList<>();
        fetchReadings(startDate, endDate, readings);
    }

    /**
     * Fetches one page of readings ending at endDate and, while the service reports more data,
     * calls itself with the page's next end instant, so pages walk backwards in time. Each page is
     * inserted at the front, keeping the list oldest first, which readingsUpdate relies on when it
     * walks from the end. The readings reach the SessionStore, and the content appears, only when
     * paging stops.
     */
    private void fetchReadings(final Date startDate, final Date endDate, final List<FlowsheetReading> readings)
    {
        // Requests are counted here: after five pages the sixth call stores what was gathered,
        // shows it and warns with its own endDate, which is the next end instant returned by the
        // fifth page, so the dialog names the point where loading stopped.
        if (hasExceededRetries())
        {
            SessionStore.setFlowsheetReadings(flowsheet.getEpisodeId(), new ArrayList<>(readings));
            showContent();
            showIncompleteLoadDialog(endDate);
            return;
        }

        FlowsheetService.getReadings(flowsheet.getEpisodeId(), startDate, endDate, new FlowsheetService.ReadingsCallback()
        {
            @Override
            public void onError(ServiceError error)
            {
                // Failures go to the shared error handler with true; on this path the readings
                // gathered so far are not stored.
                onWebServiceTaskFailed(error, true);
            }

            @Override
            public void onSuccess(GetReadingsResponse responseObj)
            {
                // Inserting at index 0 puts this older page ahead of the newer pages gathered by
                // earlier calls.
                readings.addAll(0, responseObj.getReadings());
                Date nextEndInstant = responseObj.getNextEndInstant();
                if (responseObj.getHasMoreData() && nextEndInstant != null)
                {
                    // Don't show content until we've found all the readings
                    fetchReadings(startDate, nextEndInstant, readings);
                }
                else
                {
                    // Once a list is stored, onViewCreated treats the episode as loaded and shows
                    // it without fetching again.
                    SessionStore.setFlowsheetReadings(flowsheet.getEpisodeId(), new ArrayList<>(readings));
                    showContent();
                    // Check for Google Fit connection after loading content
                    checkGoogleFitConnection();
                }
            }
        });
    }

    /**
     * Packs the arguments; null or empty maps are left out, and onCreate reads the maps, the
     * sign-in flag and the client back only when sync info was supplied.
     */
    public static FlowsheetDetailFragment newInstance(Flowsheet flowsheet, GoogleFitInfo googleFitInfo, HashMap<Integer, String> rowNames,
                                                      HashMap<Integer, Integer> decimalPlaces, HashMap<Integer, String> units, boolean tryGoogleFitSignIn)
    {
        FlowsheetDetailFragment flowsheetFragment = new FlowsheetDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_FLOWSHEET, flowsheet);
        if (googleFitInfo != null)
        {
            args.putParcelable(EXTRA_GOOGLE_FIT_INFO, googleFitInfo);
        }
        if (rowNames != null && !rowNames.isEmpty())
        {
            args.putSerializable(EXTRA_ROW_NAMES, rowNames);
        }
        if (decimalPlaces != null && !decimalPlaces.isEmpty())
        {
            args.putSerializable(EXTRA_DECIMAL, decimalPlaces);
        }
        if (units != null && !units.isEmpty())
        {
            args.putSerializable(EXTRA_UNIT, units);
        }
        args.putBoolean(EXTRA_TRY_SIGN_IN_GOOGLE_FIT, tryGoogleFitSignIn);
        flowsheetFragment.setArguments(args);
        return flowsheetFragment;
    }

    /**
     * Hides the loading view, reveals the buttons and content, then refreshAll rebinds every row;
     * it needs the views from onCreateView and the readings list already stored in the
     * SessionStore.
     */
    private void showContent()
    {
        loadingDialog.setVisibility(View.GONE);

        showAddButtons();

        detailRoot.setVisibility(View.VISIBLE);

        refreshAll();
    }

    /**
     * Warns that not every reading was loaded, naming endDate in medium format, unless this user
     * opted out earlier. The positive button only closes the dialog, the negative button saves the
     * opt-out, and every dismissal then runs the sync prompt check, so that prompt follows the
     * dialog.
     */
    private void showIncompleteLoadDialog(Date endDate)
    {
        boolean notShow = PreferenceStore.getBooleanOrDefault(getNotShowAgainKey(), false);

        if (notShow)
        {
            return;
        }

        String title = getString(R.string.wp_flowsheet_incomplete_load_title);
        String textDate = DateUtil.formatDate(getContext(), endDate, DateUtil.DateFormatType.MEDIUM);
        String message = getString(R.string.wp_flowsheet_incomplete_load_message, textDate);
        String okButtonText = getString(R.string.wp_flowsheet_too_many_readings_ok);
        String notShowText = getString(R.string.wp_flowsheet_too_many_readings_not_prompt);

        AlertDialogs.YesNoListener notShowAgain = new AlertDialogs.YesNoListener()
        {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which)
            {
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which)
            {
                PreferenceStore.putBooleanSync(getNotShowAgainKey(), true);
            }

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                checkGoogleFitConnection();
            }
        };

        AlertDialogs.showYesNoAlert(getContext(), title, message, okButtonText, notShowText, notShowAgain);
    }

    /**
     * Empties the texts that updateAccessibilityDescription reads, so values bound for an earlier
     * range do not leak into the description of an empty cell.
     */
    private void clearSummaryViews(TextView summaryView, TextView summary2View, TextView unitView)
    {
        summaryView.setText("");
        summary2View.setText("");
        unitView.setText("");
    }

    /**
     * Builds the row's spoken description from texts already bound, so it must run after
     * bindCellReadings or clearSummaryViews for the same row. A visible summary gives name, value
     * and units, plus an abnormal note for non-insulin rows whose graph has out-of-range values;
     * otherwise insulin rows with units and blood glucose rows in trend mode get the
     * daily-or-trends text, and every other row gets the no-reading text.
     */
    private void updateAccessibilityDescription(View rowView, FlowsheetRowWithReadings row, boolean isTrendVisible)
    {
        TextView nameView = (TextView) rowView.findViewById(R.id.wp_flowsheet_detail_name);
        TextView summaryView = (TextView) rowView.findViewById(R.id.wp_flowsheet_detail_last_reading);
        TextView summary2View = (TextView) rowView.findViewById(R.id.wp_flowsheet_detail_last_reading2);
        GraphView graph = (GraphView) rowView.findViewById(R.id.wp_flowsheet_graph);
        String unitsString = ((TextView) rowView.findViewById(R.id.wp_flowsheet_detail_unit)).getText().toString();

        String name = nameView.getText().toString();
        String accessibilityText;
        if ((!StringUtil.isNullOrEmpty(summaryView.getText().toString()) ||
            !StringUtil.isNullOrEmpty(summary2View.getText().toString())) &&
            summaryView.getVisibility() != View.GONE)
        {
            // For a combined blood pressure row, texts such as "120" and "80" become one reading
            // string, which then goes into the summary text with the name and units.
            if (!StringUtil.isNullOrEmpty(summary2View.getText().toString())) // If there's a full second row, there's BP data shown
            {
                // Accessibility users need exposure to a BP reading as one reading with a combined
                // value so that it's presented correctly.
                String readingText = getString(R.string.wp_shared_bp_accessibility_text,
                        summaryView.getText().toString(), summary2View.getText().toString());
                accessibilityText = getString(R.string.wp_trackmyhealth_acc_row_summary, name, readingText, unitsString);
            }
            else // Show everything else as normal
            {
                String summary = summaryView.getText().toString();
                accessibilityText = getString(R.string.wp_trackmyhealth_acc_row_summary, name, summary, unitsString);
            }

            // Add abnormal value summary if appropriate
            boolean isInsulinRow = row instanceof FlowsheetInsulinRowWithReadings;
            if (graph.hasOutOfRangeValues() && !isInsulinRow)
            {
                String abnormalSummary = getString(R.string.wp_flowsheet_abnormal_summary_accessibility_text);
                accessibilityText = accessibilityText + "\n" + abnormalSummary;
            }
        }
        else
        {
            if (row instanceof FlowsheetInsulinRowWithReadings && !StringUtil.isNullOrEmpty(unitsString))
            {
                accessibilityText = getString(R.string.wp_flowsheet_summary_daily_or_trends_accessibility_text,
                        name, unitsString);
            }
            else if (FlowsheetDataType.toDataType(row.getDecimals()) == FlowsheetDataType.BLOOD_GLUCOSE
                    && isTrendVisible && !StringUtil.isNullOrEmpty(unitsString)) // If trend is selected, still give summary info
            {
                accessibilityText = getString(R.string.wp_flowsheet_summary_daily_or_trends_accessibility_text,
                        name, unitsString);
            }
            else
            {
                accessibilityText = getString(R.string.wp_trackmyhealth_acc_row_summary_no_reading, name);
            }
        }
        rowView.setContentDescription(accessibilityText);
    }

    /**
     * Rebinds everything from the stored readings at the saved range and marks the screen loaded,
     * so later range tab changes rebind directly.
     */
    private void refreshAll()
    {
        updateRange(null);
        loaded.set(true);
    }

    /**
     * A help listener exists only for blood glucose rows when the saved range is not DAY; the
     * icon, the reading area and the unit label then all open the same help text.
     */
    private void bindHelpIcon(final FlowsheetRowWithReadings row, ImageView helpIconView, View detailReading, TextView unitView)
    {
        // Show help icon / help text if BG row, and the selected range is not a day
        View.OnClickListener helpClickListener = null;
        if (FlowsheetDataType.toDataType(row.getDecimals()) == FlowsheetDataType.BLOOD_GLUCOSE)
        {
            int rangePosition = FlowsheetUtil.loadRangePosition(localeFlag);
            if (DayWeekMonthYear.get(rangePosition, localeFlag) != DayWeekMonthYear.DAY)
            {
                // Create help click handler
                helpClickListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AlertDialogs.showMessageAlert(getContext(), row.getDisplayName(), getString(R.string.wp_trackmyhealth_glucose_graph_help_text));
                    }
                };
            }
        }

        if (helpClickListener != null)
        {
            // Show and bind help icon
            helpIconView.setVisibility(View.VISIBLE);
            helpIconView.setOnClickListener(helpClickListener);

            // Also bind help icon handler to the unit view and larger reading view area
            detailReading.setOnClickListener(helpClickListener);
            unitView.setOnClickListener(helpClickListener);
        }
        else
        {
            // No help required, so hide the icon
            helpIconView.setVisibility(View.GONE);

            // Release the reading area and unit label so taps reach the row again
            detailReading.setOnClickListener(null);
            detailReading.setClickable(false);
            unitView.setOnClickListener(null);
            unitView.setClickable(false);
        }
    }

    /**
     * Fills the summary texts, unit label and out-of-range marker. The latest reading is index 0
     * of the row's readings, since readingsUpdate adds them newest first, or a placeholder showing
     * the dummy text when the row is empty.
     */
    private void bindCellReadings(FlowsheetRowWithReadings row, View outOfRange, TextView summaryView, View summary2DelimView, TextView summary2View, TextView unitView, GraphView graphView)
    {
        boolean outOfRangeVisible = false;

        FlowsheetReading latestReading = null;
        if (row.getReadingCount() == 0)
        {
            latestReading = new DummyReading(getString(R.string.wp_flowsheet_dummy_reading));
        }
        else
        {
            latestReading = row.getReadings().get(0);
        }
        outOfRangeVisible = latestReading.isAbnormal();

        if (row instanceof FlowsheetTwoRowsWithReadings)
        {
            FlowsheetReading latestReading2 = null;
            FlowsheetTwoRowsWithReadings row2 = (FlowsheetTwoRowsWithReadings)row;

            if (row2.getSecondReadingCount() == 0)
            {
                latestReading2 = new DummyReading(getString(R.string.wp_flowsheet_dummy_reading));
            }
            else
            {
                latestReading2 = row2.getSecondReadings().get(0);
            }
            outOfRangeVisible = outOfRangeVisible || latestReading2.isAbnormal();

            // Each half's latest time is compared, a placeholder counting as -1 so that any real
            // reading is newer. Only the newer half shows its value and the other shows the dummy
            // text; equal times show both. For example, systolic at 9:00 and diastolic at 8:00
            // show the systolic value and a dummy second value.
            long mostRecentTime1Millis = latestReading instanceof DummyReading ? -1 : latestReading.getInstantTaken().getTime(); // Time is -1 if dummy
            long mostRecentTime2Millis = latestReading2 instanceof DummyReading ? -1 : latestReading2.getInstantTaken().getTime();

            // Handle display for both rows together
            if (mostRecentTime1Millis >= mostRecentTime2Millis)
            {
                summaryView.setText(latestReading.formatValue(true, row.getRow().getDecimals()));
                summaryView.setTextColor(FlowsheetUtil.getTextColor(getContext(), latestReading.isAbnormal()));
            }
            else
            {
                summaryView.setText(R.string.wp_flowsheet_dummy_reading);
                summaryView.setTextColor(FlowsheetUtil.getBlackColor(getContext()));
            }

            if (mostRecentTime1Millis <= mostRecentTime2Millis)
            {
                summary2View.setText(latestReading2.formatValue(true, row2.getSecondRowDecimals()));
                summary2View.setTextColor(FlowsheetUtil.getTextColor(getContext(), latestReading2.isAbnormal()));
            }
            else
            {
                summary2View.setText(R.string.wp_flowsheet_dummy_reading);
                summary2View.setTextColor(FlowsheetUtil.getBlackColor(getContext()));
            }

            summaryView.setVisibility(View.VISIBLE);
            summary2DelimView.setVisibility(View.VISIBLE);
            summary2View.setVisibility(View.VISIBLE);
        }
        else // Handle display for only one row
        {
            // Hide the summary when the trend is shown or for insulin rows
            if (graphView.isTrendGraphShown() || row instanceof FlowsheetInsulinRowWithReadings)
            {
                summaryView.setVisibility(View.GONE);
                // The marker follows the summary, so a hidden summary also clears the abnormal
                // flag for this cell.
                outOfRangeVisible = false;
            }
            else
            {
                summaryView.setText(summarizeReadings(row));
                summaryView.setTextColor(FlowsheetUtil.getTextColor(getContext(), latestReading.isAbnormal()));
                summaryView.setVisibility(View.VISIBLE);
            }
            summary2DelimView.setVisibility(View.GONE);
            summary2View.setVisibility(View.GONE);
        }

        // Units come from the row subtitle, falling back to the second row's subtitle for combined
        // rows; with neither, the unit label is hidden.
        String unitsString = row.getSubtitle();
        if (StringUtil.isNullOrEmpty(unitsString) && row instanceof FlowsheetTwoRowsWithReadings)
        {
            unitsString = ((FlowsheetTwoRowsWithReadings) row).getSecondRowSubtitle();
        }

        if (!StringUtil.isNullOrEmpty(unitsString))
        {
            unitView.setText(unitsString);
            unitView.setVisibility(View.VISIBLE);
        }
        else
        {
            unitView.setVisibility(View.GONE);
        }

        if (outOfRangeVisible)
        {
            outOfRange.setVisibility(View.VISIBLE);
        }
        else
        {
            outOfRange.setVisibility(View.GONE);
        }
    }

    /**
     * With null, first refills the rows from all stored readings, refreshing the SessionStore
     * cache, then calls itself once with the saved range. With a range, readingsUpdate filters to
     * it, every row view is rebound, and a pending sign-in flag opens the links screen.
     */
    private void updateRange(DayWeekMonthYear range)
    {
        // Runs before either branch, so the null call does the full refill and the recursive call
        // does the range-filtered one.
        readingsUpdate(range);
        if (range == null)
        {
            int position = FlowsheetUtil.loadRangePosition(localeFlag);
            range = DayWeekMonthYear.get(position, localeFlag);
            updateRange(range);
        }
        else
        {
            // Rebind every row for the current range
            for (String rowId : readingRows.keySet())
            {
                // readingRows and rowViews share keys because buildRows fills both with the same
                // row ID.
                FlowsheetRowWithReadings row = readingRows.get(rowId);
                View rowView = rowViews.get(rowId);
                bindCell(rowView, row);
            }

            // Read into a local because startGoogleFitLinks clears the field.
            boolean tryGoogleFitSignIn = this.tryGoogleFitSignIn;
            if (tryGoogleFitSignIn)
            {
                startGoogleFitLinks(tryGoogleFitSignIn);
            }
        }
    }

    /**
     * Inflates a cell for each displayed row, under headers when the layout is split, and fills
     * readingRows and rowViews under the same IDs. Blood pressure halves, and bolus and basal
     * insulin halves, each become one combined row. The first build for an episode also appends
     * header placeholders and rows to the SessionStore's adjusted row list.
     */
    private void buildRows()
    {
        // Map each row ID to its row
        boolean hasAdjustedRows = !SessionStore.getAdjustedRows(flowsheet.getEpisodeId()).isEmpty();
        Map<String, FlowsheetRow> activeRows = new HashMap<>();
        for (FlowsheetRow activeRow : flowsheet.getRows())
        {
            activeRows.put(activeRow.getId(), activeRow);
        }

        // Now we can add the rows
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Each build inflates fresh views, so entries pointing at views from an earlier build are
        // dropped.
        rowViews.clear(); // Start from a clean slate
        for (FlowsheetRowGroup group : flowsheet.getDisplayRowGroups())
        {
            if (flowsheet.hasSplitLayout())
            {
                // Header
                String groupName;
                if (group.isUnassigned())
                {
                    groupName = getString(R.string.wp_flowsheet_naked_group);
                }
                else
                {
                    groupName = group.getName();
                }

                TextView groupHeaderLabel = (TextView) inflater.inflate(R.layout.wp_section_header_view_holder, detailContainer, false);
                groupHeaderLabel.setText(groupName);

                IPETheme theme = ContextProvider.getCurrentTheme();
                if (theme != null)
                {
                    groupHeaderLabel.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
                }
                detailContainer.addView(groupHeaderLabel);
                if (!hasAdjustedRows)
                {
                    // A placeholder row carrying the header text is appended at the header's
                    // position in the adjusted list.
                    SessionStore.addAdjustedRow(flowsheet.getEpisodeId(), new DummyRowWithReadings(groupName));
                }
            }

            // Child rows
            FlowsheetRowWithReadings systolic = null;
            FlowsheetRowWithReadings diastolic = null;
            FlowsheetRowWithReadings bolus = null;
            FlowsheetRowWithReadings basal = null;

            for (String rowId : group.getRowIds())
            {
                FlowsheetRowWithReadings row = new FlowsheetRowWithReadings(activeRows.get(rowId));
                // Neither half of a BP pair is added on its own; only the combined row is added,
                // once both halves have been seen in this group.
                if (flowsheet.hasRowPairInGroup() && (row.isSystolic() || row.isDiastolic()))
                {
                    // Pair the two blood pressure rows
                    if (row.isSystolic())
                    {
                        systolic = row;
                    }
                    else
                    {
                        diastolic = row;
                    }
                    if (systolic != null && diastolic != null)
                    {
                        // The combined row uses a fixed ID, and readingsUpdate looks it up by the
                        // same literal to route systolic and diastolic readings into it.
                        FlowsheetRowWithReadings combinedBpRow = new FlowsheetTwoRowsWithReadings(systolic, diastolic, "52885287", getString(R.string.wp_flowsheet_blood_pressure));
                        readingRows.put(combinedBpRow.getRowId(), combinedBpRow); // Put *this* row in the list, not systolic
                        View view = inflater.inflate(R.layout.wp_tmh_flowsheet_detail_cell, detailContainer, false);
                        rowViews.put(combinedBpRow.getRowId(), view);
                        detailContainer.addView(view);
                        if (!hasAdjustedRows)
                        {
                            SessionStore.addAdjustedRow(flowsheet.getEpisodeId(), combinedBpRow);
                        }
                    }
                }
                else if (flowsheet.hasSecondRowPairInGroup() && (row.isBolusInsulin() || row.isBasalInsulin()))
                {
                    // Check for two paired rows (e.g., Insulin Delivery)
                    if (row.isBolusInsulin())
                    {
                        bolus = row;
                    }
                    else
                    {
                        basal = row;
                    }
                    // The pair is built when the second half is seen, whichever order the two
                    // halves come in within the group.
                    if (bolus != null && basal != null)
                    {
                        // readingsUpdate looks the combined insulin row up under "insulin" to add
                        // bolus and basal readings and to set its time range.
                        FlowsheetRowWithReadings combinedInsulinRow = new FlowsheetInsulinRowWithReadings(bolus, basal, getString(R.string.wp_trackmyhealth_insulin_delivery), getString(R.string.wp_trackmyhealth_units));
                        readingRows.put(combinedInsulinRow.getRowId(), combinedInsulinRow);
                        View view = inflater.inflate(R.layout.wp_tmh_flowsheet_detail_cell, detailContainer, false);
                        rowViews.put(combinedInsulinRow.getRowId(), view);
                        detailContainer.addView(view);
                        if (!hasAdjustedRows)
                        {
                            SessionStore.addAdjustedRow(flowsheet.getEpisodeId(), combinedInsulinRow);
                        }
                    }
                }
                else
                {
                    // Hang on to this row
                    readingRows.put(row.getRowId(), row);
                    View view = inflater.inflate(R.layout.wp_tmh_flowsheet_detail_cell, detailContainer, false);
                    rowViews.put(row.getRowId(), view);
                    detailContainer.addView(view);

                    if (!hasAdjustedRows)
                    {
                        SessionStore.addAdjustedRow(flowsheet.getEpisodeId(), row);
                    }
                }
            }
        }

        // Add bottom spacing if any buttons are shown
        if (flowsheet.isActiveNotDeviceSynced() || hasGoogleFitInfo())
        {
            addBottomSpacer();
        }
    }

    /**
     * Only ever shows the buttons; hiding happens in onActivityResult while readings reload.
     */
    private void showAddButtons()
    {
        // Only display add readings button when active and non-device synced
        if (flowsheet.isActiveNotDeviceSynced())
        {
            addReadingsButton.setVisibility(View.VISIBLE);
        }
        if(hasGoogleFitInfo())
        {
            manageConnectionsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the message inside the graph area and hides the reading area, unit label and help icon
     * of the cell.
     */
    private void showEmptyCell(String emptyMessage, GraphView graphView, View emptyCell, TextView unitView, ImageView readingHelpIcon)
    {
        // Hide the unused layouts
        emptyCell.setVisibility(View.GONE);
        unitView.setVisibility(View.GONE);
        readingHelpIcon.setVisibility(View.GONE);

        graphView.showMessage(emptyMessage);
    }

    /**
     * DATA_DISPLAYED and EMPTY_NO_DATA_IN_RANGE open the row detail, EMPTY_TAP_TO_ADD_READINGS
     * opens add readings, and EMPTY_NO_DATA falls to default so a tap does nothing.
     */
    private void onRowClicked(FlowsheetRowWithReadings row, FlowsheetGraphDisplayType displayType)
    {
        // Only option is to navigate to the row detail, or opening the add readings screen
        switch(displayType)
        {
            case DATA_DISPLAYED:
            case EMPTY_NO_DATA_IN_RANGE:
                Intent intent = FlowsheetRowDetailActivity.createIntent(getContext(), flowsheet, row.getRowId());
                startActivityForResult(intent, REQUEST_ADD_READINGS);
                break;
            case EMPTY_TAP_TO_ADD_READINGS:
                launchAddReadings();
                break;
            default:
                break;
        }
    }

    /**
     * Adds an unfocusable blank view at the end of the list, tall enough for one or both bottom
     * buttons.
     */
    private void addBottomSpacer()
    {
        int spacerHeight;
        if (flowsheet.isActiveNotDeviceSynced() && hasGoogleFitInfo())
        {
            // Remove the vertical margins of the add readings button when both buttons are shown
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) addReadingsButton.getLayoutParams();
            lp.setMargins(lp.getMarginStart(), 0, lp.getMarginEnd(), 0);
            addReadingsButton.setLayoutParams(lp);

            // Make room for two buttons if they're both showing
            spacerHeight = getResources().getDimensionPixelSize(R.dimen.wp_room_for_two_bottom_buttons);
        }
        else
        {
            spacerHeight = getResources().getDimensionPixelSize(R.dimen.wp_room_for_bottom_button);
        }

        // Add some space below rows to ensure all always-present buttons don't cover any content
        TextView emptySpace = new TextView(getContext());
        emptySpace.setWidth(0);
        emptySpace.setHeight(spacerHeight);
        // Not focusable, so focus navigation passes over the spacer.
        emptySpace.setFocusable(false);
        emptySpace.setFocusableInTouchMode(false);
        detailContainer.addView(emptySpace);
    }

    /**
     * Binds a row and its readings to its cell view.
     */
    private void bindCell(View rowView, FlowsheetRowWithReadings row)
    {
        TextView nameView = (TextView) rowView.findViewById(R.id.wp_flowsheet_detail_name);
        View detailReading = (View) rowView.findViewById(R.id.wp_flowsheet_detail_reading);
        TextView summaryView = (TextView) rowView.findViewById(R.id.wp_flowsheet_detail_last_reading);
        View summary2DelimView = (View)rowView.findViewById(R.id.wp_flowsheet_detail_last_slash);
        TextView summary2View = (TextView)rowView.findViewById(R.id.wp_flowsheet_detail_last_reading2);
        TextView unitView = (TextView) rowView.findViewById(R.id.wp_flowsheet_detail_unit);
        GraphView graphView = (GraphView) rowView.findViewById(R.id.wp_flowsheet_graph);
        ImageView readingHelpIcon = (ImageView) rowView.findViewById(R.id.wp_flowsheet_help_text_icon);
        View summaryOutOfRangeView = rowView.findViewById(R.id.wp_flowsheet_detail_last_reading_abnormal);
        View detailOutOfRangeView = rowView.findViewById(R.id.wp_flowsheet_detail_abnormal);

        nameView.setText(row.getDisplayName());

        // Set up the views based on the state of the data
        FlowsheetGraphDisplayType graphDisplayType;
        // Cells are rebound on each range change, so the graph state is reset before new data or a
        // message is set.
        graphView.resetState();
        graphView.listener = this; // Subscribe to the trend toggle events.
        // Three cases: readings inside the range, readings only outside it, or none at all; the
        // last shows tap-to-add text only when isActiveNotDeviceSynced is true.
        if (hasReadings(row))
        {
            DayWeekMonthYear timeRange = DayWeekMonthYear.get(FlowsheetUtil.loadRangePosition(localeFlag), localeFlag);

            if (row.hasReadings())
            {
                // Standard flowsheet history display
                detailReading.setVisibility(View.VISIBLE);
                // For a YEAR range, rows with graph type code 2 are drawn as line graphs; every
                // other case uses the row's own graph type.
                if (timeRange == DayWeekMonthYear.YEAR && row.hasGraphTypeCode2())
                {
                    graphView.setData(row, timeRange, GraphView.GraphType.LINE);
                }
                else
                {
                    graphView.setData(row, timeRange, row.getGraphType());
                }

                bindCellReadings(row, summaryOutOfRangeView, summaryView, summary2DelimView, summary2View, unitView, graphView);
                graphDisplayType = FlowsheetGraphDisplayType.DATA_DISPLAYED;

                // Adding help text to glucose graph if necessary
                bindHelpIcon(row, readingHelpIcon, detailReading, unitView);
            }
            else // No readings in this range (filtered out)
            {
                clearSummaryViews(summaryView, summary2View, unitView);
                showEmptyCell(getString(R.string.wp_flowsheet_empty_reading), graphView, detailReading, unitView, readingHelpIcon);
                graphDisplayType = FlowsheetGraphDisplayType.EMPTY_NO_DATA_IN_RANGE;
            }
            // Checked after setData or showMessage, so it reflects the graph just bound.
            if (graphView.hasOutOfRangeValues() && !(row instanceof FlowsheetInsulinRowWithReadings))
            {
                detailOutOfRangeView.setVisibility(View.VISIBLE);
            }
            else
            {
                detailOutOfRangeView.setVisibility(View.GONE);
            }
        }
        else // No readings at all
        {
            detailOutOfRangeView.setVisibility(View.GONE);
            if (flowsheet.isActiveNotDeviceSynced())
            {
                showEmptyCell(getString(R.string.wp_flowsheet_empty_reading_tap_to_add), graphView, detailReading, unitView, readingHelpIcon);
                graphDisplayType = FlowsheetGraphDisplayType.EMPTY_TAP_TO_ADD_READINGS;
            }
            else
            {
                showEmptyCell(getString(R.string.wp_flowsheet_empty_reading_nontappable), graphView, detailReading, unitView, readingHelpIcon);
                graphDisplayType = FlowsheetGraphDisplayType.EMPTY_NO_DATA;
            }
        }

        // Runs after the texts are bound, because the description is built from them.
        updateAccessibilityDescription(rowView, row, graphView.isTrendGraphShown());
        // The display type chosen in this bind decides what a tap does until the next bind.
        final FlowsheetRowWithReadings finalRow = row;
        final FlowsheetGraphDisplayType finalDisplayType = graphDisplayType;
        rowView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onRowClicked(finalRow, finalDisplayType);
            }
        });

        // Gives the click action a custom spoken label for accessibility services.
        ViewCompat.setAccessibilityDelegate(rowView, new AccessibilityDelegateCompat()
        {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info)
            {
                super.onInitializeAccessibilityNodeInfo(host, info);

                CharSequence clickAction = host.getResources().getText(R.string.wp_trackmyhealth_acc_tap_for_details);
                info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLICK, clickAction));
            }
        });
    }

    /**
     * Only with sync info; confirming opens the links screen with sign-in requested, cancelling
     * does nothing.
     */
    private void checkGoogleFitConnection()
    {
        if (hasGoogleFitInfo())
        {
            FlowsheetUtil.showSyncPrompt(getContext(), googleFitClient, googleFitInfo, rowNames, new SyncPromptListener()
            {
                @Override
                public void onConfirm()
                {
                    startGoogleFitLinks(true);
                }

                @Override
                public void onCancel()
                {

                }
            });
        }
    }

    /**
     * Compares first, then increments: calls made with the counter at 0 through 4 return false,
     * and the sixth call, at 5, returns true.
     */
    private boolean hasExceededRetries()
    {
        return loadAttempts++ >= MAX_NUMBER_OF_RETRIES;
    }

    /**
     * Replaces the contents of to with copy() of each row of from under the same key, so the
     * target does not hold the live rows that readingsUpdate clears and refills.
     */
    private static void copyRows(Map<String, FlowsheetRowWithReadings> from, Map<String, FlowsheetRowWithReadings> to)
    {
        to.clear();
        for (Map.Entry<String, FlowsheetRowWithReadings> rowEntry : from.entrySet())
        {
            to.put(rowEntry.getKey(), rowEntry.getValue().copy());
        }
    }
    /**
     * Refills the rows with the stored readings that fall in the given range. A null range
     * uses all readings and also refreshes the cached copies in the SessionStore.
     *
     * @param range
     */
    private void readingsUpdate(final DayWeekMonthYear range)
    {
        // Step 1: Refresh
        for (FlowsheetRowWithReadings flowsheetRow : readingRows.values())
        {
            // Both halves of combined rows are emptied; every other row type only clears its first
            // list.
            flowsheetRow.clearReadings();
            if (flowsheetRow instanceof FlowsheetTwoRowsWithReadings)
            {
                FlowsheetTwoRowsWithReadings combinedBProw = (FlowsheetTwoRowsWithReadings) flowsheetRow;
                combinedBProw.clearSecondReadings();
            }
        }

        // Also record the last reading date per row in the SessionStore.
        Map<String, Date> rowLastTaken = SessionStore.getLastReadings(flowsheet.getEpisodeId());
        // A full pass rebuilds the last-taken map from scratch; a range pass only adds rows that
        // are not yet listed.
        if (range == null)
        {
            rowLastTaken.clear();
        }

        boolean haveBP = flowsheet.hasRowPairInGroup();
        boolean isInsulinFlowsheet = flowsheet.hasSecondRowPairInGroup();

        // With no stored list the rows stay empty, as they were just cleared.
        List<FlowsheetReading> readings = SessionStore.getFlowsheetReadings(flowsheet.getEpisodeId());
        if (readings == null)
        {
            return;
        }

        // Start with the latest reading and stop at the first reading outside of the range.
        for (int index = readings.size() - 1; index >= 0; --index)
        {
            FlowsheetReading reading =  readings.get(index);

            // The list is oldest first, so the first reading before the range start ends the walk;
            // for a WEEK range the loop stops at the first reading older than that week's start
            // date.
            if (range != null && reading.getInstantTaken().before(range.getStartDate()))
            {
                break;
            }

            if (haveBP && reading.isSystolic())
            {
                // Systolic readings go to the combined row's first list, diastolic readings to its
                // second.
                FlowsheetRowWithReadings combinedBProw = readingRows.get("52885287");
                combinedBProw.addReading(reading);
            }
            else if (haveBP && reading.isDiastolic())
            {
                FlowsheetTwoRowsWithReadings combinedBProw = (FlowsheetTwoRowsWithReadings)readingRows.get("52885287");
                combinedBProw.addSecondReading(reading);
            }
            else if (isInsulinFlowsheet && (reading.isBolusInsulin() || reading.isBasalInsulin()))
            {

                FlowsheetRowWithReadings rwr = readingRows.get("insulin");
                rwr.addReading(reading);
            }
            else
            {
                // Any other reading goes to the row whose ID matches the reading's own row ID.
                FlowsheetRowWithReadings flowsheetRow = readingRows.get(reading.getRowId());
                flowsheetRow.addReading(reading);
            }

            // Walking newest first, the first reading seen for a row ID is its latest, so only
            // that one is recorded; the key is the reading's own row ID, not the combined row's.
            if (!rowLastTaken.containsKey(reading.getRowId()))
            {
                Date lastTaken = reading.getInstantTaken();
                rowLastTaken.put(reading.getRowId(), lastTaken);
            }
        }

        // Only the full pass refreshes the cache, so hasReadings sees every reading whatever range
        // is selected.
        if (range == null)
        {
             // Cache a copy of the full rows in the SessionStore
             Map<String, FlowsheetRowWithReadings> cachedRows = SessionStore.getFullReadingsMap(flowsheet.getEpisodeId());
             copyRows(readingRows, cachedRows);
        }

        if (flowsheet.hasSecondRowPairInGroup())
        {
            // The insulin row receives the range, which is null on the full pass.
            FlowsheetInsulinRowWithReadings insulinRow = (FlowsheetInsulinRowWithReadings) readingRows.get("insulin");
            insulinRow.setTimeRange(range);
        }
    }

    /**
     * For rows with graph type code 2, sums the readings taken at the same time as the latest one
     * and formats the sum to the row's decimals: readings of 3 and 2 at 8:00 followed by 4 at 7:00
     * give 5. Other rows format only the latest reading.
     */
    private String summarizeReadings(FlowsheetRowWithReadings row)
    {
        String graphSummary = "";
        if (row.hasGraphTypeCode2())
        {
            double summaryNumber = 0;
            Date lastReading = null;
            for (FlowsheetReading reading : row.getReadings())
            {
                Date readingDate = reading.getInstantTaken();
                if (lastReading == null || DateUtil.isSameTime(lastReading, readingDate))
                {
                    // Add to the total if this is the last reading, or if it's the same time
                    summaryNumber += reading.getNumericValue();
                    lastReading = readingDate;
                }
                else
                {
                    // Stop adding when we hit a non-matching reading time
                    graphSummary = SessionUtil.formatNumber(summaryNumber, row.getRow().getDecimals());
                    break;
                }
            }
            graphSummary = SessionUtil.formatNumber(summaryNumber, row.getRow().getDecimals());
        }
        else
        {
            graphSummary = ((FlowsheetReading) row.getReadings().get(0)).formatValue(true, row.getRow().getDecimals());
        }
        return graphSummary;
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The lookup maps, sign-in flag and sync client are restored only when sync info is
        // present; empty maps leave the fields empty.
        Bundle args = getArguments();
        if (args != null)
        {
            flowsheet = args.getParcelable(EXTRA_FLOWSHEET);
            googleFitInfo = args.getParcelable(EXTRA_GOOGLE_FIT_INFO);
            if (googleFitInfo != null)
            {
                HashMap<Integer, String> rowNamesExtra = (HashMap<Integer, String>) args.getSerializable(EXTRA_ROW_NAMES);
                if ((rowNamesExtra != null) && !rowNamesExtra.isEmpty())
                {
                    rowNames.clear();
                    rowNames.putAll(rowNamesExtra);
                }
                HashMap<Integer, Integer> decimalPlacesExtra = (HashMap<Integer, Integer>) args.getSerializable(EXTRA_DECIMAL);
                if ((decimalPlacesExtra != null) && !decimalPlacesExtra.isEmpty())
                {
                    decimalPlaces.clear();
                    decimalPlaces.putAll(decimalPlacesExtra);
                }
                HashMap<Integer, String> unitsExtra = (HashMap<Integer, String>) args.getSerializable(EXTRA_UNIT);
                if ((unitsExtra != null) && !unitsExtra.isEmpty())
                {
                    units.clear();
                    units.putAll(unitsExtra);
                }
                tryGoogleFitSignIn = args.getBoolean(EXTRA_TRY_SIGN_IN_GOOGLE_FIT, false);

                googleFitClient = new SyncJobScheduler(getContext());
            }
        }

        // Captured before launchAddReadings can change the default, so restoreOrientation has the
        // value to put back.
        defaultLocale = Locale.getDefault();
        localeFlag = com.brivitra.patientengagement.core.utilities.LocaleUtil.isRightToLeft(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.wp_tmh_flowsheet_detail_fragment, container, false);

        detailRoot = v.findViewById(R.id.wp_flowsheet_detail_root);

        scrollView = (NestedScrollView) v.findViewById(R.id.wp_flowsheet_detail_scroll_view);
        detailContainer = (LinearLayout) v.findViewById(R.id.wp_flowsheet_detail_view);
        loadingDialog = v.findViewById(R.id.wp_loading_dialog);

        addReadingsButton = (CoreButton) v.findViewById(R.id.wp_add_readings);
        // The add button gets a click handler only when isActiveNotDeviceSynced is true, the same
        // condition under which showAddButtons shows it.
        if (flowsheet.isActiveNotDeviceSynced())
        {
            addReadingsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    launchAddReadings();
                }
            });
            addReadingsButton.setScrollView(scrollView);
        }
        // The description is set whether or not the button ends up visible.
        String addButtonAccessibilityText = getString(R.string.wp_trackmyhealth_acc_add_readings_btn, flowsheet.getName());
        addReadingsButton.setContentDescription(addButtonAccessibilityText);

        manageConnectionsButton = (CoreButton) v.findViewById(R.id.wp_manage_connections);
        if (hasGoogleFitInfo())
        {
            manageConnectionsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    startGoogleFitLinks(tryGoogleFitSignIn);
                }
            });
            manageConnectionsButton.setScrollView(scrollView);
            manageConnectionsButton.setText(FlowsheetUtil.getConnectButtonText(googleFitClient, googleFitInfo));
        }

        // Attached while the view is created, so the range selector is present before
        // onViewCreated builds and binds rows.
        attachDayWeekMonthYearFragment();

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null)
        {
            v.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Rows are built first because readingsUpdate routes readings into readingRows by ID and
        // bindCell needs the inflated views.
        buildRows();

        // Show the contents if we already have readings, otherwise, load the readings
        if (SessionStore.getFlowsheetReadings(flowsheet.getEpisodeId()) == null)
        {
            loadReadings(DateUtil.getDefaultStartDate(), DateUtil.getDefaultEndDate(new Date()));
        }
        else
        {
            showContent();
        }
    }

    /**
     * Undoes launchAddReadings: orientation goes back to sensor control and the default locale
     * back to the one saved in onCreate.
     */
    public void restoreOrientation()
    {
        if (DeviceUtil.supportsOrientationLock(getContext()))
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        Locale.setDefault(defaultLocale);
    }

    public void showDateFilter(Date selectedDate)
    {
        // Passes this fragment, the flowsheet and the chosen date to the helper that starts the
        // add reading activity.
        FlowsheetUtil.startAddReadingActivity(this, flowsheet, selectedDate);
    }

    public void onDayWeekMonthYearChanged(DayWeekMonthYear dayWeekMonthYear)
    {
        // The position is saved even before loading finishes; refreshAll reads it later, so an
        // early tab change is still applied.
        FlowsheetUtil.saveRangePosition(dayWeekMonthYear.getPosition(localeFlag));

        if (!loaded.get()) {
            return;
        }

        updateRange(dayWeekMonthYear);
    }

    /**
     * Graph callback: rebinds the summary texts, marker and accessibility text for that row only,
     * leaving the graph as drawn; IDs missing from either map are ignored.
     */
    @Override
    public void onTrendChanged(boolean isShowingTrend, String rowId)
    {
        // Get the view we need to update
        View rowView = rowViews.get(rowId);
        FlowsheetRowWithReadings row = readingRows.get(rowId);

        if (rowView == null || row == null)
        {
            return;
        }

        TextView summaryView = (TextView) rowView.findViewById(R.id.wp_flowsheet_detail_last_reading);
        View summary2DelimView = (View)rowView.findViewById(R.id.wp_flowsheet_detail_last_slash);
        TextView summary2View = (TextView)rowView.findViewById(R.id.wp_flowsheet_detail_last_reading2);
        TextView unitView = (TextView) rowView.findViewById(R.id.wp_flowsheet_detail_unit);
        GraphView graphView = (GraphView) rowView.findViewById(R.id.wp_flowsheet_graph);

        View summaryOutOfRangeView = rowView.findViewById(R.id.wp_flowsheet_detail_last_reading_abnormal);

        // Update the binding for the summary text fields / out of range marker because it can be
        // hidden when the trend changes.
        bindCellReadings(row, summaryOutOfRangeView, summaryView, summary2DelimView, summary2View, unitView, graphView);

        // Update the accessibility information as well
        updateAccessibilityDescription(rowView, row, isShowingTrend);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_READINGS)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Reselects the saved tab before refreshAll, so the selector and the rebound rows
                // agree on the range.
                if (dayWeekMonthYearFragment != null && dayWeekMonthYearFragment.isAdded())
                {
                    int position = FlowsheetUtil.loadRangePosition(localeFlag);
                    dayWeekMonthYearFragment.selectTab(position);
                }

                refreshAll();
            }
        }
        else if (requestCode == REQUEST_GOOGLE_FIT_LINKS)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Update flags based on the result
                boolean reloadReadings = data.getBooleanExtra("epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_RELOAD_READINGS", false);
                ArrayList devices = data.getParcelableArrayListExtra("epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_OTHER_CONNECTIONS");
                if (devices != null)
                {
                    googleFitInfo.setDevices(devices);
                }
                // A positive status marks both device and patient linked, a negative one marks
                // both unlinked, and 0 leaves them unchanged.
                int connectionStatusInt = data.getIntExtra("epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_CONNECTION_STATUS", 0);
                if(connectionStatusInt != 0)
                {
                    googleFitInfo.getLinkInformation().setDeviceLinked((connectionStatusInt > 0));
                    googleFitInfo.getLinkInformation().setPatientLinked((connectionStatusInt > 0));
                }

                // Show the connect / disconnect button based on the new state
                manageConnectionsButton.setVisibility(View.GONE);
                manageConnectionsButton.setText(FlowsheetUtil.getConnectButtonText(googleFitClient, googleFitInfo));
                // While readings reload the button stays hidden; showContent shows it again once
                // the new readings arrive.
                if (!reloadReadings)
                {
                    manageConnectionsButton.setVisibility(View.VISIBLE);
                }

                if (reloadReadings)
                {
                    // Leave in loading state
                    detailRoot.setVisibility(View.INVISIBLE); // Must set to invisible to make the loading dialog display
                    addReadingsButton.setVisibility(View.GONE);
                    loadingDialog.setVisibility(View.VISIBLE);

                    // Start the loading process
                    loadReadings(DateUtil.getDefaultStartDate(), DateUtil.getDefaultEndDate(new Date()));
                }
            }
        }
    }
}
