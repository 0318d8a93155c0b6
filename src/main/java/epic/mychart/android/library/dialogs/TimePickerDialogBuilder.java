package epic.mychart.android.library.dialogs;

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

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.LocaleUtil;

/**
 * Builds a spinner type time picker dialog.
 *
 */
public class TimePickerDialogBuilder extends AlertDialog.Builder {

    // Make sure to update methods in this file when these fields are added/removed.
    private int minHour = -1; // The minimum hour that can be selected.
    private int minMinute = -1; // The minimum minute that can be selected.
    private int maxHour = -1; // The max hour that can be selected.
    private int maxMinute = -1; // The max minute that can be selected.
    private int hour = -1; // The initial hour to display.
    private int minute = -1; // The initial minute to display.
    private boolean suppressCallbacks = false; // When true, suppress the min/max time enforcement.

    private TimePicker.OnTimeChangedListener timeChangedListener; // The listener to notify when the time is changed.

    /**
     * Constructs a time picker dialog.
     *
     * @param context context is used to render and inflate the view as required.
     */
    public TimePickerDialogBuilder(Context context) {
        super(context);
    }

    /**
     * Handles the event when the time is changed in the picker.
     *
     * @param picker picker that was updated
     * @param hour the new value the hour is now set to.
     * @param minute the new value the minute is now set to.
     */
    private void handleTimeChanged(TimePicker picker, int hour, int minute) {
        // Handle minimum time.
        if (!suppressCallbacks && hasMinTime()) {
            // A time earlier than the minimum, compared as hour then minute, snaps the picker back
            // to the minimum. For example, with a minimum of 9:30, 9:15 is rejected while 10:05
            // passes. The user listener is not told of the rejected value.
            if (hour < minHour || (hour == minHour && minute < minMinute)) {
                enforceMinTime(picker);
                return;
            }
        }

        // Handle maximum time.
        if (!suppressCallbacks && hasMaxTime()) {
            // A time later than the maximum snaps back to the maximum and returns early, so the
            // listener never sees the out-of-range value. If the minimum is set above the maximum,
            // the clamps can undo each other.
            if (hour > maxHour || (hour == maxHour && minute > maxMinute)) {
                enforceMaxTime(picker);
                return;
            }
        }

        // The listener only hears times that passed both bounds, or any time while callbacks are
        // suppressed.
        if (timeChangedListener != null) {
            timeChangedListener.onTimeChanged(picker, hour, minute);
        }
    }

    /**
     * Hacky method to add text watcher so that typed digits are
     * checked for value validation. Only used on API 14 and 15.
     *
     * @param picker picker to specify the text watcher listener to
     */
    private void addTextWatcher(final TimePicker picker) {
        View spinnerContent = picker.getChildAt(0);
        if (!(spinnerContent instanceof ViewGroup)) {
            return;
        }

        // To get the view containing the content we care about (TimePicker's content is several layers of ViewGroups).
        spinnerContent = ((ViewGroup)spinnerContent).getChildAt(3);
        if (!(spinnerContent instanceof ViewGroup)) {
            return;
        }

        // The editText of the time picker.
        spinnerContent = ((ViewGroup) spinnerContent).getChildAt(1);
        if (!(spinnerContent instanceof EditText)) {
            return;
        }

        ((EditText) spinnerContent).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Typed digits may not fire the picker's own change callback, so every text
                    // edit re-reads the picker's time and runs it through the same min/max checks.
                    notifyTimeChanged(TimePickerDialogBuilder.this, picker, ColorUtil2.getHour(picker), ColorUtil2.getMinute(picker));
                }
            }
        );
    }

    /**
     * Resets the time spinner to the max time.
     *
     * @param picker picker that was changed.
     */
    private void enforceMaxTime(TimePicker picker) {
        if (hasMaxTime()) {
            // The flag stops setTime's own change callbacks from running the bounds check again
            // while the picker is being clamped. It is cleared straight afterwards so later user
            // changes are checked.
            suppressCallbacks = true;
            ColorUtil2.setTime(picker, maxHour, maxMinute);
            suppressCallbacks = false;
        }
    }

    /**
     * Returns true if there is a max time set.
     *
     * @return true if there is a max time set.
     */
    public boolean hasMaxTime() {
        // A bound counts as set only when both hour and minute differ from -1. Setting either one
        // to -1 turns that bound off.
        return (maxHour != -1 && maxMinute != -1);
    }

    /**
     * Returns true if there is a min time set.
     *
     * @return true if there is a min time set.
     */
    public boolean hasMinTime() {
        return (minHour != -1 && minMinute != -1);
    }

    /**
     * Sets the current hour and minute
     *
     * @param hour - current hour
     * @param minute - current minute
     */
    public void setCurrentTime(int hour, int minute) {
        // This only stores the values, so it has to be called before create() to take effect. With
        // the default -1 values, create() passes -1 to setTime.
        this.hour = hour;
        this.minute = minute;
    }

    /**
     * Sets the maximum time.
     *
     * @param hour  The max hour the user is allowed to select. Sets this to -1 to remove maximum selectable hour.
     * @param minute The max minute the user is allowed to select. Sets this to -1 to remove maximum selectable minute.
     */
    public void setMaxTime(int hour, int minute) {
        this.maxHour = hour;
        this.maxMinute = minute;
    }

    /**
     * Sets the minimum time.
     *
     * @param hour  The minimum hour the user is allowed to select. Sets this to -1 to remove minimum selectable hour.
     * @param minute The minimum minute the user is allowed to select. Sets this to -1 to remove minimum selectable minute.
     */
    public void setMinTime(int hour, int minute) {
        this.minHour = hour;
        this.minMinute = minute;
    }

    /**
     * Sets the on time changed listener for the dialog.
     *
     * @param timeChangedListener the listener to notify when the time is changed.
     */
    public void setTimeChangedListener(TimePicker.OnTimeChangedListener timeChangedListener) {
        this.timeChangedListener = timeChangedListener;
    }

    /**
     * Resets the time spinner to the min time.
     *
     * @param picker picker that was changed.
     */
    public void enforceMinTime(TimePicker picker) {
        if (hasMinTime()) {
            // The clamp has to run with callbacks suppressed. Otherwise setting the minimum would
            // call handleTimeChanged again from inside the change handler.
            suppressCallbacks = true;
            ColorUtil2.setTime(picker, minHour, minMinute);
            suppressCallbacks = false;
        }
    }

    /**
     * Generates the time picker dialog.
     * For SDK 14 and 15, this will also add a text watcher to the picker's text field.
     *
     * @return alert dialog.
     */
    @Override
    public AlertDialog create() {
        AlertDialog timePickerDialog = super.create();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout contentView = new FrameLayout(getContext());
        // The contentView passed here is only a parent for layout parameters. Because attachToRoot
        // is false, the view is attached to the dialog instead.
        View timePickerDialogView = inflater.inflate(R.layout.wp_time_picker_dialog, contentView, false);
        timePickerDialog.setView(timePickerDialogView);

        TimePicker timePicker = timePickerDialogView.findViewById(R.id.wp_timepickerdialog_timepicker);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker picker, int hour, int minute) {
                notifyTimeChanged(TimePickerDialogBuilder.this, picker, hour, minute);
            }
        });

        // Setting the initial time and switching to 12/24-hour view can both fire change
        // callbacks. Suppressing them keeps the bounds from clamping, or the listener from
        // hearing, the preset value.
        suppressCallbacks = true;

        // Set the initial hour/minute in the view.
        ColorUtil2.setTime(timePicker, hour, minute);

        // Format by 24 hour or 12 hour time based off locale.
        boolean is24HourFormat = LocaleUtil.uses24HourTime() || DateFormat.is24HourFormat(getContext());
        timePicker.setIs24HourView(is24HourFormat);
        suppressCallbacks = false;


        // On SDK 14 & 15 a TextChangedListener is used to detect user input in the time picker EditText.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            addTextWatcher(timePicker);
        }

        return timePickerDialog;
    }

    /**
     * Notifies the OnTimeChangedListener about a change
     *
     * @param context a TimePickerDialogBuilder instance.
     * @param picker picker that was changed.
     * @param hour the new value the hour is now set to.
     * @param minute the new value the minute is now set to.
     */
    static void notifyTimeChanged(TimePickerDialogBuilder context, TimePicker picker, int hour, int minute) {
        // Static entry point so the anonymous listener and watcher classes can reach the private
        // handler of a given builder.
        context.handleTimeChanged(picker, hour, minute);
    }
}
