/*
 * Data for one open appointment time, filled from a Slot XML element, written back as XML in later
 * requests, and passed between screens as a Parcelable. parseFromXml reads the child elements into
 * fields, appendXml writes the raw values back, and writeToParcel and Slot(Parcel) must keep the
 * same field order.
 */
package epic.mychart.android.library.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An open appointment time: when it starts, with which provider, in which department and for which
 * visit type. A chosen slot is sent back in the review and schedule requests.
 */
public class Slot implements IParcelable {

    private Date dateTime;
    /**
     * The DateTime text exactly as received; appendXml sends this string back instead of
     * reformatting dateTime, so the server gets its own format.
     */
    private String rawDateTime;
    private String providerId;
    private String departmentId;
    /**
     * Used for display only: it is parsed and parceled but not written by appendXml.
     */
    private String departmentName;
    private String visitTypeId;

    public Slot() {
    }

    public Date getDateTime() {
        return dateTime;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    /**
     * Appends the slot to a scheduling request.
     */
    public void appendXml(StringBuilder xml) {
        // Writes the elements in this fixed order; a field that was never parsed is passed to
        // createElement as null.
        xml.append(XmlUtil.openTag("Slot"));
        xml.append(XmlUtil.createElement("DateTime", rawDateTime));
        xml.append(XmlUtil.createElement("ProviderID", providerId));
        xml.append(XmlUtil.createElement("DepartmentID", departmentId));
        xml.append(XmlUtil.createElement("VisitTypeID", visitTypeId));
        xml.append(XmlUtil.closingTag("Slot"));
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        // Starts at the event after the element's start tag and loops until isInsideElement
        // reports the end of elementName; tags not listed below are passed over.
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = XmlUtil.getLocalName(parser);
                if (tag.equalsIgnoreCase("DateTime")) {
                    // nextText leaves the parser on DateTime's end tag, so the parser.next at the
                    // bottom of the loop moves past the element.
                    rawDateTime = parser.nextText();
                    // Both the raw and the parsed form are kept, the first for requests and the
                    // second for display.
                    dateTime = DateUtil.parseDate(rawDateTime);
                } else if (tag.equalsIgnoreCase("ProviderID")) {
                    providerId = parser.nextText();
                } else if (tag.equalsIgnoreCase("DepartmentID")) {
                    departmentId = parser.nextText();
                } else if (tag.equalsIgnoreCase("DepartmentName")) {
                    departmentName = parser.nextText();
                } else if (tag.equalsIgnoreCase("VisitTypeID")) {
                    visitTypeId = parser.nextText();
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
        // writeSerializable and readSerializable carry a null Date through the Parcel as null.
        dest.writeSerializable(dateTime);
        dest.writeString(rawDateTime);
        dest.writeString(providerId);
        dest.writeString(departmentId);
        dest.writeString(departmentName);
        dest.writeString(visitTypeId);
    }

    public static final Parcelable.Creator<Slot> CREATOR = new Parcelable.Creator<Slot>() {
        @Override
        public Slot createFromParcel(Parcel in) {
            return new Slot(in);
        }

        @Override
        public Slot[] newArray(int size) {
            return new Slot[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes; changing one without the other would assign
     * values to the wrong fields.
     */
    public Slot(Parcel in) {
        dateTime = (Date) in.readSerializable();
        rawDateTime = in.readString();
        providerId = in.readString();
        departmentId = in.readString();
        departmentName = in.readString();
        visitTypeId = in.readString();
    }
}
