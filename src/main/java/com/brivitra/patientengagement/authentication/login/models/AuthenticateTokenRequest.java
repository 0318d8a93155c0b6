/*
 * Login body that sends a sign-on token as its credential.
 */
package com.brivitra.patientengagement.authentication.login.models;

/**
 * JSON body of a login with a single sign-on or OAuth token.
 */
public class AuthenticateTokenRequest extends AuthenticateRequest {

    public AuthenticateTokenRequest(String username, String credential, String deviceId, String appId, String websiteName, int screenWidth, int screenHeight, boolean remembered) {
        super(username, credential, deviceId, appId, websiteName, screenWidth, screenHeight, remembered);
    }

    @Override
    protected String getCredentialKey() {
        // The credential goes out under the Token key.
        return "Token";
    }
}
