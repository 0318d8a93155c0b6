/*
 * Holds an appointment location's id, name, address, instruction lines and time zone string. The
 * object is filled either by reading its XML element or by rebuilding it from a Parcel.
 * parseFromXml walks the element's children and stores each one it recognizes. writeToParcel and
 * the Parcel constructor must keep the same field order: id, name, instructions, time zone,
 * address. formatAddress and the getters only read the stored state.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.Address;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppointmentLocation implements IParcelable {

    /**
     * The string fields start as empty strings rather than null, so getName and getTimeZone return
     * "" until parsing or a Parcel sets them.
     */
    private String locationId = "";
    private String name       = "";
    private Address address = new Address();
    private final ArrayList<String> instructions = new ArrayList<>();
    private String timeZone = "";

    /**
     * Gets the formatted address as a block string. Address lines are separated
     * by newline characters on Android O and later, and by commas before that.
     */
    public String formatAddress() {
        if (address == null) {
            return "";
        }

        // String.join exists on Android only from API 26, so older devices use StringUtil.join
        // with a comma separator. For the lines "1 Main St" and "Springfield" the result is "1
        // Main St\nSpringfield" on newer devices and "1 Main St, Springfield" on older ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return String.join("\n", address.getLines());
        }
        else {
            return StringUtil.join(address.getLines(), ", ");
        }
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getName() {
        return name;
    }

    // region IParcelable
    public static final Parcelable.Creator<AppointmentLocation> CREATOR = new Parcelable.Creator<AppointmentLocation>() {
        @Override
        public AppointmentLocation createFromParcel(Parcel in) {
            return new AppointmentLocation(in);
        }

        @Override
        public AppointmentLocation[] newArray(int size) {
            return new AppointmentLocation[size];
        }
    };


    public AppointmentLocation() {}

    public AppointmentLocation(Parcel in) {
        locationId = in.readString();
        name = in.readString();
        in.readStringList(instructions);
        timeZone = in.readString();
        // The field initializer has already set address to a new Address before this body runs, so
        // getClass() has an object to call on. The Parcel value then replaces that placeholder.
        address = in.readParcelable(address.getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(locationId);
        parcel.writeString(name);
        parcel.writeStringList(instructions);
        parcel.writeString(timeZone);
        parcel.writeParcelable(address, flags);
    }
    //endregion

    //region IXmlable
    @Override
    public void parseFromXml(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        while (XmlUtil.isInsideElement(xpp, eventType, elementName)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Lowercasing with Locale.US makes the match case-insensitive, so "TimeZone" and
                // "TIMEZONE" both reach the "timezone" case. Unlisted tags fall through, and the
                // xpp.next() at the bottom of the loop moves past them.
                String tagName = XmlUtil.getLocalName(xpp).toLowerCase(Locale.US);
                switch (tagName) {
                    case "id":
                        locationId = xpp.nextText();
                        break;
                    case "name":
                        name = xpp.nextText();
                        break;
                    case "address":
                        // A fresh Address replaces any earlier one, so if the Address element
                        // repeats, only the last one is kept.
                        address = new Address();
                        address.parseFromXml(xpp, "Address");
                        break;
                    case "instructions":
                        XmlUtil.collectStrings(xpp, eventType, instructions, "Instructions");
                        break;
                    case "timezone":
                        timeZone = xpp.nextText();
                        break;
                }
            }
            eventType = xpp.next();
        }
    }
    //endregion
}
