/*
 * Gson model that reads the "EventDetails" object of a response into an InpatientTaskEventDetails,
 * which the single getter returns unchanged.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

/**
 * The details of a nursing task event.
 */
public class PatientSummary {

    @SerializedName("EventDetails")
    private InpatientTaskEventDetails details;

    public InpatientTaskEventDetails getDetails() {
        return this.details;
    }

}
