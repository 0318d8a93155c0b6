/*
 * Holds one scanned document for a test result: document ids, file name and type, scan time and
 * raw bytes. It is filled by parseFromXml or restored from a Parcel. The Parcel constructor reads
 * fields in the order writeToParcel writes them.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StreamUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class TestScan implements IParcelable {

    private String dcsId;
    private String encryptedDcsId;
    private String fileName;
    private String fileType;
    private Date scanDateTime;
    /**
     * Set from the "data" element's text through StreamUtil.toByteArray; null until that element
     * is parsed.
     */
    private byte[] data;

    public TestScan() {
    }

    public byte[] getData() {
        return data;
    }

    public String getDcsId() {
        return dcsId;
    }

    public String getEncryptedDcsId() {
        return encryptedDcsId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public Date getScanDateTime() {
        return scanDateTime;
    }

    @Override
    public void parseFromXml(XmlPullParser xpp, String context) throws XmlPullParserException, IOException {
        int event = xpp.next();

        while (XmlUtil.isInsideElement(xpp, event, context)) {
            if (event == XmlPullParser.START_TAG) {
                String xppName = XmlUtil.getLocalName(xpp);
                // Lowercasing the tag name lets the switch match elements regardless of case, for
                // example "FileName" or "FILENAME".
                String lowerCaseXppName = StringUtil.toLowerCase(xppName);
                switch (lowerCaseXppName) {
                    case "filename":
                        fileName = xpp.nextText();
                        break;
                    case "dcsid":
                        dcsId = xpp.nextText();
                        break;
                    case "filetype":
                        fileType = xpp.nextText();
                        break;
                    case "scandatetime":
                        scanDateTime = DateUtil.parseDate(xpp.nextText());
                        break;
                    case "encrypteddcsid":
                        encryptedDcsId = xpp.nextText();
                        break;
                    case "data":
                        data = StreamUtil.toByteArray(xpp.nextText());
                        break;
                    default:
                        break;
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
        // Null strings are written as empty strings, so after a round trip these fields are ""
        // rather than null.
        dest.writeString(dcsId != null ? dcsId : "");
        dest.writeString(encryptedDcsId != null ? encryptedDcsId : "");
        dest.writeString(fileName != null ? fileName : "");
        dest.writeString(fileType != null ? fileType : "");
        // A missing scan time is written as -1.
        dest.writeLong(scanDateTime == null ? -1 : scanDateTime.getTime());
        // Null data is written as an empty array, so after a round trip data is a zero-length
        // array rather than null.
        dest.writeByteArray(data != null ? data : new byte[0]);
    }

    public static final Parcelable.Creator<TestScan> CREATOR = new Parcelable.Creator<TestScan>() {
        @Override
        public TestScan createFromParcel(Parcel in) {
            return new TestScan(in);
        }

        @Override
        public TestScan[] newArray(int size) {
            return new TestScan[size];
        }
    };

    public TestScan(Parcel in) {
        dcsId = in.readString();
        encryptedDcsId = in.readString();
        fileName = in.readString();
        fileType = in.readString();
        long date = in.readLong();
        // Only a positive value becomes a date; the -1 marker and any value of 0 or below leave
        // scanDateTime null.
        if (date > 0) {
            scanDateTime = new Date(date);
        }
        // Order matches writeToParcel: four strings, the time, then the byte array.
        data = in.createByteArray();
    }

}
