/*
 * Holds a specialty's value, name and abbreviation from JSON. getName is its only accessor, and
 * all three strings go through a Parcel round trip.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Specialty implements Parcelable {
    @SerializedName("Value")
    private String value;
    @SerializedName("Name")
    private String name;
    @SerializedName("Abbreviation")
    private String abbreviation;

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is value, name, abbreviation, matching the reads in the Parcel constructor.
        dest.writeString(value);
        dest.writeString(name);
        dest.writeString(abbreviation);
    }

    public static final Creator<Specialty> CREATOR = new Creator<Specialty>() {
        public Specialty createFromParcel(Parcel source) {
            return new Specialty(source);
        }

        public Specialty[] newArray(int size) {
            return new Specialty[size];
        }
    };

    public Specialty() {

    }

    /**
     * RoleInfo holds one of these in its specialty field.
     */
    public Specialty(Parcel source) {
        value = source.readString();
        name = source.readString();
        abbreviation = source.readString();
    }
}
