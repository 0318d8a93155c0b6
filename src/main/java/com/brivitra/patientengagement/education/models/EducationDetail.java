/*
 * Gson target whose TitleCatalog holds the assigned titles; it stays null when the response omits
 * that field.
 */
package com.brivitra.patientengagement.education.models;

import com.google.gson.annotations.SerializedName;

/**
 * The education overview of a patient or an encounter.
 */
public class EducationDetail {
    @SerializedName("TitleCatalog")
    private TitleCatalog titleCatalog;

    public TitleCatalog getTitleCatalog() {
        return titleCatalog;
    }
}
