/*
 * Holds the status the server returned for a two-factor code check; Gson fills it from the Status
 * field.
 */
package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.authentication.enums.TwoFactorAuthenticationStatus;
import com.google.gson.annotations.SerializedName;

/**
 * Response of the request that checks a two-factor code.
 */
public class AuthenticateTwoFactorCodeResponse {

    @SerializedName("Status")
    private TwoFactorAuthenticationStatus _authenticationStatus;

    public TwoFactorAuthenticationStatus getAuthenticationStatus() {
        // A missing status reads as Unknown, so callers never get null.
        return _authenticationStatus == null ? TwoFactorAuthenticationStatus.Unknown : _authenticationStatus;
    }
}
