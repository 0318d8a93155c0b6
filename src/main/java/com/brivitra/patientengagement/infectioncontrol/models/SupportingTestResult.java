/*
 * One supporting test result read from JSON, with raw time strings, an organization, an ordering
 * provider, a lab and a status. Time getters parse the raw strings on every call. isExternal and
 * hasResultingInfo derive yes-or-no answers from those fields, and
 * InfectionControlListener.onTestResultSelected receives instances of this type.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class SupportingTestResult implements Serializable {

    @SerializedName("CanShowH2GDetailsLocally")
    private boolean canShowH2GDetailsLocally;
    @SerializedName("CollectInstISO")
    private String collectInstIso;
    @SerializedName("CollectTZ")
    private String collectTz;
    /**
     * Comes from the payload separately from collectInstIso. hasResultingInfo looks at the parsed
     * instants and the lab name, not at this flag or hasResultingTime.
     */
    @SerializedName("HasCollectTime")
    private boolean hasCollectTime;
    @SerializedName("HasResultingTime")
    private boolean hasResultingTime;
    @SerializedName("Id")
    private String id;
    @SerializedName("IsHealthWalletSupported")
    private boolean isHealthWalletSupported;
    @SerializedName("Key")
    private String key;
    @SerializedName("Name")
    private String name;
    @SerializedName("OrderingProviderId")
    private String orderingProviderId;
    @SerializedName("OrderingProviderName")
    private String orderingProviderName;
    @SerializedName("OrganizationInfo")
    private PEOrganizationInfo organizationInfo;
    @SerializedName("ResultDate")
    private String resultDate;
    @SerializedName("ResultingInstISO")
    private String resultingInstIso;
    @SerializedName("ResultingLabName")
    private String resultingLabName;
    @SerializedName("ResultingTZ")
    private String resultingTz;
    @SerializedName("Status")
    private CovidTestingStatus status;
    /**
     * A String, unlike the int hours field on InfectionControlStatus, so callers get the text
     * exactly as sent.
     */
    @SerializedName("StatusHoursAgo")
    private String statusHoursAgo ;

    /**
     * Whether the result comes from an outside organization.
     */
    public boolean isExternal() {
        // Gives false when no organization info was sent, and otherwise returns that object's own
        // external flag.
        return organizationInfo != null && organizationInfo.isExternal();
    }

    public boolean getCanShowH2GDetailsLocally() {
        return canShowH2GDetailsLocally;
    }

    /**
     * Uses the instant parser, while getResultDate uses the date parser. Both parse again on every
     * call.
     */
    public Date getCollectInstant() {
        return DateUtil.parseInstant(collectInstIso);
    }

    public String getCollectTz() {
        return collectTz;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getOrderingProviderName() {
        return orderingProviderName;
    }

    public PEOrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    public Date getResultDate() {
        return DateUtil.parseDate(this.resultDate);
    }

    public Date getResultingInstant() {
        return DateUtil.parseInstant(resultingInstIso);
    }

    public String getResultingLabName() {
        return resultingLabName;
    }

    public String getResultingTz() {
        return resultingTz;
    }

    public CovidTestingStatus getStatus() {
        return status;
    }
    public String getStatusHoursAgo() {
        return statusHoursAgo;
    }

    public boolean getHasCollectTime() {
        return hasCollectTime;
    }

    public boolean hasResultingInfo() {
        // True if any one of three pieces is present. For example, with both instants unparsed but
        // a lab name of "Lab A", it returns true. Each call may run both parsers before it reaches
        // the lab-name check.
        return getCollectInstant() != null || getResultingInstant() != null || !StringUtils.isBlank(getResultingLabName());
    }

    public boolean getHasResultingTime() {
        return hasResultingTime;
    }
}
