/*
 * Models an organization filled in one of three ways: by Gson from the serialized fields, from a
 * caret-separated header value, or by copying another IOrganizationInfo. Parcel support lets it
 * pass between Android components, and as an image source its URL is the logo URL. The five-field
 * constructor and the header constructor leave the link type 0 and the refresh date null, so only
 * Gson, the seven-field constructor, copies and parcels carry them. OrganizationLinkType maps the
 * raw link type int to an enum.
 */
package com.brivitra.patientengagement.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * An organization that data in the app can come from, with its community link state.
 */
public class PEOrganizationInfo implements IOrganizationInfo, IImageDataSource, Parcelable {

    /**
     * Separates the fields of an organization in the COMMUNITY_LINK_STATUS response header:
     * {@code OrganizationID^OrganizationName^LogoUrl^LinkStatus^IsExternal}.
     */
    private static final String HEADER_FIELD_SEPARATOR = "\\^";

    @SerializedName("OrganizationID")
    private String organizationID;
    @SerializedName("OrganizationName")
    private String organizationName;
    @SerializedName("LogoUrl")
    private String logoUrl;
    @SerializedName("LinkStatus")
    private int linkStatus;
    @SerializedName("IsExternal")
    private boolean external;
    @SerializedName("OrganizationLinkType")
    private int organizationLinkType;
    @SerializedName("LastRefreshDate")
    private Date lastRefreshDate;

    /**
     * Gson needs this to create an instance before it fills the fields.
     */
    public PEOrganizationInfo() {
    }

    public PEOrganizationInfo(String organizationID, String organizationName, String logoUrl, int linkStatus, boolean external) {
        this.organizationID = organizationID;
        this.organizationName = organizationName;
        this.logoUrl = logoUrl;
        this.linkStatus = linkStatus;
        this.external = external;
    }

    public PEOrganizationInfo(String organizationID, String organizationName, String logoUrl, int linkStatus, boolean external, int organizationLinkType, Date lastRefreshDate) {
        this(organizationID, organizationName, logoUrl, linkStatus, external);
        this.organizationLinkType = organizationLinkType;
        this.lastRefreshDate = lastRefreshDate;
    }

    /**
     * The refresh date is stored as the source returns it, not cloned, so both objects may share
     * one mutable Date.
     */
    public PEOrganizationInfo(IOrganizationInfo organizationInfo) {
        this(organizationInfo.getOrganizationID(), organizationInfo.getOrganizationName(), organizationInfo.getLogoUrl(),
                organizationInfo.getLinkStatus(), organizationInfo.isExternal(), organizationInfo.getOrganizationLinkType(),
                organizationInfo.getLastRefreshDate());
    }

    /**
     * Reads an organization from its form in the COMMUNITY_LINK_STATUS response header.
     */
    public PEOrganizationInfo(String headerValue) {
        // The separator is a regex that escapes the caret. Limit -1 keeps trailing empty fields,
        // so "A^B^^^" yields five fields: ID A, name B, empty logo, status 0 and external false.
        String[] fields = headerValue.split(HEADER_FIELD_SEPARATOR, -1);
        // Missing trailing fields stay null: "12^Clinic" gives ID 12, name Clinic and a null logo.
        organizationID = fields.length > 0 ? fields[0] : null;
        organizationName = fields.length > 1 ? fields[1] : null;
        logoUrl = fields.length > 2 ? fields[2] : null;
        if (fields.length > 3) {
            try {
                linkStatus = Integer.parseInt(fields[3].trim());
            } catch (NumberFormatException e) {
                // A non-numeric status falls back to 0; when the field is absent, the int keeps
                // its default of 0.
                linkStatus = 0;
            }
        }
        // parseBoolean accepts only "true" in any case, so anything else, including "1", gives
        // false.
        external = fields.length > 4 && Boolean.parseBoolean(fields[4].trim());
    }

    /**
     * The fields must be read in exactly the order writeToParcel writes them.
     */
    protected PEOrganizationInfo(Parcel in) {
        organizationID = in.readString();
        organizationName = in.readString();
        logoUrl = in.readString();
        linkStatus = in.readInt();
        // The boolean travels as an int, and any non-zero value means true.
        external = in.readInt() != 0;
        organizationLinkType = in.readInt();
        long lastRefreshTime = in.readLong();
        // -1 marks a missing date, which matches how writeToParcel writes null.
        lastRefreshDate = lastRefreshTime == -1 ? null : new Date(lastRefreshTime);
    }

    @Override
    public String getOrganizationID() {
        return organizationID;
    }

    @Override
    public String getOrganizationName() {
        return organizationName;
    }

    @Override
    public String getLogoUrl() {
        return logoUrl;
    }

    @Override
    public int getLinkStatus() {
        return linkStatus;
    }

    @Override
    public boolean isExternal() {
        return external;
    }

    @Override
    public int getOrganizationLinkType() {
        return organizationLinkType;
    }

    @Override
    public Date getLastRefreshDate() {
        return lastRefreshDate;
    }

    /**
     * Makes the logo URL the image URL, so the organization can be handed to ImageLoader to load
     * its logo.
     */
    @Override
    public String getImageURL() {
        return getLogoUrl();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getOrganizationID());
        dest.writeString(getOrganizationName());
        dest.writeString(getLogoUrl());
        dest.writeInt(getLinkStatus());
        dest.writeInt(isExternal() ? 1 : 0);
        dest.writeInt(getOrganizationLinkType());
        dest.writeLong(getLastRefreshDate() == null ? -1 : getLastRefreshDate().getTime());
    }

    public static final Creator<PEOrganizationInfo> CREATOR = new Creator<PEOrganizationInfo>() {
        @Override
        public PEOrganizationInfo createFromParcel(Parcel in) {
            return new PEOrganizationInfo(in);
        }

        @Override
        public PEOrganizationInfo[] newArray(int size) {
            return new PEOrganizationInfo[size];
        }
    };

    /**
     * Names the values the int organizationLinkType can take; getValue gives the int back.
     */
    public enum OrganizationLinkType {
        Undefined(0),
        Dxr(1);

        private final int value;

        OrganizationLinkType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown value, for example 5, maps to Undefined rather than failing.
         */
        public static OrganizationLinkType getEnum(int value) {
            for (OrganizationLinkType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return Undefined;
        }
    }
}
