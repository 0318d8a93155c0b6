/*
 * Holds a relationship's value, name and abbreviation from JSON. Only the name has a getter, but
 * all three strings are parcelled.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Relationship implements Parcelable {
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
        // Writes value, name, abbreviation. The Parcel constructor must read in this same order,
        // because the three strings cannot be told apart in the stream.
        dest.writeString(value);
        dest.writeString(name);
        dest.writeString(abbreviation);
    }

    public static final Creator<Relationship> CREATOR = new Creator<Relationship>() {
        public Relationship createFromParcel(Parcel source) {
            return new Relationship(source);
        }

        public Relationship[] newArray(int size) {
            return new Relationship[size];
        }
    };

    public Relationship() {

    }

    public Relationship(Parcel source) {
        value = source.readString();
        name = source.readString();
        abbreviation = source.readString();
    }
}
