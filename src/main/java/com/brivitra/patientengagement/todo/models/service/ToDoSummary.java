/*
 * Holds the to-do data from a Gson response: appointments, health advisories, tasks, a
 * notifications-on flag and time zone settings. The only constructor is private, so instances come
 * from Gson, which can use it by reflection. Field initializers then give empty lists and defaults
 * for keys the JSON lacks.
 */
package com.brivitra.patientengagement.todo.models.service;

import com.brivitra.patientengagement.todo.models.Appointment;
import com.brivitra.patientengagement.todo.models.HealthAdvisory;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ToDoSummary {
    @SerializedName("Appointments")
    private List<Appointment> appointments = new ArrayList<>();
    @SerializedName("HealthAdvisories")
    private List<HealthAdvisory> healthAdvisories = new ArrayList<>();
    @SerializedName("Tasks")
    private List<Task> tasks = new ArrayList<>();
    /**
     * Defaults to true when the key is absent.
     */
    @SerializedName("IsNotifOn")
    private boolean notificationsOn = true;
    @SerializedName("AdditionalTimeZoneSettings")
    private TimeZoneSettings timeZoneSettings = new TimeZoneSettings();

    private List<Object> pendingItems = new ArrayList<>();

    /**
     * Transient, so Gson neither reads nor writes it, and it stays false after deserialization.
     */
    private transient boolean refreshRequested;

    private ToDoSummary() {}

    public boolean isRefreshRequested() {
        return refreshRequested;
    }

    public List<Appointment> getAppointments() {
        return appointments;
    }

    public List<HealthAdvisory> getHealthAdvisories() {
        return healthAdvisories;
    }

    public boolean isNotificationsOn() {
        return notificationsOn;
    }

    public List<Task> getTasks() {
        return tasks;
    }

    public List<Object> getPendingItems() {
        return pendingItems;
    }

    public TimeZoneSettings getTimeZoneSettings() {
        // The fallback built for a null field is not stored back, so each such call returns a
        // separate new object.
        if (timeZoneSettings != null) return timeZoneSettings;
        return new TimeZoneSettings();
    }

    //Apply the time zone selection to the notification time zone.
    public void applyNotificationTimeZone(TimeZoneInfo timeZone) {
        // Only the zone's title is kept, through TimeZoneSettings.setNotificationTimeZone.
        timeZoneSettings.setNotificationTimeZone(timeZone);
    }
}
