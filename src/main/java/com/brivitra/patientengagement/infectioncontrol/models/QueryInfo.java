/*
 * Registry query capabilities read from JSON: two boolean flags and a RegistryQueryStatus, which
 * stays null when its key is absent. InfectionControlStatus holds one of these, and
 * QueryInfoResponse wraps one.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QueryInfo implements Serializable {
    @SerializedName("CanQueryRegistry")
    private boolean canQueryRegistry;
    @SerializedName("CanShowQueryBanner")
    private boolean canShowQueryBanner;
    @SerializedName("RegistryQueryStatus")
    private RegistryQueryStatus registryQueryStatus;

    public boolean getCanQueryRegistry() {
        return canQueryRegistry;
    }

    public boolean getCanShowQueryBanner() {
        return canShowQueryBanner;
    }

    public RegistryQueryStatus getRegistryQueryStatus() {
        return registryQueryStatus;
    }
}
