/*
 * Turns a due date into a display label, and separately wraps a single date as a Groupable that
 * never joins the previous item's group.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.content.Context;

import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Groupable;

import java.util.Date;

public class TaskDateFormatter implements Groupable {
    /**
     * Today is checked before tomorrow, so the relative words win, and any other date, past or
     * future, falls through to a medium month-day-year string.
     */
    public static String formatDueDate(Context context, Date dueDate) {
        if (DateUtil.isToday(dueDate)) {
            return context.getString(R.string.wp_today);
        }

        if (DateUtil.isTomorrow(dueDate)) {
            return context.getString(R.string.wp_tomorrow);
        }

        return DateUtil.formatDate(dueDate, DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
    }

    private final Date date;

    public static TaskDateFormatter create(Date date) {
        return new TaskDateFormatter(date);
    }

    private TaskDateFormatter(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public boolean isSameGroup(Groupable previousGroupable) {
        // Returning false makes each instance start its own group, whatever the previous item is.
        return false;
    }
}
