/*
 * Holds one patient medication as deserialized by Gson, with each field filled from the JSON key
 * in its SerializedName annotation and left empty or false when that key is absent. It also acts
 * as an inline education source. Education counts as available when the shared
 * InlineEducationContextProvider enables it for the medications type, and otherwise only when the
 * payload set HasEducationSource. The medication ID doubles as the education ID.
 */
package com.brivitra.patientengagement.medications.models;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.google.gson.annotations.SerializedName;

/**
 *
 * A model object representing a medication item for a patient.
 *
 */
public class Medication2 implements IInlineEducationSource {

    @SerializedName("Name")
    private String name = "";
    public String getName() { return name; }

    @SerializedName("ID")
    private String id = "";

    @Override
    public String getSearchKeyword() { return ""; }

    @SerializedName("IsPRN")
    private boolean prn = false;

    @SerializedName("LinkedOrdersInfo")
    private LinkedOrdersInfo linkedOrdersInfo = null;

    @SerializedName("Dose")
    private String dose = "";
    public String getDose() { return dose; }

    @SerializedName("DoseUnits")
    private String doseUnits = "";
    public String getDoseUnits() { return doseUnits; }

    @SerializedName("Route")
    private String route = "";
    public String getRoute() { return route; }

    @SerializedName("Frequency")
    private String frequency = "";
    public String getFrequency() { return frequency; }

    @SerializedName("HasEducationSource")
    private final boolean hasEducationSource;

    @SerializedName("IsHiddenFromProxies")
    private boolean hiddenFromProxies;
    public boolean isHiddenFromProxies() { return hiddenFromProxies; }

    /**
     * Gson fills the annotated fields after this no-argument constructor runs, so these false
     * values remain only when the JSON leaves the keys out.
     */
    public Medication2() {
        hasEducationSource = false;
        hiddenFromProxies = false;
    }

    @Override
    public boolean isEducationAvailable() {
        // The provider's setting takes precedence, and the per-medication flag is consulted only
        // when education is not enabled for MEDICATIONS.
        if (InlineEducationContextProvider.getInstance().isEducationEnabled(getEducationType())) {
            return true;
        }
        return hasEducationSource;
    }

    @Override
    public String getEducationId() {
        return id;
    }

    @Override
    public InlineEducationContextProvider.InlineEducationType getEducationType() {
        return InlineEducationContextProvider.InlineEducationType.MEDICATIONS;
    }
}
