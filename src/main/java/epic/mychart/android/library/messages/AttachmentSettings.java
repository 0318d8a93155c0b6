/*
 * Carries the server's attachment limits: how many attachments are allowed, the maximum image and
 * video sizes, and the allowed image and video extensions. parseFromXml fills these from a
 * response element and stores 0 for any number it cannot parse. The is*ExtensionAllowed checks
 * compare MIME types rather than the extension text, so different spellings that map to one MIME
 * type count as the same. The parcel methods write and read the fields in one fixed order.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Web service response object that listing of all the settings for attachments
 */

public class AttachmentSettings implements IParcelable {
    /**
     * Final lists that parseFromXml fills in place; the parcel constructor assigns fresh lists
     * instead.
     */
    private final List<String> allowedImageExtensions;
    private final List<String> allowedVideoExtensions;
    private int maximumAllowed;
    private long maximumImageSize;
    private long maximumVideoSize;

    public AttachmentSettings() {
        allowedImageExtensions = new ArrayList<>();
        allowedVideoExtensions = new ArrayList<>();
    }

    /**
     * The candidate and each allowed entry are lowercased with Locale.US and mapped through
     * MimeTypeMap, and a MIME type match allows the candidate; "jpeg" passes when only "JPG" is
     * listed, since both map to image/jpeg, and an empty list always fails.
     */
    private boolean isExtensionAllowed(String extension, List<String> allowedExtensions) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase(Locale.US));

        //If the extension is invalid, then there is a zero percent chance it is allowed.
        if (mimeType == null) {
            return false;
        }

        for(String allowedExtension : allowedExtensions) {
            String allowedExtensionType = mimeTypeMap.getMimeTypeFromExtension(allowedExtension.toLowerCase(Locale.US));

            // TextUtils.equals treats two nulls as equal, but mimeType is non-null here, so an
            // allowed entry with no MIME type never matches.
            if (TextUtils.equals(allowedExtensionType, mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the server listed at least one image extension; the video check below works the
     * same way.
     */
    public boolean hasAllowedImageExtensions() {
        return allowedImageExtensions.size() > 0;
    }

    public boolean hasAllowedVideoExtensions() {
        return allowedVideoExtensions.size() > 0;
    }

    public List<String> getAllowedImageExtensions() {
        return allowedImageExtensions;
    }

    public List<String> getAllowedVideoExtensions() {
        return allowedVideoExtensions;
    }

    public int getMaximumAllowed() {
        return maximumAllowed;
    }

    public long getMaximumImageSize() {
        return maximumImageSize;
    }

    public long getMaximumVideoSize() {
        return maximumVideoSize;
    }

    public boolean isImageExtensionAllowed(String extension) {
        return isExtensionAllowed(extension, this.allowedImageExtensions);
    }

    public boolean isVideoExtensionAllowed(String extension) {
        return isExtensionAllowed(extension, this.allowedVideoExtensions);
    }

    public void setMaximumAllowed(int maximumAllowed) {
        this.maximumAllowed = maximumAllowed;
    }

    public void setMaximumImageSize(long maximumImageSize) {
        this.maximumImageSize = maximumImageSize;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        // Keep parsing until we hit the end tag of the response
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, parentTag)) {
            if (event == XmlPullParser.START_TAG) {
                String name = XmlUtil.getLocalName(parser);

                if (name.equalsIgnoreCase("MaximumAllowed")) {
                    // A non-numeric value stores 0 instead of aborting the parse; the two size
                    // fields below do the same.
                    try {
                        setMaximumAllowed(Integer.parseInt(parser.nextText()));
                    } catch (NumberFormatException ignored) {
                        setMaximumAllowed(0);
                    }
                }
                else if (name.equalsIgnoreCase("MaximumImageSize")) {
                    try {
                        setMaximumImageSize(Long.parseLong(parser.nextText()));
                    } catch (NumberFormatException ignored) {
                        setMaximumImageSize(0);
                    }
                }
                else if (name.equalsIgnoreCase("MaximumVideoSize")) {
                    try {
                        setMaximumVideoSize(Long.parseLong(parser.nextText()));
                    } catch (NumberFormatException ignored) {
                        setMaximumVideoSize(0);
                    }
                }
                else if (name.equalsIgnoreCase("AllowedImageExtensions")) {
                    // The existing final list is handed in to be filled, together with the tag
                    // name that ends the collection.
                    XmlUtil.collectStrings(parser, event, allowedImageExtensions, "AllowedImageExtensions");
                }
                else if (name.equalsIgnoreCase("AllowedVideoExtensions")) {
                    XmlUtil.collectStrings(parser, event, allowedVideoExtensions, "AllowedVideoExtensions");

                    // Allow 3GPP whenever 3GP is allowed
                    int n = allowedVideoExtensions.lastIndexOf("3GP");
                    // lastIndexOf is case-sensitive, so only an exact uppercase "3GP" entry adds
                    // "3GPP".
                    if (n > -1) {
                        allowedVideoExtensions.add("3GPP");
                    }
                }
            }
            event = parser.next();
        }
    }

    public void setMaximumVideoSize(long maximumVideoSize) {
        this.maximumVideoSize = maximumVideoSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the reads in the parcel constructor below.
        dest.writeStringList(allowedImageExtensions);
        dest.writeStringList(allowedVideoExtensions);
        dest.writeInt(maximumAllowed);
        dest.writeLong(maximumImageSize);
        dest.writeLong(maximumVideoSize);
    }

    public static final Parcelable.Creator<AttachmentSettings> CREATOR = new Parcelable.Creator<AttachmentSettings>() {
        @Override
        public AttachmentSettings createFromParcel(Parcel source) {return new AttachmentSettings(source);}

        @Override
        public AttachmentSettings[] newArray(int size) {return new AttachmentSettings[size];}
    };

    protected AttachmentSettings(Parcel in) {
        allowedImageExtensions = in.createStringArrayList();
        allowedVideoExtensions = in.createStringArrayList();
        maximumAllowed = in.readInt();
        maximumImageSize = in.readLong();
        maximumVideoSize = in.readLong();
    }
}
