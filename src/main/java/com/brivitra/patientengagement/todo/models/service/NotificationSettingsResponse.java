/*
 * Gson-mapped reply with the notification groups and the time zone settings they use. The group
 * list starts empty when the reply omits it.
 */
package com.brivitra.patientengagement.todo.models.service;

import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The reminder times of each notification group and the time zone they are sent in.
 */
public class NotificationSettingsResponse {

    @SerializedName("NotificationGroups")
    private List<NotificationGroup> notificationGroups = new ArrayList<>();

    /**
     * Unlike the group list, this has no default, so it is null when the reply lacks Settings.
     */
    @SerializedName("Settings")
    private TimeZoneSettings settings;

    public List<NotificationGroup> getNotificationGroups() {
        return notificationGroups;
    }

    public TimeZoneSettings getSettings() {
        return settings;
    }
}
