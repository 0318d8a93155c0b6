/*
 * Holds the login values once and writes them as parameters to a WebService. Subclasses supply
 * only the JSON key the credential is written under, so one method serves every login type.
 */
package com.brivitra.patientengagement.authentication.login.models;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebService;

/**
 * JSON body of a login request. Each subclass sends the credential under its own key.
 */
public abstract class AuthenticateRequest {

    protected final String _username;
    protected final String _credential;
    protected final String _deviceId;
    protected final String _appId;
    protected final String _websiteName;
    protected final int _screenWidth;
    protected final int _screenHeight;
    protected final boolean _remembered;

    /**
     * All values are final and set once. The credential's key is chosen later, when addParameters
     * runs.
     */
    protected AuthenticateRequest(String username, String credential, String deviceId, String appId, String websiteName, int screenWidth, int screenHeight, boolean remembered) {
        _username = username;
        _credential = credential;
        _deviceId = deviceId;
        _appId = appId;
        _websiteName = websiteName;
        _screenWidth = screenWidth;
        _screenHeight = screenHeight;
        _remembered = remembered;
    }

    /**
     * The JSON key the credential is sent under.
     */
    protected abstract String getCredentialKey();

    /**
     * Adds the request's values to the web service as its JSON parameters.
     */
    public void addParameters(WebService<?> service) {
        service.addParameter("Username", _username);
        // The key comes from the subclass override, for example Password or Token.
        service.addParameter(getCredentialKey(), _credential);
        service.addParameter("DeviceID", _deviceId);
        service.addParameter("AppID", _appId);
        // WebsiteName is left out entirely when blank, instead of being sent empty.
        if (!StringUtils.isBlank(_websiteName)) {
            service.addParameter("WebsiteName", _websiteName);
        }
        // Screen sizes are sent as ints, exactly as given.
        service.addParameter("ScreenWidth", _screenWidth);
        service.addParameter("ScreenHeight", _screenHeight);
        // The remembered flag is sent as RememberUsername.
        service.addParameter("RememberUsername", _remembered);
    }
}
