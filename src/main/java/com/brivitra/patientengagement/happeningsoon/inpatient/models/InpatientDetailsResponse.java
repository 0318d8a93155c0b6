package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

/**
 * Used to convert the returned object from getting details about inpatient events into an InpatientDetailsResponse object.
 *
 */
public class InpatientDetailsResponse {

    /**
     * association with class InpatientInstructions
     */
    @SerializedName("EventDetails")
    private InpatientInstructions eventDetails;

    /**
     * Gets the InpatientInstructions object.
     *
     */
    public InpatientInstructions getEventDetails() {
        // This is null when the response had no "EventDetails" key.
        return this.eventDetails;
    }

}
