/*
 * Holds one row the server allows to be synced: its flowsheet data type and its unit. It is filled
 * either from an XML element by parseFromXml or from a Parcel written by writeToParcel. Both
 * fields start with defaults (UNKNOWN and an empty string), so an element that lacks a Type or
 * Unit child keeps the default for that field.
 */
package epic.mychart.android.library.googlefit;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.trackmyhealth.FlowsheetDataType;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class for managing information about data rows
 */
public class AllowedRowInformation implements IParcelable {
    /**
     * Stays UNKNOWN unless a Type element holds a parseable integer.
     */
    private FlowsheetDataType dataType = FlowsheetDataType.UNKNOWN;
    private String unit = "";

    /**
     * Returns the data type for this row
     */
    public FlowsheetDataType getDataType() {
        return dataType;
    }

    /**
     * Returns the units for this data row
     */
    public String getUnit() {
        return unit;
    }

    /*
    XML parsing
     */
    @Override
    public void parseFromXml(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        int event;
        String name;

        // Reads events until XmlUtil.shouldContinue, given the current event and the tag, returns
        // false. Names are lowercased before matching, so case labels must be written in
        // lowercase, and elements with other names are skipped.
        do {
            event = parser.next();

            if (event == XmlPullParser.START_TAG) {
                name = XmlUtil.getElementName(parser);

                switch (StringUtil.toLowerCase(name)) {
                    case "type":
                        // A non-numeric Type such as "abc" throws NumberFormatException. The
                        // exception is swallowed, so dataType keeps its previous value.
                        try {
                            dataType = FlowsheetDataType.toDataType(Integer.parseInt(parser.nextText()));
                        } catch (NumberFormatException ignored) {

                        }
                        break;
                    case "unit":
                        unit = parser.nextText();
                        break;
                }
            }
        } while (XmlUtil.shouldContinue(parser, event, tag));
    }

    /*
    Parcelable methods
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor: the type's int value first, then
        // the unit.
        dest.writeInt(dataType.getValue());
        dest.writeString(unit);
    }

    public AllowedRowInformation(Parcel in) {
        dataType = FlowsheetDataType.toDataType(in.readInt());
        unit = in.readString();
    }

    public static final Parcelable.Creator<AllowedRowInformation> CREATOR = new Parcelable.Creator<AllowedRowInformation>() {
        @Override
        public AllowedRowInformation createFromParcel(Parcel source) {
            return new AllowedRowInformation(source);
        }

        @Override
        public AllowedRowInformation[] newArray(int size) {
            return new AllowedRowInformation[size];
        }
    };

    public AllowedRowInformation() {
    }
}
