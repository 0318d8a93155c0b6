/*
 * Gson-mapped medications of one encounter, split into scheduled and PRN lists, each holding
 * single medications and linked groups. It also carries two display flags and a list of proxy
 * strings. Every list getter turns a null field into an empty list, and hasMedications builds on
 * those getters.
 */
package com.brivitra.patientengagement.medications.models.service;

import com.brivitra.patientengagement.medications.models.LinkedMedication;
import com.brivitra.patientengagement.medications.models.Medication2;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The medications of an encounter: scheduled and as-needed (PRN) ones, each single or linked.
 */
public class EncounterMedications {

    /**
     * The initializers cover a key that is absent from the JSON. The getters still check for null,
     * because deserialization can leave a field null despite its initializer.
     */
    @SerializedName("Medications")
    private ArrayList<Medication2> medications = new ArrayList<>();

    @SerializedName("LinkedMedications")
    private ArrayList<LinkedMedication> linkedMedications = new ArrayList<>();

    @SerializedName("PRNMedications")
    private ArrayList<Medication2> prnMedications = new ArrayList<>();

    @SerializedName("PRNLinkedMedications")
    private ArrayList<LinkedMedication> prnLinkedMedications = new ArrayList<>();

    /**
     * Both flags stay false when the JSON omits them.
     */
    @SerializedName("ShowConfidentialInfo")
    private boolean showConfidentialInfo;

    @SerializedName("ShowWarning")
    private boolean showWarning;

    @SerializedName("Proxies")
    private List<String> proxies = new ArrayList<>();

    public ArrayList<Medication2> getMedications() {
        return medications == null ? new ArrayList<>() : medications;
    }

    public ArrayList<LinkedMedication> getLinkedMedications() {
        return linkedMedications == null ? new ArrayList<>() : linkedMedications;
    }

    public ArrayList<Medication2> getPrnMedications() {
        return prnMedications == null ? new ArrayList<>() : prnMedications;
    }

    public ArrayList<LinkedMedication> getPrnLinkedMedications() {
        return prnLinkedMedications == null ? new ArrayList<>() : prnLinkedMedications;
    }

    public boolean shouldShowConfidentialInfo() {
        return showConfidentialInfo;
    }

    public boolean shouldShowWarning() {
        return showWarning;
    }

    public List<String> getProxies() {
        return proxies == null ? new ArrayList<>() : proxies;
    }

    /**
     * True when any of the four lists is non-empty. For example, a response with only one PRN
     * linked group gives true. A linked group counts even if its own medication list is empty.
     */
    public boolean hasMedications() {
        return !getMedications().isEmpty() || !getLinkedMedications().isEmpty()
                || !getPrnMedications().isEmpty() || !getPrnLinkedMedications().isEmpty();
    }
}
