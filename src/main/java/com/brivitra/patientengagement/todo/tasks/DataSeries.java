package com.brivitra.patientengagement.todo.tasks;

import com.brivitra.patientengagement.todo.models.Groupable;

import java.util.Date;

/**
 * A line of text shown under the to-do entries of one day, such as a warning.
 */
public class DataSeries implements Groupable {

    private final Date date;
    private final String text;

    private DataSeries(Date date, String text) {
        this.date = date;
        this.text = text;
    }

    public static DataSeries createWarning(Date date, String text) {
        return new DataSeries(date, text);
    }

    public Date getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean isSameGroup(Groupable other) {
        return false;
    }
}
