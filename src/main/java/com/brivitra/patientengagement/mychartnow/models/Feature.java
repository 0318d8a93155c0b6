/*
 * Models one feature tile, deserialized from JSON by Gson and carried across components as a
 * Parcelable. Icons, badge counts and display names fall back to values from the
 * MyChartNowFeatureType activity when the server-supplied field is absent. A cached drawable, when
 * present, replaces both icon variants. Only custom features with the Custom activity must prove a
 * launch identifier to be launchable.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;

public class Feature implements Parcelable, ICacheableImageDataSource, IImageDataSource {
    /**
     * Gson maps the JSON strings "2" and "3" to these constants; the parcel code stores their
     * ordinals, so reordering them changes what parcelled ints decode to.
     */
    public enum FeatureType {
        @com.google.gson.annotations.SerializedName("2") EPIC_RELEASED,
        @com.google.gson.annotations.SerializedName("3") CUSTOM
    }

    @com.google.gson.annotations.SerializedName("Activity") private MyChartNowFeatureType activity;
    @com.google.gson.annotations.SerializedName("BadgeCount") private Integer badgeCount;
    @com.google.gson.annotations.SerializedName("ImageURL") private String imageUrl;
    /**
     * Transient, so Gson skips it, and writeToParcel leaves it out, so a parcelled copy falls back
     * to resource icons.
     */
    private transient BitmapDrawable cachedDrawable;
    @com.google.gson.annotations.SerializedName("Name") private String name;
    @com.google.gson.annotations.SerializedName("LaunchURI") private String launchUri;
    @com.google.gson.annotations.SerializedName("Type") private FeatureType type;

    @SuppressWarnings("unused")
    Feature() {}

    public MyChartNowFeatureType getActivity() { return activity; }

    /**
     * An explicit badge count wins. Without one, the count comes from the current encounter's
     * alerts for this patient, filtered by the activity's encounter-specific alert types. If there
     * is no activity, context or encounter, the result is 0.
     */
    public int getBadgeCount(EncounterContext context) {
        if (badgeCount != null) {
            return badgeCount;
        } else if (activity != null && context != null && context.getEncounter() != null) {
            return IPEAlert.PEAlertType.getEncounterBadgeCountForAlertTypes(context.getEncounter().getAlerts(context.getPatient()), activity.getEncounterSpecificAlertTypes());
        }

        return 0;
    }

    private int getClassicIconResId() {
        if (activity != null) {
            return activity.getClassicIcon();
        } else {
            return R.drawable.wp_now_icon_missing;
        }
    }

    /**
     * Returns the cached drawable when set, otherwise the activity's classic icon or the
     * missing-icon resource; a null Context yields null.
     */
    public Drawable getClassicIconDrawable(Context context) {
        if (cachedDrawable != null) {
            return cachedDrawable;
        } else {
            if (context != null) {
                return context.getDrawable(getClassicIconResId());
            }

            return null;
        }
    }

    public int getIconResId() {
        if (activity != null) {
            return activity.getIcon();
        } else {
            return R.drawable.wp_now_icon_missing;
        }
    }

    /**
     * Same lookup as getClassicIconDrawable but with the activity's regular icon.
     */
    public Drawable getIconDrawable(Context context) {
        if (cachedDrawable != null) {
            return cachedDrawable;
        } else {
            if (context != null) {
                return context.getDrawable(getIconResId());
            }

            return null;
        }
    }

    public String getLaunchUri() { return launchUri; }

    @Override
    public String getImageURL() { return imageUrl; }

    public String getDisplayName(Context context, PatientContext patientContext) {
        // With a null Context the stored name is returned as is, even if blank or null; otherwise
        // a non-blank name takes precedence over the activity's default name.
        if(context == null || !StringUtils.isBlank(name)) {
            return name;
        } else {
            return activity.getDefaultName(context, patientContext);
        }
    }

    // The launch URI must carry a web or Android identifier to be usable.
    private boolean hasLaunchIdentifiers() {
        if (!StringUtils.isBlank(launchUri)) {
            Uri uri = Uri.parse(launchUri);
            if (!StringUtils.isBlank(uri.getQueryParameter("webid"))) {
                return true;
            }
            return !StringUtils.isBlank(uri.getQueryParameter("androidid"));
        }

        return false;
    }

    public boolean hasBadgeCount() { return badgeCount != null; }

    public boolean isLaunchable() {
        // Any other type and activity combination counts as launchable without checking the URI.
        if(type == FeatureType.CUSTOM && activity == MyChartNowFeatureType.Custom) {
            return hasLaunchIdentifiers();
        }

        return true;
    }

    /**
     * After this call hasBadgeCount is true and getBadgeCount no longer derives a value from
     * alerts.
     */
    public void setBadgeCount(int newBadgeCount) { this.badgeCount = newBadgeCount; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        // Null enums are written as -1; for example CUSTOM is written as 1 and read back through
        // FeatureType.values()[1].
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeInt(this.activity == null ? -1 : this.activity.ordinal());
        dest.writeString(this.imageUrl);
        dest.writeString(this.launchUri);
        // Writing the Integer as Serializable keeps a null count null instead of turning it into
        // 0.
        dest.writeSerializable(this.badgeCount);
    }

    private Feature(Parcel in) {
        // Fields must be read in exactly the order writeToParcel wrote them: name, type, activity,
        // image URL, launch URI, badge count.
        this.name = in.readString();
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : FeatureType.values()[tmpType];
        int tmpActivity = in.readInt();
        this.activity = tmpActivity == -1 ? null : MyChartNowFeatureType.values()[tmpActivity];
        this.imageUrl = in.readString();
        this.launchUri = in.readString();
        this.badgeCount = (Integer) in.readSerializable();
    }

    public static final Creator<Feature> CREATOR = new Creator<Feature>() {
        public Feature createFromParcel(Parcel source) {
            return new Feature(source);
        }

        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };
}
