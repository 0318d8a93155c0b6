/*
 * Login body that sends the password as its credential.
 */
package com.brivitra.patientengagement.authentication.login.models;

/**
 * JSON body of a login with a username and password.
 */
public class AuthenticatePasswordRequest extends AuthenticateRequest {

    public AuthenticatePasswordRequest(String username, String credential, String deviceId, String appId, String websiteName, int screenWidth, int screenHeight, boolean remembered) {
        super(username, credential, deviceId, appId, websiteName, screenWidth, screenHeight, remembered);
    }

    @Override
    protected String getCredentialKey() {
        // The credential goes out under the Password key.
        return "Password";
    }
}
