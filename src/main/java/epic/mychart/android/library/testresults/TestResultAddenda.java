/*
 * Holds one addendum of a test result (its text, date and a name) and fills it either from the
 * child elements of an XML element or from a Parcel. parseFromXml walks events until the caller's
 * element closes and matches Text, DateTime and Name without regard to case. writeToParcel and the
 * Parcel constructor must keep one field order: text, date as milliseconds, then name.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * {@link IParcelable} class containing information about a test result addendum
 * 
 */
public class TestResultAddenda implements IParcelable {

    /**
     * Stays null when no Text element was parsed; getDisplayText passes it through
     * StringUtil.nullToEmpty before returning it.
     */
    private String text;
    private Date impressionDate;
    private String impressionTransName;

    public TestResultAddenda() {}
    
    private void setDateTime(Date dateTime) { impressionDate = dateTime; }
    private void setImpressionTransName(String impressionTransName) { this.impressionTransName = impressionTransName; }
    private void setText(String text) { this.text = text; }

    /**
     * @return The impression date
     */
    public Date getDateTime() { return impressionDate; }

    /**
     * @return The name
     */
    public String getName() { return impressionTransName; }

    /**
     * @return The text
     */
    public String getDisplayText() { return StringUtil.nullToEmpty(text); }

    @Override
    public void parseFromXml(XmlPullParser parser, String callerName) throws XmlPullParserException, IOException {
        // The first next() steps past the caller's own start tag, so the loop begins at the first
        // child event.
        int eventType = parser.next();

        while (XmlUtil.isInsideElement(parser, eventType, callerName)) {
            if ((eventType == XmlPullParser.START_TAG)) {
                String tagName = XmlUtil.getLocalName(parser);
                
                // Tags other than these three are ignored. nextText consumes the element's text up
                // to its end tag, so the next() at the bottom of the loop moves on to the
                // following sibling.
                if (tagName.equalsIgnoreCase("Text")) { setText(StringUtil.unescapeText(parser.nextText())); }
                else if (tagName.equalsIgnoreCase("DateTime")) { setDateTime(DateUtil.parseDate(parser.nextText())); }
                else if (tagName.equalsIgnoreCase("Name")) { setImpressionTransName(StringUtil.unescapeText(parser.nextText())); }
            }
            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        // The date goes out as epoch milliseconds, with -1 standing for no date; the Parcel
        // constructor turns -1 back into a null date.
        dest.writeLong(impressionDate == null ? -1 : impressionDate.getTime());
        dest.writeString(impressionTransName);
    }
    
    public static final Parcelable.Creator<TestResultAddenda> CREATOR = new Parcelable.Creator<TestResultAddenda>() {
        @Override
        public TestResultAddenda createFromParcel(Parcel source) {
            return new TestResultAddenda(source);
        }

        @Override
        public TestResultAddenda[] newArray(int size) {
            return new TestResultAddenda[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote: text, time, name.
     */
    public TestResultAddenda(Parcel in) {
        text = in.readString();
        long time = in.readLong();
        if (time != -1) {
            impressionDate = new Date(time);
        }
        impressionTransName = in.readString();
    }
}
