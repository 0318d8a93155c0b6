package epic.mychart.android.library.personalize;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.utilities.StreamUtil;

import java.io.ByteArrayOutputStream;

/**
 * A simple data class for holding a photo, when communicating with the service.
 */
@SuppressWarnings("unused")
class PhotoData {
    /**
     * Stored as unsigned ints 0 to 255 so the JSON carries numbers instead of Java's signed bytes.
     */
    @SerializedName("Data")
    private int[] data;
    @SerializedName("FileType")
    private String fileType;

    // The bitmap is not serialized
    private transient Bitmap bitmap;

    /**
     * Constructs a new PhotoData using the specified bitmap.
     * @param bitmap The image to use.
     */
    PhotoData(Bitmap bitmap) {
        this.bitmap = bitmap;
        fileType = "JPG";

        if (bitmap != null) {
            // Convert the bitmap to byte content list.
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // JPEG at quality 50 keeps the upload small; FileType is always "JPG" to match.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
            byte[] dataBytes = outStream.toByteArray();
            StreamUtil.closeQuietly(outStream);

            // With a null bitmap, data stays null and only FileType is sent.
            data = new int[dataBytes.length];
            for (int i = 0; i < dataBytes.length; i++) {
                // Masking with 0xFF turns a signed byte like -1 into 255.
                data[i] = (dataBytes[i] & 0xFF);
            }
        }
    }

    /**
     * Gets the image in this PhotoData.
     * @return The image in this PhotoData.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
