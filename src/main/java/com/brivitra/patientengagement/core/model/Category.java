/*
 * Gson fills value and name from the server's Value and Name fields, and Parcel support lets a
 * category pass between Android components.
 */
package com.brivitra.patientengagement.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A coded value from the server: its number and display name.
 */
public class Category implements Parcelable {

    @SerializedName("Value")
    private long value;

    @SerializedName("Name")
    private String name;

    /**
     * This lets Gson create an instance before it fills the fields.
     */
    public Category() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them, long first and then string.
     * Changing one order without the other corrupts the values.
     */
    protected Category(Parcel in) {
        value = in.readLong();
        name = in.readString();
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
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
        dest.writeLong(value);
        dest.writeString(name);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
