/*
 * Document id and PDF status for the vaccine record. The field initializers give an empty id and
 * DocumentNotGenerated until deserialization or construction replaces them.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VaccinePdfInfo implements Serializable {

    @SerializedName("DocumentID")
    private String documentId = "";
    @SerializedName("DocumentStatus")
    private CovidPDFDocumentStatus documentStatus = CovidPDFDocumentStatus.DocumentNotGenerated;

    public VaccinePdfInfo() {
    }

    public String getDocumentId() {
        return documentId;
    }

    public CovidPDFDocumentStatus getDocumentStatus() {
        return documentStatus;
    }
}
