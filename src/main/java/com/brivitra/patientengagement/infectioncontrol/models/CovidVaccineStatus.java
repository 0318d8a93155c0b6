/*
 * Vaccination states that Gson reads from the string values "0" to "3", in the order listed.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/**
 * The patient's COVID-19 vaccination status.
 */
public enum CovidVaccineStatus {
    @SerializedName("0") Unknown,
    @SerializedName("1") NotStarted,
    @SerializedName("2") InProgress,
    @SerializedName("3") Completed
}
