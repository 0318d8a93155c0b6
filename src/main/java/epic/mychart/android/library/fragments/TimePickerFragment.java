/*
 * Shows a time picker dialog and reports the chosen hour and minute, plus whether the user
 * accepted, to the host activity, which must implement TimePickerListener. newInstance fills
 * missing parts from the current time and stores the defaults, zone and range type in the fragment
 * arguments. onCreate reads its state from the arguments when they hold values, otherwise from the
 * saved bundle, and otherwise from the clock. onCreateDialog builds the dialog through
 * TimePickerDialogBuilder, onTimeChanged tracks the picker, onClick reports the selection and sets
 * accepted, and onDismiss passes accepted on and drops the listener. onDestroyView empties the
 * arguments, so a later onCreate takes the saved-state branch, where the title, message and button
 * labels are restored.
 */
package epic.mychart.android.library.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.TimePickerDialogBuilder;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The fragment handles its own button clicks and picker changes, so the selection lives in this
 * fragment rather than in the builder.
 */
public class TimePickerFragment extends DialogFragment implements DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener {
    /**
     * The callback interface used to indicate the user is done filling in the time.
     */
    public interface TimePickerListener {
        /**
         * Both hour and minute are -1 when the reject button is used.
         */
        boolean onTimeSet(TimePickerFragment view, int hour, int minute);

        /**
         * accepted is true only when the accept button was clicked before the dialog closed.
         */
        void onDismissed(boolean accepted);
    }

    public enum AllowedTimeType {
        All,
        Past,
        Future
    }

    /**
     * Stays -1 until onCreateDialog copies the defaults in.
     */
    private int selectedHour = -1;
    private int selectedMinute = -1;
    private TimePickerListener listener;
    private int defaultHour;
    private int defaultMinute;
    private TimeZone timeZone;
    private CharSequence message;
    private CharSequence title;
    private CharSequence rejectButtonText;
    private CharSequence acceptButtonText;
    private AllowedTimeType allowedType;
    /**
     * Set only by the accept button and never reset, so it stays true for the rest of this
     * instance.
     */
    private boolean accepted;

    /**
     * Static call to build a TimePickerFragment instance.
     *
     * @param hour             the starting hour
     * @param minute           the starting minute
     * @param allowedTimeType  enum used to determine if the time range is restricted
     * @param arg_selectedTimeZone the time zone used for the picker
     */
    public static TimePickerFragment newInstance(int hour, int minute, AllowedTimeType allowedTimeType, TimeZone arg_selectedTimeZone) {
        TimePickerFragment tpf = new TimePickerFragment();
        Bundle args = new Bundle();
        // A null zone falls back to the device default. Only the zone ID goes into the bundle, and
        // onCreate looks the zone up again from it.
        TimeZone tz = arg_selectedTimeZone == null ? TimeZone.getDefault() : arg_selectedTimeZone;
        args.putString("epic.mychart.android.library.fragments.WPTimePickerFragment#tz", tz.getID());

        // Negative parts take the current time in that zone, while the others stay. Example: hour
        // -1 and minute 15 at 09:40 local time give a default of 09:15.
        if (hour < 0 || minute < 0) {
            Calendar cal = Calendar.getInstance(tz, LocaleUtil.getLocale());
            hour = hour < 0 ? cal.get(Calendar.HOUR_OF_DAY) : hour;
            minute = minute < 0 ? cal.get(Calendar.MINUTE) : minute;
        }

        args.putInt("epic.mychart.android.library.fragments.WPTimePickerFragment#defaultHour", hour);
        args.putInt("epic.mychart.android.library.fragments.WPTimePickerFragment#defaultMinute", minute);
        // allowedTimeType must be non-null, because name() is called on it here.
        args.putString("epic.mychart.android.library.fragments.WPTimePickerFragment#allowedType", allowedTimeType.name());
        tpf.setArguments(args);

        return tpf;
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
            // The cast throws for a host that lacks TimePickerListener; it is rethrown with a
            // descriptive message.
            listener = (TimePickerListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " does not implement epic.mychart.android.library.fragments.WPTimePickerFragment.WPTimePickerListener");
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reject reports -1, -1 and leaves accepted false. Accept sets accepted before the
        // callback, so a later onDismiss reports true.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            listener.onTimeSet(this, -1, -1);
        }
        else if (which == DialogInterface.BUTTON_POSITIVE) {
            accepted = true;
            listener.onTimeSet(this, selectedHour, selectedMinute);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // Non-empty arguments mean a fresh instance from newInstance. onDestroyView empties them,
        // so a recreated fragment sees a size of zero and falls through to the saved state.
        if (arguments != null && arguments.size() > 0) {
            // We've started fresh.
            defaultHour = arguments.getInt("epic.mychart.android.library.fragments.WPTimePickerFragment#defaultHour");
            defaultMinute = arguments.getInt("epic.mychart.android.library.fragments.WPTimePickerFragment#defaultMinute");
            timeZone = TimeZone.getTimeZone(arguments.getString("epic.mychart.android.library.fragments.WPTimePickerFragment#tz"));
            allowedType = AllowedTimeType.valueOf(arguments.getString("epic.mychart.android.library.fragments.WPTimePickerFragment#allowedType"));
        }
        else if (savedInstanceState != null) {
            // We're recreating already created fragment.
            defaultHour = savedInstanceState.getInt("epic.mychart.android.library.fragments.WPTimePickerFragment#defaultHour");
            defaultMinute = savedInstanceState.getInt("epic.mychart.android.library.fragments.WPTimePickerFragment#defaultMinute");
            allowedType = AllowedTimeType.valueOf(savedInstanceState.getString("epic.mychart.android.library.fragments.WPTimePickerFragment#allowedType"));
            timeZone = TimeZone.getTimeZone(savedInstanceState.getString("epic.mychart.android.library.fragments.WPTimePickerFragment#tz"));
            // Only this branch restores the title, message and button labels; otherwise they come
            // only from the setters.
            message = savedInstanceState.getCharSequence("epic.mychart.android.library.fragments.WPTimePickerFragment#message");
            title = savedInstanceState.getCharSequence("epic.mychart.android.library.fragments.WPTimePickerFragment#title");
            acceptButtonText = savedInstanceState.getCharSequence("epic.mychart.android.library.fragments.WPTimePickerFragment#acceptButton");
            rejectButtonText = savedInstanceState.getCharSequence("epic.mychart.android.library.fragments.WPTimePickerFragment#rejectButton");

        }
        else {
            // No arguments or saved state: default to the current time in the default time zone.
            timeZone = TimeZone.getDefault();
            // Reached by a fragment built without newInstance and with no saved state.
            Calendar cal = Calendar.getInstance(timeZone, LocaleUtil.getLocale());
            defaultHour = cal.get(Calendar.HOUR_OF_DAY);
            defaultMinute = cal.get(Calendar.MINUTE);
            allowedType = AllowedTimeType.All;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TimePickerDialogBuilder dialogBuilder = new TimePickerDialogBuilder(getActivity());
        // The selection restarts at the default each time the dialog is built, and onTimeChanged
        // then follows the picker.
        dialogBuilder.setCurrentTime(defaultHour, defaultMinute);
        selectedHour = defaultHour;
        selectedMinute = defaultMinute;

        if (!StringUtil.isNullOrEmpty(message))
            dialogBuilder.setMessage(message);

        CharSequence inputAcceptButtonText = acceptButtonText;
        CharSequence inputRejectButtonText = rejectButtonText;

        // Null or empty labels fall back to the done and leave-unspecified string resources.
        inputAcceptButtonText = StringUtil.isNullOrEmpty(inputAcceptButtonText) ? getString(R.string.wp_generic_done) : inputAcceptButtonText;
        inputRejectButtonText = StringUtil.isNullOrEmpty(inputRejectButtonText) ? getString(R.string.wp_datetimepicker_buttonLeaveUnspecified) : inputRejectButtonText;

        dialogBuilder.setNegativeButton(inputRejectButtonText, this);
        dialogBuilder.setPositiveButton(inputAcceptButtonText, this);

        if (!StringUtil.isNullOrEmpty(title))
            dialogBuilder.setTitle(title);

        // This fragment will handle time set and dismiss events
        dialogBuilder.setOnCancelListener(this);
        dialogBuilder.setTimeChangedListener(this);

        // The bounds use the current hour and minute in the picker's zone. Example: at 14:30,
        // Future sets a minimum of 14:30 and Past sets a maximum of 14:30, while All sets neither.
        Calendar today = Calendar.getInstance(timeZone, LocaleUtil.getLocale());
        switch (allowedType) {
            case Past:
                dialogBuilder.setMaxTime(today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE));
                break;
            case Future:
                dialogBuilder.setMinTime(today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE));
                break;
            default:
                break;
        }

        return dialogBuilder.create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clear the arguments so that a recreated fragment restores from its saved state.
        Bundle arguments = getArguments();
        if (arguments != null)
            arguments.clear();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Report whether the accept button was clicked before the dialog closed.
        if (listener != null) {
            // Cleared after reporting, so the host hears at most one onDismissed per attach.
            listener.onDismissed(accepted);
            listener = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys that onCreate reads in its saved-state branch; the zone goes in as
        // its ID and allowedType as its enum name.
        outState.putInt("epic.mychart.android.library.fragments.WPTimePickerFragment#defaultHour", defaultHour);
        outState.putInt("epic.mychart.android.library.fragments.WPTimePickerFragment#defaultMinute", defaultMinute);
        outState.putString("epic.mychart.android.library.fragments.WPTimePickerFragment#tz", timeZone.getID());
        outState.putCharSequence("epic.mychart.android.library.fragments.WPTimePickerFragment#message", message);
        outState.putString("epic.mychart.android.library.fragments.WPTimePickerFragment#allowedType", allowedType.name());
        outState.putCharSequence("epic.mychart.android.library.fragments.WPTimePickerFragment#title", title);
        outState.putCharSequence("epic.mychart.android.library.fragments.WPTimePickerFragment#rejectButton", rejectButtonText);
        outState.putCharSequence("epic.mychart.android.library.fragments.WPTimePickerFragment#acceptButton", acceptButtonText);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Runs on each picker change, so the accept button reports the time last shown.
        selectedHour = hourOfDay;
        selectedMinute = minute;
    }
}
