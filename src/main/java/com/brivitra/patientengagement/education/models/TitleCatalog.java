/*
 * Gson target holding the title list, with a lookup by element id.
 */
package com.brivitra.patientengagement.education.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The education titles assigned to a patient or an encounter.
 */
public class TitleCatalog {
    @SerializedName("Titles")
    private List<EducationTitle> titles;

    public List<EducationTitle> getTitles() {
        return titles;
    }

    /**
     * Returns the title with the given element id, or null when the catalog has none.
     */
    public EducationTitle getTitle(String elementId) {
        // A linear scan that returns the first title whose getElementId equals elementId; a null
        // list or a null id returns null at once.
        if (titles == null || elementId == null) {
            return null;
        }
        for (EducationTitle title : titles) {
            if (elementId.equals(title.getElementId())) {
                return title;
            }
        }
        return null;
    }
}
