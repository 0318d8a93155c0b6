/*
 * COVID-19 test states that Gson parses from "0" to "3". isResulted separates finished tests from
 * Unknown and Pending.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/**
 * The patient's COVID-19 test status.
 */
public enum CovidTestingStatus {
    @SerializedName("0") Unknown,
    @SerializedName("1") Pending,
    @SerializedName("2") Detected,
    @SerializedName("3") NotDetected;

    /**
     * Whether the test has a result, detected or not.
     */
    public boolean isResulted() {
        // True only for Detected and NotDetected. For example, Pending and Unknown both give
        // false.
        return this == Detected || this == NotDetected;
    }
}
