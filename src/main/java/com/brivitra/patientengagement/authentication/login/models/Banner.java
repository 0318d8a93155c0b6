/*
 * Login-screen banner read from JSON: its texts, an optional linked feature and its type.
 */
package com.brivitra.patientengagement.authentication.login.models;

import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature;
import com.google.gson.annotations.SerializedName;

/**
 * The information banner an organization shows on its login screen.
 */
public class Banner {

    public enum BannerType {
        /**
         * Each type is accepted under its name, its upper-case form or its number, so "0" reads as
         * INFO and "1" as WARNING.
         */
        @SerializedName(value = "Info", alternate = {"0", "INFO"})
        INFO,
        @SerializedName(value = "Warning", alternate = {"1", "WARNING"})
        WARNING
    }

    @SerializedName("ShortText")
    private String _shortText;

    @SerializedName("LongText")
    private String _longText;

    @SerializedName("Feature")
    private LoginFeature _feature;

    @SerializedName("BannerType")
    private BannerType _bannerType;

    public String getShortText() {
        return _shortText;
    }

    public String getLongText() {
        return _longText;
    }

    public LoginFeature getFeature() {
        return _feature;
    }

    public BannerType getBannerType() {
        // A missing or unrecognized type reads as INFO.
        return _bannerType == null ? BannerType.INFO : _bannerType;
    }
}
