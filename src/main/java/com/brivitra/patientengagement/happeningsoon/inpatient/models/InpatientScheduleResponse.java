package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

/**
 * Used to convert the returned data from the inpatient schedule to an InpatientScheduleResponse object.
 *
 */
public class InpatientScheduleResponse {

    /**
     * association with class InpatientTimelineBuilder
     */
    @SerializedName("Schedule")
    private InpatientTimelineBuilder schedule;

    /**
     * Gets the InpatientTimelineBuilder object.
     *
     */
    public InpatientTimelineBuilder getSchedule() {
        // This is null when the response had no "Schedule" key.
        return this.schedule;
    }

}
