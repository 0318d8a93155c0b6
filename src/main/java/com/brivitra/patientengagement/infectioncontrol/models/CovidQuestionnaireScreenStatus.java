/*
 * Gson reads the scored screening result from "0" to "5" into these values. HxScreeningStatusRow
 * has its own text only for the four Screened risk and positive-test values. Any other value,
 * ScreenedNoScore included, makes it fall back to the non-scored result.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/**
 * The scored result of the patient's latest COVID-19 screening questionnaire.
 */
public enum CovidQuestionnaireScreenStatus {
    @SerializedName("0") NotScreened,
    @SerializedName("1") ScreenedLowRisk,
    @SerializedName("2") ScreenedMediumRisk,
    @SerializedName("3") ScreenedHighRisk,
    @SerializedName("4") ScreenedPositiveTest,
    @SerializedName("5") ScreenedNoScore
}
