/*
 * Immutable value holding a restricted access token with its type, username and organization ID,
 * exposed through the authentication component's token interface.
 */
package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * A restricted access token stored on the device, with the user and organization it belongs to.
 */
public class RestrictedAccessToken implements IAuthenticationComponentAPI.IRestrictedAccessToken {

    private final IAuthenticationComponentAPI.RestrictedAccessTokenType _tokenType;
    private final String _token;
    private final String _username;
    private final String _orgId;

    public RestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType tokenType, String token, String username, String orgId) {
        _tokenType = tokenType;
        _token = token;
        _username = username;
        _orgId = orgId;
    }

    public String getToken() {
        return _token;
    }

    @Override
    public boolean hasValues() {
        // True only when the type is set and the token, username and org ID are all non-empty; for
        // example, an empty username makes it false even if everything else is filled.
        return _tokenType != null && !StringUtils.isNullOrEmpty(_token) && !StringUtils.isNullOrEmpty(_username) && !StringUtils.isNullOrEmpty(_orgId);
    }

    @Override
    public String getOrgId() {
        return _orgId;
    }

    @Override
    public String getUsername() {
        return _username;
    }
}
