/*
 * Registry query states that Gson parses from "0" to "4". The two Complete values split finished
 * queries by whether new data came back.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/**
 * Where a query of the immunization registry stands.
 */
public enum RegistryQueryStatus {
    @SerializedName("0") NotStarted,
    @SerializedName("1") InProgress,
    @SerializedName("2") CompleteNewData,
    @SerializedName("3") CompleteNoData,
    @SerializedName("4") Disabled
}
