/*
 * Builds an alert dialog around an inflated date picker and keeps the picked day inside optional
 * bounds. Callers set the start date, the bounds and a listener, then call create(). create()
 * reads these fields once to set the picker's start and its own limits. The bounds are stored as
 * whole days, the minimum at the first millisecond of its day and the maximum at the last. On
 * every change the listener reads the bounds again, moves the picker back to the nearest bound
 * when the day falls outside, and passes only in-range days to the caller's listener.
 */
package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.LocaleUtil;

/**
 * Builds a dialog with a date picker that keeps the chosen date between a minimum and a maximum.
 */
public class DatePickerBuilder extends AlertDialog.Builder {

    /**
     * Start day for the picker, or null for the current day when create() runs; the caller's
     * object is kept as given.
     */
    private Calendar mDate;
    /**
     * Midnight at the start of the lowest allowed day, or null for no lower bound.
     */
    private Calendar mMinDate;
    /**
     * Last millisecond of the highest allowed day, or null for no upper bound.
     */
    private Calendar mMaxDate;
    /**
     * Caller's listener; it receives only days within the bounds.
     */
    private DatePicker.OnDateChangedListener mOnDateChangedListener;

    public DatePickerBuilder(Context context) {
        super(context);
    }

    /**
     * Sets the date the picker starts on.
     */
    public void setDate(Calendar date) {
        mDate = date;
    }

    /**
     * Sets the earliest date that can be picked: any time on that day.
     */
    public void setMinDate(Calendar minDate) {
        if (minDate == null) {
            mMinDate = null;
            return;
        }
        // Rebuilds the bound from its year, month and day alone, in the caller's time zone, so any
        // time of day passed in is dropped.
        mMinDate = Calendar.getInstance(minDate.getTimeZone(), LocaleUtil.getLocale());
        mMinDate.clear();
        mMinDate.set(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Sets the latest date that can be picked: any time on that day.
     */
    public void setMaxDate(Calendar maxDate) {
        if (maxDate == null) {
            mMaxDate = null;
            return;
        }
        mMaxDate = Calendar.getInstance(maxDate.getTimeZone(), LocaleUtil.getLocale());
        mMaxDate.clear();
        mMaxDate.set(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));
        // Moving to the next midnight and back one millisecond makes the bound the last instant of
        // the day. A value on day D at 14:30 becomes D 23:59:59.999, so no moment on D compares as
        // after it.
        mMaxDate.add(Calendar.DATE, 1);
        mMaxDate.add(Calendar.MILLISECOND, -1);
    }

    public void setOnDateChangedListener(DatePicker.OnDateChangedListener listener) {
        mOnDateChangedListener = listener;
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The throwaway FrameLayout gives the inflater a parent for resolving layout params
        // without attaching the view to it.
        View view = inflater.inflate(R.layout.wp_date_picker_dialog, new FrameLayout(getContext()), false);
        dialog.setView(view);

        final Calendar start = mDate != null ? mDate : Calendar.getInstance(LocaleUtil.getLocale());
        DatePicker datePicker = view.findViewById(R.id.wp_datepickerdialog_datepicker);
        datePicker.init(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker picker, int year, int month, int day) {
                // The picked day at midnight in the start date's time zone. A day equal to the
                // minimum's day is not before it, and one equal to the maximum's day is before its
                // last millisecond, so both end days are accepted.
                Calendar picked = Calendar.getInstance(start.getTimeZone(), LocaleUtil.getLocale());
                picked.clear();
                picked.set(year, month, day);
                // The bounds are read when the date changes, so setMinDate or setMaxDate called
                // after create() still affect this check but not the picker limits set below.
                if (mMinDate != null && picked.before(mMinDate)) {
                    picker.updateDate(mMinDate.get(Calendar.YEAR), mMinDate.get(Calendar.MONTH), mMinDate.get(Calendar.DAY_OF_MONTH));
                } else if (mMaxDate != null && picked.after(mMaxDate)) {
                    picker.updateDate(mMaxDate.get(Calendar.YEAR), mMaxDate.get(Calendar.MONTH), mMaxDate.get(Calendar.DAY_OF_MONTH));
                } else if (mOnDateChangedListener != null) {
                    mOnDateChangedListener.onDateChanged(picker, year, month, day);
                }
            }
        });
        // The picker also gets the bounds as its own limits, in milliseconds.
        if (mMinDate != null) {
            datePicker.setMinDate(mMinDate.getTimeInMillis());
        }
        if (mMaxDate != null) {
            datePicker.setMaxDate(mMaxDate.getTimeInMillis());
        }
        return dialog;
    }
}
