/*
 * Holds two flags: whether the device is linked and whether the patient is linked. They are read
 * from a LinkInformation XML element or restored from a Parcel, and both are false until set. The
 * setters let callers change either flag after parsing.
 */
package epic.mychart.android.library.googlefit;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds whether the device and the patient are linked.
 */
public class LinkInformation implements IParcelable {
    private boolean deviceLinked;
    private boolean patientLinked;

    public boolean isDeviceLinked() {
        return deviceLinked;
    }

    public boolean isPatientLinked() {
        return patientLinked;
    }

    public void setDeviceLinked(boolean linked) {
        deviceLinked = linked;
    }

    public void setPatientLinked(boolean linked) {
        patientLinked = linked;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        int event;
        String name;

        // Children are matched by lowercased name. Boolean.parseBoolean yields true only for the
        // text "true", ignoring case, so any other or empty text reads as false.
        do {
            event = parser.next();

            if (event == XmlPullParser.START_TAG) {
                name = XmlUtil.getElementName(parser);

                switch (StringUtil.toLowerCase(name)) {
                    case "isdevicelinked":
                        deviceLinked = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "ispatientlinked":
                        patientLinked = Boolean.parseBoolean(parser.nextText());
                        break;
                }
            }
        } while (XmlUtil.shouldContinue(parser, event, tag));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both flags go in one array, device first. The Parcel constructor must read an array of
        // exactly two elements in the same order.
        dest.writeBooleanArray(new boolean[] { deviceLinked, patientLinked });
    }

    public LinkInformation(Parcel in) {
        boolean[] bools = new boolean[2];
        in.readBooleanArray(bools);
        deviceLinked = bools[0];
        patientLinked = bools[1];
    }

    public static final Parcelable.Creator<LinkInformation> CREATOR = new Parcelable.Creator<LinkInformation>() {
        @Override
        public LinkInformation createFromParcel(Parcel source) {
            return new LinkInformation(source);
        }

        @Override
        public LinkInformation[] newArray(int size) {
            return new LinkInformation[size];
        }
    };

    /**
     * GoogleFitInfo uses this for its field default, which leaves both flags false.
     */
    public LinkInformation() {
    }
}
