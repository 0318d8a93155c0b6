/*
 * Gson model that reads the "EventDetails" object of a medication administration response into an
 * InpatientMedAdminEventDetails, exposed through a getter.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

/**
 * The details of a medication administration event.
 */
public class MedAdminDetailsResult {

    @SerializedName("EventDetails")
    private InpatientMedAdminEventDetails details;

    public InpatientMedAdminEventDetails getDetails() {
        return this.details;
    }

}
