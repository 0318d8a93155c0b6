package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.googlefit.GoogleFitInfo;
import epic.mychart.android.library.googlefit.GoogleFitLinksFragment;
import epic.mychart.android.library.googlefit.SyncJobScheduler;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * FlowsheetUtil class
 * A util class to hold utility functions for the flowsheet.
 */
public class FlowsheetUtil {
    /**
     * Shows the alert dialog telling the user about new Google Fit rows that need synced. Only
     * shows the dialog if the user has already completed the linking process, and has not set
     * those rows as disabled.
     */
    static void showSyncPrompt(@NonNull final Context context, @NonNull final SyncJobScheduler googleFitHelper,
                               @NonNull final GoogleFitInfo googleFitInfo, @NonNull final Map<Integer, String> rowNames,
                               @NonNull final SyncPromptListener syncPromptListener) {
        if (!googleFitHelper.isConfiguredForCurrentUser()) {
            //no need to check if user hasn't been configured before
            return;
        }

        // Rows already recorded as enabled or disabled on this device are not new, so they are
        // never offered in the prompt again.
        int[] enabledRows = googleFitHelper.getEnabledRows();
        int[] disabledRows = googleFitHelper.getDisabledRows();

        final Set<String> newRowNames = new HashSet<>();
        final Set<Integer> rowsToDisable = new HashSet<>();

        // Only rows the server marks as enabled are checked. A row is "new" when neither the
        // scheduler's lists nor the stored disabled set mention it.
        for (int rowId : googleFitInfo.getEnabledRows()) {
            if (!isKnownRow(rowId, enabledRows, disabledRows)) {
                // If the row id has no entry in rowNames, a null name is added here. Duplicate
                // names, such as systolic and diastolic both shown as blood pressure, collapse to
                // one entry in the set.
                newRowNames.add(rowNames.get(rowId));
                // These ids are remembered here so a "No" answer can mark exactly these rows
                // disabled. That keeps them from being prompted again.
                rowsToDisable.add(rowId);
            }
        }

        if (!newRowNames.isEmpty()) {
            //show dialog
            String appName = MyChartManager.getApplicationName(context);
            String actionPhrase = context.getString(R.string.wp_track_my_health_manage_connections);

            // The dialog is made non-cancelable below, so the user must answer Yes or No. Without
            // that, a dismissal would leave the new rows neither confirmed nor disabled, and the
            // prompt would show again next time.
            AlertDialogs.showYesNoAlert(context, "",
                    context.getString(R.string.wp_google_fit_new_rows_available_to_sync,
                            joinWithSeparator(context, newRowNames), appName, actionPhrase),
                    context.getString(R.string.wp_google_fit_new_rows_available_to_sync_positive),
                    context.getString(R.string.wp_google_fit_new_rows_available_to_sync_negative),
                    new AlertDialogs.YesNoListener() {
                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            syncPromptListener.onConfirm();
                        }

                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which) {
                            // The rows are added to the disabled set already stored, not written
                            // over it. This keeps rows disabled in earlier prompts.
                            Set disabledRows = GoogleFitLinksFragment.loadDisabledRows();
                            disabledRows.addAll(rowsToDisable);
                            GoogleFitLinksFragment.saveDisabledRows(disabledRows);
                            syncPromptListener.onCancel();
                        }

                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    })
                    .setCancelable(false);
        }
    }

    /**
     * Returns true if the given rowId exists in the array of enabled rows, disabled rows, or
     * disabled rows according to {@link GoogleFitLinksFragment}.
     */
    private static boolean isKnownRow(int rowId, int[] enabledRows, int[] disabledRows) {
        // A null or empty array from the scheduler is treated as "no entries", not as an error.
        if (enabledRows != null && enabledRows.length > 0) {
            for (int loopRowId : enabledRows) {
                if (loopRowId == rowId) {
                    return true;
                }
            }
        }
        if (disabledRows != null && disabledRows.length > 0) {
            for (int loopRowId : disabledRows) {
                if (loopRowId == rowId) {
                    return true;
                }
            }
        }

        // This is the third source, the stored disabled rows saved by a "No" answer in
        // showSyncPrompt. The loop casts each element to Integer.
        Set disabledFitRows = GoogleFitLinksFragment.loadDisabledRows();
        for (Object row : disabledFitRows) {
            if (((Integer) row).intValue() == rowId) {  //if we match the row ID
                return true;
            }
        }

        return false;
    }

    /**
     * Fetches the negative text color
     *
     * @param context Context.
     * @return Returns negative text color.
     */
    static int getNegativeTextColor(Context context) {
        return ServiceLocator.getServer().getTheme().getBrandedColor(context, IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR);
    }

    /**
     * Fetches the black color
     *
     * @param context Application context.
     * @return Returns black color.
     */
    static int getBlackColor(Context context) {
        return ColorUtil2.getColor(context, R.color.wp_Black);
    }

    /**
     * Fetches the normal color
     *
     * @param context Application context.
     * @return Returns normal color.
     */
    static int getNormalColor(Context context) {
        return ColorUtil2.getColor(context, R.color.wp_tmh_normal);
    }

    /**
     * Fetches the text color for a value.
     *
     * @param context Context.
     * @param isNegative Whether the negative text color is wanted.
     * @return Returns negative text color if requested, black color otherwise.
     */
    static int getTextColor(Context context, boolean isNegative) {
        return isNegative ? getNegativeTextColor(context) : getBlackColor(context);
    }

    /**
     * Returns the double representation of the string value or the default value, -1.
     *
     * @param value The value to be parsed, represented by a string.
     * @return The double representation of the string value or the default value, -1.
     */
    static double parseDoubleOrDefault(String value) {
        try {
            // This returns -1 for text that is not a number, so a real reading of -1 looks the
            // same as a parse failure.
            return Double.valueOf(value);
        } catch (NumberFormatException ignore) { }

        return -1;
    }

    /**
     * Returns the integer representation of the string value or the default value, -1.
     *
     * @param value The value to be parsed, represented by a string.
     * @return The integer representation of the string value or the default value, -1.
     */
    static int parseIntOrDefault(String value) {
        try {
            // Decimal text such as "1.5" fails Integer parsing and gives -1.
            return Integer.valueOf(value);
        } catch (NumberFormatException ignore) { }

        return -1;
    }

    /**
     * Returns the string resource ID to use for the Google Fit button title
     *
     * @param googleFitHelper The {@link SyncJobScheduler} being used for Google Fit linkages.
     * @param googleFitInfo The {@link GoogleFitInfo} containing linkage information for the current user.
     */
    static int getConnectButtonText(@NonNull SyncJobScheduler googleFitHelper, @NonNull GoogleFitInfo googleFitInfo) {
        boolean isConfiguredForCurrentUser = googleFitHelper.isConfiguredForCurrentUser();
        boolean userHasPhone = !googleFitInfo.getDevices().isEmpty();

        // An existing link on this device, or any other linked device, means there is something to
        // manage. Otherwise the button offers a first connection.
        return (isConfiguredForCurrentUser || userHasPhone)
                ? R.string.wp_track_my_health_manage_connections
                : R.string.wp_connect_to_google_fit;
    }

    static Date getLatestDate(Flowsheet flowsheet, String rowId) {
        // This returns null when no last-reading map is cached for the episode, or when the map
        // has no entry for rowId.
        Map<String, Date> lastDateMap = ServiceLocator.getLastReadings(flowsheet.getEpisodeId());
        if (lastDateMap == null)
            return null;

        return lastDateMap.get(rowId);
    }

    /** @return A set of all the dates (or date/time in the case flowsheet is not in DAY mode) for which
     *          the flowsheet as readings. Blank readings are not included in which times/days have readings.
     */
    private static Set<Long> getReadingTimestamps(Flowsheet flowsheet) {
        List<FlowsheetReading> flowsheetReadingsList = ServiceLocator.getFlowsheetReadings(flowsheet.getEpisodeId());
        if (flowsheetReadingsList == null) {
            // Null means the readings are not loaded, which is different from an empty set meaning
            // no readings. isDateMissing depends on this difference.
            return null;
        }
        boolean isDayEntryMode = flowsheet.isDayEntryMode();
        Set<Long> readingTimestamps = new HashSet<>();

        for (FlowsheetReading reading : flowsheetReadingsList) {
            //Only care about times/dates that have actual readings
            if (!reading.isEditable()) {
                //Puts the date in the right format and adds date to the set
                Date takenInstant = reading.getInstantTaken();
                Calendar cal = Calendar.getInstance(LocaleUtil.getLocale());
                cal.setTime(takenInstant);
                int year = cal.get(Calendar.YEAR);
                int monthOfYear = cal.get(Calendar.MONTH);
                int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                // In day entry mode the key has day precision, so all readings on one day share a
                // key. Otherwise the key is precise to the minute, and seconds are dropped.
                if (isDayEntryMode) {
                    // The int day key is widened to long so both modes can share one Set<Long>.
                    // isDateMissing must widen the same way, or contains() would compare an
                    // Integer against Longs and always be false.
                    readingTimestamps.add((long) DateUtil.getDateKey(year, monthOfYear, dayOfMonth));
                } else {
                    int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
                    int minute = cal.get(Calendar.MINUTE);
                    readingTimestamps.add(DateUtil.getDateTimeKey(year, monthOfYear, dayOfMonth, hourOfDay, minute));
                }
            }
        }
        return readingTimestamps;
    }

    static boolean isDateMissing(Flowsheet flowsheetToEdit, Date currDate) {
        Calendar cal = Calendar.getInstance(LocaleUtil.getLocale());
        cal.setTime(currDate);
        int year = cal.get(Calendar.YEAR);
        int monthOfYear = cal.get(Calendar.MONTH);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

        Set<Long> readingTimestamps = getReadingTimestamps(flowsheetToEdit);
        if (readingTimestamps == null) {
            //We're not sure if we have actual readings recorded, so the date is not treated as missing
            return false;
        }

        // The key must be built at the same precision as getReadingTimestamps, or a lookup can
        // never match.
        if (flowsheetToEdit.isDayEntryMode()){
            int currDateFormatted = DateUtil.getDateKey(year, monthOfYear, dayOfMonth);
            return !readingTimestamps.contains((long) currDateFormatted);
        }

        int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        long currDateFormatted = DateUtil.getDateTimeKey(year, monthOfYear, dayOfMonth, hourOfDay, minute);
        return !readingTimestamps.contains(currDateFormatted);
    }

    static HashMap<String, FlowsheetReading> getReadingsForDate(Flowsheet flowsheet, Date currDateTime) {
        boolean isDayEntryMode = flowsheet.isDayEntryMode();
        HashMap<String, FlowsheetReading> formerReadingMap = new HashMap<>();
        List<FlowsheetReading> flowsheetReadings = ServiceLocator.getFlowsheetReadings(flowsheet.getEpisodeId());
        if (flowsheetReadings != null && !flowsheetReadings.isEmpty()) {
            boolean seenMatch = false;
            // The list is walked from the end and the loop stops at the first non-match after a
            // run of matches. This assumes readings for one period sit next to each other in the
            // list.
            for (int curr = flowsheetReadings.size()-1; curr >= 0; curr-- ) {
                FlowsheetReading reading = flowsheetReadings.get(curr);
                if (isSamePeriod(currDateTime, reading.getInstantTaken(), isDayEntryMode)) {
                    // When a row has several readings in the period, the one nearest the front of
                    // the list wins, because it is visited last.
                    formerReadingMap.put(reading.getRowId(), reading);
                    if (!seenMatch) {
                        seenMatch = true;
                    }
                } else {
                    if (seenMatch) {
                        //We've passed the readings we're searching for, can break out of loop
                        break;
                    }
                }
            }
        }
        return formerReadingMap;
    }

    private static boolean isSamePeriod(Date currDateTime, Date readingTakenInstant, boolean isDayEntryMode) {
        return (isDayEntryMode) ? DateUtil.isSameDay(currDateTime, readingTakenInstant) :
            DateUtil.isSameDateTime(currDateTime, readingTakenInstant);
    }

    static void startAddReadingActivity(Fragment fragment, Flowsheet flowsheet, Date currDateTime) {
        // A period that already has recorded readings is opened as editable. A period with none is
        // opened as not editable.
        boolean canEdit = !isDateMissing(flowsheet, currDateTime);
        HashMap<String, FlowsheetReading> formerReadingMap = getReadingsForDate(flowsheet, currDateTime);
        Intent addFlowsheetIntent = AddFlowsheetReadingsActivity.createEditIntent(fragment.getContext(), flowsheet, currDateTime, formerReadingMap, canEdit);
        // 12345 is the request code the host matches in onActivityResult. FlowsheetReadingAdapter
        // uses the same value.
        fragment.startActivityForResult(addFlowsheetIntent, 12345);
    }

    /** @return Whether a reading value is out of range, as defined by the flowsheet row's warning values. */
    static boolean isOutOfRange(double readingValue, FlowsheetRow row) {
        // The limits are exclusive: a value equal to a warning max or min is in range. A missing
        // limit leaves that side open.
        if (row.hasWarningMaxValue() && readingValue > row.getWarningMaxValue()) {
            return true;
        } else if (row.hasWarningMinValue() && readingValue < row.getWarningMinValue()) {
            return true;
        }
        return false;
    }

    public static boolean isBloodPressureTypeCode(int code) {
        return isBloodPressureType(FlowsheetDataType.toDataType(code));
    }

    public static boolean isBloodPressureType(FlowsheetDataType dataType) {
        return dataType == FlowsheetDataType.SYSTOLIC ||
               dataType == FlowsheetDataType.DIASTOLIC;
    }

    public static boolean isNumeric(String entryValue) {
        // Blank input is rejected before parsing, so whitespace-only text is not numeric.
        if (StringUtils.isBlank(entryValue)) {
            return false;
        }
        try {
            Double.parseDouble(entryValue);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    // MARK -- Day/WeekMonthYear Range Helpers
    public static int loadRangePosition(boolean is24HourView) {
        // With no saved choice, the position of MONTH is the default. That position depends on the
        // 24-hour flag.
        return PreferenceStore.getInt("epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#KEY_RANGE_POSITION", DayWeekMonthYear.MONTH.getPosition(is24HourView));
    }

    static void saveRangePosition(int position) {
        // This must use the same key as loadRangePosition, or the saved range will not be read
        // back.
        PreferenceStore.putInt("epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#KEY_RANGE_POSITION", position);
    }

    /**
     * Joins together a set of strings using the primary list separator.
     */
    private static String joinWithSeparator(Context context, Set<String> set) {
        String separator = CustomStrings.getString(context, CustomStrings.StringType.LIST_SEPARATOR_PRIMARY);
        // The order of names follows HashSet iteration, so the joined list has no fixed order.
        return StringUtil.join(set, separator);
    }
}
