/*
 * Gson-mapped group of medication orders that share one link type. Both getters replace a missing
 * value with a default, NONE or a fresh empty list, so callers never receive null.
 */
package com.brivitra.patientengagement.medications.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A group of linked medication orders shown together on one card.
 */
public class LinkedMedication {

    @SerializedName("LinkType")
    private OrderLinkType linkType;

    @SerializedName("Medications")
    private ArrayList<Medication2> medications;

    public OrderLinkType getLinkType() {
        return linkType == null ? OrderLinkType.NONE : linkType;
    }

    /**
     * The empty list is new on each call, so adding to it does not change this object when the
     * field is null.
     */
    public ArrayList<Medication2> getMedications() {
        return medications == null ? new ArrayList<>() : medications;
    }
}
