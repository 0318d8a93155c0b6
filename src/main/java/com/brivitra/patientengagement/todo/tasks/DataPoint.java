package com.brivitra.patientengagement.todo.tasks;

import android.content.Context;

import com.brivitra.patientengagement.todo.models.Groupable;

import java.util.Date;

/**
 * The header row above the to-do entries of one day.
 */
public class DataPoint implements Groupable {

    private final Date value;

    public DataPoint(Date value) {
        this.value = value;
    }

    public Date getValue() {
        return value;
    }

    public static String formatValue(Context context, Date value) {
        return value == null ? "" : TaskDateFormatter.formatDueDate(context, value);
    }

    @Override
    public boolean isSameGroup(Groupable other) {
        return other instanceof DataPoint;
    }
}
