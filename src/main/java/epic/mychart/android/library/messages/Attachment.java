/*
 * Holds one message attachment, either as bytes received from the server or as a Uri picked on the
 * device, and derives its type from the file extension. XML parsing and the picker constructor
 * both fill the fields, and setExtension is where type is set from the extension. writeToCache
 * turns image and video bytes into a cached file, records that path, loads the thumbnail from it
 * and then drops the byte array. Parceling writes either the Uris or the byte payload, chosen by
 * usesUri, and the parcel constructor must read them back in the same order.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.AttachmentFile;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object to store attachment data
 */

public class Attachment implements IParcelable {

    public Attachment() {}

    /**
     * Builds a Uri-backed attachment from a picked file, and usesUri makes parceling carry the
     * Uris instead of bytes. setExtension runs after type is copied and replaces it, so the final
     * type is always the one derived from the extension.
     */
    public Attachment(Context context, AttachmentFile filePickrFile) {
        usesUri = true;
        type = filePickrFile.getType();
        uri = filePickrFile.getUri();
        setThumbnailUri(filePickrFile.getThumbnailUri(context));
        setExtension(filePickrFile.getExtension());
        label = filePickrFile.getLabel();
        filePath = filePickrFile.getFilePath();
    }

    /**
     * Numeric codes for the attachment kinds; getEnum maps a code back to its constant.
     */
    public enum AttachmentType {
        UNKNOWN(-1),
        IMAGE(0),
        VIDEO(1),
        PDF(2);

        private int _value;

        AttachmentType(int val) {
            _value = val;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Linear search over the constants; a code with no match, such as 7, yields UNKNOWN rather
         * than null.
         */
        public static AttachmentType getEnum(int val) {
            for (AttachmentType t : values()) {
                if (t.getValue() == val) {
                    return t;
                }
            }

            return UNKNOWN;
        }
    }

    /**
     * Lowercase lookup tables for the is*Extension checks; an extension found in none of them
     * makes the type UNKNOWN.
     */
    private static final String[] IMAGE_EXTENSIONS = {
            "jpg",
            "jpeg",
            "png",
            "bmp",
            "bmpf"
    };

    private static final String[] VIDEO_EXTENSIONS = {
            "mov",
            "mp4",
            "3gp",
            "3gpp"
    };

    private static final String[] PDF_EXTENSIONS = {
            "pdf"
    };

    @SerializedName("Label")
    private String label;

    /**
     * Raw bytes, already decoded when they come from a data element in the XML.
     */
    @SerializedName("Data")
    private byte[] data;

    /**
     * Base64 text kept undecoded; when it is non-empty, getBytes decodes it on every call and
     * prefers it over data.
     */
    private String base64Data;

    @SerializedName("FileExtension")
    private String extension;

    @SerializedName("DcsId")
    private String dcsId;

    private String filePath;

    /**
     * Picks the parcel layout: true writes the two Uris, false writes data, base64Data and dcsId.
     */
    private boolean usesUri = false;
    /**
     * transient keeps the Uris and the cached bitmap out of Gson and Java serialization; the Uris
     * travel only through the parcel, and loadBitmap rebuilds the bitmap.
     */
    private transient Uri uri;
    private transient Uri thumbnailUri;
    private transient Bitmap bitmap;

    private AttachmentType type = AttachmentType.UNKNOWN;

    /**
     * Replaces the bytes with an empty array rather than null, so getBytes returns a non-null
     * array when base64Data is empty.
     */
    private void clearData() {
        data = new byte[0];
    }

    /**
     * Normalizes the case and trims the input, then tests exact equality against each table entry;
     * the pdf and video checks below follow the same steps.
     */
    private boolean isImageExtension(String ext) {

        ext = StringUtil.normalizeCase(ext);
        ext = ext.trim();

        for (String compareExt : IMAGE_EXTENSIONS) {
            if (ext.equals(compareExt)) {
                return true;
            }
        }

        return false;
    }

    private boolean isPdfExtension(String ext) {

        ext = StringUtil.normalizeCase(ext);
        ext = ext.trim();

        for (String compareExt : PDF_EXTENSIONS) {
            if (ext.equals(compareExt)) {
                return true;
            }
        }

        return false;
    }

    private boolean isVideoExtension(String ext) {

        ext = StringUtil.normalizeCase(ext);
        ext = ext.trim();

        for (String compareExt : VIDEO_EXTENSIONS) {
            if (ext.equals(compareExt)) {
                return true;
            }
        }

        return false;
    }

    private void setThumbnailUri(Uri thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }

    /**
     * writes the attachment data to a file in the mychart cache
     *
     * @param context Context
     */
    public void writeToCache(Context context) {
        // Only images and videos are written out, matching the two types that loadBitmap can build
        // thumbnails for; other attachments keep their bytes in memory.
        if(getType() == AttachmentType.VIDEO ||
           getType() == AttachmentType.IMAGE) {

            // Wrapping the name in File and taking getName keeps only the last path segment, so
            // label "x/scan" with extension "JPG" becomes "scan.jpg" in the cache directory.
            String fileName = new File(getLabel() + "." + getExtension().toLowerCase()).getName();
            File outFile = FileUtil.getFileInDir(context, FileUtil.FileType.MYCHART_INTERNAL_CACHE, fileName);
            // The cached copy is scheduled for deletion when the VM exits.
            outFile.deleteOnExit();

            FileOutputStream fos = null;
            // The stream is closed in finally whether or not the write succeeds.
            try {
                fos = new FileOutputStream(outFile);
                fos.write(getBytes());
            } catch (Exception ex) {
            } finally {
                SessionUtil.closeQuietly(fos);
            }

            // The path must be set before loadBitmap, which reads the image or video from
            // filePath.
            setFilePath(outFile.getAbsolutePath());

            loadBitmap(context);

            // clear out the attachment data
            // to lighten the load
            // since the image is on disk
            clearData();
        }
    }

    Uri getThumbnailUri() {
        return thumbnailUri;
    }

    /**
     * The raw bytes of the attachment
     *
     * @return byte array of the attachment
     */
    public byte[] getBytes() {
        // Non-empty base64Data wins and is decoded with default flags; otherwise data is returned
        // as is, which is null for a Uri-backed attachment that never received bytes.
        return !StringUtil.isEmpty(base64Data) ? Base64.decode(base64Data, Base64.DEFAULT) : data;
    }

    public String getDcsId() {
        return dcsId;
    }

    /**
     * The extension of the attachment
     *
     * @return the extension
     */
    public String getExtension() {
        return extension;
    }

    public String getFileName() {

        // Takes the text after the last '/', so "/cache/scan.jpg" gives "scan.jpg", and a path
        // without '/' is returned whole.
        int idx = filePath.lastIndexOf('/');

        String filename;
        if(idx < 0) { // couldn't find a '/', so just return the entire thing
            filename = filePath;
        } else {
            filename = filePath.substring(idx + 1);
        }

        return filename;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * The user facing label for the attachment.
     *
     * @return Label for the attachment
     */
    public String getLabel() {
        return label;
    }

    /**
     * File path of the attachment
     *
     * @return path of the attachment
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Returns the attachment's thumbnail.
     */
    Bitmap loadBitmap(Context context) {

        // The first non-null load is cached in bitmap and reused; PDF and UNKNOWN return null
        // without caching.
        if (bitmap == null) {

            switch (type) {

                case IMAGE:
                    bitmap = SessionUtil.loadImageBitmap(context, filePath);
                    break;

                case VIDEO:
                    bitmap = SessionUtil.loadVideoThumbnail(filePath);
                    break;

                default:
                    return null;
            }
        }

        return bitmap;
    }

    /**
     * The type of the attachment
     *
     * @return type of the attachment
     */
    public AttachmentType getType() {
        return type;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String parentName) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, parentName)) {
            if (event == XmlPullParser.START_TAG) {
                // Tag names pass through normalizeCase and are matched against lowercase cases;
                // unrecognized children are skipped while the loop runs to the end of parentName.
                String name = StringUtil.normalizeCase(XmlUtil.getLocalName(parser));

                switch (name) {
                    case "label":
                        label = parser.nextText();
                        break;
                    case "data":
                        // The data element is decoded once here, while base64data is kept as text
                        // for getBytes to decode.
                        data = SessionUtil.decodeBase64(parser.nextText());
                        break;
                    case "base64data":
                        base64Data = parser.nextText();
                        break;
                    case "fileextension":
                        // Goes through setExtension so that type follows the parsed extension.
                        setExtension(parser.nextText());
                        break;
                    case "dcsid":
                        dcsId = parser.nextText();
                        break;
                }
            }
            event = parser.next();
        }
    }

    public void setExtension(String extension) {
        this.extension = extension;

        // Checks run image, then video, then pdf, and the first match decides; for example "mov"
        // gives VIDEO and "gif" gives UNKNOWN.
        if (isImageExtension(extension)) {
            type = AttachmentType.IMAGE;
        } else if (isVideoExtension(this.extension)) {
            type = AttachmentType.VIDEO;
        } else if (isPdfExtension(this.extension)) {
            type = AttachmentType.PDF;
        } else {
            type = AttachmentType.UNKNOWN;
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(filePath);
        dest.writeString(extension);
        // The flag goes out as a one-element boolean array, and the parcel constructor reads it
        // into a buffer of the same size.
        dest.writeBooleanArray(new boolean[]{ usesUri });

        // type and bitmap are not written; the reader recreates type through setExtension, and the
        // bitmap is reloaded on demand.
        if(usesUri) {
            dest.writeParcelable(uri, flags);
            dest.writeParcelable(thumbnailUri, flags);
        } else {
            // The length is written ahead of the array so the reader can size its buffer before
            // readByteArray; missing data is written as an empty array.
            byte[] bytes = data == null ? new byte[0] : data;
            dest.writeInt(bytes.length);
            dest.writeByteArray(bytes);

            // A blank base64Data is written as an empty string, which getBytes then treats as
            // absent.
            String b64 = StringUtils.isBlank(base64Data) ?
                "" :
                base64Data;
            dest.writeString(b64);
            dest.writeString(dcsId);
        }
    }

    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel source) {
            return new Attachment(source);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them; the Uri branch leaves data,
     * base64Data and dcsId unset.
     */
    protected Attachment(Parcel in) {
        label = in.readString();
        filePath = in.readString();
        setExtension(in.readString());
        boolean []buf = new boolean[1];
        in.readBooleanArray(buf);
        usesUri = buf[0];
        if(usesUri) {
            uri = in.readParcelable(Uri.class.getClassLoader());
            setThumbnailUri( in.readParcelable(Uri.class.getClassLoader()));
        } else {
            data = new byte[in.readInt()];
            in.readByteArray(data);
            base64Data = in.readString();
            dcsId = in.readString();
        }
    }
}
