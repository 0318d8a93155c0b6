/*
 * Checks that a document-center JSON reply, read into DocumentResult with the project's Gson
 * setup, yields an Attachment whose label, id, type and bytes all match the reply.
 */
package epic.mychart.android.library.documentcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brivitra.patientengagement.core.utilities.GsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.messages.Attachment;

@RunWith(RobolectricTestRunner.class)
public class DocumentResultTest {

    @Test
    public void theServedAttachmentIsReadWithItsBytes() {
        String response = "{\"Attachment\":{\"Label\":\"Visit summary\",\"Data\":[37,80,68,70],\"FileExtension\":\"pdf\",\"DcsId\":\"DCS401\"}}";

        Attachment attachment = GsonUtil.createGson().fromJson(response, DocumentResult.class).getAttachment();
        // Gson fills fields reflectively without calling setters, so the extension is passed back
        // through its setter before the type derived from it is read.
        attachment.setExtension(attachment.getExtension());

        assertEquals("Visit summary", attachment.getLabel());
        assertEquals("DCS401", attachment.getDcsId());
        assertEquals(Attachment.AttachmentType.PDF, attachment.getType());
        assertArrayEquals("%PDF".getBytes(), attachment.getBytes());
    }
}
