/*
 * Login body that sends the saved device token as its credential.
 */
package com.brivitra.patientengagement.authentication.login.models;

/**
 * JSON body of a login with a device token saved for passcode or biometric login.
 */
public class AuthenticateDeviceRequest extends AuthenticateRequest {

    public AuthenticateDeviceRequest(String username, String credential, String deviceId, String appId, String websiteName, int screenWidth, int screenHeight, boolean remembered) {
        super(username, credential, deviceId, appId, websiteName, screenWidth, screenHeight, remembered);
    }

    @Override
    protected String getCredentialKey() {
        // The credential goes out under the AuthenticationToken key.
        return "AuthenticationToken";
    }
}
