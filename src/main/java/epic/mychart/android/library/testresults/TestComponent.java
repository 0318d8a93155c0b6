/*
 * Holds one component of a test result, such as its value, unit, low and high limits, reference
 * range, abnormal flag and comments, filled by parseFromXml or rebuilt from a Parcel. String
 * fields start as empty strings and numeric fields as NaN, so anything the XML omits reads back as
 * "" or NaN. The display helpers build range text from refRange or from low and high, and
 * getFlagType turns the flag string into a TestComponentFlagType that isFlagged compares against
 * Normal. Most text setters pass their input through UrlEncoder.normalize before storing it.
 */
package epic.mychart.android.library.testresults;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.utilities.UrlEncoder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TestComponent implements IParcelable {

    private String value;
    /**
     * Together with htmlComments, set only from XML through private setters and stored exactly as
     * received, without normalizing.
     */
    private String htmlValue;
    private String refRange;
    private String unit;
    private String high;
    private String low;
    private String flag;
    /**
     * Stored decoded but not normalized, unlike most text fields; getReferenceValue normalizes it
     * when it is read.
     */
    private String componentComments;
    private String htmlComments;
    private String name;
    private double numericHigh;
    private double numericLow;
    /**
     * NaN in the numeric fields marks a value that was absent or failed to parse; since NaN never
     * compares equal, callers need Double.isNaN to detect it.
     */
    private double numericValue;

    public TestComponent() {
        value = "";
        htmlValue = "";
        unit = "";
        low = "";
        high = "";
        refRange = "";
        flag = "";
        componentComments = "";
        htmlComments = "";
        name = "";
        numericHigh = Double.NaN;
        numericLow = Double.NaN;
        numericValue = Double.NaN;
    }

    public void setNumericHigh(double value)
    {
        numericHigh = value;
    }

    public void setNumericLow(double value)
    {
        numericLow = value;
    }

    public void setNumericValue(double value)
    {
        numericValue = value;
    }

    private void setHtmlValue(String value)
    {
        htmlValue = value;
    }

    private void setHtmlComments(String value)
    {
        htmlComments = value;
    }

    //region IXmlSerializable implementation

    @Override
    public void parseFromXml(XmlPullParser xpp, String prefix) throws XmlPullParserException, IOException
    {

        int eventType = xpp.next();
        // Runs until isInsideElement reports that the element for prefix has ended; start tags
        // with names not listed below are skipped.
        while(XmlUtil.isInsideElement(xpp, eventType, prefix))
        {
            if(eventType == XmlPullParser.START_TAG) {
                String localName = XmlUtil.getLocalName(xpp);
                // Comments and the reference range arrive URL-encoded and are decoded here;
                // setRefRange then also normalizes, while setComponentComments does not.
                if (localName.equalsIgnoreCase("ComponentComments")) {
                    this.setComponentComments(UrlEncoder.decode(xpp.nextText()));
                } else if (localName.equalsIgnoreCase("Flag")) {
                    setFlag(xpp.nextText());
                } else if (localName.equalsIgnoreCase("High")) {
                    setHigh(xpp.nextText());
                } else if (localName.equalsIgnoreCase("Low")) {
                    setLow(xpp.nextText());
                } else if (localName.equalsIgnoreCase("Name")) {
                    setName(xpp.nextText());
                } else if (localName.equalsIgnoreCase("RefRange")) {
                    setRefRange(UrlEncoder.decode(xpp.nextText()));
                } else if (localName.equalsIgnoreCase("Unit")) {
                    setUnit(xpp.nextText());
                } else if (localName.equalsIgnoreCase("Value")) {
                    setValue(xpp.nextText());
                } else if (localName.equalsIgnoreCase("NumericHigh")) {
                    // Text "12.5" sets 12.5, while text like "abc" makes Double.valueOf throw,
                    // leaving the field at its previous value, which is NaN unless set earlier.
                    try {
                        setNumericHigh(Double.valueOf(xpp.nextText()));
                    } catch(NumberFormatException e) {
                        // Unparsable numeric values are ignored
                    }
                } else if (localName.equalsIgnoreCase("NumericLow")) {
                    try {
                        setNumericLow(Double.valueOf(xpp.nextText()));
                    } catch(NumberFormatException e) {
                        // Unparsable numeric values are ignored
                    }
                } else if (localName.equalsIgnoreCase("NumericValue")) {
                    try {
                        setNumericValue(Double.valueOf(xpp.nextText()));
                    } catch(NumberFormatException e) {
                        // Unparsable numeric values are ignored
                    }
                } else if (localName.equalsIgnoreCase("HtmlValue")) {
                    setHtmlValue(xpp.nextText());
                } else if (localName.equalsIgnoreCase("HtmlComments")) {
                    setHtmlComments(xpp.nextText());
                }

            }
            eventType = xpp.next();
        }
    }

    //endregion

    //region IParcelable implementation

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The Parcel constructor reads in exactly this order, with refRange in both slots where it
        // is written, so adding or moving a field needs the same edit on both sides.
        dest.writeString(value);
        dest.writeString(htmlValue);
        dest.writeString(unit);
        dest.writeString(low);
        dest.writeString(high);
        dest.writeString(refRange);
        dest.writeString(flag);
        dest.writeString(componentComments);
        dest.writeString(htmlComments);
        dest.writeString(name);
        dest.writeString(refRange);
        // Doubles are written raw, so NaN survives the round trip and still means absent.
        dest.writeDouble(numericHigh);
        dest.writeDouble(numericLow);
        dest.writeDouble(numericValue);
    }

    public TestComponent(Parcel in)
    {
        value = in.readString();
        htmlValue = in.readString();
        unit = in.readString();
        low = in.readString();
        high = in.readString();
        refRange = in.readString();
        flag = in.readString();
        componentComments = in.readString();
        htmlComments = in.readString();
        name = in.readString();
        refRange = in.readString();
        numericHigh = in.readDouble();
        numericLow = in.readDouble();
        numericValue = in.readDouble();
    }

    public static final Parcelable.Creator<TestComponent> CREATOR = new Parcelable.Creator<TestComponent>() {

        @Override
        public TestComponent createFromParcel(Parcel source) {
            return new TestComponent(source);
        }

        @Override
        public TestComponent[] newArray(int size) {
            return new TestComponent[size];
        }

    };

    //endregion

    //region Public methods

    public String getDisplayRange() {
        // Example: with refRange "" and low "3.5" and high "5.0" the result is "3.5-5.0"; with
        // only low "3.5" it is "3.5"; a non-empty refRange is returned unchanged.
        String range = getRefRange();
        if (range.length() == 0) {
            String high = getHigh();
            String low = getLow();
            if(low.length() > 0 && high.length() > 0) range = low + "-" + high;
            else if(low.length() > 0) range = low;
            else if(high.length() > 0) range = high;
        }
        return range;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getHtmlValue() {
        return htmlValue;
    }

    public String getHtmlComments() {
        return htmlComments;
    }

    public String getFlag() {
        return flag;
    }

    public TestComponentFlagType getFlagType() {
        String flag = getFlag();
        // The match is exact and case-sensitive: "A" is Abnormal, "AA" is Panic, and anything
        // else, including "" and "a", counts as Normal.
        switch (flag)
        {
            case "A":
                return TestComponentFlagType.Abnormal;
            case "AA":
                return TestComponentFlagType.Panic;
            default:
                return TestComponentFlagType.Normal;
        }
    }

    public boolean isFlagged() {
        // True for both Abnormal and Panic.
        return getFlagType() != TestComponentFlagType.Normal;
    }

    public String getRefRange() {
        return refRange;
    }

    public String getLow() {
        return low;
    }

    public String getHigh() {
        return high;
    }

    public String getUnit() {
        return unit;
    }

    public double getNumericHigh() {
        return numericHigh;
    }

    public double getNumericLow() {
        return numericLow;
    }

    public double getNumericValue() {
        return numericValue;
    }

    public String getReferenceRangeText(Context context) {
        // Stays null when low, high and refRange are all empty, so callers receive null rather
        // than an empty string.
        String rtnString = null;
        String high = getHigh();
        String low = getLow();
        String unit = getUnit();

        // Both limits together take precedence over refRange: low "3.5", high "5.0" and unit
        // "mmol/L" fill the two-value string resource with those three values.
        if (low.length() > 0 && high.length() > 0) {
            rtnString = context.getString(R.string.wp_test_results_ref_range_two_values, low, high, unit);
        }
        else if (!UrlEncoder.isNullOrEmpty(getRefRange())) {
            String refRange = getRefRange();

            // Only a range written with a spaced hyphen is split; "3.5-5.0" without spaces goes to
            // the else branch and is shown unchanged.
            if (refRange.contains(" - ")) {
                try
                {
                    // Splits on runs of characters that are not digits or dots, so "3.5 - 5.0"
                    // gives "3.5" and "5.0"; if fewer than two pieces result, reading values[1]
                    // throws and the catch shows the raw refRange.
                    String values[] = refRange.split("[^0-9.]+");
                    rtnString = context.getString(R.string.wp_test_results_ref_range_two_values, values[0], values[1], unit);
                }
                catch (Exception e) {
                    rtnString = refRange;
                }
            } else {
                rtnString = refRange;
            }
        }
        else if (low.length() > 0) {
            rtnString = context.getString(R.string.wp_test_results_ref_range_one_value, low, unit);
        }
        else if (high.length() > 0) {
            rtnString = context.getString(R.string.wp_test_results_ref_range_one_value, high, unit);
        }

        return rtnString;
    }

    public String getReferenceValue() {
        return UrlEncoder.normalize(componentComments);
    }

    //endregion

    //region Setters for XML

    public void setValue(String value) {
        // Each setter in this region except setComponentComments stores the normalized form, so
        // getters return normalized text.
        this.value = UrlEncoder.normalize(value);
    }

    public void setHigh(String high) {
        this.high = UrlEncoder.normalize(high);
    }

    public void setLow(String low) {
        this.low = UrlEncoder.normalize(low);
    }

    public void setUnit(String unit) {
        this.unit = UrlEncoder.normalize(unit);
    }

    public void setRefRange(String refRange) {
        this.refRange = UrlEncoder.normalize(refRange);
    }

    public void setFlag(String flag) {
        this.flag = UrlEncoder.normalize(flag);
    }

    public void setName(String name) {
        this.name = UrlEncoder.normalize(name);
    }

    /**
     * Stores its input without normalizing; getReferenceValue applies normalize when the value is
     * read.
     */
    public void setComponentComments(String componentComments) {
        this.componentComments = componentComments;
    }

    //endregion

}
