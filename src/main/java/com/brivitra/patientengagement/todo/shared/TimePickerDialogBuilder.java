package com.brivitra.patientengagement.todo.shared;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import epic.mychart.android.library.utilities.LocaleUtil;
import com.brivitra.patientengagement.todo.R;

/**
 * Builder class for an AlertDialog customized with a Time Picker dialog components & behaviors
 */
public class TimePickerDialogBuilder extends androidx.appcompat.app.AlertDialog.Builder {

    private TimePicker.OnTimeChangedListener timeChangedListener;
    /**
     * -1 means unset; a limit is active only when both its hour and its minute are set.
     */
    private int maxHour = -1;
    private int maxMinute = -1;
    private int minHour = -1;
    private int minMinute = -1;
    private int defaultHour = -1;
    private int defaultMinute = -1;
    private boolean settingTime = false;

    /**
     * Constructor
     * @param context the parent context
     */
    public TimePickerDialogBuilder(Context context) {
        super(context);
    }

    public boolean hasMaxLimit() {
        return maxHour != -1 && maxMinute != -1;
    }

    public boolean hasMinLimit() {
        return minHour != -1 && minMinute != -1;
    }

    // Sets the default time is there is no picked time set
    public void setDefaultTime(int hour, int minute) {
        defaultHour = hour;
        defaultMinute = minute;
    }

    // Sets the max time allowed
    public void setMaxTime(int hour, int minute) {
        maxHour = hour;
        maxMinute = minute;
    }

    // Sets the min time allowed
    public void setMinTime(int hour, int minute) {
        minHour = hour;
        minMinute = minute;
    }

    // Sets the listener that will be notified if the time was changed
    public void setOnTimeChangedListener(TimePicker.OnTimeChangedListener onTimeChanged) {
        timeChangedListener = onTimeChanged;
    }

    // Gets the time from the picker
    public static int getPickerHour(TimePicker picker) {
        // getHour/getMinute exist from API 23; older releases use the deprecated getters.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? picker.getHour() : picker.getCurrentHour();
    }

    // Gets the time from the picker
    public static int getPickerMinute(TimePicker picker) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? picker.getMinute() : picker.getCurrentMinute();
    }

    // Set the time for the picker
    public static void setPickerTime(TimePicker picker, int hour, int minute) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            picker.setHour(hour);
            picker.setMinute(minute);
        } else {
            //noinspection deprecation
            picker.setCurrentHour(hour);
            //noinspection deprecation
            picker.setCurrentMinute(minute);
        }
    }

    /**
     * Validate the time chosen and notify the listener
     * @param timePicker the time picker
     * @param hourOfDay hour chosen
     * @param minute minute chosen
     */
    private void validateAndNotify(TimePicker timePicker, int hourOfDay, int minute) {
        // While settingTime is true, limit checks are skipped but the listener is still told. This
        // lets the picker be set to its default, or clamped, without clamping again.
        if ( !settingTime && hasMinLimit() && ( hourOfDay < minHour || ( hourOfDay == minHour && minute < minMinute ) ) ) {
            // Below the minimum, the picker is moved to the minimum. The listener then hears the
            // clamped time from the change event that follows.
            clampToMin(timePicker);
        } else if ( !settingTime && hasMaxLimit() && ( hourOfDay > maxHour || ( hourOfDay == maxHour && minute > maxMinute ) )) {
            clampToMax(timePicker);
        } else if (timeChangedListener != null){
            timeChangedListener.onTimeChanged(timePicker, hourOfDay, minute);
        }
    }

    /**
     * Clamp the time to the maximum time allowed
     * @param timePicker the time picker
     */
    private void clampToMax(TimePicker timePicker) {
        if (hasMaxLimit()) {
            // The flag stays up during the write so that the change event it fires reaches the
            // listener without a new limit check.
            settingTime = true;
            setPickerTime(timePicker, maxHour, maxMinute);
            settingTime = false;
        }
    }

    /**
     * Clamp the time to the minimum time allowed
     * @param timePicker the time picker
     */
    public void clampToMin(TimePicker timePicker) {
        if ( hasMinLimit() ) {
            settingTime = true;
            setPickerTime(timePicker, minHour, minMinute);
            settingTime = false;
        }
    }

    /**
     * Add text watchers (to deal with keyboards interactions)
     * Character input doesn't notify directly of the final result (instead it notifies of the state transitioning to the current number),
     * this ensures that we do.  This code is dependent upon the implementation inside Android's TimePicker view.
     * Work-around this by forcing validation on text changed
     * NOTE: Only necessary in Ice Cream Sandwich
     * @param timePicker time picker
     */
    private void addTextWatcher(final TimePicker timePicker){
        // Walks the TimePicker's internal view tree by child index (frame child 0, layout child 3,
        // hour child 1). Each step is type-checked and stops quietly if the structure differs.
        View centralFrame = timePicker.getChildAt(0);
        if ( !(centralFrame instanceof ViewGroup) ) {
            return;
        }

        View timePickerLayout = ((ViewGroup) centralFrame).getChildAt(3);
        if(timePickerLayout instanceof ViewGroup) {

            // Grab the hour view
            View hourFrame = ((ViewGroup)timePickerLayout).getChildAt(1);
            if(hourFrame instanceof EditText) {
                ((EditText)hourFrame).addTextChangedListener(new TextWatcher(){
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Reads the picker's current values rather than the text, so validation
                        // uses the hour the picker settled on.
                        validateAndNotify(timePicker, getPickerHour(timePicker), getPickerMinute(timePicker));
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                });
            }
        }
    }

    @Override
    public androidx.appcompat.app.AlertDialog create() {
        androidx.appcompat.app.AlertDialog alertDialog = super.create();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout root = new FrameLayout(getContext());
        View customView = inflater.inflate(R.layout.wp_time_picker_dialog, root, false);
        alertDialog.setView(customView);
        final TimePicker timePicker = (TimePicker) customView.findViewById(R.id.wp_timepickerdialog_timepicker);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                validateAndNotify(view, hourOfDay, minute);
            }
        });

        // Set the default time
        settingTime = true; // Set the time (needs to not fire off the callbacks)
        setPickerTime(timePicker, defaultHour, defaultMinute);
        // 24-hour mode is on if either the app locale setting or the device setting asks for it.
        timePicker.setIs24HourView(LocaleUtil.shouldUse24HourFormat() || DateFormat.is24HourFormat(getContext()));
        settingTime = false;
        // Keep the starting time inside the allowed limits
        final int startHour = getPickerHour(timePicker);
        final int startMinute = getPickerMinute(timePicker);
        if ( hasMinLimit() && ( startHour < minHour || ( startHour == minHour && startMinute < minMinute ) ) ) {
            clampToMin(timePicker);
        } else if ( hasMaxLimit() && ( startHour > maxHour || ( startHour == maxHour && startMinute > maxMinute ) ) ) {
            clampToMax(timePicker);
        }

        // Ice Cream Sandwich needs a text watcher on the hour field
        final int sdkInt = android.os.Build.VERSION.SDK_INT;
        if (sdkInt == Build.VERSION_CODES.ICE_CREAM_SANDWICH || sdkInt == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            addTextWatcher(timePicker);
        }

        return alertDialog;
    }
}
