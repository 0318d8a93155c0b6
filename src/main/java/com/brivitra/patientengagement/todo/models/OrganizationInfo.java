/*
 * Holds an organization's id, name and external flag. It is filled from JSON, copied from a core
 * IOrganizationInfo, or rebuilt from a Parcel.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.google.gson.annotations.SerializedName;

public class OrganizationInfo implements Parcelable {
    @SerializedName("OrganizationID")
    private String organizationId;
    @SerializedName("OrganizationName")
    private String organizationName;
    @SerializedName("IsExternal")
    private boolean external;

    public String getOrganizationId() {
        return organizationId;
    }

    /**
     * Returns the primitive field boxed, so the result is never null.
     */
    public Boolean getExternal() {
        return external;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the name, external flag and organization id.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(organizationName);
        // The boolean is written as a one-element array, and the name comes before the id. The
        // Parcel constructor reads the name, then the array, then the id.
        dest.writeBooleanArray(new boolean[]{external});
        dest.writeString(organizationId);
    }

    /**
     * Copies the three values from the core interface object. info is dereferenced at once, so it
     * must not be null.
     */
    public OrganizationInfo(IOrganizationInfo info) {
        external = info.isExternal();
        organizationName = info.getOrganizationName();
        organizationId = info.getOrganizationID();
    }
    public OrganizationInfo(){

    }

    public static final Creator<OrganizationInfo> CREATOR = new Creator<OrganizationInfo>() {
        @Override
        public OrganizationInfo createFromParcel(Parcel in) {
            return new OrganizationInfo(in);
        }

        @Override
        public OrganizationInfo[] newArray(int size) {
            return new OrganizationInfo[size];
        }
    };

    public OrganizationInfo(Parcel in) {
        boolean[] externalArr = new boolean[1];
        organizationName = in.readString();
        in.readBooleanArray(externalArr);
        external = externalArr[0];
        organizationId = in.readString();
    }
}
