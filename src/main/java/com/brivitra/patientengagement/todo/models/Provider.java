/*
 * Holds a provider's id, name and Department, filled from JSON and carried across a Parcel.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Provider implements Parcelable {
    @SerializedName("ID")
    private String id;
    @SerializedName("Name")
    private String name;
    @SerializedName("Department")
    private Department department;

    public Department getDepartment() {
        return department;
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
        dest.writeString(id);
        dest.writeString(name);
        // The department is written as a nested Parcelable after the two strings. The Parcel
        // constructor reads it back last, using Department's class loader.
        dest.writeParcelable(department, flags);
    }

    public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {
        public Provider createFromParcel(Parcel source) {
            return new Provider(source);
        }

        public Provider[] newArray(int size) {
            return new Provider[size];
        }
    };

    public Provider() {

    }

    /**
     * Reads in the same order as writeToParcel: id, name, department.
     */
    public Provider(Parcel source) {
        id = source.readString();
        name = source.readString();
        department = source.readParcelable(Department.class.getClassLoader());
    }
}
