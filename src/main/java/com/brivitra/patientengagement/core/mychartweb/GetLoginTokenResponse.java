/*
 * Holds the server's reply to a login-token request, mapped from JSON by Gson through the
 * SerializedName keys. Callers read the redirect URL, allowed hosts, location ids and organization
 * info, and they use canJumpWithToken and getSsoParamsQuery to decide how to open the target.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.net.Uri;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetLoginTokenResponse {

    @SerializedName("AllowedHosts")
    private List<String> allowedHosts;

    @SerializedName("CELocationId")
    private String ceLocationId;

    @SerializedName("FallbackCELocationId")
    private String fallbackCeLocationId;

    @SerializedName("OrganizationInfo")
    private PEOrganizationInfo organizationInfo;

    @SerializedName("RedirectURL")
    private String redirectUrl;

    @SerializedName("SSOParams")
    private List<Parameter> ssoParams;

    @SerializedName("IsSSOPost")
    private boolean ssoPost;

    @SerializedName("SupportMobileTokenJump")
    private boolean supportMobileTokenJump;

    @SerializedName("LaunchOutsideApp")
    private boolean launchOutsideApp = false;

    /**
     * A token jump needs the server flag plus at least one non-blank location id. For example,
     * with the flag on, a blank ceLocationId and a non-blank fallback, the result is true. With
     * the flag off, the result is false whatever the ids are.
     */
    public boolean canJumpWithToken() {
        return supportMobileTokenJump && (!StringUtils.isBlank(ceLocationId) || !StringUtils.isBlank(fallbackCeLocationId));
    }

    public List<String> getAllowedHosts() {
        return allowedHosts;
    }

    public String getCeLocationId() {
        return ceLocationId;
    }

    public String getFallbackCeLocationId() {
        return fallbackCeLocationId;
    }

    public PEOrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    /**
     * Each parameter is appended in list order and encoded. For example, pairs a=1 and b="x y"
     * give "a=1&b=x%20y". Duplicate names are all kept, and a null or empty list gives "".
     */
    String getSsoParamsQuery() {
        if (ssoParams != null && !ssoParams.isEmpty()) {
            Uri.Builder paramBuilder = new Uri.Builder();
            for (Parameter param : ssoParams) {
                paramBuilder.appendQueryParameter(param.getName(), param.getValue());
            }
            return paramBuilder.build().getEncodedQuery();
        }
        return "";
    }

    boolean isSsoPost() {
        return ssoPost;
    }

    public boolean isLaunchOutsideApp() {
        return launchOutsideApp;
    }
}
