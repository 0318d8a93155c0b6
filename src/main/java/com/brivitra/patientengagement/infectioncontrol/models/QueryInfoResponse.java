/*
 * A response wrapper whose only content is a QueryInfo, read from the QueryInfo key.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QueryInfoResponse implements Serializable {
    @SerializedName("QueryInfo")
    private QueryInfo queryInfo;

    public QueryInfo getQueryInfo() {
        return queryInfo;
    }
}
