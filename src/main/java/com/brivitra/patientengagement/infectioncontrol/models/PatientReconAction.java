/*
 * Gson maps Add to "0" and Remove to "1" in both directions.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/**
 * What the patient does with a vaccine record from an outside source.
 */
public enum PatientReconAction {
    @SerializedName("0") Add,
    @SerializedName("1") Remove
}
