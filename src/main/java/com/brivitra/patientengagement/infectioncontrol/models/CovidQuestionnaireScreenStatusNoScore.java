/*
 * Non-scored screening results that Gson parses from "0" to "4". HxScreeningStatusRow shows
 * specific text for the last four values, while ScreenedError gets its generic no-score text.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/**
 * The result of a COVID-19 screening questionnaire that is not scored.
 */
public enum CovidQuestionnaireScreenStatusNoScore {
    @SerializedName("0") ScreenedError,
    @SerializedName("1") ScreenedNoSymptomsOrExposure,
    @SerializedName("2") ScreenedSymptoms,
    @SerializedName("3") ScreenedExposure,
    @SerializedName("4") ScreenedSymptomsAndExposure
}
