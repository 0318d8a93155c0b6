/*
 * Carries the restricted access token and user ID returned by the server; Gson fills them from
 * Token and UserId, and either may be null.
 */
package com.brivitra.patientengagement.authentication.models;

import com.google.gson.annotations.SerializedName;

/**
 * Response of the request that creates a restricted access token.
 */
public class GetRestrictedAccessTokenResponse {

    @SerializedName("Token")
    private String _token;

    @SerializedName("UserId")
    private String _userId;

    public String getToken() {
        return _token;
    }

    public String getUserId() {
        return _userId;
    }
}
