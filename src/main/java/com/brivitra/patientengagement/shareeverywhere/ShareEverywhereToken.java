package com.brivitra.patientengagement.shareeverywhere;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 *
 * POJO representing a JSON ShareEverywhere access token response
 */

public class ShareEverywhereToken {
    /**
     * Gson maps the JSON "Expiration" field; it stays null if the field is missing.
     */
    @SerializedName("Expiration")
    private Date expiration;

    /**
     * Filled from the JSON "ShareEverywhereToken" field.
     */
    @SerializedName("ShareEverywhereToken")
    private String token;

    /**
     * Returns token expiration time
     */
    public Date getExpiration() {
        return expiration;
    }

    /**
     * Returns token
     */
    public String getToken() {
        return token;
    }
}
