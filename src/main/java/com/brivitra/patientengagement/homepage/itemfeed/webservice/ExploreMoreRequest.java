/*
 * Gson writes the one field under OrganizationID, with a capital D, unlike the OrganizationId key
 * used in AuditRequest.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for loading the Explore More items of an account.
 */
public class ExploreMoreRequest {

    @SerializedName("OrganizationID")
    private String organizationId;

    public ExploreMoreRequest(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getOrganizationId() {
        return organizationId;
    }
}
