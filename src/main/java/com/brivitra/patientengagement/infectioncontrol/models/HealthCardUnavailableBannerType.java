/*
 * Banner reasons that Gson parses from "0" to "5", where NoBanner means no banner is shown. The
 * two Partial values mean a card was still made from some doses, and isPartialGeneration reports
 * exactly that.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/**
 * Why some or all health card barcodes can not be given, shown as a banner.
 */
public enum HealthCardUnavailableBannerType {
    @SerializedName("0") NoBanner,
    @SerializedName("1") VaccineUnreconciledAll,
    @SerializedName("2") VaccineUnreconciledPartial,
    @SerializedName("3") VaccineSourceUnsupportedAll,
    @SerializedName("4") VaccineSourceUnsupportedPartial,
    @SerializedName("5") ExportUnsupported;

    /**
     * Whether the health card was made without some of the doses.
     */
    public boolean isPartialGeneration() {
        // The two All values, NoBanner and ExportUnsupported all give false.
        return this == VaccineUnreconciledPartial || this == VaccineSourceUnsupportedPartial;
    }
}
