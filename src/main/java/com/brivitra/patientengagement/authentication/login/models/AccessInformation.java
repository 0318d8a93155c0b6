/*
 * Holds the feature names the server enabled and disabled, and the refill permission, read from
 * JSON.
 */
package com.brivitra.patientengagement.authentication.login.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The features the server enabled and disabled for a user or patient.
 */
public class AccessInformation {

    @SerializedName("EnabledFeatures")
    private List<String> _enabledFeatures;

    @SerializedName("DisabledFeatures")
    private List<String> _disabledFeatures;

    /**
     * Stays false when the JSON omits AllowRxRefill.
     */
    @SerializedName("AllowRxRefill")
    private boolean _allowRxRefill;

    public List<String> getEnabledFeatures() {
        // When the list is absent, a new empty list is returned on each call. Items added to it
        // are not kept.
        return _enabledFeatures != null ? _enabledFeatures : new ArrayList<>();
    }

    public List<String> getDisabledFeatures() {
        return _disabledFeatures != null ? _disabledFeatures : new ArrayList<>();
    }

    public boolean isAllowRxRefill() {
        return _allowRxRefill;
    }
}
