/*
 * Turns schedule event dates into display text using the device's locale and 12/24-hour setting.
 * formatDay gives a relative day name for dates one day either side of today and a medium date
 * otherwise. formatTime and formatTimeRange choose their output by TimePrecision: DAY shows an
 * any-time label, HOUR wraps the text in an "approximate" string, and EXACT shows the plain time.
 * All strings come from the Context, so calls need a live Context.
 */
package com.brivitra.patientengagement.happeningsoon.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.models.TimePrecision;

import java.util.Calendar;
import java.util.Date;

/**
 * Formats the day and time texts of schedule events.
 */
public class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "Yesterday", "Today" or "Tomorrow" when the date is near, else the medium date.
     */
    public static String formatDay(Date date, Context context) {
        // A missing date yields an empty label rather than failing in Calendar.setTime.
        if (date == null) {
            return "";
        }
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar today = Calendar.getInstance();
        // The difference is taken from today to the date, so a date in the past gives a negative
        // count. For example, yesterday gives -1.
        int dayDifference = daysBetween(today, day);
        switch (dayDifference) {
            case -1:
                return context.getString(R.string.wp_happening_soon_day_yesterday);
            case 0:
                return context.getString(R.string.wp_happening_soon_day_today);
            case 1:
                return context.getString(R.string.wp_happening_soon_day_tomorrow);
            default:
                // Any other day, past or future, falls back to the locale's medium date format.
                return DateFormat.getMediumDateFormat(context).format(date);
        }
    }

    public static String formatTime(Date date, TimePrecision precision, Context context) {
        if (date == null) {
            return "";
        }
        // Day precision never shows a clock time, so the date is only checked for null, not
        // formatted.
        if (precision == TimePrecision.DAY) {
            return context.getString(R.string.wp_happening_soon_time_any_time);
        }
        String time = DateFormat.getTimeFormat(context).format(date);
        if (precision == TimePrecision.HOUR) {
            // The time is put into the approximate string, so HOUR precision for 14:00 shows that
            // string with "14:00" inside.
            return context.getString(R.string.wp_happening_soon_time_approximate, time);
        }
        return time;
    }

    /**
     * Day precision reuses formatTime on the start date alone and ignores the end date. Otherwise
     * both ends are formatted and joined by the range string, and HOUR precision wraps the whole
     * range, not each time.
     */
    public static String formatTimeRange(Date startDate, Date endDate, TimePrecision precision, Context context) {
        if (precision == TimePrecision.DAY) {
            return formatTime(startDate, precision, context);
        }
        String start = DateFormat.getTimeFormat(context).format(startDate);
        String end = DateFormat.getTimeFormat(context).format(endDate);
        String range = context.getString(R.string.wp_happening_soon_time_range, start, end);
        if (precision == TimePrecision.HOUR) {
            return context.getString(R.string.wp_happening_soon_time_approximate, range);
        }
        return range;
    }

    /**
     * Counts calendar days between two instants by moving clones of both to local midnight, so the
     * time of day is ignored and the caller's Calendars stay unchanged.
     */
    private static int daysBetween(Calendar from, Calendar to) {
        Calendar start = (Calendar) from.clone();
        Calendar end = (Calendar) to.clone();
        for (Calendar calendar : new Calendar[]{start, end}) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        long difference = end.getTimeInMillis() - start.getTimeInMillis();
        // Rounding, rather than truncating, absorbs days that are 23 or 25 hours long around
        // daylight-saving changes. For example, 23 hours of difference is 0.958 days and rounds to
        // 1.
        return (int) Math.round(difference / (24.0 * 60 * 60 * 1000));
    }
}
