/*
 * Gson fills url, linkType and appUrl from the server's Url, LinkType and AppUrl fields, and
 * Parcel support lets the address pass between Android components. There are no setters, so the
 * values never change after creation.
 */
package com.brivitra.patientengagement.core.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

/**
 * A web address from the server, with the kind of link it is and, for a link into another app, the app's
 * address.
 */
public class WebUrl implements Parcelable {

    @SerializedName("Url")
    private String url;

    @SerializedName("LinkType")
    private int linkType;

    @SerializedName("AppUrl")
    private String appUrl;

    /**
     * Reads url, linkType and appUrl in the order writeToParcel writes them; both must change
     * together.
     */
    protected WebUrl(Parcel in) {
        url = in.readString();
        linkType = in.readInt();
        appUrl = in.readString();
    }

    public String getUrl() {
        return url;
    }

    public int getLinkType() {
        return linkType;
    }

    @Nullable
    public Uri getAppUrl() {
        // A blank appUrl gives null rather than an empty Uri, so callers only need to test for
        // null.
        return StringUtils.isBlank(appUrl) ? null : Uri.parse(appUrl);
    }

    /**
     * Only url decides validity; linkType and appUrl are not checked.
     */
    public boolean isValid() {
        return !StringUtils.isBlank(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(linkType);
        dest.writeString(appUrl);
    }

    public static final Creator<WebUrl> CREATOR = new Creator<WebUrl>() {
        @Override
        public WebUrl createFromParcel(Parcel in) {
            return new WebUrl(in);
        }

        @Override
        public WebUrl[] newArray(int size) {
            return new WebUrl[size];
        }
    };
}
