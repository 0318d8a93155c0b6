/*
 * Holds one block of text read from the server's XML and carries it between Android components as
 * a Parcelable. parseFromXml fills the single field, writeToParcel and the Parcel constructor move
 * it through a Parcel, and CREATOR is what Android uses to rebuild the object.
 */
package epic.mychart.android.library.prelogin;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The terms and conditions (or proxy disclaimer) text, sent by the server as the text of a
 * {@code <string>} element.
 */
public class TermsConditions implements IParcelable {

    private String termsText;

    public TermsConditions() {
    }

    public TermsConditions(Parcel in) {
        // Reads the one string that writeToParcel writes, so a null text comes back as null.
        termsText = in.readString();
    }

    public String getTermsText() {
        return termsText;
    }

    public void setTermsText(String termsText) {
        this.termsText = termsText;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        // nextText expects the parser to be on the element's start tag, returns the element's
        // text, and leaves the parser on the matching end tag; elementName is not checked.
        termsText = parser.nextText();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(termsText);
    }

    public static final Parcelable.Creator<TermsConditions> CREATOR = new Parcelable.Creator<TermsConditions>() {
        @Override
        public TermsConditions createFromParcel(Parcel in) {
            return new TermsConditions(in);
        }

        @Override
        public TermsConditions[] newArray(int size) {
            return new TermsConditions[size];
        }
    };
}
