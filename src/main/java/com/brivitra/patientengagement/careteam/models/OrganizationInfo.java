/*
 * Holds one organization's ID, display name, logo URL and external flag, filled from JSON through
 * the SerializedName keys and passed between Android components as a Parcelable. Its string
 * getters never return null. The last-refresh date, link status and link type that
 * IOrganizationInfo requires are fixed at null, 0 and 0. writeToParcel and the private Parcel
 * constructor must keep the same field order.
 */
package com.brivitra.patientengagement.careteam.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class OrganizationInfo  implements IOrganizationInfo, Parcelable {
    @SerializedName("OrganizationID")
    private final String organizationId;
    @SerializedName("IsExternal")
    private final boolean external;
    @SerializedName("OrganizationName")
    private final String organizationName;
    @SerializedName("LogoUrl")
    private final String logoUrl;

    /**
     * Empty placeholder for when no organization is found; its blank strings make every getter
     * return "" rather than null.
     */
    public OrganizationInfo() {
        organizationId = "";
        external = false;
        organizationName = "";
        logoUrl = "";
    }

    @Override
    public Date getLastRefreshDate() {
        return null;
    }

    @Override
    public int getLinkStatus() {
        return 0;
    }

    @Override
    public int getOrganizationLinkType() {
        return 0;
    }

    /**
     * The null check covers fields that come back as null, such as a null string restored from a
     * parcel.
     */
    @Override
    public String getLogoUrl(){
        return (logoUrl != null) ? logoUrl : "";
    }

    @Override
    public String getOrganizationID(){
        return (organizationId != null) ? organizationId : "";
    }

    @Override
    public String getOrganizationName(){
        return (organizationName != null) ? organizationName : "";
    }

    @Override
    public boolean isExternal(){
        return external;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order is ID, external byte, name, logo. The Parcel constructor reads in exactly this
        // order, so any change must be made in both places.
        out.writeString(organizationId);
        out.writeByte((byte) (external ? 1 : 0));
        out.writeString(organizationName);
        out.writeString(logoUrl);
    }

    private OrganizationInfo(Parcel in) {
        organizationId = in.readString();
        external = in.readByte() != 0;
        organizationName = in.readString();
        logoUrl = in.readString();
    }

    public static final Parcelable.Creator<OrganizationInfo> CREATOR = new Parcelable.Creator<OrganizationInfo>(){
        @Override
        public OrganizationInfo createFromParcel(Parcel in) {
            return new OrganizationInfo(in);
        }

        @Override
        public OrganizationInfo[] newArray(int size) {
            return new OrganizationInfo[size];
        }
    };
}
