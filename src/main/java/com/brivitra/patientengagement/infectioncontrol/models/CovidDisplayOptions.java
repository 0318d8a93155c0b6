/*
 * Carries one display flag, HideQuickAccess. The flag stays false until deserialization sets it.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CovidDisplayOptions implements Serializable {
    @SerializedName("HideQuickAccess")
    private boolean hideQuickAccess;

    public CovidDisplayOptions() {

    }

    public boolean getHideQuickAccess() {
        return hideQuickAccess;
    }
}
