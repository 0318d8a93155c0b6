/*
 * Holds per-category notification settings that Gson reads from and writes to JSON, using each
 * @SerializedName value as the key. There are seven categories: the daily digest and six
 * task-reminder kinds. Each category has a supported flag, a can-change flag and a receive flag,
 * and the daily digest also has a UTC time string. Supported and can-change flags have only
 * getters, so they are fixed by the constructor or by deserialization. Receive flags and the
 * digest time have setters, so they can be changed before the object is serialized again.
 */
package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

public class NotificationPreferences {

    //Daily Digest fields
    @SerializedName("IsDailyDigestSupported") private boolean dailyDigestSupported = false;
    /**
     * Outside deserialization, a can-change flag is true only when the constructor was given
     * allSupported = true, because no setter exists for it.
     */
    @SerializedName("CanChangeDailyDigest") private boolean canChangeDailyDigest = false;
    /**
     * Receive flags start false under both constructors, even with allSupported = true, so turning
     * on support does not opt in to any reminder.
     */
    @SerializedName("ReceiveDailyDigest") private boolean receiveDailyDigest = false;
    /**
     * Empty by default, and kept exactly as passed to setDailyDigestTimeUtc; no time format is
     * checked anywhere in this class.
     */
    @SerializedName("DailyDigestTimeUTC") private String dailyDigestTimeUtc = "";

    //General Task Reminder fields
    @SerializedName("IsGeneralTaskReminderSupported") private boolean generalTaskReminderSupported = false;
    @SerializedName("CanChangeGeneralTaskReminder") private boolean canChangeGeneralTaskReminder = false;
    @SerializedName("ReceiveGeneralTaskReminders") private boolean receiveGeneralTaskReminders = false;

    //Medication Task Reminder fields
    @SerializedName("IsMedicationTaskReminderSupported") private boolean medicationTaskReminderSupported = false;
    /**
     * Same supported, can-change and receive pattern as the daily digest, without a time field;
     * the remaining reminder categories below repeat it.
     */
    @SerializedName("CanChangeMedicationTaskReminder") private boolean canChangeMedicationTaskReminder = false;
    @SerializedName("ReceiveMedicationTaskReminders") private boolean receiveMedicationTaskReminders = false;

    //Questionnaire Reminder fields
    @SerializedName("IsQuestionnaireTaskReminderSupported") private boolean questionnaireTaskReminderSupported = false;
    @SerializedName("CanChangeQuestionnaireTaskReminder") private boolean canChangeQuestionnaireTaskReminder = false;
    @SerializedName("ReceiveQuestionnaireTaskReminders") private boolean receiveQuestionnaireTaskReminders = false;

    //Flowsheet Reminder fields
    @SerializedName("IsFlowsheetTaskReminderSupported") private boolean flowsheetTaskReminderSupported = false;
    @SerializedName("CanChangeFlowsheetTaskReminder") private boolean canChangeFlowsheetTaskReminder = false;
    @SerializedName("ReceiveFlowsheetTaskReminders") private boolean receiveFlowsheetTaskReminders = false;

    //Education Reminder fields
    @SerializedName("IsEducationTaskReminderSupported") private boolean educationTaskReminderSupported = false;
    @SerializedName("CanChangeEducationTaskReminder") private boolean canChangeEducationTaskReminder = false;
    @SerializedName("ReceiveEducationTaskReminders") private boolean receiveEducationTaskReminders = false;

    //Appointment Reminder fields
    @SerializedName("IsAppointmentTaskReminderSupported") private boolean appointmentTaskReminderSupported = false;
    @SerializedName("CanChangeAppointmentTaskReminder") private boolean canChangeAppointmentTaskReminder = false;
    @SerializedName("ReceiveAppointmentTaskReminders") private boolean receiveAppointmentTaskReminders = false;

    // Empty Constructor.
    public NotificationPreferences() {
        // Delegating with false leaves every flag at its field default of false. Gson builds the
        // object through this no-argument constructor before filling fields, so a key missing from
        // the JSON also keeps that default.
        this(false);
    }

    // Constructor that will control all "supports" fields.
    public NotificationPreferences(boolean allSupported){
        // With true, all fourteen supported and can-change flags are set; with false, nothing
        // changes. For example, new
        // NotificationPreferences(true).isCanChangeFlowsheetTaskReminder() returns true, while
        // isReceiveFlowsheetTaskReminders() still returns false.
        if (allSupported){
            dailyDigestSupported = true;
            canChangeDailyDigest = true;

            generalTaskReminderSupported = true;
            canChangeGeneralTaskReminder = true;

            medicationTaskReminderSupported = true;
            canChangeMedicationTaskReminder = true;

            questionnaireTaskReminderSupported = true;
            canChangeQuestionnaireTaskReminder = true;

            flowsheetTaskReminderSupported = true;
            canChangeFlowsheetTaskReminder = true;

            educationTaskReminderSupported = true;
            canChangeEducationTaskReminder = true;

            appointmentTaskReminderSupported = true;
            canChangeAppointmentTaskReminder = true;

        }
    }

    /**
     * Read-only accessors for the supported and can-change flags follow; Gson fills these fields
     * directly by reflection, not through methods.
     */
    public boolean isDailyDigestSupported() {
        return dailyDigestSupported;
    }

    public boolean isCanChangeDailyDigest() {
        return canChangeDailyDigest;
    }

    public boolean isGeneralTaskReminderSupported() {
        return generalTaskReminderSupported;
    }

    public boolean isCanChangeGeneralTaskReminder() {
        return canChangeGeneralTaskReminder;
    }

    public boolean isMedicationTaskReminderSupported() {
        return medicationTaskReminderSupported;
    }

    public boolean isCanChangeMedicationTaskReminder() {
        return canChangeMedicationTaskReminder;
    }

    public boolean isQuestionnaireTaskReminderSupported() {
        return questionnaireTaskReminderSupported;
    }

    public boolean isCanChangeQuestionnaireTaskReminder() {
        return canChangeQuestionnaireTaskReminder;
    }

    public boolean isFlowsheetTaskReminderSupported() {
        return flowsheetTaskReminderSupported;
    }

    public boolean isCanChangeFlowsheetTaskReminder() {
        return canChangeFlowsheetTaskReminder;
    }

    public boolean isEducationTaskReminderSupported() {
        return educationTaskReminderSupported;
    }

    public boolean isCanChangeEducationTaskReminder() {
        return canChangeEducationTaskReminder;
    }

    public boolean isAppointmentTaskReminderSupported() {
        return appointmentTaskReminderSupported;
    }

    public boolean isCanChangeAppointmentTaskReminder() {
        return canChangeAppointmentTaskReminder;
    }

    /**
     * Each receive flag has a getter and a setter. The setters accept any value without consulting
     * the matching supported or can-change flag, so that check is left to the caller.
     */
    public boolean isReceiveDailyDigest() {
        return receiveDailyDigest;
    }

    public void setReceiveDailyDigest(boolean receiveDailyDigest) {
        this.receiveDailyDigest = receiveDailyDigest;
    }

    public boolean isReceiveGeneralTaskReminders() {
        return receiveGeneralTaskReminders;
    }

    public void setReceiveGeneralTaskReminders(boolean receiveGeneralTaskReminders) {
        this.receiveGeneralTaskReminders = receiveGeneralTaskReminders;
    }

    public boolean isReceiveMedicationTaskReminders() {
        return receiveMedicationTaskReminders;
    }

    public void setReceiveMedicationTaskReminders(boolean receiveMedicationTaskReminders) {
        this.receiveMedicationTaskReminders = receiveMedicationTaskReminders;
    }

    public boolean isReceiveQuestionnaireTaskReminders() {
        return receiveQuestionnaireTaskReminders;
    }

    public void setReceiveQuestionnaireTaskReminders(boolean receiveQuestionnaireTaskReminders) {
        this.receiveQuestionnaireTaskReminders = receiveQuestionnaireTaskReminders;
    }

    public boolean isReceiveFlowsheetTaskReminders() {
        return receiveFlowsheetTaskReminders;
    }

    public void setReceiveFlowsheetTaskReminders(boolean receiveFlowsheetTaskReminders) {
        this.receiveFlowsheetTaskReminders = receiveFlowsheetTaskReminders;
    }

    public boolean isReceiveEducationTaskReminders() {
        return receiveEducationTaskReminders;
    }

    public void setReceiveEducationTaskReminders(boolean receiveEducationTaskReminders) {
        this.receiveEducationTaskReminders = receiveEducationTaskReminders;
    }

    public boolean isReceiveAppointmentTaskReminders() {
        return receiveAppointmentTaskReminders;
    }

    public void setReceiveAppointmentTaskReminders(boolean receiveAppointmentTaskReminders) {
        this.receiveAppointmentTaskReminders = receiveAppointmentTaskReminders;
    }

    /**
     * Returns the stored string unchanged, which is empty unless a setter call or the JSON
     * supplied a value.
     */
    public String getDailyDigestTimeUtc() {
        return dailyDigestTimeUtc;
    }

    /**
     * Null is accepted, stored as is and later returned by the getter.
     */
    public void setDailyDigestTimeUtc(String dailyDigestTimeUtc) {
        this.dailyDigestTimeUtc = dailyDigestTimeUtc;
    }

}
