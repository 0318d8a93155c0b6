/*
 * Maps the Filters array of time zone choices. The list starts empty, and the getter hands out
 * that same list, so a caller's changes show here.
 */
package com.brivitra.patientengagement.todo.models.service;

import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The time zones the patient may choose for their to-do reminders.
 */
public class TaskFilterResponse {

    @SerializedName("Filters")
    private ArrayList<TimeZoneInfo> filters = new ArrayList<>();

    public ArrayList<TimeZoneInfo> getFilters() {
        return filters;
    }
}
