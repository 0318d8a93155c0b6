/*
 * Wraps the list of ids that ExploreMoreAuditor sends as its single CctIds parameter; the list is
 * stored as given, with no copy and no null check.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The encrypted ids of the Explore More items shown to a person, sent to the server for auditing.
 */
public class ExploreMoreAuditData {

    @SerializedName("CctIds")
    private List<String> cctIds;

    public ExploreMoreAuditData(List<String> cctIds) {
        this.cctIds = cctIds;
    }

    public List<String> getCctIds() {
        return cctIds;
    }
}
