/*
 * Shows a date picker dialog and reports the chosen year, month and day to the host activity,
 * which must implement DatePickerListener. The constructor fixes the default date and the Past,
 * Future or All range, and the setters add an optional title, message and button labels.
 * onCreateDialog turns all of these into a dialog built by DatePickerBuilder. onDateChanged keeps
 * the selected fields in step with the picker, and onClick hands them to the listener, or -1 for
 * each part when the reject button is used. Every field is written to the saved state and read
 * back in onCreate, because a recreated fragment comes through the no-argument constructor.
 */
package epic.mychart.android.library.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.DatePickerBuilder;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Pops up a new dialog with a configurable date picker on it.
 *
 * The activity that the fragment is attached to must implement the
 * DatePickerFragment.DatePickerListener callback.
 *
 */
public class DatePickerFragment extends DialogFragment implements DatePicker.OnDateChangedListener, DialogInterface.OnClickListener {
    /**
     * Past caps the picker at today, Future starts it at today, and All leaves it open; the bound
     * is applied in onCreateDialog.
     */
    public enum AllowedDateType {
        All,
        Past,
        Future
    }

    private enum DismissType {
        Select,
        LeaveUnspecified,
        Cancel
    }

    /**
     * Keys under which the three selected values are stored, so each survives a restore.
     */
    private static final String selectedYearKey = "epic.mychart.android.library.fragments.WPDatePickerFragment#selectedYear";
    private static final String selectedMonthKey = "epic.mychart.android.library.fragments.WPDatePickerFragment#selectedMonth";
    private static final String selectedDayKey = "epic.mychart.android.library.fragments.WPDatePickerFragment#selectedDay";

    private AllowedDateType allowedType;
    private DatePickerListener listener;
    /**
     * Default date shown when the dialog opens; the month is zero-based, as in Calendar.MONTH.
     */
    private int defaultYear;
    private int defaultMonth;
    private int defaultDay;
    /**
     * Latest date reported by the picker; this is what the accept button sends.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private TimeZone timeZone;
    private CharSequence message;
    private CharSequence title;
    private CharSequence rejectButtonText;
    private CharSequence acceptButtonText;
    private final DismissType dismissType = DismissType.Cancel;

    public DatePickerFragment() {
        // A -1 in each part means today in the default time zone. This path runs when the system
        // recreates the fragment, and onCreate then overwrites these values from the saved state.
        this(-1, -1, -1, AllowedDateType.All, null);
    }

    public DatePickerFragment(int year, int month, int day, AllowedDateType allowedDateType, TimeZone timeZone) {
        this.allowedType = allowedDateType;

        // A null zone falls back to the device default, and that zone is also what gets saved.
        if (timeZone == null)
            timeZone = TimeZone.getDefault();

        this.timeZone = timeZone;
        // Any negative part is filled from today while the others are kept. Example: (-1, 5, -1)
        // keeps month 5, which is June under zero-based months, and takes the year and day of
        // month from today's calendar in that zone.
        if (year < 0 || month < 0 || day < 0) {
            Calendar cal = Calendar.getInstance(timeZone, LocaleUtil.getLocale());
            defaultYear = year < 0 ? cal.get(Calendar.YEAR) : year;
            defaultMonth = month < 0 ? cal.get(Calendar.MONTH) : month;
            defaultDay = day < 0 ? cal.get(Calendar.DAY_OF_MONTH) : day;
        }
        else {
            defaultYear = year;
            defaultMonth = month;
            defaultDay = day;
        }
    }

    public void setAcceptButtonText(CharSequence acceptButtonText) {
        this.acceptButtonText = acceptButtonText;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public void setRejectButtonText(CharSequence rejectButtonText) {
        this.rejectButtonText = rejectButtonText;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast throws for a host that lacks DatePickerListener; it is rethrown with a
            // message naming the interface.
            listener = (DatePickerListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " does not implement " + DatePickerListener.class.getName());
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reject sends -1 for year, month and day, meaning no date was chosen. Accept sends
        // whatever onDateChanged last stored, or the defaults if the picker was never moved.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (listener != null) {
                listener.onDateSet(this, -1, -1, -1);
            }
        }
        else if (which == DialogInterface.BUTTON_POSITIVE) {
            if (listener != null) {
                listener.onDateSet(this, selectedYear, selectedMonth, selectedDay);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has saved state; a new one keeps its constructor values. The
        // keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            defaultYear = savedInstanceState.getInt("epic.mychart.android.library.fragments.WPDatePickerFragment#defaultYear");
            defaultMonth = savedInstanceState.getInt("epic.mychart.android.library.fragments.WPDatePickerFragment#defaultMonth");
            defaultDay = savedInstanceState.getInt("epic.mychart.android.library.fragments.WPDatePickerFragment#defaultDay");
            allowedType = AllowedDateType.valueOf(savedInstanceState.getString("epic.mychart.android.library.fragments.WPDatePickerFragment#allowedType"));
            timeZone = TimeZone.getTimeZone(savedInstanceState.getString("epic.mychart.android.library.fragments.WPDatePickerFragment#tz"));
            message = savedInstanceState.getCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#message");
            title = savedInstanceState.getCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#title");
            acceptButtonText = savedInstanceState.getCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#acceptButton");
            rejectButtonText = savedInstanceState.getCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#rejectButton");
            selectedYear = savedInstanceState.getInt(selectedYearKey);
            selectedMonth = savedInstanceState.getInt(selectedMonthKey);
            selectedDay = savedInstanceState.getInt(selectedDayKey);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerBuilder builder = new DatePickerBuilder(getActivity());
        Calendar minDate;

        Calendar selectedDateCal = Calendar.getInstance(timeZone, LocaleUtil.getLocale());
        // clear() zeroes the time fields, so the calendar holds only the date at midnight rather
        // than the current time of day.
        selectedDateCal.clear();
        selectedDateCal.set(defaultYear, defaultMonth, defaultDay);

        builder.setDate(selectedDateCal);
        // The selection starts at the default only for a fresh dialog; after recreation, the
        // values restored in onCreate are kept.
        if (savedInstanceState == null) {
            selectedYear = defaultYear;
            selectedMonth = defaultMonth;
            selectedDay = defaultDay;
        }

        if (!StringUtil.isNullOrEmpty(message))
            builder.setMessage(message);

        // If reject button text was not provided, default to phrase
        // meaning "Don't set a date"
        //
        // If accept button text was not provided, default to expected
        // "Done" phrase
        CharSequence inputRejectButtonText = rejectButtonText;
        CharSequence inputAcceptButtonText = acceptButtonText;
        // Null or empty labels fall back to string resources: leave unspecified for reject and
        // done for accept.
        inputRejectButtonText = StringUtil.isNullOrEmpty(inputRejectButtonText) ? getString(R.string.wp_datetimepicker_buttonLeaveUnspecified) : inputRejectButtonText;
        inputAcceptButtonText = StringUtil.isNullOrEmpty(inputAcceptButtonText) ? getString(R.string.wp_generic_done) : inputAcceptButtonText;

        builder.setNegativeButton(inputRejectButtonText, this);
        builder.setPositiveButton(inputAcceptButtonText, this);

        if (!StringUtil.isNullOrEmpty(title))
            builder.setTitle(title);

        // This fragment will handle date set and dismiss events
        builder.setOnCancelListener(this);
        builder.setOnDateChangedListener(this);

        // Today in the picker's zone is the bound for the range; the All type leaves both bounds
        // unset.
        Calendar today = Calendar.getInstance(timeZone, LocaleUtil.getLocale());
        switch (this.allowedType) {
            case Past:
                builder.setMaxDate(today);
                break;
            case Future:
                builder.setMinDate(today);
                break;
            default:
                break;
        }

        return builder.create();

    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        // Runs on each picker change, so the accept button reports the last date shown.
        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // If the builder picker dialog is dismissed instead of the
        // accept button being clicked or the min/max date range not
        // being valid, assume that the user decided they don't want to
        // set a date at all.
        if (listener != null) {
            if (dismissType == DismissType.LeaveUnspecified)
                listener.onDateSet(this, -1, -1, -1);
            else if (dismissType == DismissType.Cancel)
                listener.onCancelled();
            // The listener is cleared after the callback, so the host gets at most one dismiss
            // callback per attach.
            listener = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves every field that onCreate reads back. The time zone is stored by its ID and
        // allowedType by its enum name, which valueOf turns back into the enum.
        outState.putInt("epic.mychart.android.library.fragments.WPDatePickerFragment#defaultYear", defaultYear);
        outState.putInt("epic.mychart.android.library.fragments.WPDatePickerFragment#defaultMonth", defaultMonth);
        outState.putInt("epic.mychart.android.library.fragments.WPDatePickerFragment#defaultDay", defaultDay);
        outState.putString("epic.mychart.android.library.fragments.WPDatePickerFragment#tz", timeZone.getID());
        outState.putCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#message", message);
        outState.putString("epic.mychart.android.library.fragments.WPDatePickerFragment#allowedType", allowedType.name());
        outState.putCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#title", title);
        outState.putCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#acceptButton", acceptButtonText);
        outState.putCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#rejectButton", rejectButtonText);
        outState.putInt(selectedYearKey, selectedYear);
        outState.putInt(selectedMonthKey, selectedMonth);
        outState.putInt(selectedDayKey, selectedDay);
    }

    /**
     * The callback interface used to indicate the user has selected the date.
     */
    public interface DatePickerListener {
        /**
         * Receives -1 for all three parts when the user chooses not to set a date.
         */
        boolean onDateSet(DatePickerFragment view, int year, int month, int day);

        void onCancelled();
    }
}
