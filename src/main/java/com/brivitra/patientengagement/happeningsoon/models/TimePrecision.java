/*
 * Gson maps the JSON strings "0", "1" and "2" to how precisely an event's time is known.
 */
package com.brivitra.patientengagement.happeningsoon.models;

import com.google.gson.annotations.SerializedName;

/**
 * How exactly the time of a schedule event is known.
 */
public enum TimePrecision {
    @SerializedName("0") EXACT,
    @SerializedName("1") HOUR,
    @SerializedName("2") DAY
}
