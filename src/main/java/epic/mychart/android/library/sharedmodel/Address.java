/*
 * Holds a postal address that is read from XML, carried through a Parcel and rendered as display
 * text. parseFromXml fills the string fields and hands country, county, district and state to
 * their own Category parsers. toString joins the street lines with a "City, State Zip" line. A new
 * Address starts with empty strings and fresh Category objects, so toString on an unparsed address
 * yields "".
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Address implements IParcelable {
    private String city = "";
    private final Category country;
    private final Category county;
    private final Category district;
    private String houseNumber = "";
    /**
     * getLines returns this same final instance, so callers that change the list change the
     * address.
     */
    private final ArrayList<String> lines = new ArrayList<String>();
    private final Category state;
    private String zip = "";


    public Address() {
        country = new Category();
        county = new Category();
        district = new Category();
        state = new Category();
    }

    private void setCity(String city) {
        this.city = city;
    }

    private void setHouseNumber(String houseNumber){
        this.houseNumber = houseNumber;
    }

    private void setZip(String zip){
        this.zip = zip;
    }

    public ArrayList<String> getLines() {
        return lines;
    }

    @Override
    public void parseFromXml(XmlPullParser xpp, String parentElement) throws XmlPullParserException, IOException {
        // Advances past the parent's start tag, then loops until XmlUtil reports the parent has
        // ended; tag names match case-sensitively and unknown tags are skipped.
        int eventType = xpp.next();
        String name;
        while (XmlUtil.isInsideElement(xpp, eventType, parentElement)) {
            if (eventType == XmlPullParser.START_TAG) {
                name = XmlUtil.getLocalName(xpp);
                if (name.equals("City")) {
                    setCity(xpp.nextText());
                } else if (name.equals("HouseNumber")) {
                    setHouseNumber(xpp.nextText());
                } else if (name.equals("ZIP")) {
                    setZip(xpp.nextText());
                } else if (name.equals("Country")) {
                    // Nested parsers get their own tag name so they consume through that element's
                    // end.
                    country.parseFromXml(xpp, "Country");
                } else if (name.equals("County")) {
                    county.parseFromXml(xpp, "County");
                } else if (name.equals("District")) {
                    district.parseFromXml(xpp, "District");
                } else if (name.equals("State")) {
                    state.parseFromXml(xpp, "State");
                } else if (name.equals("Lines")) {
                    XmlUtil.collectStrings(xpp, eventType, lines, "Lines");
                }
            }
            eventType = xpp.next();
        }
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            ret.append(line.trim());
            ret.append("\n");
        }

        // Capitalizes only the first letter, so "MADISON" becomes "Madison"; a one-letter or empty
        // city is kept unchanged.
        builder.append(city.length() > 1 ? city.substring(0, 1).toUpperCase() + city.substring(1).toLowerCase() : city);
        builder.append(", ");
        builder.append(state.getName());
        builder.append(" ");
        builder.append(zip);

        // remove a comma if city is missing
        if (builder.charAt(0) == ',') {
            builder.delete(0, 2);
        }

        // add city state zipcode
        String city = builder.toString().trim();
        if (StringUtils.isBlank(city)) {
            if (!StringUtils.isBlank(ret.toString())) {
                ret.delete(ret.length() - 1, ret.length());
            }
            else {
                return "";
            }
        } else {
            // Each street line already ends in a newline, so the city line follows directly with
            // no trailing break.
            ret.append(city);
        }


        return ret.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly.
        dest.writeString(city);
        dest.writeParcelable(country, flags);
        dest.writeParcelable(county, flags);
        dest.writeParcelable(district, flags);
        dest.writeString(houseNumber);
        dest.writeStringList(lines);
        dest.writeParcelable(state, flags);
        dest.writeString(zip);
    }

    public Address(Parcel in) {
        // Category's class loader resolves the four nested Category parcelables.
        ClassLoader cl = Category.class.getClassLoader();
        city = in.readString();
        country = in.readParcelable(cl);
        county = in.readParcelable(cl);
        district = in.readParcelable(cl);
        houseNumber = in.readString();
        // Fills the list already created by the field initializer.
        in.readStringList(lines);
        state = in.readParcelable(cl);
        zip = in.readString();
    }
}
