/*
 * Builds an AppCompat alert dialog around an inflated DatePicker, optionally bounded by a minimum
 * and a maximum day. The setters store an initial date, the bounds and a caller listener, and
 * create() reads them once, so they must be set before create(). create() seeds the picker from
 * the initial date and wraps the caller listener. Picks outside the bounds are snapped back to the
 * nearest bound, and only in-range picks are forwarded. Bounds are kept at day granularity: the
 * minimum is midnight of its day and the maximum is the last millisecond of its day.
 */
package com.brivitra.patientengagement.todo.shared;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.todo.R;

import java.util.Calendar;

/**
 * Builder class for an AlertDialog with Date Picker dialog components & behaviors
 */
public class DatePickerDialogBuilder extends androidx.appcompat.app.AlertDialog.Builder {

    private Calendar initialDate;
    private Calendar maxDate;
    private Calendar minDate;
    private DatePicker.OnDateChangedListener onDateChangedListener;

    /**
     * Creates a Builder for an alert dialog in the given context.
     *
     * @param context the parent context
     */
    public DatePickerDialogBuilder(Context context) {
        super(context);
    }

    protected boolean isOnOrAfterMin(Calendar calendar) {
        // A null bound means unlimited; !after makes a date equal to the minimum count as in
        // range.
        return minDate == null || !minDate.after(calendar);
    }

    protected boolean isOnOrBeforeMax(Calendar calendar) {
        return maxDate == null || !maxDate.before(calendar);
    }


    public void setInitialDate( Calendar initialDate ) {
        this.initialDate = initialDate;
    }

    public void setMaxDate( Calendar maxDate ) {
        if ( maxDate != null ) {
            // Rebuilds the bound as the end of its day, for example 10 March 15:30 clears to 10
            // March 00:00, adding a day gives 11 March 00:00, and subtracting 1 ms gives 10 March
            // 23:59:59.999, so any pick on 10 March passes isOnOrBeforeMax.
            this.maxDate = Calendar.getInstance(maxDate.getTimeZone(), LocaleUtil.getMyChartRefLocale());
            this.maxDate.clear();
            this.maxDate.set(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));
            this.maxDate.add(Calendar.DATE, 1);
            this.maxDate.add(Calendar.MILLISECOND, -1);
        } else {
            this.maxDate = null;
        }
    }

    public void setMinDate( Calendar minDate ) {
        if ( minDate != null ) {
            // Truncated to midnight, the same as picked dates, so a pick on the minimum day
            // compares equal and is accepted.
            this.minDate = Calendar.getInstance(minDate.getTimeZone(), LocaleUtil.getMyChartRefLocale());
            this.minDate.clear();
            this.minDate.set(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
        } else {
            this.minDate = null;
        }
    }

    public void setOnDateChangedListener( DatePicker.OnDateChangedListener onDateChangedListener ) {
        this.onDateChangedListener = onDateChangedListener;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public androidx.appcompat.app.AlertDialog create() {
        androidx.appcompat.app.AlertDialog alertDialog = super.create();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout root = new FrameLayout(getContext());
        View customView = inflater.inflate(R.layout.wp_date_picker_dialog, root, false);
        alertDialog.setView(customView);
        DatePicker datePicker = (DatePicker) customView.findViewById(R.id.wp_datepickerdialog_datepicker);
        // initialDate must be set before create() is called; its fields seed the picker and its zone is
        // used for picked dates.
        datePicker.init(initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH), initialDate.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar pickedDate = Calendar.getInstance(initialDate.getTimeZone(), LocaleUtil.getMyChartRefLocale());
                // Clearing zeroes the time fields, so the bound checks compare whole days only.
                pickedDate.clear();
                pickedDate.set(year, monthOfYear, dayOfMonth);

                // The minimum is checked first, and the caller listener is not told of a rejected
                // pick; the picker is moved to the bound instead.
                if(!DatePickerDialogBuilder.this.isOnOrAfterMin(pickedDate)) {
                    view.updateDate(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
                } else if(!DatePickerDialogBuilder.this.isOnOrBeforeMax(pickedDate)) {
                    view.updateDate(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));
                } else {
                    if ( onDateChangedListener != null ) {
                        onDateChangedListener.onDateChanged(view, year, monthOfYear, dayOfMonth);
                    }
                }
            }
        });

        // Below Lollipop MR1 the calendar view is hidden.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            datePicker.setCalendarViewShown(false);
        }

        // The normalized bounds also become the picker's own limits, in epoch milliseconds, so
        // out-of-range days cannot be chosen directly.
        if ( minDate != null ) {
            datePicker.setMinDate(minDate.getTimeInMillis());
        }
        if ( maxDate != null ) {
            datePicker.setMaxDate(maxDate.getTimeInMillis());
        }

        return alertDialog;
    }
}
