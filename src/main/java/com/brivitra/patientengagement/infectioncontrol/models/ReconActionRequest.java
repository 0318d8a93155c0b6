/*
 * Request body pairing a record URI with a PatientReconAction. Its fields have no getters, so the
 * content shows only in its serialized form under the Action and URI keys.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ReconActionRequest implements Serializable {
    @SerializedName("Action")
    private PatientReconAction action;
    @SerializedName("URI")
    private String uri;

    public ReconActionRequest(String uri, PatientReconAction action) {
        this.uri = uri;
        this.action = action;
    }
}
