/*
 * A read-only record of a health reminder's submission state that Gson fills from JSON: whether it
 * is pending, whether it was submitted and when. The fields are filled only by deserialization,
 * since there are no setters or constructors.
 */
package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * What the patient has reported for a health reminder: whether an update was submitted, when,
 * and whether it still waits for review.
 */
public class GraphData {

    @SerializedName("IsPending")
    private boolean pending;

    @SerializedName("IsSubmitted")
    private boolean submitted;

    /**
     * Parsed by Gson's date handling. It stays null when the JSON has no "SubmittedDate".
     */
    @SerializedName("SubmittedDate")
    private Date submittedDate;

    public boolean isPending() {
        return pending;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public Date getSubmittedDate() {
        return submittedDate;
    }
}
