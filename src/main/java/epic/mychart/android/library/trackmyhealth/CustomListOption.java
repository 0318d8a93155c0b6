/*
 * Holds one option of a custom list, made up of a value, an abbreviation and a patient-friendly
 * name, filled in either from XML or from a Parcel. getDisplayName, which getName also returns,
 * prefers the patient-friendly name and falls back to the value. writeToParcel and the Parcel
 * constructor must read and write the fields in the same order.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.SchedulableItem;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomListOption implements IParcelable, SchedulableItem {

    static {
        new HashMap<>();
    }

    public static final Parcelable.Creator<CustomListOption> CREATOR = new Parcelable.Creator<CustomListOption>() {
        @Override
        public CustomListOption createFromParcel(Parcel in) {
            return new CustomListOption(in);
        }

        @Override
        public CustomListOption[] newArray(int size) {
            return new CustomListOption[size];
        }
    };
    /**
     * Fields start as empty strings, so an option built with the no-arg constructor and never
     * parsed has an empty display name rather than null.
     */
    private String abbreviation = "";
    private String value = "";
    private String patientFriendlyName = "";
    public CustomListOption() {
    }

    private void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    /**
     * A friendly name that StringUtils.isBlank treats as blank counts as missing, so the raw value
     * is shown in its place.
     */
    public String getDisplayName() {
        if (!StringUtils.isBlank(patientFriendlyName)) {
            return patientFriendlyName;
        }
        return value;
    }

    public String getValue() {
        return value;
    }

    void setPatientFriendlyName(String patientFriendlyName) {
        this.patientFriendlyName = patientFriendlyName;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getName() {
        return getDisplayName();
    }

    /**
     * Reads child elements until the parser leaves the element named originalName. Tag names are
     * lowercased before matching, so Value and VALUE both set the value. Unknown tags are skipped,
     * and a repeated tag overwrites the text of the earlier one. Each text is passed through
     * convertXmlEntities before it is stored.
     */
    @Override
    public void parseFromXml(XmlPullParser xmlParser, String originalName) throws XmlPullParserException, IOException {
        int eventType;
        do {
            eventType = xmlParser.next();

            if (eventType == XmlPullParser.START_TAG) {
                String elemName = StringUtil.toLowerCase(XmlUtil.getLocalName(xmlParser));

                switch (elemName) {
                    case "value":
                        setValue(XmlUtil.convertXmlEntities(xmlParser.nextText(), true));
                        break;
                    case "abbreviation":
                        setAbbreviation(XmlUtil.convertXmlEntities(xmlParser.nextText(), true));
                        break;
                    case "patientfriendlyname":
                        setPatientFriendlyName(XmlUtil.convertXmlEntities(xmlParser.nextText(), true));
                        break;
                }
            }
        } while (XmlUtil.isInsideElement(xmlParser, eventType, originalName));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order of abbreviation, value, then friendly name must match the reads in the
     * Parcel constructor, or the fields are swapped on unparcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(abbreviation);
        dest.writeString(value);
        dest.writeString(patientFriendlyName);
    }

    public CustomListOption(Parcel parcel) {
        abbreviation = parcel.readString();
        value = parcel.readString();
        patientFriendlyName = parcel.readString();
    }
}
