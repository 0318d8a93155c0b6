/*
 * Holds one name/value string pair that Gson maps to the JSON keys Name and Value and that can be
 * passed in an Android Parcel.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * class that represents a Name/Value pair.
 */
public class Parameter implements Parcelable {
    /**
     * Gson reads and writes these fields under the capitalized JSON keys.
     */
    @SerializedName("Name")
    protected String name;

    @SerializedName("Value")
    protected String value;

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Get the web parameter value.
     * @return get the value String
     */
    public String getValue() {return value;}

    /**
     * Get the web parameter name.
     * @return the name String
     */
    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Renders as name=value, for example lang=en-US; a null part prints as null.
     */
    @Override
    public String toString() {
        return getName() + "=" + getValue();
    }

    /**
     * Writes name and then value; the Parcel constructor reads them back in the same order, so the
     * two must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.value);

    }

    /**
     * Lets Android rebuild a Parameter, or an array of them, from a Parcel.
     */
    public static final Creator<Parameter> CREATOR = new Creator<Parameter>() {
        @Override
        public Parameter createFromParcel(Parcel source) {
            return new Parameter(source);
        }

        @Override
        public Parameter[] newArray(int size) {
            return new Parameter[size];
        }
    };

    public Parameter(Parcel in) {
        this.name = in.readString();
        this.value = in.readString();
    }
}
