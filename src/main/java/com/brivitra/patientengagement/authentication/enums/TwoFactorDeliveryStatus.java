/*
 * Maps the server's numeric result of a code delivery request to constants.
 */
package com.brivitra.patientengagement.authentication.enums;

import com.google.gson.annotations.SerializedName;

/**
 * Result of a request to deliver a two-factor code.
 */
public enum TwoFactorDeliveryStatus {
    /**
     * Gson reads the quoted number, so "4" becomes TooManyRequests. Each constant's _value is the
     * same number.
     */
    @SerializedName("0") Unknown(0),
    @SerializedName("1") CodeDelivered(1),
    @SerializedName("2") DeliveryFailed(2),
    @SerializedName("3") InvalidDestination(3),
    @SerializedName("4") TooManyRequests(4);

    private final int _value;

    TwoFactorDeliveryStatus(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }
}
