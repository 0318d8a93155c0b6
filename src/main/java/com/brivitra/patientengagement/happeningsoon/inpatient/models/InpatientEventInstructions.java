package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Used to store all the necessary data from the event details from a timeline event for inpatient users.
 */
public class InpatientEventInstructions {

    /**
     * plain text from instructions
     */
    @SerializedName("InstructionsPlainText")
    private String plainTextInstructions;

    /**
     * html for instructions
     */
    @SerializedName("InstructionsHTML")
    private String htmlInstructions;

    /**
     * patient notes
     */
    @SerializedName("PatientNotes")
    private String patientNotes;

    /**
     * visit type names
     */
    @SerializedName("VisitTypeNames")
    private ArrayList<String> visitTypeNames;

    /**
     * association with class ProcedureEducation
     */
    @SerializedName("Procedures")
    private ArrayList<ProcedureEducation> procedures;

    /**
     * association with class ProviderInfo
     */
    @SerializedName("Providers")
    private ArrayList<ProviderInfo> providers;

    /**
     * Gets the plain text instructions.
     */
    public String getPlainTextInstructions() {
        return this.plainTextInstructions;
    }

    /**
     * Gets HTML instructions.
     */
    public String getHtmlInstructions() {
        return this.htmlInstructions;
    }

    /**
     * Gets patient notes.
     */
    public String getPatientNotes() {
        return this.patientNotes;
    }

    /**
     * Gets the list of procedures as an ArrayList.
     */
    public ArrayList<ProcedureEducation> getProcedures() {
        return this.procedures;
    }

    /**
     * Gets the list of unique providers (providers without duplicate IDs) as an ArrayList.
     */
    public ArrayList<ProviderInfo> getUniqueProviders() {
        // The first provider seen with each ID is kept and later ones are dropped, preserving
        // order. The providers list must be non-null, so callers should check hasProviders first.
        ArrayList<ProviderInfo> result = new ArrayList<>();
        HashSet<String> seenIds = new HashSet<>();

        for (ProviderInfo provider : providers) {
            if (!seenIds.contains(provider.getProviderID())) {
                result.add(provider);
                seenIds.add(provider.getProviderID());
            }
        }

        return result;
    }

    /**
     * Gets visit type names as an ArrayList.
     */
    public ArrayList<String> getVisitTypeNames() {
        return this.visitTypeNames;
    }

    /**
     * Checks if instructions are blank.
     *
     * @return boolean(true if text isn't blank, false otherwise)
     */
    public boolean hasInstructions() {
        // Either form of the instructions counts. Blank strings count as absent.
        return !StringUtils.isBlank(plainTextInstructions) || !StringUtils.isBlank(htmlInstructions);
    }

    /**
     * Checks if patient notes are blank.
     *
     * @return boolean(true if text isn't blank, false otherwise)
     */
    public boolean hasPatientNotes() {
        return !StringUtils.isBlank(patientNotes);
    }

    /**
     * Checks if procedures exist.
     *
     * @return boolean(true if procedure group isn't null and has at least 1 procedure, false otherwise)
     */
    public Boolean hasProcedures() {
        return procedures != null && procedures.size() > 0;
    }

    /**
     * Checks if providers exist.
     *
     * @return boolean(true if provider list isn't null and has at least 1 provider, false otherwise)
     */
    public Boolean hasProviders() {
        return providers != null && providers.size() > 0;
    }

    /**
     * Checks if visit types exist.
     *
     * @return boolean(true if visit type list isn't null and has at least 1 visit type, false otherwise)
     */
    public Boolean hasVisitTypeNames() {
        return visitTypeNames != null && visitTypeNames.size() > 0;
    }
}
