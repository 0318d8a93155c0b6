/*
 * Gson maps the server's numeric codes 1 through 6 onto these constants, and an unlisted code
 * deserializes to null.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

/**
 * The kind of an event on the inpatient schedule.
 */
public enum InpatientEventType {
    @SerializedName("1") NURSING_TASK,
    @SerializedName("2") MEDICATION_ADMINISTRATION,
    @SerializedName("3") USER_EVENT,
    @SerializedName("4") APPOINTMENT,
    @SerializedName("5") SURGERY,
    @SerializedName("6") HOV_APPOINTMENT
}
