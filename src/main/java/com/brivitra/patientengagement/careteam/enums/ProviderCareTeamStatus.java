/*
 * Lists a patient's care team settings with their numeric codes, which are used both by Gson and
 * for lookups by int.
 */
package com.brivitra.patientengagement.careteam.enums;

import com.google.gson.annotations.SerializedName;

/**
 * A patient's own setting for a provider on the care team list.
 */
public enum ProviderCareTeamStatus {
    @SerializedName("0") NoStatus(0),
    @SerializedName("1") Hidden(1);

    private final int _value;

    ProviderCareTeamStatus(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    /**
     * Lookup by value; an unknown value gives NoStatus.
     */
    public static ProviderCareTeamStatus fromValue(int value) {
        // Scans both constants in order; for example, 1 gives Hidden, while 7 or -1 gives
        // NoStatus.
        for (ProviderCareTeamStatus status : values()) {
            if (status._value == value) {
                return status;
            }
        }
        return NoStatus;
    }
}
