/*
 * Copies the URI, path, extension and name out of a StoredFile when it is built, then picks an
 * attachment type from the extension. The type is the only field that can change: setType and
 * setAttachmentType both overwrite it. getThumbnailUri follows whatever the type currently is.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.net.Uri;

import epic.mychart.android.library.messages.Attachment;

/**
 * A file picked or taken by the user to attach or upload, kept as a {@link StoredFile}.
 */
public class AttachmentFile {

    private final Uri mUri;
    private final String mFilePath;
    private final String mExtension;
    private final String mLabel;
    /**
     * Starts as UNKNOWN, though the constructor always replaces it with the type found from the
     * extension.
     */
    private Attachment.AttachmentType mType = Attachment.AttachmentType.UNKNOWN;

    public AttachmentFile(Context context, StoredFile storedFile) {
        mUri = storedFile.getUri(context);
        mFilePath = storedFile.getFilePath();
        mExtension = storedFile.getExtension();
        mLabel = storedFile.getName();
        mType = typeForExtension(mExtension);
    }

    private static Attachment.AttachmentType typeForExtension(String extension) {
        // Matching is case-insensitive and uses a fixed US locale, so lowering the case does not
        // depend on the device's language; a null extension is treated as empty and falls to
        // UNKNOWN. Example: "JPG" becomes "jpg" and maps to IMAGE, while "txt" maps to UNKNOWN.
        String lower = extension == null ? "" : extension.toLowerCase(java.util.Locale.US);
        switch (lower) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "heic":
                return Attachment.AttachmentType.IMAGE;
            case "mp4":
            case "3gp":
            case "mov":
            case "webm":
                return Attachment.AttachmentType.VIDEO;
            case "pdf":
                return Attachment.AttachmentType.PDF;
            default:
                return Attachment.AttachmentType.UNKNOWN;
        }
    }

    public Uri getUri() {
        return mUri;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getExtension() {
        return mExtension;
    }

    public String getLabel() {
        return mLabel;
    }

    public Attachment.AttachmentType getType() {
        return mType;
    }

    public void setType(Attachment.AttachmentType type) {
        mType = type;
    }

    public void setAttachmentType(Attachment.AttachmentType type) {
        mType = type;
    }

    /**
     * @return the URI to show as the file's thumbnail: the file itself for images, otherwise none
     */
    public Uri getThumbnailUri(Context context) {
        // Because this reads mType, a file whose type was later set to IMAGE returns its URI even
        // when its extension is not an image.
        return mType == Attachment.AttachmentType.IMAGE ? mUri : null;
    }
}
