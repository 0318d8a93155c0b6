/*
 * Holds whether a patient-sent update to an advisory is pending and the completion date it
 * carries. parseFromXml fills the fields from a child element of a response, and the Parcelable
 * members carry them between components in a fixed field order.
 */
package epic.mychart.android.library.healthadvisories;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The update the patient sent for an advisory (for example marking it complete) while it waits to
 * be reviewed.
 */
public class HealthAdvisoryUpdateInfo implements Parcelable {

    /**
     * False and null until parseFromXml or the Parcel constructor sets them.
     */
    private boolean isPending;
    private String dateCompleted;

    public HealthAdvisoryUpdateInfo() {
    }

    public boolean isPending() {
        return isPending;
    }

    public void parseFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Advances past the current tag first, then walks the events until XmlUtil reports the end
        // of endTag.
        int eventType = parser.next();
        while (XmlUtil.isInsideElement(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String localName = XmlUtil.getLocalName(parser);
                // Tag names are matched case-insensitively, and unknown tags are skipped.
                if (localName.equalsIgnoreCase("IsPending")) {
                    // Boolean.parseBoolean yields true only for "true" in any case; any other text
                    // gives false.
                    isPending = Boolean.parseBoolean(parser.nextText());
                } else if (localName.equalsIgnoreCase("DateCompleted")) {
                    dateCompleted = parser.nextText();
                }
            }
            eventType = parser.next();
        }
    }

    //region Parcelable
    protected HealthAdvisoryUpdateInfo(Parcel in) {
        // Must read in the order writeToParcel writes: the flag byte, then the date string.
        isPending = in.readByte() != 0;
        dateCompleted = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel has no boolean writer here, so the flag is stored as byte 1 or 0.
        dest.writeByte((byte) (isPending ? 1 : 0));
        dest.writeString(dateCompleted);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<HealthAdvisoryUpdateInfo> CREATOR = new Parcelable.Creator<HealthAdvisoryUpdateInfo>() {
        @Override
        public HealthAdvisoryUpdateInfo createFromParcel(Parcel in) {
            return new HealthAdvisoryUpdateInfo(in);
        }

        @Override
        public HealthAdvisoryUpdateInfo[] newArray(int size) {
            return new HealthAdvisoryUpdateInfo[size];
        }
    };
    //endregion
}
