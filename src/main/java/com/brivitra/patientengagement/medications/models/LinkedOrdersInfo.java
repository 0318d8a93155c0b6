/*
 * Gson-mapped pair of a link type and a linked order ID. The shown class declares no accessors, so
 * the fields are only reachable through reflection-based mapping.
 */
package com.brivitra.patientengagement.medications.models;

import com.google.gson.annotations.SerializedName;

/**
 * Where a medication belongs to a linked order: the link type and the linked order's ID.
 */
public class LinkedOrdersInfo {

    @SerializedName("LinkType")
    private OrderLinkType linkType;

    @SerializedName("LinkedOrderID")
    private String linkedOrderId;
}
