/*
 * Holds one flowsheet row as four strings that Gson maps from JSON, and passes it as a Parcelable.
 * The parcel constructor must read the id, identifier, threshold and unit in the same order
 * writeToParcel writes them.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FlowsheetRow implements Parcelable {
    @SerializedName("FloId")
    private String floId;

    @SerializedName("FloIdentifier")
    private String floIdentifier;

    /**
     * Kept as the raw string; nothing in this class parses it into a number.
     */
    @SerializedName("ThresholdValue")
    private String thresholdValue;

    @SerializedName("Unit")
    private String unit;

    public String getFloId() {
        return floId;
    }

    public String getThresholdValue() {
        return thresholdValue;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeString and readString both carry null, so an unset field comes back null after a round
     * trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.floId);
        dest.writeString(this.floIdentifier);
        dest.writeString(this.thresholdValue);
        dest.writeString(this.unit);
    }

    public FlowsheetRow(Parcel in) {
        this.floId = in.readString();
        this.floIdentifier = in.readString();
        this.thresholdValue = in.readString();
        this.unit = in.readString();
    }

    public static final Parcelable.Creator<FlowsheetRow> CREATOR = new Parcelable.Creator<FlowsheetRow>() {
        @Override
        public FlowsheetRow createFromParcel(Parcel source) {
            return new FlowsheetRow(source);
        }

        @Override
        public FlowsheetRow[] newArray(int size) {
            return new FlowsheetRow[size];
        }
    };
}
