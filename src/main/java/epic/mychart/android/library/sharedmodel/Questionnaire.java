/*
 * Holds one questionnaire's id, name and completion flag, filled either from its XML element by
 * parseFromXml or from a Parcel through CREATOR. writeToParcel and the private Parcel constructor
 * must keep the same field order, or an unparcelled object gets its values shuffled.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Locale;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

/**
 * A questionnaire the patient is asked to fill in for an appointment.
 */
public class Questionnaire implements IParcelable {

    /**
     * Id and name start empty, so a questionnaire whose XML lacks those elements still has
     * non-null strings.
     */
    private String mId = "";
    private String mName = "";
    private boolean mCompleted;

    public Questionnaire() {
    }

    private Questionnaire(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        // The flag travels as one byte, 1 for true and 0 for false; any non-zero byte reads back
        // as true.
        mCompleted = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Questionnaire> CREATOR = new Parcelable.Creator<Questionnaire>() {
        @Override
        public Questionnaire createFromParcel(Parcel in) {
            return new Questionnaire(in);
        }

        @Override
        public Questionnaire[] newArray(int size) {
            return new Questionnaire[size];
        }
    };

    @Override
    public void parseFromXml(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        int event = parser.next();
        // Loops while XmlUtil.isInsideElement reports the parser is still inside the element named
        // by elementName.
        while (XmlUtil.isInsideElement(parser, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                // Tag names are lower-cased with Locale.US so matching does not depend on the
                // device language; unknown tags are skipped.
                switch (XmlUtil.getLocalName(parser).toLowerCase(Locale.US)) {
                    case "id":
                        mId = parser.nextText();
                        break;
                    case "name":
                        mName = parser.nextText();
                        break;
                    case "iscompleted":
                        mCompleted = Boolean.parseBoolean(parser.nextText());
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
        dest.writeString(mName);
        dest.writeByte((byte) (mCompleted ? 1 : 0));
    }
}
