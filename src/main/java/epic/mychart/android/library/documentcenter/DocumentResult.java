/*
 * Holds the attachment Gson reads from a document result's JSON; it stays null when the response
 * has no Attachment key.
 */
package epic.mychart.android.library.documentcenter;

import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.messages.Attachment;

/**
 * A document the server returns as an attachment.
 */
public class DocumentResult {

    @SerializedName("Attachment")
    private Attachment attachment;

    public Attachment getAttachment() {
        return attachment;
    }
}
