/*
 * Holds the provider fields that the care team models share. Gson fills them from the JSON keys
 * named in the annotations, or they are rebuilt from a Parcel, and the IProviderImageDataSource
 * getters return them with null turned into empty values. Subclasses call the Parcel constructor
 * and writeToParcel before handling their own fields, so these six fields always lead the parcel
 * in this order.
 */
package com.brivitra.patientengagement.careteam.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.google.gson.annotations.SerializedName;

public abstract class BaseParcelableProvider implements IProviderImageDataSource, Parcelable {
    @SerializedName("orgInfo") private OrganizationInfo[] organizations;
    @SerializedName("ObjectID") private String providerId;
    @SerializedName("Name") private String name;
    @SerializedName("HasPhotoOnBlob") private final boolean hasPhotoOnBlob;
    @SerializedName("PhotoURL") private final String imageUrl;
    @SerializedName("WebPageUrl") private final String webPageUrl;

    @Override
    public OrganizationInfo getOrganization() {
        // Returns the first entry only, and falls back to a new empty OrganizationInfo when the
        // array is null, empty or starts with null, so callers never receive null.
        return organizations != null && organizations.length > 0 && organizations[0] != null ?
                organizations[0] : new OrganizationInfo();
    }
    public OrganizationInfo[] getOrganizations() {
        return organizations;
    }

    public String getWebPageUrl() {
        return webPageUrl != null ? webPageUrl : "";
    }

    public void setOrganizations(OrganizationInfo[] organizations) {
        this.organizations = organizations;
    }
    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    @Override
    public String getImageURL() {
        return imageUrl != null ? imageUrl : "";
    }

    public String getName() {
        return name != null ? name : "";
    }

    @Override
    public String getProviderID() {
        // Trims the ID, so " 123 " comes back as "123"; a null ID comes back as "".
        return providerId != null ? providerId.trim() : "";
    }

    @Override
    public boolean hasImageOnBlob() {
        return hasPhotoOnBlob;
    }

    BaseParcelableProvider(){
        hasPhotoOnBlob = false;
        imageUrl = null;
        webPageUrl = null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor field for field, or
        // every later value is read into the wrong field. A boolean travels as one byte, 1 or 0,
        // and is read back as true when the byte is nonzero.
        dest.writeTypedArray(organizations, flags);
        dest.writeString(providerId);
        dest.writeString(name);
        dest.writeByte((byte) (hasPhotoOnBlob ? 1 : 0));
        dest.writeString(imageUrl);
        dest.writeString(webPageUrl);
    }

    /**
     * A shallow copy: the organizations array object is shared with other, not cloned, so changing
     * its elements through either object affects both.
     */
    BaseParcelableProvider(BaseParcelableProvider other) {
        this.organizations = other.organizations;
        this.providerId = other.providerId;
        this.name = other.name;
        this.hasPhotoOnBlob = other.hasPhotoOnBlob;
        this.imageUrl = other.imageUrl;
        this.webPageUrl = other.webPageUrl;
    }

    BaseParcelableProvider(Parcel in) {
        organizations = in.createTypedArray(OrganizationInfo.CREATOR);
        providerId = in.readString();
        name = in.readString();
        hasPhotoOnBlob = in.readByte() != 0;
        imageUrl = in.readString();
        webPageUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
