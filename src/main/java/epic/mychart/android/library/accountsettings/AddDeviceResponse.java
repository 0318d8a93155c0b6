/*
 * Reads the status and device token from the XML answer to an add-device request. Status defaults
 * to UNKNOWN and the token to null when their elements are absent.
 */
package epic.mychart.android.library.accountsettings;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The server's answer to adding this device for secondary login.
 */
public class AddDeviceResponse implements XmlParsable {

    public enum Status {
        UNKNOWN(0),
        ADD_DEVICE_SUCCEEDED(1),
        ADD_DEVICE_FAILED(2);

        private final int mValue;

        Status(int value) {
            mValue = value;
        }

        /**
         * Accepts either the numeric value or the name, ignoring case. For example, "1" and
         * "add_device_succeeded" both give ADD_DEVICE_SUCCEEDED. Null or unmatched text gives
         * UNKNOWN, never null.
         */
        static Status getEnum(String value) {
            for (Status status : values()) {
                if (Integer.toString(status.mValue).equals(value) || status.name().equalsIgnoreCase(value)) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    private Status mStatus = Status.UNKNOWN;
    private String mDeviceToken;

    public Status getStatus() {
        return mStatus;
    }

    public String getDeviceToken() {
        return mDeviceToken;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                // Tags are lower-cased in Locale.US, so "DeviceToken" and "devicetoken" match
                // alike. Other tags are not skipped as a subtree, so their children are still
                // scanned.
                String tag = XmlUtil.getLocalName(parser).toLowerCase(Locale.US);
                if (tag.equals("status")) {
                    mStatus = Status.getEnum(parser.nextText().trim());
                } else if (tag.equals("devicetoken")) {
                    mDeviceToken = parser.nextText();
                }
            }
            event = parser.next();
        }
    }
}
