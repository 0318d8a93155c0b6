/*
 * Registry query-and-sync state read from JSON: capability flags, the organizations of the last
 * query, the outcome of that query, and a timeout flag. InfectionControlStatus holds one, and
 * QueryAndSyncInfoResponse wraps one. canQueryOrSyncRegistry combines two of the capability flags.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RegistryQueryAndSyncInfo implements Serializable {
    @SerializedName("CanQueryRegistry")
    private boolean canQueryRegistry;
    @SerializedName("CanShowUpdateBanner")
    private boolean canShowUpdateBanner;
    @SerializedName("CanSyncH2GVaccines")
    private boolean canSyncH2gVaccines;
    @SerializedName("LastQueriedOrganizations")
    private List<QueryAndSyncOrganizationInfo> lastQueriedOrganizations;
    @SerializedName("LastQueryHadUnsupportedOrgs")
    private boolean lastQueryHadUnsupportedOrgs;
    @SerializedName("LastQueryIncludedRegistries")
    private boolean lastQueryIncludedRegistries;
    @SerializedName("QueryAndSyncStatus")
    private RegistryQueryStatus queryAndSyncStatus;
    @SerializedName("QueryAndSyncTimedOut")
    private boolean queryAndSyncTimedOut;

    public boolean getCanQueryRegistry() {
        return canQueryRegistry;
    }

    public boolean getCanShowUpdateBanner() {
        return canShowUpdateBanner;
    }

    public boolean getCanSyncH2gVaccines() {
        return canSyncH2gVaccines;
    }

    /**
     * Returns true when either capability is set. For example, canQueryRegistry false and
     * canSyncH2gVaccines true gives true; only both false gives false.
     */
    public boolean canQueryOrSyncRegistry() {
        return canQueryRegistry || canSyncH2gVaccines;
    }

    public List<QueryAndSyncOrganizationInfo> getLastQueriedOrganizations() {
        return lastQueriedOrganizations;
    }

    public RegistryQueryStatus getQueryAndSyncStatus() {
        return queryAndSyncStatus;
    }

    public boolean getLastQueryHadUnsupportedOrgs() {
        return lastQueryHadUnsupportedOrgs;
    }

    public boolean getLastQueryIncludedRegistries() {
        return lastQueryIncludedRegistries;
    }

    public boolean getQueryAndSyncTimedOut() {
        return queryAndSyncTimedOut;
    }
}
