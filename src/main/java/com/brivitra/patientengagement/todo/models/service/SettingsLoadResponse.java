/*
 * Maps the NotificationPreferences field of the load reply. The getter never returns null: when
 * the field is missing, it builds a new default NotificationPreferences on every call.
 */
package com.brivitra.patientengagement.todo.models.service;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.models.NotificationPreferences;
import com.google.gson.annotations.SerializedName;

/**
 * The patient's to-do notification preferences as loaded from the server.
 */
public class SettingsLoadResponse {

    @SerializedName("NotificationPreferences")
    private NotificationPreferences notificationPreferences;

    public NotificationPreferences getNotificationPreferences(PatientContext patientContext) {
        return notificationPreferences != null ? notificationPreferences : new NotificationPreferences();
    }
}
