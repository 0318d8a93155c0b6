/*
 * Holds a visit type's name, filled from JSON by Gson or passed as a single string through a
 * Parcel.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class VisitType implements Parcelable {

    @SerializedName("Name")
    private String name;

    public VisitType() {
        // A default-constructed instance reports an empty name instead of null until Gson sets the
        // field.
        this.name = "";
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
        // The name is the only field, so the parcel holds just this one string.
        dest.writeString(name);
    }

    public VisitType(Parcel in) {
        // Reads the single string written by writeToParcel; a null name written there comes back
        // as null.
        this.name = in.readString();
    }

    public static final Creator<VisitType> CREATOR = new Creator<VisitType>() {
        @Override
        public VisitType createFromParcel(Parcel source) {
            return new VisitType(source);
        }

        @Override
        public VisitType[] newArray(int size) {
            return new VisitType[size];
        }
    };
}
