/*
 * Gson target for GetActivityList; EventDetails holds the InpatientEventInstructions that
 * getDetails returns.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

/**
 * The details of an appointment's activities and instructions.
 */
public class ActivityList {

    @SerializedName("EventDetails")
    private InpatientEventInstructions details;

    public InpatientEventInstructions getDetails() {
        return this.details;
    }

}
