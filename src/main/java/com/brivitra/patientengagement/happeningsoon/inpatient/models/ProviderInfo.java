/*
 * Deserialized provider record that supplies image and organization data through
 * IProviderImageDataSource. Organization details arrive as a list, and only its first element is
 * used. When that element is missing, getOrganization returns a new Organization holding default
 * values, so it never returns null.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

public class ProviderInfo implements IProviderImageDataSource {

    @SerializedName("ProviderID")
    private String providerId;

    @SerializedName("Name")
    private String name;

    @SerializedName("PhotoURL")
    private String photoUrl;

    @SerializedName("HasPhotoOnBlob")
    private Boolean hasPhotoOnBlob;

    @SerializedName("orgInfo")
    private ArrayList<Organization> organizations;

    @Override
    public Organization getOrganization() {
        // A null list, an empty list or a null first element each produce a fresh Organization
        // with empty strings, false and zero.
        if (organizations != null && organizations.size() > 0 && organizations.get(0) != null) {
            return organizations.get(0);
        }
        return new Organization();
    }

    @Override
    public String getImageURL() {
        return photoUrl;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getProviderID() {
        // Trimmed, so IDs that differ only in surrounding whitespace compare equal;
        // getUniqueProviders relies on this.
        return providerId.trim();
    }

    @Override
    public boolean hasImageOnBlob() {
        // Unboxes the Boolean field, so it needs HasPhotoOnBlob to be present in the JSON.
        return hasPhotoOnBlob;
    }

    @Override
    public boolean isProviderIdEncrypted() {
        return false;
    }

    /**
     * The field initializers supply the default values that getOrganization's fallback instance
     * returns.
     */
    private class Organization implements IOrganizationInfo {
        @SerializedName("OrganizationID")
        private String organizationId = "";

        @SerializedName("IsExternal")
        private Boolean isExternal = false;

        @SerializedName("OrganizationName")
        private String organizationName = "";

        @SerializedName("LogoUrl")
        private String logoUrl = "";

        @SerializedName("LinkStatus")
        private int linkStatus = 0;

        @Override
        public int getLinkStatus() {
            return linkStatus;
        }

        @Override
        public String getLogoUrl() {
            return logoUrl;
        }

        @Override
        public String getOrganizationID() {
            return organizationId;
        }

        @Override
        public String getOrganizationName() {
            return organizationName;
        }

        @Override
        public boolean isExternal() {
            return isExternal;
        }

        /**
         * This type keeps no refresh date or link type, so these methods return null and zero.
         */
        @Override
        public Date getLastRefreshDate() {
            return null;
        }

        @Override
        public int getOrganizationLinkType() {
            return 0;
        }
    }
}
