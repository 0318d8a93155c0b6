/*
 * Pairs a date with a count as a Groupable item.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;

import java.util.Date;

public class TaskTiming implements Groupable {

    private Date date;
    private int count;

    public Date getDate() {
        return date;
    }

    public int getCount() {
        return count;
    }

    @Override
    public boolean matches(Groupable other) {
        // Returns false for every argument, so a timing never counts as matching another item.
        return false;
    }

    public String getLabel(Context context) {
        return null;
    }
}
