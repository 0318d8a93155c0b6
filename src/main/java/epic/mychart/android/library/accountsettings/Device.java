/*
 * Holds one account device: its id, name, token, push registration id, push server and
 * push-notification status. parseFromXml fills it from XML, Parcelable carries it between screens,
 * and copyFrom merges in another copy. The static methods keep app-wide push settings in
 * PreferenceStore under fixed keys. These settings belong to no single instance, so every Device
 * reads and writes the same values.
 */
package epic.mychart.android.library.accountsettings;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A device registered with the user's account, read from the device list and sent when the
 * device is saved.
 */
public class Device implements IParcelable {

    /**
     * These keys are fixed strings, so every install and every Device object shares one stored
     * value per key.
     */
    private static final String KEY_PN_STATUS = "epic.mychart.android.library.accountsettings.Device#PnStatus";
    private static final String KEY_PN_ENABLED = "epic.mychart.android.library.accountsettings.Device#PnEnabled";
    private static final String KEY_PN_OPTED_OUT = "epic.mychart.android.library.accountsettings.Device#PnOptedOut";
    private static final String KEY_PN_STATUS_SAVED = "epic.mychart.android.library.accountsettings.Device#PnStatusSaved";

    public enum PnStatus {
        UNKNOWN(0),
        ON(1),
        OFF(2);

        private final int mValue;

        PnStatus(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Trims the text before matching it by number or by name, ignoring case. For example, " 2
         * " gives OFF and "on" gives ON. Null or unmatched text gives UNKNOWN.
         */
        public static PnStatus getEnum(String value) {
            if (value != null) {
                for (PnStatus status : values()) {
                    if (Integer.toString(status.mValue).equals(value.trim()) || status.name().equalsIgnoreCase(value.trim())) {
                        return status;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    private String mDeviceId;
    private String mName;
    private String mDeviceToken;
    private String mRegistrationId;
    private String mPushServer;
    /**
     * The default, the null-guarded setter and getEnum all give a non-null value, so this field is
     * never null in this class.
     */
    private PnStatus mPnStatus = PnStatus.UNKNOWN;

    public Device() {
    }

    public Device(String deviceId, String name) {
        mDeviceId = deviceId;
        mName = name;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getName() {
        return mName;
    }

    public String getDeviceToken() {
        return mDeviceToken;
    }

    public String getRegistrationId() {
        return mRegistrationId;
    }

    public void setPushToken(String token) {
        mRegistrationId = token;
    }

    public String getPushServer() {
        return mPushServer;
    }

    public PnStatus getPnStatus() {
        return mPnStatus;
    }

    public void setPnStatus(PnStatus pnStatus) {
        mPnStatus = pnStatus == null ? PnStatus.UNKNOWN : pnStatus;
    }

    /**
     * Copies everything except the device id, so the identity stays the same. The registration id
     * is copied only when the other one is non-empty. This keeps a token set through setPushToken
     * from being wiped by a copy that lacks one.
     */
    public void copyFrom(Device other) {
        mName = other.mName;
        mDeviceToken = other.mDeviceToken;
        mPushServer = other.mPushServer;
        mPnStatus = other.mPnStatus;
        if (!StringUtil.isNullOrEmpty(other.mRegistrationId)) {
            mRegistrationId = other.mRegistrationId;
        }
    }

    public static void savePnStatus(PnStatus status) {
        // Stores the enum name, with null stored as UNKNOWN. getSavedPnStatus reads the name back
        // through getEnum, which accepts names.
        PreferenceStore.putString(KEY_PN_STATUS, (status == null ? PnStatus.UNKNOWN : status).name());
    }

    public static void storePnStatus(PnStatus status) {
        // This and setGlobalPnStatus both just delegate to savePnStatus.
        savePnStatus(status);
    }

    public static void setGlobalPnStatus(PnStatus status) {
        savePnStatus(status);
    }

    public static PnStatus getSavedPnStatus() {
        // Gives UNKNOWN when nothing has been stored yet.
        return PnStatus.getEnum(PreferenceStore.getString(KEY_PN_STATUS, PnStatus.UNKNOWN.name()));
    }

    public static boolean isPnEnabled() {
        return PreferenceStore.getBooleanOrDefault(KEY_PN_ENABLED, false);
    }

    public static void setPnEnabled(boolean enabled) {
        PreferenceStore.putBooleanSync(KEY_PN_ENABLED, enabled);
    }

    public static void setPnOptedOut(boolean optedOut) {
        PreferenceStore.putBooleanSync(KEY_PN_OPTED_OUT, optedOut);
    }

    public static void setPushDisabled(boolean disabled) {
        setPnOptedOut(disabled);
    }

    public static void setPnStatusSaved(boolean saved) {
        PreferenceStore.putBooleanSync(KEY_PN_STATUS_SAVED, saved);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Device)) {
            return false;
        }
        Device other = (Device) o;
        // The id is compared ignoring case. A device with a null id equals no other device, only
        // itself through the identity check above.
        return mDeviceId != null && mDeviceId.equalsIgnoreCase(other.mDeviceId);
    }

    @Override
    public int hashCode() {
        // The id is lower-cased in Locale.US so that ids differing only in case hash alike,
        // keeping this in line with equals.
        return mDeviceId == null ? 0 : mDeviceId.toLowerCase(Locale.US).hashCode();
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = XmlUtil.getLocalName(parser).toLowerCase(Locale.US);
                // Matching is on lower-cased local names. Unknown tags fall through, and their
                // child tags are still visited by the loop.
                switch (tag) {
                    case "deviceid":
                        mDeviceId = parser.nextText();
                        break;
                    case "name":
                        mName = parser.nextText();
                        break;
                    case "devicetoken":
                        mDeviceToken = parser.nextText();
                        break;
                    case "registrationid":
                        mRegistrationId = parser.nextText();
                        break;
                    case "pushserver":
                        mPushServer = parser.nextText();
                        break;
                    case "pnstatus":
                        mPnStatus = PnStatus.getEnum(parser.nextText());
                        break;
                }
            }
            event = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceId);
        dest.writeString(mName);
        dest.writeString(mDeviceToken);
        dest.writeString(mRegistrationId);
        dest.writeString(mPushServer);
        // Fields are written in the same order the Parcel constructor reads them, and the two must
        // be changed together. The status goes as its name, which valueOf needs to match exactly.
        // The field is never null, so it always round-trips.
        dest.writeString(mPnStatus.name());
    }

    protected Device(Parcel in) {
        mDeviceId = in.readString();
        mName = in.readString();
        mDeviceToken = in.readString();
        mRegistrationId = in.readString();
        mPushServer = in.readString();
        mPnStatus = PnStatus.valueOf(in.readString());
    }

    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
