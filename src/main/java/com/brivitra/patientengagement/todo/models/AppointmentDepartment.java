/*
 * Holds a department's id, name, display address and time-zone id, read from JSON under the Gson
 * names. It is passed between components as a Parcelable.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AppointmentDepartment implements Parcelable {
    public static final Creator<AppointmentDepartment> CREATOR = new Creator<AppointmentDepartment>() {
        @Override
        public AppointmentDepartment createFromParcel(Parcel in) {
            return new AppointmentDepartment(in);
        }

        @Override
        public AppointmentDepartment[] newArray(int size) {
            return new AppointmentDepartment[size];
        }
    };

    @SerializedName("ID")
    private String id;

    @SerializedName("Name")
    private String name;

    @SerializedName("DisplayAddress")
    private String displayAddress;

    @SerializedName("TimeZone")
    private String timeZoneId;

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public String getName() {
        return name;
    }

    /**
     * Every field starts as an empty string rather than null. Because of this, Appointment's blank
     * check on the time-zone id and its name lookup see "" for a freshly built department.
     */
    public AppointmentDepartment() {
        id = "";
        name = "";
        displayAddress = "";
        timeZoneId = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the four strings in the same order the parcel constructor reads them. Adding or
        // reordering a field must be done on both sides, or the values shift into the wrong
        // fields.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(displayAddress);
        dest.writeString(timeZoneId);
    }

    public AppointmentDepartment(Parcel in) {
        id = in.readString();
        name = in.readString();
        displayAddress = in.readString();
        timeZoneId = in.readString();
    }
}
