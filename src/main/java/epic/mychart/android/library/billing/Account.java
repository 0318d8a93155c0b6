/*
 * Holds a billing account's id, patient name and service area, filled either from an XML element
 * or from a Parcel. parseFromXml moves the parser forward until XmlUtil reports that the closing
 * tag is reached. It matches child tag names regardless of case and skips any others.
 * writeToParcel and the Parcel constructor use the same four-string order, which CREATOR relies on
 * to rebuild instances.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;

import androidx.annotation.NonNull;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Account implements IParcelable {
    private String id;
    private String patientName;
    private String serviceAreaId;
    private String serviceAreaName;

    public void setId(String id) {
        this.id = id;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public void setServiceAreaId(String serviceAreaId) {
        this.serviceAreaId = serviceAreaId;
    }

    public void setServiceAreaName(String serviceAreaName) {
        this.serviceAreaName = serviceAreaName;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String closingTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, closingTag)) {
            if (event == XmlPullParser.START_TAG) {
                // Lowercasing with Locale.US keeps matching independent of the device locale, so
                // "PatientName" matches "patientname".
                String tag = XmlUtil.getLocalName(parser).toLowerCase(Locale.US);
                if (tag.equals("patientname")) {
                    // nextText returns the element's text and leaves the parser on its end tag, so
                    // the next() at the bottom of the loop moves past it.
                    setPatientName(parser.nextText());
                } else if (tag.equals("id")) {
                    setId(parser.nextText());
                } else if (tag.equals("serviceareaname")) {
                    setServiceAreaName(parser.nextText());
                } else if (tag.equals("serviceareaid")) {
                    setServiceAreaId(parser.nextText());
                }
            }

            // Advancing on every pass, including for unknown tags, moves the loop toward the
            // closing tag.
            event = parser.next();
        }
    }

    @NonNull
    @Override
    public String toString() {
        // The account is shown by its id alone.
        return id;
    }

    @Override
    public void writeToParcel(Parcel output, int flags) {
        // The order here must match the Parcel constructor, which reads the same four strings in
        // turn.
        output.writeString(id);
        output.writeString(patientName);
        output.writeString(serviceAreaId);
        output.writeString(serviceAreaName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel input) {
            return new Account(input);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    public Account(Parcel input) {
        id = input.readString();
        patientName = input.readString();
        serviceAreaId = input.readString();
        serviceAreaName = input.readString();
    }

    public Account() {
    }
}
