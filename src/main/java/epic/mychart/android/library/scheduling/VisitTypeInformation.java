/*
 * Parsed result of a visit type lookup: a schedulable flag and the start and end of the search
 * window, stored in a nested VisitTypes object. parseFromXml sets the nested object's private
 * fields directly, which the enclosing class is allowed to do. writeToParcel and the Parcel
 * constructor move the three values in a fixed order, and getVisitTypes exposes that same object.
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
 * The visit types for a reason for visit: whether the patient may schedule them here, and the dates
 * between which open times are searched.
 */
public class VisitTypeInformation implements IParcelable {

    /**
     * Outside code can only read these values; only the enclosing class sets them.
     */
    public static class VisitTypes {
        private boolean schedulable;
        private Date startDate;
        private Date endDate;

        public boolean isSchedulable() {
            return schedulable;
        }

        public Date getStartDate() {
            return startDate;
        }

        public Date getEndDate() {
            return endDate;
        }
    }

    /**
     * Final and created once, so getVisitTypes never returns null; until parsing, the flag is
     * false and both dates are null.
     */
    private final VisitTypes visitTypes = new VisitTypes();

    public VisitTypeInformation() {
    }

    public VisitTypes getVisitTypes() {
        return visitTypes;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        int event = parser.next();
        // Starts after the element's start tag and stops at the end of elementName; tags not
        // listed below are passed over.
        while (XmlUtil.isInsideElement(parser, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = XmlUtil.getLocalName(parser);
                if (tag.equalsIgnoreCase("IsSchedulable")) {
                    // Trimmed first; parseBoolean then gives true only for "true" in any case.
                    visitTypes.schedulable = Boolean.parseBoolean(parser.nextText().trim());
                } else if (tag.equalsIgnoreCase("StartDate")) {
                    // Each window bound is parsed by DateUtil.parseDate.
                    visitTypes.startDate = DateUtil.parseDate(parser.nextText());
                } else if (tag.equalsIgnoreCase("EndDate")) {
                    visitTypes.endDate = DateUtil.parseDate(parser.nextText());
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
        // The flag travels as a single byte, 1 or 0, and the reader treats any non-zero byte as
        // true.
        dest.writeByte((byte) (visitTypes.schedulable ? 1 : 0));
        // writeSerializable carries a null date through the Parcel as null.
        dest.writeSerializable(visitTypes.startDate);
        dest.writeSerializable(visitTypes.endDate);
    }

    public static final Parcelable.Creator<VisitTypeInformation> CREATOR = new Parcelable.Creator<VisitTypeInformation>() {
        @Override
        public VisitTypeInformation createFromParcel(Parcel in) {
            return new VisitTypeInformation(in);
        }

        @Override
        public VisitTypeInformation[] newArray(int size) {
            return new VisitTypeInformation[size];
        }
    };

    public VisitTypeInformation(Parcel in) {
        // Reads in the order writeToParcel writes: the flag byte, then the start date, then the
        // end date.
        visitTypes.schedulable = in.readByte() != 0;
        visitTypes.startDate = (Date) in.readSerializable();
        visitTypes.endDate = (Date) in.readSerializable();
    }
}
