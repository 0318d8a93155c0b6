/*
 * Immutable payload that Gson writes as ElementKey and Status. The status is a plain string, and
 * the class has no getters.
 */
package com.brivitra.patientengagement.education.models;

import com.google.gson.annotations.SerializedName;

/**
 * A status update for one education element, sent to the server.
 */
public class EducationFeedback {
    @SerializedName("ElementKey")
    private final String elementKey;

    @SerializedName("Status")
    private final String status;

    public EducationFeedback(String elementKey, String status) {
        this.elementKey = elementKey;
        this.status = status;
    }
}
