package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

/**
 * Used to convert the returned object from getting details and comments of user events into an InpatientEventResponse object.
 */
public class InpatientEventResponse {

    /**
     * association with class InpatientComments
     */
    @SerializedName("EventDetails")
    private InpatientComments eventDetails;

    /**
     * Gets the InpatientComments object.
     */
    public InpatientComments getEventDetails() {
        // This is null when the response had no "EventDetails" key, which the details fragment
        // treats as a load failure.
        return this.eventDetails;
    }

}
