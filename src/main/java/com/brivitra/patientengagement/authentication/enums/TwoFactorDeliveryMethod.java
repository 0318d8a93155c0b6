/*
 * Lists the delivery methods for a two-factor code under their wire strings, with a forgiving
 * lookup from a string.
 */
package com.brivitra.patientengagement.authentication.enums;

import com.google.gson.annotations.SerializedName;

/**
 * The ways a two-factor code can be delivered.
 */
public enum TwoFactorDeliveryMethod {
    /**
     * The wire string, the constant name and _value are the same for each method.
     */
    @SerializedName("None") None("None"),
    @SerializedName("Email") Email("Email"),
    @SerializedName("SMS") SMS("SMS");

    private final String _value;

    TwoFactorDeliveryMethod(String value) {
        _value = value;
    }

    public String getValue() {
        return _value;
    }

    /**
     * Case-insensitive lookup by wire value; returns null when nothing matches.
     */
    public static TwoFactorDeliveryMethod fromValue(String value) {
        // Null returns null rather than None.
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        for (TwoFactorDeliveryMethod method : values()) {
            // The input is trimmed and compared without case, so " sms " matches SMS.
            if (method._value.equalsIgnoreCase(trimmed)) {
                return method;
            }
        }
        return null;
    }
}
