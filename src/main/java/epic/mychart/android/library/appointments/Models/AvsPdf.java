package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StreamUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An AVS document object
 */
public class AvsPdf implements IParcelable {

    private String fileName;
    private byte[] fileBlob;
    private String documentId;

    public byte[] getFileBlob() {
        return fileBlob;
    }

    ////////// Getters //////////

    public String getDocumentId() {
        return documentId;
    }

    public String getFileName() {
        return fileName;
    }

    ///////// Setters //////////

    public void setFileBlob(byte[] fileBlob) {
        this.fileBlob = fileBlob;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    ///////// IXmlable //////////

    /**
     * Parses an AVS document xml object. Expected tags include a FileBlob, Filename, and DocumentId
     *
     * @throws IOException
     * @throws XmlPullParserException
     * @param tagName String. The tag name to search for the AVS document object in the xml.
     * @param parser XmlParser. Parser containing the xml to parse.
     */
    @Override
    public void parseFromXml(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        // Any parse failure, including IOException, is swallowed. The object then keeps whatever
        // fields were set before the failure.
        try {
            int event = parser.next();

            while (XmlUtil.isInsideElement(parser, event, tagName)){
                if (event == XmlPullParser.START_TAG) {
                    // Holds the start tag's lowered name, matched without regard to case.
                    String endTag = XmlUtil.getLocalName(parser).toLowerCase(Locale.US);

                    switch (endTag) {
                        case "fileblob":
                            // The blob text is decoded to raw bytes through
                            // StreamUtil.decodeBytes.
                            setFileBlob(StreamUtil.decodeBytes(parser.nextText()));
                            break;
                        case "filename":
                            setFileName(parser.nextText());
                            break;
                        case "documentid":
                            setDocumentId(parser.nextText());
                            break;
                    }
                }

                event = parser.next();
            }
        } catch (Exception ex) {
            // Exception intentionally ignored
        }
    }

    //////////// IParcelable ////////////

    public static final Parcelable.Creator<AvsPdf> CREATOR = new Parcelable.Creator<AvsPdf>() {
        @Override
        public AvsPdf createFromParcel(Parcel in) {
            return new AvsPdf(in);
        }

        @Override
        public AvsPdf[] newArray(int size) {
            return new AvsPdf[size];
        }
    };

    public AvsPdf() {
    }

    /**
     * Only the file name is carried through a parcel. The blob and document id come back null.
     */
    public AvsPdf(Parcel in) {
        fileName = in.readString();
    }

    /**
     * @return Returns a string representation of the object
     */
    @Override
    public String toString() {
        return fileName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Must stay in step with the Parcel constructor, which reads just this one string.
        parcel.writeString(fileName);
    }
}
