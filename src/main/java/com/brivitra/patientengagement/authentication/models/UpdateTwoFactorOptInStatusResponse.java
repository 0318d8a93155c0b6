/*
 * Gson reads the single success flag from the Success field of the opt-in change reply.
 */
package com.brivitra.patientengagement.authentication.models;

import com.google.gson.annotations.SerializedName;

/**
 * Response of the request that switches the user's two-factor opt-in status.
 */
public class UpdateTwoFactorOptInStatusResponse {

    @SerializedName("Success")
    private boolean _success;
}
