/*
 * Carries the identifiers of a chosen feed action to the audit call. FeedWebServiceProvider reads
 * each getter and adds its value as a parameter under a key spelt like its SerializedName, so the
 * two spellings must be changed together. The class has no setters, so values are fixed at
 * construction.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Records that the user chose an action on a feed item.
 */
public class AuditRequest {

    @SerializedName("TopicId")
    private int topicId;

    @SerializedName("OrganizationId")
    private String organizationId;

    @SerializedName("ActionId")
    private String actionId;

    @SerializedName("ItemId")
    private String itemId;

    @SerializedName("ActionAuditId")
    private String actionAuditId;

    /**
     * The map is stored as given, not copied, so later changes the caller makes to it show up in
     * the request.
     */
    @SerializedName("ActionAuditExtras")
    private Map<String, String> actionAuditExtras;

    public AuditRequest(int topicId, String organizationId, String actionId, String itemId, String actionAuditId, Map<String, String> actionAuditExtras) {
        this.topicId = topicId;
        this.organizationId = organizationId;
        this.actionId = actionId;
        this.itemId = itemId;
        this.actionAuditId = actionAuditId;
        this.actionAuditExtras = actionAuditExtras;
    }

    public int getTopicId() {
        return topicId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getActionId() {
        return actionId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getActionAuditId() {
        return actionAuditId;
    }

    public Map<String, String> getActionAuditExtras() {
        return actionAuditExtras;
    }
}
