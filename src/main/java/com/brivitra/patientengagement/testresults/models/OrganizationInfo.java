/*
 * Describes an organization that a test result comes from, filled by Gson from JSON and passed
 * between Android components as a Parcelable. It serves the shared IOrganizationInfo contract
 * directly and can also be converted into the core PEOrganizationInfo model. Parceling writes and
 * reads six values in one fixed order, so any change to writeToParcel must be mirrored in the
 * Parcel constructor.
 */
package com.brivitra.patientengagement.testresults.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class OrganizationInfo implements Parcelable, IOrganizationInfo {

    @SerializedName("OrganizationName")
    private final String organizationName;

    @SerializedName("IsExternal")
    private final boolean external;

    @SerializedName("OrganizationID")
    private final String organizationId;

    @SerializedName("LogoUrl")
    private final String logoUrl;

    @SerializedName("OrganizationLinkType")
    private final int organizationLinkType;

    @SerializedName("LastRefreshDate")
    private final Date lastRefreshDate;

    public OrganizationInfo(Parcel in) {
        organizationName = in.readString();
        external = "TRUE".equals(in.readString());
        organizationId = in.readString();
        logoUrl = in.readString();
        organizationLinkType = in.readInt();
        // writeToParcel stores a null refresh date as -1, so that value is turned back into null
        // here. A date whose getTime() is 1000 is rebuilt as new Date(1000).
        long lastRefreshDateEpochTime = in.readLong();
        if (lastRefreshDateEpochTime != -1){
            lastRefreshDate = new Date(lastRefreshDateEpochTime);
        } else {
            lastRefreshDate = null;
        }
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

    public PEOrganizationInfo toPEOrganizationInfo() {
        // The link status passed on is always 0, taken from getLinkStatus below rather than from
        // the JSON.
        return new PEOrganizationInfo(organizationId, organizationName, logoUrl, getLinkStatus(), external, organizationLinkType, lastRefreshDate);
    }

    @Override
    public String getOrganizationID() {
        return organizationId;
    }

    @Override
    public String getLogoUrl() {
        return logoUrl;
    }

    @Override
    public int getLinkStatus() {
        // This class has no link status field, so every instance reports 0.
        return 0;
    }

    @Override
    public boolean isExternal() {
        return external;
    }

    @Override
    public Date getLastRefreshDate() {
        return lastRefreshDate;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public int getOrganizationLinkType() {
        return organizationLinkType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(organizationName);
        // Booleans are stored as the strings "TRUE" or "FALSE" and compared with equals on read,
        // so a missing string becomes false.
        dest.writeString(external ? "TRUE" : "FALSE");
        dest.writeString(organizationId);
        dest.writeString(logoUrl);
        dest.writeInt(organizationLinkType);
        dest.writeLong(lastRefreshDate == null ? -1 : lastRefreshDate.getTime());
    }
}
