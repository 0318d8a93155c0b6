/*
 * Holds the GetMyChartUrl reply as Gson maps it: each field is filled from the JSON key in its
 * SerializedName. A missing key leaves null, or false for requiresLogin.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The address of a MyChart web page to open directly, without a login token.
 */
public class GetMyChartUrlResponse {

    @SerializedName("Url")
    private String url;

    @SerializedName("RequiresLogin")
    private boolean requiresLogin;

    @SerializedName("AllowedHosts")
    private List<String> allowedHosts;

    public String getUrl() {
        return url;
    }

    public boolean requiresLogin() {
        return requiresLogin;
    }

    public List<String> getAllowedHosts() {
        return allowedHosts;
    }
}
