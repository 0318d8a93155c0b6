/*
 * Holds the single comments string read from the "Comments" JSON key, with read-only access.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

public class InpatientComments {
    @SerializedName("Comments")
    private String comments;

    public String getComments() {
        return comments;
    }
}
