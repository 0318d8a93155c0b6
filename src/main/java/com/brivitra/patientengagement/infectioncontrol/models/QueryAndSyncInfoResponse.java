/*
 * A response wrapper whose only content is a RegistryQueryAndSyncInfo, read from the
 * QueryAndSyncInfo key.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QueryAndSyncInfoResponse implements Serializable {
    @SerializedName("QueryAndSyncInfo")
    private RegistryQueryAndSyncInfo queryAndSyncInfo;

    public RegistryQueryAndSyncInfo getQueryAndSyncInfo() {
        return queryAndSyncInfo;
    }
}
