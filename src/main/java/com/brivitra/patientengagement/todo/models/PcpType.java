/*
 * Holds a PCP general value, a name and a value as strings from JSON, with a Parcel round trip
 * that writes and reads them in that order.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PcpType implements Parcelable {
    @SerializedName("PCPGeneral")
    private String pcpGeneral = "";
    @SerializedName("Name")
    private String name = "";
    @SerializedName("Value")
    private String value = "";

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pcpGeneral);
        dest.writeString(name);
        dest.writeString(value);
    }

    public static final Creator<PcpType> CREATOR = new Creator<PcpType>() {
        public PcpType createFromParcel(Parcel source) {
            return new PcpType(source);
        }

        public PcpType[] newArray(int size) {
            return new PcpType[size];
        }
    };

    public PcpType() {

    }

    public PcpType(Parcel source) {
        pcpGeneral = source.readString();
        name = source.readString();
        value = source.readString();
    }
}
