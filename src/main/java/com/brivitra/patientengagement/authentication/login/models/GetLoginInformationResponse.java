/*
 * Login-screen configuration deserialized from JSON. Unlike AccessInformation, every getter
 * returns null when the field is absent, so callers must check for null.
 */
package com.brivitra.patientengagement.authentication.login.models;

import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The login screen configuration an organization's server returns: banner, features, login methods
 * and support features.
 */
public class GetLoginInformationResponse {

    /**
     * Null when the organization sends no banner.
     */
    @SerializedName("InfoBanner")
    private Banner _infoBanner;

    @SerializedName("Features")
    private List<LoginFeature> _features;

    @SerializedName("Methods")
    private List<LoginMethod> _methods;

    @SerializedName("SupportFeatures")
    private List<LoginFeature> _supportFeatures;

    public Banner getInfoBanner() {
        return _infoBanner;
    }

    public List<LoginFeature> getFeatures() {
        return _features;
    }

    public List<LoginMethod> getMethods() {
        return _methods;
    }

    public List<LoginFeature> getSupportFeatures() {
        return _supportFeatures;
    }
}
