/*
 * Holds one organization's paging cursor for test results: which organization it belongs to, the
 * ID to request next, and whether that organization has no more items. Gson fills the fields from
 * JSON, and the Parcelable methods let the tracker travel between Android components. The
 * constructor must read the fields in the same order that writeToParcel writes them.
 */
package com.brivitra.patientengagement.testresults.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class IncrementalLoadingTracker implements Parcelable {

    @SerializedName("Organization")
    private final OrganizationInfo organization;

    @SerializedName("NextItemID")
    private final String nextItemId;

    @SerializedName("Done")
    private final boolean done;

    private IncrementalLoadingTracker(Parcel in) {
        organization = in.readParcelable(OrganizationInfo.class.getClassLoader());
        nextItemId = in.readString();
        // The flag travels as the string "TRUE" or "FALSE". Any other value, including null, reads
        // back as false.
        done = "TRUE".equals(in.readString());
    }

    public static final Creator<IncrementalLoadingTracker> CREATOR = new Creator<IncrementalLoadingTracker>() {
        @Override
        public IncrementalLoadingTracker createFromParcel(Parcel in) {
            return new IncrementalLoadingTracker(in);
        }

        @Override
        public IncrementalLoadingTracker[] newArray(int size) {
            return new IncrementalLoadingTracker[size];
        }
    };

    public String getNextItemId() {
        return nextItemId;
    }

    public OrganizationInfo getOrganization() {
        return organization;
    }

    public boolean isDone() {
        return done;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(organization, flags);
        dest.writeString(nextItemId);
        dest.writeString(done ? "TRUE" : "FALSE");
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
