/*
 * Holds the status the server returned for sending a two-factor code; Gson fills it from the
 * Status field.
 */
package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryStatus;
import com.google.gson.annotations.SerializedName;

/**
 * Response of the request that sends a two-factor code.
 */
public class DeliverTwoFactorCodeResponse {

    @SerializedName("Status")
    private TwoFactorDeliveryStatus _deliveryStatus;

    public TwoFactorDeliveryStatus getDeliveryStatus() {
        // An absent status gives Unknown, never null.
        return _deliveryStatus == null ? TwoFactorDeliveryStatus.Unknown : _deliveryStatus;
    }
}
