/*
 * Holds the result of a get-extensible-link request: a URL, a launch mode, a list of allowed
 * domains, an app store URL and a WebRTC flag. parseFromXml fills these fields from a pull parser
 * positioned inside the response element. The Parcelable members carry the same fields in a fixed
 * order. The getters return the stored values, except the domain list, which is returned as a
 * fresh copy that callers may change freely.
 */
package epic.mychart.android.library.springboard;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The information collected from a get-extensible-link response.
 */
public class GetExtensibleLinkResponse implements IParcelable {

    //region Parcelable Members

    public static final Parcelable.Creator<GetExtensibleLinkResponse> CREATOR = new Parcelable.Creator<GetExtensibleLinkResponse>() {
        public GetExtensibleLinkResponse createFromParcel(Parcel in) {
            return new GetExtensibleLinkResponse(in);
        }

        public GetExtensibleLinkResponse[] newArray(int size) {
            return new GetExtensibleLinkResponse[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly. A null launch mode is
     * written as External's value 2, so it reads back as External rather than null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt((launchMode != null ? launchMode : LaunchMode.External).getValue());
        dest.writeStringList(whitelistedDomains);
        dest.writeString(appStoreUrl);
        dest.writeInt(webRtcEnabled ? 1 : 0);
    }

    /**
     * Reads in the same order as writeToParcel. The domain list is created before it is filled, so
     * it is non-null after unparceling.
     */
    public GetExtensibleLinkResponse(Parcel in) {
        url = in.readString();
        launchMode = LaunchMode.getEnum(in.readInt());
        whitelistedDomains = new ArrayList<>();
        in.readStringList(whitelistedDomains);
        appStoreUrl = in.readString();
        webRtcEnabled = in.readInt() != 0;
    }

    //endregion

    //region Modifiables
    private String url;
    /**
     * Null until parsed or unparceled. It stays null after parsing a response with no non-empty
     * launchmode element.
     */
    private LaunchMode launchMode;
    private List<String> whitelistedDomains;
    private String appStoreUrl;
    /**
     * Defaults to false when the response has no iswebrtc element.
     */
    private boolean webRtcEnabled;
    //endregion

    public GetExtensibleLinkResponse() {
    }

    /**
     * All the whitelisted domains, parsed.
     * @return A new List of all the whitelisted domains.
     */
    public List<String> getWhitelistedDomains() { return whitelistedDomains == null ? new ArrayList<String>() : new ArrayList<>(whitelistedDomains); }

    /**
     * The app store URL.
     */
    public String getAppStoreUrl() {
        return appStoreUrl;
    }

    /**
     * Whether the link uses WebRTC.
     */
    public boolean isWebRtc() {
        return webRtcEnabled;
    }

    /**
     * Launch mode.
     */
    public LaunchMode getLaunchMode() {
        return launchMode;
    }

    /**
     * The URL.
     */
    public String getUrl() {
        return url;
    }

    //region Parsing

    /**
     * Parses a response to a Get Extensible Link operation
     */
    @Override
    public void parseFromXml(XmlPullParser existingParser, String containingElement) throws XmlPullParserException, IOException {
        XmlPullParser parser = existingParser;
        // Walks events until the parser leaves containingElement. Element names are compared in
        // lower case, and unrecognised elements are skipped.
        for (int eventType = parser.getEventType(); XmlUtil.isInsideElement(parser, eventType, containingElement); eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = StringUtil.toLowerCase(XmlUtil.getLocalName(parser));
                if (name.equals("url")) {
                    url = parser.nextText().trim();
                } else if (name.equals("launchmode")) {
                    String rawType = parser.nextText().trim();
                    if (!rawType.isEmpty()) {
                        // Integer.valueOf throws NumberFormatException for non-numeric text. A
                        // number with no matching constant becomes External, e.g. "3" gives Popup
                        // and "9" gives External.
                        launchMode = LaunchMode.getEnum(Integer.valueOf(rawType));
                    }
                } else if (name.equals("whitelisteddomains")) {
                    // Both whitelisteddomains and allowedhosts replace the whole list, so
                    // whichever appears later in the response wins.
                    whitelistedDomains = new ArrayList<>();
                    XmlUtil.collectStrings(parser, eventType, whitelistedDomains, "whitelistedDomains");
                } else if (name.equals("allowedhosts")) {
                    whitelistedDomains = new ArrayList<>();
                    XmlUtil.collectStrings(parser, eventType, whitelistedDomains, "allowedhosts");
                } else if (name.equals("appstoreurl")) {
                    appStoreUrl = parser.nextText().trim();
                } else if (name.equals("iswebrtc")) {
                    // Boolean.parseBoolean yields true only for "true" in any letter case, and
                    // false for any other text.
                    webRtcEnabled = Boolean.parseBoolean(parser.nextText());
                }
            }
        }
    }

    //endregion

    //region Enumerations

    /**
     * How the link is launched.
     */
    enum LaunchMode {
        Internal(1),
        External(2),
        Popup(3);

        int mValue;
        LaunchMode(int value) { mValue = value; }

        /**
         * Linear search by numeric value, falling back to External for any unmatched value.
         */
        static LaunchMode getEnum(int value) {
            for (LaunchMode current : values()) {
                if (current.getValue() == value) {
                    return current;
                }
            }
            return External;
        }

        int getValue() { return mValue; }
    }

    //endregion
}
