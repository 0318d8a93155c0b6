/*
 * Holds one transcription of a test result: a document id and its text. It is filled from the
 * "DocumentID" and "Text" elements by parseFromXml, or from a Parcel that stores both strings in
 * the same order.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TestTranscription implements IParcelable {

    private String documentId;
    private String text;

    public TestTranscription() {
    }

    public String getText() {
        return text;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void parseFromXml(XmlPullParser xpp, String context) throws XmlPullParserException, IOException {
        int event = xpp.next();
        String localName;

        while (XmlUtil.isInsideElement(xpp, event, context)) {
            if (event == XmlPullParser.START_TAG) {
                localName = XmlUtil.getLocalName(xpp);

                if (localName.equalsIgnoreCase("DocumentID")) {
                    setDocumentId(xpp.nextText());
                } else if (localName.equalsIgnoreCase("Text")) {
                    // The text is passed through StringUtil.cleanText before it is stored, so
                    // getText returns the cleaned form and not the raw element text.
                    setText(StringUtil.cleanText(xpp.nextText()));
                }
            }
            event = xpp.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, documentId then text, must match the reads in the Parcel constructor.
        dest.writeString(documentId);
        dest.writeString(text);
    }

    public static final Parcelable.Creator<TestTranscription> CREATOR = new Parcelable.Creator<TestTranscription>() {
        @Override
        public TestTranscription createFromParcel(Parcel in) {
            return new TestTranscription(in);
        }

        @Override
        public TestTranscription[] newArray(int size) {
            return new TestTranscription[size];
        }
    };

    /**
     * Fields are read back in the write order; a null written by writeToParcel comes back as null.
     */
    public TestTranscription(Parcel in) {
        documentId = in.readString();
        text = in.readString();
    }
}
