/*
 * Gson-mapped response of the activity list request. Only its badge count is read.
 */
package com.brivitra.patientengagement.mychartnow.models;

import com.google.gson.annotations.SerializedName;

/**
 * The state of one Now activity, as its count of new items.
 */
public class ActivitiesResponse {
    /**
     * Stays 0 when the JSON omits the key.
     */
    @SerializedName("BadgeCount") private int badgeCount;

    public int getBadgeCount() { return badgeCount; }
}
