/*
 * Holds one goal reading (date, value, value title and compliance class) parsed from child XML
 * elements and passed around as a Parcelable. parseFromXml fills the fields tag by tag.
 * writeToParcel and the private Parcel constructor share one field order, encoding a missing date
 * as -1 and the compliance class by ordinal.
 */
package epic.mychart.android.library.clinical;

import android.os.Parcel;
import android.os.Parcelable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtil;

/**
 * A reading recorded toward a goal.
 */
public class Reading implements IParcelable {

    /**
     * Whether the reading meets the goal.
     */
    public enum ComplianceClassEnum {
        UNKNOWN,
        COMPLIANT,
        NON_COMPLIANT;

        /**
         * Null gives UNKNOWN, and trimmed "1" and "2" map to COMPLIANT and NON_COMPLIANT. Other
         * text is matched by name, ignoring case and underscores, so "noncompliant" gives
         * NON_COMPLIANT, while "0" and unknown text give UNKNOWN.
         */
        static ComplianceClassEnum fromValue(String value) {
            if (value == null) {
                return UNKNOWN;
            }
            switch (value.trim()) {
                case "1":
                    return COMPLIANT;
                case "2":
                    return NON_COMPLIANT;
                default:
                    for (ComplianceClassEnum item : values()) {
                        if (item.name().replace("_", "").equalsIgnoreCase(value.trim().replace("_", ""))) {
                            return item;
                        }
                    }
                    return UNKNOWN;
            }
        }
    }

    /**
     * Stays null when the XML has no date element.
     */
    private Date mDate;
    private String mValue = "";
    private String mValueTitle = "";
    private ComplianceClassEnum mComplianceClass = ComplianceClassEnum.UNKNOWN;

    public Reading() {
    }

    private Reading(Parcel in) {
        // -1 is the marker writeToParcel uses for a null date.
        long date = in.readLong();
        mDate = date == -1 ? null : new Date(date);
        mValue = in.readString();
        mValueTitle = in.readString();
        // Indexes values() by the written ordinal, so the enum order must match on both sides.
        mComplianceClass = ComplianceClassEnum.values()[in.readInt()];
    }

    public static final Parcelable.Creator<Reading> CREATOR = new Parcelable.Creator<Reading>() {
        @Override
        public Reading createFromParcel(Parcel in) {
            return new Reading(in);
        }

        @Override
        public Reading[] newArray(int size) {
            return new Reading[size];
        }
    };

    public Date getDate() {
        return mDate;
    }

    public String getValue() {
        return mValue;
    }

    public String getValueTitle() {
        return mValueTitle;
    }

    public ComplianceClassEnum getComplianceClass() {
        return mComplianceClass;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        int event = parser.next();
        // Runs until the parser leaves the reading element; tags not listed are ignored.
        while (XmlUtil.isInsideElement(parser, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                switch (XmlUtil.getLocalName(parser).toLowerCase(Locale.US)) {
                    case "date":
                        mDate = DateUtil.parseDate(parser.nextText());
                        break;
                    case "value":
                        mValue = parser.nextText();
                        break;
                    case "valuetitle":
                        mValueTitle = parser.nextText();
                        break;
                    case "complianceclass":
                        mComplianceClass = ComplianceClassEnum.fromValue(parser.nextText());
                        break;
                    default:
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
        // Writes the fields in the order the Parcel constructor reads them, with -1 standing for
        // no date.
        dest.writeLong(mDate == null ? -1 : mDate.getTime());
        dest.writeString(mValue);
        dest.writeString(mValueTitle);
        dest.writeInt(mComplianceClass.ordinal());
    }
}
