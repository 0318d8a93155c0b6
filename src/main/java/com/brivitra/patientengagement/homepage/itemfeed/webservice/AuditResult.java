/*
 * Holds the server's Success flag; when the reply has no Success member it keeps Java's default of
 * false, so a missing flag reads as failure.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a feed action audit.
 */
public class AuditResult {

    @SerializedName("Success")
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
