/*
 * Gson fills the one success flag from the Success field of the token revocation reply.
 */
package com.brivitra.patientengagement.authentication.models;

import com.google.gson.annotations.SerializedName;

/**
 * Response of the request that revokes restricted access tokens.
 */
public class RemoveRestrictedAccessTokensResponse {

    @SerializedName("Success")
    private boolean _success;
}
