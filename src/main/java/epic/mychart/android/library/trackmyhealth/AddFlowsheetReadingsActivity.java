/*
 * Hosts an AddFlowsheetReadingsFragment that adds, edits or only shows the readings of a
 * flowsheet, and passes picker, back-button and update events between the user and that fragment.
 * onCreate reads the flowsheet, date, readings map and read-only flag from the intent extras, plus
 * an optional id query parameter. initActionBarIcon, reached through initialize, needs those
 * fields to be set already, because it picks both the title and the fragment mode from them. After
 * a full or partial update, the activity broadcasts a refresh, returns RESULT_OK and finishes.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.TimePickerFragment;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Activity used for adding readings to a flowsheet.
 */
public class AddFlowsheetReadingsActivity extends TitledMyChartActivity implements DatePickerFragment.DatePickerListener, TimePickerFragment.TimePickerListener, AddFlowsheetReadingsFragment.AddReadingsListener {
    /**
     * Each key is prefixed with the class and field name so it cannot collide with other extras in
     * the same intent.
     */
    private static final String EXTRA_FLOWSHEET = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsActivity#EXTRA_FLOWSHEET";
    private static final String EXTRA_DATE = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsActivity#EXTRA_DATE";
    private static final String EXTRA_ROW_ID_READING_MAP = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsActivity#EXTRA_ROW_ID_READING_MAP";
    private static final String EXTRA_ROW_READONLY = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsActivity#EXTRA_ROW_READONLY";

    private Flowsheet flowsheet;
    /**
     * Read with -1 as the default, so an add intent, which carries no date, leaves this
     * non-positive and createReadingsFragment falls through to the flowsheet-only mode.
     */
    private long dateMillis;
    /**
     * Null when the edit intent got a null or empty map, because createEditIntent omits the extra
     * in that case.
     */
    private HashMap<String, FlowsheetReading> readingsByRowId;
    private boolean readOnly;
    private String recordId;
    private boolean hasRecordId = false;

    /**
     * Null until initActionBarIcon runs, so every callback checks for null and for isAdded before
     * forwarding.
     */
    private AddFlowsheetReadingsFragment readingsFragment;

    /**
     * Creates an intent to edit existing readings of a flowsheet.
     *
     * @param context         The context of the application.
     * @param flowsheet       The flowsheet to which the readings are connected.
     * @param date            The date of the readings to edit.
     * @param readingsByRowId Map of readings indexed by flowsheet row ID.
     * @param readOnly        Whether the readings should be uneditable.
     * @return An intent for editing readings.
     */
    public static Intent createEditIntent(Context context, Flowsheet flowsheet, Date date, HashMap<String, FlowsheetReading> readingsByRowId, boolean readOnly) {
        Intent intent = new Intent(context, AddFlowsheetReadingsActivity.class);

        intent.putExtra(EXTRA_FLOWSHEET, flowsheet);
        intent.putExtra(EXTRA_DATE, date.getTime());
        // Leaving out an empty map makes the activity see null later, so initActionBarIcon shows
        // the add title rather than the edit title.
        if (readingsByRowId != null && !readingsByRowId.isEmpty()) {
            intent.putExtra(EXTRA_ROW_ID_READING_MAP, readingsByRowId);
        }
        intent.putExtra(EXTRA_ROW_READONLY, readOnly);


        return intent;
    }

    /**
     * Creates an intent to add new reading for a flowsheet.
     *
     * @param context   The context of the application.
     * @param flowsheet The flowsheet to which the readings are connected.
     * @return An intent for adding readings.
     */
    public static Intent createAddIntent(Context context, Flowsheet flowsheet) {
        Intent intent = new Intent(context, AddFlowsheetReadingsActivity.class);

        intent.putExtra(EXTRA_FLOWSHEET, flowsheet);

        return intent;
    }

    /**
     * Picks the fragment mode in priority order: a record id from the query parameters first, then
     * a positive date from an edit intent, and otherwise an empty form for the flowsheet. For
     * example, an add intent whose queryparameters hold id=42 opens the episode mode even though
     * dateMillis is -1.
     */
    private AddFlowsheetReadingsFragment createReadingsFragment() {
        if (hasRecordId) {
            return AddFlowsheetReadingsFragment.newInstanceForEpisode(recordId);

        } else if (dateMillis > 0) {
            return AddFlowsheetReadingsFragment.newInstance(flowsheet, new Date(dateMillis), readingsByRowId, readOnly);
        }
        return AddFlowsheetReadingsFragment.newInstanceForFlowsheet(flowsheet);
    }

    private void sendRefreshBroadcast() {
        // LocalBroadcastManager delivers this only to receivers registered inside this app
        // process.
        Intent intent = new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    @Override
    public boolean onTimeSet(TimePickerFragment timePickerFragment, int hourOfDay, int minute) {
        // A negative hour or minute is ignored, but the method returns true in every case.
        if (hourOfDay >= 0 && minute >= 0) {
            if (readingsFragment != null && readingsFragment.isAdded()) {
                readingsFragment.onTimeSet(hourOfDay, minute);
            }
        }
        return true;
    }

    @Override
    public boolean onDateSet(DatePickerFragment datePickerFragment, int year, int month, int dayOfMonth) {
        // Month is zero-based, as Calendar.set expects, so 0 is accepted while year and day must
        // be positive. The hour and minute fields keep the current time, because getInstance
        // starts from now.
        if (year > 0 && month >= 0 && dayOfMonth > 0) {
            if (readingsFragment != null && readingsFragment.isAdded()) {
                Calendar calendar = Calendar.getInstance(LocaleUtil.getLocale());
                calendar.set(year, month, dayOfMonth);
                readingsFragment.onDateSelected(calendar.getTime());
            }
        }
        return true;
    }

    @Override
    public void onCancelled() {
        if (readingsFragment != null && readingsFragment.isAdded()) {
            readingsFragment.restoreLocale();
        }
    }

    @Override
    public void onDismissed(boolean isFragmentInTabletMode) {
        if (readingsFragment != null && readingsFragment.isAdded()) {
            readingsFragment.onPickerClosed(isFragmentInTabletMode);
        }
    }

    @Override
    public void onBackPressed() {

        // Only a fragment with pending changes brings up the save-or-discard dialog; otherwise
        // back navigation goes ahead at once.
        if (readingsFragment != null && readingsFragment.isAdded() && readingsFragment.hasPendingChanges()) {
            AlertDialogs.YesNoListener yesNoListener = new AlertDialogs.YesNoListener() {
                @Override
                public void onNegativeClick(DialogInterface dialog, int which) {
                    // Calls the base back handling directly, which skips the pending-changes check
                    // in this override so the dialog is not shown again.
                    AddFlowsheetReadingsActivity.super.onBackPressed();
                }

                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {
                    // Saving does not close the activity here; in this class only
                    // onReadingsUpdated and onPartialUpdateDismissed finish it.
                    readingsFragment.onSaveClicked();
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            };
            AlertDialogs.showYesNoFromResources(this, 0, R.string.wp_flowsheet_unsaved_changes,
                    R.string.wp_flowsheet_unsaved_changes_save, R.string.wp_flowsheet_unsaved_changes_discard,
                    yesNoListener);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * A failed update leaves the activity open and sets no result.
     */
    @Override
    public void onUpdateFailed() {

    }

    @Override
    public void onReadingsUpdated() {
        sendRefreshBroadcast();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * A partial update is reported just like a full one: a refresh broadcast, then RESULT_OK.
     */
    @Override
    public void onPartialUpdateDismissed() {
        sendRefreshBroadcast();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DeviceUtil.shouldLockPortrait(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();
        flowsheet = intent.getParcelableExtra(EXTRA_FLOWSHEET);
        dateMillis = intent.getLongExtra(EXTRA_DATE, -1);
        // The unchecked cast expects the HashMap written by createEditIntent; the result is null
        // when that extra was left out.
        readingsByRowId = (HashMap<String, FlowsheetReading>) intent.getSerializableExtra(EXTRA_ROW_ID_READING_MAP);
        readOnly = intent.getBooleanExtra(EXTRA_ROW_READONLY, false);

        // Neither create method here sets queryparameters. When they are present, the last
        // parameter named id, matched without regard to case, wins, and hasRecordId is set only if
        // its value is non-empty.
        ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
        if (parameters != null && !parameters.isEmpty()) {
            for (Parameter parameter : parameters) {
                if (parameter.getName().equalsIgnoreCase("id")) {
                    recordId = parameter.getValue();
                }
            }
            if (recordId != null && !recordId.isEmpty()) {
                hasRecordId = true;
            }
        }
    }

    protected void initActionBarIcon() {
        int title;
        // readOnly affects the title only when readings exist; with no readings the add title is
        // always shown.
        boolean hasReadings = readingsByRowId != null && !readingsByRowId.isEmpty();

        if (hasReadings) {
            title = readOnly ? R.string.wp_flowsheet_edit_readings_title_readonly : R.string.wp_flowsheet_edit_readings_title;
        } else {
            title = R.string.wp_flowsheet_add_readings_title;
        }

        setTitle(title);

        FragmentManager fm = getSupportFragmentManager();
        // A fragment already in the container, such as one the fragment manager restored after
        // recreation, is reused instead of adding a second one.
        readingsFragment = (AddFlowsheetReadingsFragment) fm.findFragmentById(R.id.wp_general_fragment_container);
        if (readingsFragment == null) {
            readingsFragment = createReadingsFragment();
        }

        if (!readingsFragment.isAdded()) {
            fm.beginTransaction()
                    .add(R.id.wp_general_fragment_container, readingsFragment)
                    .commit();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected void initialize() {
        initActionBarIcon();
    }

    /**
     * The activity itself saves, retains and loads nothing and reports no content or data, so
     * these base-class hooks return fixed values or do nothing.
     */
    @Override
    protected boolean handleRetainedState(Object stateObject) {
        return false;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected void showContent() {

    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected boolean hasData() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the fragment only when the activity is finishing keeps it in place across
        // ordinary pauses and configuration changes.
        if (isFinishing() && readingsFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(readingsFragment)
                    .commit();
        }
    }

    @Override
    protected void showUnavailable() {
    }

    @Override
    protected void loadData() {
    }
}
