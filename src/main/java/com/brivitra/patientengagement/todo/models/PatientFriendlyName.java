/*
 * Holds a caption, a caption type and a text, filled from JSON by Gson. All three strings are
 * written to and read from a Parcel in that order.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PatientFriendlyName implements Parcelable {
    @SerializedName("Caption")
    private String caption;
    @SerializedName("CaptionType")
    private String captionType;
    @SerializedName("Text")
    private String text;

    public String getCaptionType() {
        return captionType;
    }
    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // caption has no getter here but is still parcelled, so a rebuilt object keeps it.
        dest.writeString(caption);
        dest.writeString(captionType);
        dest.writeString(text);
    }

    public static final Creator<PatientFriendlyName> CREATOR = new Creator<PatientFriendlyName>() {
        public PatientFriendlyName createFromParcel(Parcel source) {
            return new PatientFriendlyName(source);
        }

        public PatientFriendlyName[] newArray(int size) {
            return new PatientFriendlyName[size];
        }
    };

    public PatientFriendlyName() {

    }

    /**
     * Reads in the same order as writeToParcel. All three fields are strings, so swapping two
     * reads would mix up fields without any error.
     */
    public PatientFriendlyName(Parcel source) {
        caption = source.readString();
        captionType = source.readString();
        text = source.readString();
    }
}
