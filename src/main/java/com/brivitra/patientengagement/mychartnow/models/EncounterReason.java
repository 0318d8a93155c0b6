/*
 * Holds one encounter reason, a name plus a principal flag, filled from JSON by Gson through the
 * SerializedName keys and passed between Android components as a Parcelable; toString yields the
 * bare name.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.os.Parcel;
import android.os.Parcelable;

public class EncounterReason implements Parcelable {

    @com.google.gson.annotations.SerializedName("IsPrincipal") private boolean principal;
    @com.google.gson.annotations.SerializedName("Name") private String name;

    @SuppressWarnings("unused") EncounterReason() {}

    public boolean isPrincipal() { return principal; }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        // The boolean goes into the parcel as one byte, 1 for true and 0 for false, after the
        // name.
        dest.writeByte(this.principal ? (byte) 1 : (byte) 0);
    }

    private EncounterReason(Parcel in) {
        // Reads must follow the write order in writeToParcel: name first, then the flag byte,
        // where any nonzero value means principal.
        this.name = in.readString();
        this.principal = in.readByte() != 0;
    }

    public static final Creator<EncounterReason> CREATOR = new Creator<EncounterReason>() {
        public EncounterReason createFromParcel(Parcel source) {
            return new EncounterReason(source);
        }

        public EncounterReason[] newArray(int size) {
            return new EncounterReason[size];
        }
    };
}
