/*
 * Gson fills the two fields from the Data and Extension keys; getBytes decodes the content anew on
 * each call instead of keeping the bytes.
 */
package epic.mychart.android.library.testresults;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

/**
 * A result attachment (the blob scan of a result) as the server returns it: the file's content,
 * Base64 encoded, and its file extension.
 */
public class TestResult {

    @SerializedName("Data")
    private String data;

    @SerializedName("Extension")
    private String extension;

    /**
     * The decoded file content, or null when the server sent none or the content is not valid
     * Base64.
     */
    public byte[] getBytes() {
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returned as sent; it is null when the key is absent.
     */
    public String getExtension() {
        return extension;
    }
}
