/*
 * Gson payload describing this device for a trust request: the IDs come from the user, and the
 * name and OS version come from android.os.Build.
 */
package com.brivitra.patientengagement.authentication.models;

import android.os.Build;

import com.brivitra.patientengagement.core.session.IPEUser;
import com.google.gson.annotations.SerializedName;

/**
 * Describes this device to the server when the user asks to trust it for two-factor authentication.
 */
public class TrustedDevice {

    @SerializedName("DeviceID")
    private final String _deviceId;

    @SerializedName("AppID")
    private final String _appId;

    @SerializedName("DeviceName")
    private final String _deviceName;

    @SerializedName("OSVersion")
    private final String _osVersion;

    public TrustedDevice(IPEUser user) {
        // A null user leaves both IDs null while the name and OS version are still filled; the
        // name is the manufacturer and model joined by a space.
        _deviceId = user != null ? user.getDeviceID() : null;
        _appId = user != null ? user.getAppID() : null;
        _deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        _osVersion = Build.VERSION.RELEASE;
    }
}
