package com.brivitra.patientengagement.todo.shared;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import android.text.TextUtils;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Shows a dialog for picking a time.
 */
public class TimePickerFragment extends DialogFragment implements DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener {

    /**
     * Keys for both the fragment arguments and the saved instance state; onCreate and
     * onSaveInstanceState must use the same keys so a restored fragment reads back what was
     * written.
     */
    private final static String DEFAULT_HOUR_ARGS_KEY = "epic.mychart.android.library.fragments.WPTimePickerFragment#defaultHour";
    private final static String DEFAULT_MINUTE_ARGS_KEY = "epic.mychart.android.library.fragments.WPTimePickerFragment#defaultMinute";
    private final static String MESSAGE_ARGS_KEY = "epic.mychart.android.library.fragments.WPTimePickerFragment#message";
    private final static String TITLE_ARGS_KEY = "epic.mychart.android.library.fragments.WPTimePickerFragment#title";
    private final static String ALLOWED_TYPE_ARGS_KEY = "epic.mychart.android.library.fragments.WPTimePickerFragment#allowedType";
    private final static String TIMEZONE_ARGS_KEY = "epic.mychart.android.library.fragments.WPTimePickerFragment#tz";
    private final static String REJECT_BUTTON_ARGS_KEY = "epic.mychart.android.library.fragments.WPTimePickerFragment#rejectButton";
    private final static String ACCEPT_BUTTON_ARGS_KEY = "epic.mychart.android.library.fragments.WPTimePickerFragment#acceptButton";

    // Hour and minute currently shown in the picker; -1 until the dialog is created
    private int selectedHour = -1;
    private int selectedMinute = -1;
    private int defaultHour;
    private int defaultMinute;
    private boolean accepted;
    private AllowedTimeType allowedTimeType;
    private CharSequence message;
    private CharSequence title;
    private CharSequence rejectButton;
    private CharSequence acceptButton;

    /**
     * Time zone used to determine the current time for the allowed time limits
     */
    private TimeZone timeZone;
    private TimePickerCallback callback;

    /**
     * Returns an instance of TimePickerFragment
     * @param defaultHour is the displayed hour when the picker opens if there is no saved instance state
     * @param defaultMinute is the displayed minute when the picker opens if there is no saved instance state
     * @param allowedTimeType restricted time type
     * @param timeZone timezone
     * @return TimePickerFragment with time set
     */
    public static TimePickerFragment newInstance(final int defaultHour, final int defaultMinute, AllowedTimeType allowedTimeType, TimeZone timeZone) {
        TimePickerFragment timePickerFragment = new TimePickerFragment();

        Bundle args = new Bundle();
        // A null time zone falls back to the device default, and the zone is stored by ID so
        // onCreate can rebuild it with TimeZone.getTimeZone.
        TimeZone tz = (timeZone == null ? TimeZone.getDefault() : timeZone);
        args.putString(TIMEZONE_ARGS_KEY, tz.getID());

        int dhour = defaultHour;
        int dminute = defaultMinute;
        // A negative hour or minute means "use now" in the chosen zone; each part is replaced on
        // its own, so (-1, 30) at 14:05 gives 14:30.
        if (defaultHour < 0 || defaultMinute < 0) {
            Calendar rightNow = Calendar.getInstance(tz, LocaleUtil.getMyChartLocale());

            if (defaultHour < 0) {
                dhour = rightNow.get(Calendar.HOUR_OF_DAY);
            }
            if (defaultMinute < 0) {
                dminute = rightNow.get(Calendar.MINUTE);
            }
        }

        args.putInt(DEFAULT_HOUR_ARGS_KEY, dhour);
        args.putInt(DEFAULT_MINUTE_ARGS_KEY, dminute);
        // Stored by name and read back with valueOf, so a null allowedTimeType fails here, and
        // renaming an enum constant breaks restoring saved state.
        args.putString(ALLOWED_TYPE_ARGS_KEY, allowedTimeType.name());
        timePickerFragment.setArguments(args);
        return timePickerFragment;
    }

    /**
     * Sets the string for the accept button
     * @param acceptButton The string
     * @return this TimePickerFragment
     */
    public TimePickerFragment setAcceptButton(CharSequence acceptButton) {
        this.acceptButton = acceptButton;
        return this;
    }

    /**
     * Sets the callback to receive information about the time selected
     */
    public TimePickerFragment setCallback(TimePickerCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Sets the string for the reject button
     * @param rejectButton The string
     * @return this TimePickerFragment
     */
    public TimePickerFragment setRejectButton(CharSequence rejectButton) {
        this.rejectButton = rejectButton;
        return this;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which) {
            // Reject reports -1, -1, the "no selection" value documented on the callback.
            case DialogInterface.BUTTON_NEGATIVE:
                if(callback != null) {
                    callback.onTimeSet(this, -1, -1);
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // Set before the callback so onDismiss can report whether the user accepted.
                accepted = true;
                if(callback != null) {
                    callback.onTimeSet(this, selectedHour, selectedMinute);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get fragment args if they exist, otherwise get saved instance state if it exsists.
        // Otherwise fall back to default.
        Bundle args = getArguments();
        
        // Arguments win over saved state; onDestroyView clears them, so after recreation the size
        // check fails and the saved-state branch runs instead.
        if(args != null && args.size() > 0) {
            this.defaultHour = args.getInt(DEFAULT_HOUR_ARGS_KEY);
            this.defaultMinute = args.getInt(DEFAULT_MINUTE_ARGS_KEY);
            // Only the saved-state branch restores message, title and button labels; on first
            // creation they come from the setters.
            this.timeZone = TimeZone.getTimeZone(args.getString(TIMEZONE_ARGS_KEY));
            this.allowedTimeType = AllowedTimeType.valueOf(args.getString(ALLOWED_TYPE_ARGS_KEY));
        } else if(savedInstanceState != null){
            this.defaultHour = savedInstanceState.getInt(DEFAULT_HOUR_ARGS_KEY);
            this.defaultMinute = savedInstanceState.getInt(DEFAULT_MINUTE_ARGS_KEY);
            this.allowedTimeType = AllowedTimeType.valueOf(savedInstanceState.getString(ALLOWED_TYPE_ARGS_KEY));
            this.timeZone = TimeZone.getTimeZone(savedInstanceState.getString(TIMEZONE_ARGS_KEY));
            this.message = savedInstanceState.getCharSequence(MESSAGE_ARGS_KEY);
            this.title = savedInstanceState.getCharSequence(TITLE_ARGS_KEY);
            this.acceptButton = savedInstanceState.getCharSequence(ACCEPT_BUTTON_ARGS_KEY);
            this.rejectButton = savedInstanceState.getCharSequence(REJECT_BUTTON_ARGS_KEY);
        } else {
            // With neither arguments nor saved state, the picker opens at the current device time
            // with no limits.
            this.timeZone = TimeZone.getDefault();
            Calendar rightNow = Calendar.getInstance(timeZone, LocaleUtil.getMyChartLocale());
            this.defaultHour = rightNow.get(Calendar.HOUR_OF_DAY);
            this.defaultMinute = rightNow.get(Calendar.MINUTE);
            this.allowedTimeType = AllowedTimeType.All;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TimePickerDialogBuilder builder = new TimePickerDialogBuilder(getActivity());

        builder.setDefaultTime(defaultHour, defaultMinute);
        // Seeded from the default so accepting without touching the picker returns the shown time
        // rather than -1.
        selectedHour = defaultHour;
        selectedMinute = defaultMinute;

        if(!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        CharSequence acceptButtonString = acceptButton;
        CharSequence rejectButtonString = rejectButton;
        // If there are no button names, use the defaults
        if (TextUtils.isEmpty(acceptButtonString)) {
            acceptButtonString = getString(R.string.wp_todo_task_done);
        }
        if (TextUtils.isEmpty(rejectButtonString)) {
            rejectButtonString = getString(R.string.wp_todo_personalize_timepicker_cancel);
        }
        builder.setNegativeButton(rejectButtonString, this);
        builder.setPositiveButton(acceptButtonString, this);

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        builder.setOnCancelListener(this);
        builder.setOnTimeChangedListener(this);

        // The limit is the current time in the stored zone, taken when the dialog is built, so
        // PAST caps at now and FUTURE starts at now.
        Calendar rightNow = Calendar.getInstance(timeZone, LocaleUtil.getMyChartLocale());
        switch(allowedTimeType) {
            case PAST:
                builder.setMaxTime(rightNow.get(Calendar.HOUR_OF_DAY), rightNow.get(Calendar.MINUTE));
                break;
            case FUTURE:
                builder.setMinTime(rightNow.get(Calendar.HOUR_OF_DAY), rightNow.get(Calendar.MINUTE));
                break;
            default:
                break;
        }

        return builder.create();
    }

    /**
     * When the view is destroyed, this will clear arguments, because they are no longer required
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // We no longer need the args passed, since we've created the instance.
        Bundle args = getArguments();
        // Cleared so that a later onCreate falls through to the values written by
        // onSaveInstanceState.
        if(args != null) {
            args.clear();
        }
    }

    /**
     * Fires the callback for when the dialog is dismissed
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Fire done action
        if(callback != null) {
            callback.onDismissed(accepted);
            // Cleared so the callback is notified of a dismissal at most once.
            callback = null;
        }
    }

    /**
     * Saves the instance state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(DEFAULT_HOUR_ARGS_KEY, this.defaultHour);
        outState.putInt(DEFAULT_MINUTE_ARGS_KEY, this.defaultMinute);
        // timeZone and allowedTimeType are set in every onCreate branch, so they are non-null here
        // once onCreate has run.
        outState.putString(TIMEZONE_ARGS_KEY, this.timeZone.getID());
        outState.putCharSequence(MESSAGE_ARGS_KEY, this.message);
        outState.putString(ALLOWED_TYPE_ARGS_KEY, this.allowedTimeType.name());
        outState.putCharSequence(TITLE_ARGS_KEY, this.title);
        outState.putCharSequence(REJECT_BUTTON_ARGS_KEY, this.rejectButton);
        outState.putCharSequence(ACCEPT_BUTTON_ARGS_KEY, this.acceptButton);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Only reached for times that pass the builder's min/max check; clamped values are written
        // back through the picker.
        this.selectedHour = hourOfDay;
        this.selectedMinute = minute;
    }

    /**
     * Enum to represent the restricted time type
     */
    public enum AllowedTimeType {
        All,
        PAST,
        FUTURE
    }

    /**
     * Interface callback for TimePickerFragment
     */
    public interface TimePickerCallback {
        /**
         * Fired when the user clicks the accept or reject button
         * @param selectedHour The selected hour; -1 if no selection
         * @param selectedMinute The selected minute; -1 if no selection
         */
        boolean onTimeSet(TimePickerFragment calendarPickerFragment, int selectedHour, int selectedMinute);

        /**
         * Fired when the dialog is dismissed (does not distinguish between cancelled and set)
         */
        void onDismissed(boolean accepted);
    }
}
