package com.brivitra.patientengagement.todo.shared;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Dialog wrapper around a date picker. It reports to its target fragment and tells the listener
 * whether a date was picked, deliberately left blank, or the dialog was cancelled.
 */
public class DatePickerFragment extends DialogFragment implements DatePicker.OnDateChangedListener, DialogInterface.OnClickListener {
    /**
     * Each selection key is distinct, so the year, month and day are saved and restored separately.
     */
    private static final String KEY_SELECTED_MONTH = "selectedMonth";
    private static final String KEY_SELECTED_YEAR = "selectedYear";
    private static final String KEY_SELECTED_DAY = "selectedDay";
    private DateSelectionListener _listener;
    private int _selectedYear, _selectedMonth, _selectedDay;
    private int _defaultYear, _defaultMonth, _defaultDay;
    private TimeZone _tz;
    private CharSequence _acceptButtonText;
    private CharSequence _rejectButtonText;
    private CharSequence _title;
    private CharSequence _message;
    private AllowedDateType _allowedDateType;

    private enum DismissType {
        Select,             //The date was selected.
        LeaveUnspecified,   //The date was not selected. The reject button was pressed.
        Cancel              //The date was not selected. The fragment was cancelled.
    }

    /**
     * Fixed to Cancel, so every dismiss also reports onDatePickerCancelled after any button
     * callback.
     */
    private final DismissType _dismissType = DismissType.Cancel; //always cancel.

    public enum AllowedDateType {
        All,
        Past,
        Future
    }

    public DatePickerFragment() {
        // -1 in each part means "use today" in the default time zone.
        this(-1, -1, -1, AllowedDateType.All, null);
    }

    /**
     * Months are 0-based, as in Calendar. Any negative part is filled from the current date in tz,
     * and the other parts are kept as given.
     */
    public DatePickerFragment(int defaultYear, int defaultMonth, int defaultDay, AllowedDateType allowedDateType, TimeZone tz) {
        _allowedDateType = allowedDateType;
        if (tz == null) {
            tz = TimeZone.getDefault();
        }

        _tz = tz;

        //If every default was given, no Calendar lookup is needed.
        boolean allDefaults = defaultYear >= 0 && defaultMonth >= 0 && defaultDay >= 0;
        if (allDefaults) {
            _defaultYear = defaultYear;
            _defaultMonth = defaultMonth;
            _defaultDay = defaultDay;
            return;
        }

        //Otherwise fill in each missing part of the date from the current date.
        Calendar now = Calendar.getInstance(_tz, LocaleUtil.getMyChartRefLocale());
        _defaultYear = defaultYear < 0 ? now.get(Calendar.YEAR) : defaultYear;
        _defaultMonth = defaultMonth < 0 ? now.get(Calendar.MONTH) : defaultMonth;
        _defaultDay = defaultDay < 0 ? now.get(Calendar.DAY_OF_MONTH) : defaultDay;
    }

    public void setRejectButtonText(CharSequence rejectButtonText) {
        _rejectButtonText = rejectButtonText;
    }

    /**
     * The listener must be the target fragment, not the host activity; without one, attaching
     * throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof DateSelectionListener) {
            _listener = (DateSelectionListener) targetFragment;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement "
                    + DateSelectionListener.class.getName());
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (_listener != null) {
                    _listener.onDateSelected(this, _selectedYear, _selectedMonth, _selectedDay);
                }
                break;

            // -1 in all three parts is the agreed signal for "no date".
            case DialogInterface.BUTTON_NEGATIVE:
                //Return -1s for no date.
                if (_listener != null) {
                    _listener.onDateSelected(this, -1, -1, -1);
                }
                break;

            default:
                // Do nothing.
        }
    }

    /**
     * The key prefix must match the one in onSaveInstanceState, or restored values read as
     * defaults and valueOf fails on a missing type.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //If this fragment is being created from a save state (dialogs disappear on rotation), then re-initialize the parameters.
        if (savedInstanceState != null) {
            final String tagPrefix = "epic.mychart.android.library.fragments.WPDatePickerFragment#_";
            _defaultYear = savedInstanceState.getInt(tagPrefix + "defaultYear");
            _defaultMonth = savedInstanceState.getInt(tagPrefix + "defaultMonth");
            _defaultDay = savedInstanceState.getInt(tagPrefix + "defaultDay");
            _allowedDateType = DatePickerFragment.AllowedDateType.valueOf(savedInstanceState.getString(tagPrefix + "allowedDateType"));
            _tz = TimeZone.getTimeZone(savedInstanceState.getString(tagPrefix + "tz"));
            _message = savedInstanceState.getCharSequence(tagPrefix + "message");
            _title = savedInstanceState.getCharSequence(tagPrefix + "title");
            _acceptButtonText = savedInstanceState.getCharSequence(tagPrefix + "acceptButton");
            _rejectButtonText = savedInstanceState.getCharSequence(tagPrefix + "rejectButton");

            _selectedYear = savedInstanceState.getInt(KEY_SELECTED_YEAR);
            _selectedMonth = savedInstanceState.getInt(KEY_SELECTED_MONTH);
            _selectedDay = savedInstanceState.getInt(KEY_SELECTED_DAY);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialogBuilder builder = new DatePickerDialogBuilder(getActivity());

        Calendar dateSelectedCalendar = Calendar.getInstance(_tz, LocaleUtil.getMyChartRefLocale());
        //Clear time component to normalize the date selected
        dateSelectedCalendar.clear();
        dateSelectedCalendar.set(_defaultYear, _defaultMonth, _defaultDay);
        builder.setInitialDate(dateSelectedCalendar);

        // set selection equal to the default date on creation.
        if (savedInstanceState == null) {
            _selectedYear = _defaultYear;
            _selectedMonth = _defaultMonth;
            _selectedDay = _defaultDay;
        }

        //Only set the message if we actually have one.
        if (!StringUtils.isBlank(_message)) {
            builder.setMessage(_message);
        }

        CharSequence rejectButtonText = _rejectButtonText;
        CharSequence acceptButtonText = _acceptButtonText;
        //Default values for the button text are used when none were provided.
        if (StringUtils.isBlank(rejectButtonText)) {
            rejectButtonText = getString(R.string.wp_datetimepicker_buttonLeaveUnspecified);
        }

        if (StringUtils.isBlank(acceptButtonText)) {
            acceptButtonText = getString(R.string.wp_generic_done);
        }

        builder.setNegativeButton(rejectButtonText, this);
        builder.setPositiveButton(acceptButtonText, this);

        if(!StringUtils.isBlank(_title)){
            builder.setTitle(_title);
        }

        builder.setOnDismissListener(this);

        builder.setOnDateChangedListener(this);

        // Past and Future limits are "now" including the time of day, and today is still allowed.
        Calendar now = Calendar.getInstance(_tz, LocaleUtil.getMyChartRefLocale());

        //Determine if we've got any max/min date values as well.
        switch (_allowedDateType) {
            case Past:
                builder.setMaxDate(now);
                break;
            case Future:
                builder.setMinDate(now);
                break;
            default:
                break;
        }

        final Dialog dialog = builder.create();

        return dialog;
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
        // Monitor the user's choice to check against later.
        _selectedYear = year;
        _selectedMonth = month;
        _selectedDay = day;
    }

    /**
     * The listener is cleared after the first dismiss so that a second dismiss sends no further
     * callbacks.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        //This could get called twice if the fragment were recreated by orientation and then dismissed, but since this only changes stuff to null,
        //it should be OK.
        if (_listener != null) {
            if (_dismissType == DismissType.LeaveUnspecified) {
                _listener.onDateSelected(this, -1, -1, -1);
            } else if (_dismissType == DismissType.Cancel) {
                _listener.onDatePickerCancelled();
            }
            _listener = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //No verification needs to be done to see if these objects exist. The savedInstance bundle accepts and writes nulls.

        super.onSaveInstanceState(outState);
        final String tagPrefix = "epic.mychart.android.library.fragments.WPDatePickerFragment#_";
        outState.putInt(tagPrefix + "defaultYear", _defaultYear);
        outState.putInt(tagPrefix + "defaultMonth", _defaultMonth);
        outState.putInt(tagPrefix + "defaultDay", _defaultDay);
        // The zone is stored by ID and rebuilt with TimeZone.getTimeZone in onCreate.
        outState.putString(tagPrefix + "tz", _tz.getID());
        outState.putCharSequence(tagPrefix + "message", _message);
        outState.putString(tagPrefix + "allowedDateType", _allowedDateType.name());
        outState.putCharSequence(tagPrefix + "title", _title);
        outState.putCharSequence(tagPrefix + "acceptButton", _acceptButtonText);
        outState.putCharSequence(tagPrefix + "rejectButton", _rejectButtonText);

        outState.putInt(KEY_SELECTED_YEAR, _selectedYear);
        outState.putInt(KEY_SELECTED_MONTH, _selectedMonth);
        outState.putInt(KEY_SELECTED_DAY, _selectedDay);
    }

    public interface DateSelectionListener {
        /**
         * A button was pressed. Gives the selected date, or -1s when no date was chosen.
         *
         * @param frag  The source DatePickerFragment causing this callback.
         * @param year  The selected year
         * @param month The selected month
         * @param day   The selected day
         */
        public boolean onDateSelected(DatePickerFragment frag, int year, int month, int day);

        /**
         * The datepicker dialog was dismissed.
         */
        public void onDatePickerCancelled();
    }
}
