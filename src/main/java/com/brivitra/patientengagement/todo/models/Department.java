/*
 * Department data with a specialty and a time-zone string, mapped from JSON by Gson names and
 * carried through Parcels. Appointment reads the time zone from here as a fallback.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Department implements Parcelable {
    public static final Creator<Department> CREATOR = new Creator<Department>() {
        @Override
        public Department createFromParcel(Parcel in) {
            return new Department(in);
        }

        @Override
        public Department[] newArray(int size) {
            return new Department[size];
        }
    };

    @SerializedName("Specialty")
    private Specialty specialty;

    @SerializedName("TimeZone")
    private String timeZone;

    public Specialty getSpecialty() {
        return specialty;
    }

    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Reads the specialty with its own class loader and then the time zone, in the order
     * writeToParcel writes them.
     */
    public Department(Parcel in) {
        specialty = in.readParcelable(Specialty.class.getClassLoader());
        timeZone = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(specialty, flags);
        dest.writeString(timeZone);
    }
}
