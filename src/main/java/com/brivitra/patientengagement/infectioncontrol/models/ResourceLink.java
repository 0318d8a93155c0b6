/*
 * A name and URL pair read from JSON, used for the status resource links, the health-wallet link
 * and the barcode learn-more link.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResourceLink implements Serializable {
    @SerializedName("Name")
    private String name;
    @SerializedName("URL")
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
