package com.brivitra.patientengagement.todo.models;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TimeZoneSettings {
    @SerializedName("ServerTimeZoneTitle") private String serverTimeZoneTitle; // the time zone title for the server time
    @SerializedName("NotificationTimeZoneTitle") private String notificationTimeZoneTitle; // current time zone title for notification
    /**
     * Starts empty and is only filled by deserialization; the getter returns this live list, so a
     * caller's edits change this object.
     */
    @SerializedName("AvailableTimeZones") private List<String> availableTimeZones = new ArrayList<>();
    @SerializedName("AlertWhenTimeZoneDiffers") private boolean alertWhenTimeZoneDiffers = false;

    public TimeZoneSettings() {
        notificationTimeZoneTitle = ToDoUtils.localZoneOffset().getTitle();

        serverTimeZoneTitle = ToDoUtils.localZoneOffset().getTitle();
    }

    /**
     * Only the titles of the two zones are kept, and alertWhenTimeZoneDiffers stays false.
     */
    public TimeZoneSettings(TimeZoneInfo notificationTimeZone, TimeZoneInfo serverTimeZone) {
        this.notificationTimeZoneTitle = notificationTimeZone.getTitle();
        this.serverTimeZoneTitle = serverTimeZone.getTitle();
    }

    public TimeZoneSettings(String notificationTimeZoneTitle, String serverTimeZoneTitle, boolean alertWhenTimeZoneDiffers) {
        this.notificationTimeZoneTitle = notificationTimeZoneTitle;
        this.serverTimeZoneTitle = serverTimeZoneTitle;
        this.alertWhenTimeZoneDiffers = alertWhenTimeZoneDiffers;
    }

    // Return the TimeZoneInfo stored in notificationTimeZoneTitle.
    public TimeZoneInfo getNotificationTimeZone() {
        // On a blank title the fallback zone is returned without storing its title, unlike
        // getNotificationTimeZoneTitle, which writes the fallback back into the field.
        if (StringUtils.isBlank(notificationTimeZoneTitle)) {
            return ToDoUtils.localZoneOffset();
        }

        // Every call builds a fresh TimeZoneInfo, so favorite or selected flags set on an earlier
        // result are not carried over.
        return new TimeZoneInfo(notificationTimeZoneTitle);
    }

    public void setNotificationTimeZone(TimeZoneInfo notificationTimeZone) {
        this.notificationTimeZoneTitle = notificationTimeZone.getTitle();
    }

    public void setNotificationTimeZoneTitle(String timeZoneTitle) {

        this.notificationTimeZoneTitle = timeZoneTitle;
    }

    public String getNotificationTimeZoneTitle() {
        // Storing the fallback means later reads, and any later serialization, see that title
        // instead of a blank one.
        if (StringUtils.isBlank(notificationTimeZoneTitle)) {
            notificationTimeZoneTitle = ToDoUtils.localZoneOffset().getTitle();
        }
        return notificationTimeZoneTitle;
    }

    public TimeZoneInfo getServerTimeZone() {
        if (StringUtils.isBlank(serverTimeZoneTitle)) {
            return ToDoUtils.localZoneOffset();
        }

        return new TimeZoneInfo(serverTimeZoneTitle);
    }

    public boolean isAlertWhenTimeZoneDiffers() {
        return alertWhenTimeZoneDiffers;
    }

    public void setAlertWhenTimeZoneDiffers(boolean alertWhenTimeZoneDiffers) {
        this.alertWhenTimeZoneDiffers = alertWhenTimeZoneDiffers;
    }

    public List<String> getAvailableTimeZones() {
        return availableTimeZones;
    }
}
