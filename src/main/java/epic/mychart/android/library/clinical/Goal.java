/*
 * Holds one goal parsed from XML (id, display text, goal type, compliance type and its readings)
 * and carries it between components as a Parcelable. parseFromXml walks the goal's child elements,
 * maps type text to enums and hands Readings to Reading's own parser. writeToParcel and the
 * private Parcel constructor must keep the same field order. Enums travel by ordinal, so
 * reordering their constants changes what a parcel decodes to.
 */
package epic.mychart.android.library.clinical;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

/**
 * A health goal of the patient, with the readings recorded toward it, newest first.
 */
public class Goal implements IParcelable {

    /**
     * What the goal measures.
     */
    public enum GoalType {
        OTHER,
        BLOOD_PRESSURE,
        WEIGHT,
        RESULT_COMPONENT;

        /**
         * Compares names with underscores removed, ignoring case, or the ordinal as text. Example:
         * "blood_pressure", "BloodPressure" and "1" all give BLOOD_PRESSURE; unknown text gives
         * OTHER.
         */
        static GoalType fromValue(String value) {
            for (GoalType type : values()) {
                if (type.name().replace("_", "").equalsIgnoreCase(value.trim().replace("_", ""))
                        || String.valueOf(type.ordinal()).equals(value.trim())) {
                    return type;
                }
            }
            return OTHER;
        }
    }

    /**
     * Whether compliance is a number or a rating.
     */
    public enum ComplianceType {
        RATING,
        NUMERIC;

        /**
         * Accepts a name, ignoring case, or an ordinal: "numeric" or "1" gives NUMERIC, and
         * anything else falls back to RATING.
         */
        static ComplianceType fromValue(String value) {
            for (ComplianceType type : values()) {
                if (type.name().equalsIgnoreCase(value.trim()) || String.valueOf(type.ordinal()).equals(value.trim())) {
                    return type;
                }
            }
            return RATING;
        }
    }

    /**
     * Empty strings and the OTHER and RATING defaults stay in place when the XML omits an element.
     */
    private String mId = "";
    private String mDisplayText = "";
    private GoalType mGoalType = GoalType.OTHER;
    private ComplianceType mComplianceType = ComplianceType.RATING;
    /**
     * Final and never replaced. getReadings returns this same list, so a caller's changes show up
     * here.
     */
    private final ArrayList<Reading> mReadings = new ArrayList<>();

    public Goal() {
    }

    /**
     * Reads in the order writeToParcel writes: id, display text, the two enum ordinals, then the
     * readings.
     */
    private Goal(Parcel in) {
        mId = in.readString();
        mDisplayText = in.readString();
        mGoalType = GoalType.values()[in.readInt()];
        mComplianceType = ComplianceType.values()[in.readInt()];
        in.readTypedList(mReadings, Reading.CREATOR);
    }

    public static final Parcelable.Creator<Goal> CREATOR = new Parcelable.Creator<Goal>() {
        @Override
        public Goal createFromParcel(Parcel in) {
            return new Goal(in);
        }

        @Override
        public Goal[] newArray(int size) {
            return new Goal[size];
        }
    };

    public String getId() {
        return mId;
    }

    public String getDisplayText(Context context) {
        return mDisplayText;
    }

    public GoalType getGoalType() {
        return mGoalType;
    }

    public ComplianceType getComplianceType() {
        return mComplianceType;
    }

    public List<Reading> getReadings() {
        return mReadings;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        // Loops until XmlUtil reports that the parser has left the goal element; child tags not
        // listed are skipped.
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                String name = XmlUtil.getLocalName(parser);
                switch (name.toLowerCase(Locale.US)) {
                    case "id":
                        mId = parser.nextText();
                        break;
                    case "displaytext":
                    // Both displaytext and name fill the display text, and whichever comes later
                    // in the XML wins.
                    case "name":
                        mDisplayText = parser.nextText();
                        break;
                    case "goaltype":
                        mGoalType = GoalType.fromValue(parser.nextText());
                        break;
                    case "compliancetype":
                        mComplianceType = ComplianceType.fromValue(parser.nextText());
                        break;
                    case "readings":
                        // Readings are appended, so a second readings element adds to the list
                        // instead of replacing it.
                        mReadings.addAll(XmlUtil.parseList(parser, "Reading", name, Reading.class).getItems());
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
        dest.writeString(mId);
        dest.writeString(mDisplayText);
        // Ordinals are written here and indexed back through values() in the Parcel constructor.
        dest.writeInt(mGoalType.ordinal());
        dest.writeInt(mComplianceType.ordinal());
        dest.writeTypedList(mReadings);
    }
}
