/*
 * Asks the user, through a three-button dialog, whether a calendar event should carry the
 * appointment's details, and builds an insert intent for the system calendar. The dialog only
 * reports the choice to a CalendarChoiceListener. The caller passes that boolean to
 * createCalendarIntent and starts the returned intent itself. The event length falls back to a
 * fixed default when the appointment has no usable duration.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AppointmentLocation;

/**
 * Adds appointments to the device calendar.
 */
public final class AppointmentCalendarUtil {

    /**
     * Used when the appointment's duration is null, zero or negative.
     */
    private static final int DEFAULT_DURATION_MINUTES = 30;

    /**
     * Receives the user's choice of what to put into the calendar event.
     */
    public interface CalendarChoiceListener {
        void onOptionSelected(boolean includeAppointmentInfo);

        void onCancel();
    }

    private AppointmentCalendarUtil() {
    }

    /**
     * Asks whether the calendar event should hold the appointment's details or only its time.
     */
    public static void showAddToCalendarDialog(Activity activity, final CalendarChoiceListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.wp_calendar_add_title)
                .setMessage(R.string.wp_calendar_add_message)
                .setPositiveButton(R.string.wp_calendar_add_with_details, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onOptionSelected(true);
                    }
                })
                .setNeutralButton(R.string.wp_calendar_add_time_only, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onOptionSelected(false);
                    }
                })
                .setNegativeButton(R.string.wp_calendar_add_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .show();
    }

    /**
     * @return an intent that creates a calendar event at the appointment's time
     */
    public static Intent createCalendarIntent(Activity activity, Appointment appointment, boolean includeAppointmentInfo) {
        Date start = appointment.getAdjustedDateTime();
        Integer duration = appointment.getDurationMinutes();
        // For example, a 45 minute appointment at 9:00 ends at 9:45, while a duration of 0 or null
        // gives a 9:30 end.
        int minutes = duration != null && duration > 0 ? duration : DEFAULT_DURATION_MINUTES;
        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        // Without a start time no begin or end extras are set, and the calendar app chooses the
        // times.
        if (start != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTime());
            // The long multiplier turns minutes into milliseconds without int overflow; 45 minutes
            // adds 2,700,000 ms.
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, start.getTime() + minutes * 60000L);
        }
        // With details, the title is the appointment name and, when a location exists, the
        // formatted address is added. Without details, a generic title from resources is used and
        // no location is added.
        if (includeAppointmentInfo) {
            intent.putExtra(CalendarContract.Events.TITLE, appointment.getAppointmentName());
            AppointmentLocation location = appointment.getLocation();
            if (location != null) {
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location.formatAddress());
            }
        } else {
            intent.putExtra(CalendarContract.Events.TITLE, activity.getString(R.string.wp_calendar_event_title));
        }
        return intent;
    }
}
