/*
 * Gson maps the JSON values "0", "1" and "2" to these three states in order. A value not listed
 * reads as null.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/**
 * Where the server is in making the vaccination record PDF.
 */
public enum CovidPDFDocumentStatus {
    @SerializedName("0") DocumentNotGenerated,
    @SerializedName("1") GeneratingDocument,
    @SerializedName("2") DocumentGenerated
}
