package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds a patient-friendly name read from XML, made of a caption, a caption type and a text.
 */
public class PatientFriendlyName implements IParcelable {

    private String caption;
    private String captionType;
    private String text;

    /**
     * Default constructor
     */
    public PatientFriendlyName() {}

    /**
     * Returns the caption type
     * @return The caption type
     */
    public String getCaptionType() {
        return this.captionType;
    }

    /**
     * Returns the text
     * @return The text
     */
    public String getText() {
        return this.text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseFromXml(XmlPullParser xpp, String localName) throws XmlPullParserException, IOException {
        // Starts parsing at the element after the opening tag and stops at the matching end tag of
        // localName. Unknown tags are skipped.
        int eventType = xpp.next();

        // Run through all of the tags until we come to the ending PatientFriendlyName tag
        while (XmlUtil.isInsideElement(xpp, eventType, localName)) {

            // If we are at the start of an element
            if (eventType == XmlPullParser.START_TAG) {
                // Tag names are normalized before the switch, so the cases are written in lower
                // case. Each value is read with nextText, so the fields stay null when their tags
                // are missing.
                String tag = StringUtil.normalize(XmlUtil.getLocalName(xpp));
                switch (tag) {
                    case "caption":
                        caption = xpp.nextText();
                        break;

                    case "captiontype":
                        captionType = xpp.nextText();
                        break;

                    case "text":
                        text = xpp.nextText();
                        break;
                }
            }
            // Go to the next tag
            eventType = xpp.next();
        }
    }

    public static final Parcelable.Creator<PatientFriendlyName> CREATOR = new Parcelable.Creator<PatientFriendlyName>() {

        @Override
        public PatientFriendlyName createFromParcel(Parcel source) {
            return new PatientFriendlyName(source);
        }

        @Override
        public PatientFriendlyName[] newArray(int size) {
            return new PatientFriendlyName[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    //
    // Parcelable
    //

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The fields must be written in the same order that the Parcel constructor reads them.
        parcel.writeString(caption);
        parcel.writeString(captionType);
        parcel.writeString(text);
    }

    /**
     * Constructor to re-create a PatientFriendlyName from a Parcel
     * @param source    The parcel to create this PatientFriendlyName from
     */
    public PatientFriendlyName(Parcel source) {
        caption = source.readString();
        captionType = source.readString();
        text = source.readString();
    }
}
