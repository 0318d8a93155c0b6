package epic.mychart.android.library.alerts;

import android.content.Context;

import epic.mychart.android.library.alerts.AlertInfo.AlertInfoKey;
import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.Date;
import java.util.TimeZone;

/**
 * A class used to represent formatted date/time.
 */
public class AlertFormattedDate implements IWPFormattedDate {
    private String formattedDate;
    private String formattedTime;
    private boolean today;

    private AlertFormattedDate() {
        //Use create methods to build this object.
    }

    public static AlertFormattedDate create(Context context, DummyAlert dummyAlert) {
        return createOrNull(context, dummyAlert, false);
    }

    /**
     * Returns null when the alert info is empty or has neither a precalculated date nor an ISO
     * date. When isDateOnly is true, a time-only display is never chosen for today.
     */
    public static AlertFormattedDate createOrNull(Context context, DummyAlert dummyAlert, boolean isDateOnly) {
        if (dummyAlert.getAlertInfo().isEmpty()) {
            return null;
        }
        if (StringUtil.isNullOrEmpty(dummyAlert.getAlertInfo().getValue(AlertInfoKey.APP_FORMATTED_DATE)) && StringUtil.isNullOrEmpty(dummyAlert.getAlertInfo().getValue(AlertInfoKey.DATETIME_ISO))) {
            return null;
        }

        return new AlertFormattedDate(context, dummyAlert, isDateOnly);
    }

    public static AlertFormattedDate fromFormattedDate(String formattedDate) {
        // Only the date is set; formattedTime stays null and today stays false.
        AlertFormattedDate formatted = new AlertFormattedDate();
        formatted.formattedDate = formattedDate;

        return formatted;
    }

    @Override
    public String getFormattedDate() {
        return formattedDate;
    }

    @Override
    public String getFormattedTime() {
        return formattedTime;
    }

    @Override
    public boolean isToday() {
        return today;
    }

    @Override
    public String toString() {
        return getFormattedDate();
    }

    private AlertFormattedDate(Context context, DummyAlert dummyAlert, boolean isDateOnly) {
        // Use a pre-calculated (formatted) date if present
        if (!StringUtil.isNullOrEmpty(dummyAlert.getAlertInfo().getValue(AlertInfoKey.APP_FORMATTED_DATE))) {
            // A precalculated date takes priority; in that case formattedTime and today are not
            // set.
            formattedDate = dummyAlert.getAlertInfo().getValue(AlertInfoKey.APP_FORMATTED_DATE);
        } else if (dummyAlert.getCount() == 1 || dummyAlert.getCount() == -1) {
            // if alert count is 1 or -1 then try to display the alert date
            String datetimeIso = dummyAlert.getAlertInfo().getValue(AlertInfoKey.DATETIME_ISO);
            // Parsing goes from most specific to least: full ISO 8601 first, then the server date
            // format, then the server time format.
            Date alertDate = DateUtil.parseDate(datetimeIso, DateUtil.DateFormatType.ISO_8601);
            boolean hasTimestamp = false;
            TimeZone timeZone = null;
            if (alertDate != null) {
                // if this has a date & time stamp, it is a full ISO_8601 format, with its own baked-in time zone
                timeZone = DateUtil.getTimeZone(datetimeIso);
                // Only a full ISO timestamp counts as having a time, so only that case can switch
                // to the TIME display.
                hasTimestamp = true;
            } else {
                // try the server date format
                alertDate = DateUtil.parseDate(datetimeIso, DateUtil.DateFormatType.SERVER_DATE);
            }
            if (alertDate == null) {
                // at last try the server time format
                alertDate = DateUtil.parseDate(datetimeIso, DateUtil.DateFormatType.SERVER_TIME);
            }

            // Telemedicine alerts are shown in the device's current time zone.
            if (dummyAlert.getAlertType() == AlertType.TELEMEDICINE) {
                // Overrides any zone taken from the ISO string; the other types keep that zone, or
                // null when the value was not a full ISO timestamp.
                timeZone = TimeZone.getDefault();
            }

            // default to the full format
            DateUtil.DateFormatType displayType = DateUtil.DateFormatType.FULL;
            // for today's alerts, time only (if time AND date were found)
            if (DateUtil.isToday(alertDate, timeZone)) {
                // Today's alert with a full timestamp shows only its time, for example "2:30 PM";
                // a date-only value stays in FULL format.
                if (hasTimestamp && !isDateOnly) {
                    displayType = DateUtil.DateFormatType.TIME;
                }

                today = true;
            } else {
                today = false;
            }

            formattedDate = DateUtil.formatDate(context, alertDate, displayType, timeZone);
            // The time is always formatted too, whether or not the date line already shows it.
            formattedTime = DateUtil.formatDate(context, alertDate, DateUtil.DateFormatType.TIME, timeZone);
        }
    }
}
