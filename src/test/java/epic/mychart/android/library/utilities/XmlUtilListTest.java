/*
 * Checks that XmlUtil.parseCustomObjectList finds Attachment elements nested one level below the
 * root and keeps the root's own leaf tags as properties.
 */
package epic.mychart.android.library.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.messages.Attachment;

@RunWith(RobolectricTestRunner.class)
public class XmlUtilListTest {

    @Test
    public void itemsInsideAContainerOfTheRootAreListedAndTheRootsLeavesKept() {
        // Newlines and indentation between tags are part of the input, so the parser is expected
        // to skip whitespace text.
        String response = "<GetMessageAttachmentsResponse>\n  <Status>ok</Status>\n  <Attachments>\n"
                + "    <Attachment><Label>Report</Label><FileExtension>pdf</FileExtension></Attachment>\n"
                + "    <Attachment><Label>Photo</Label><FileExtension>jpg</FileExtension></Attachment>\n"
                + "  </Attachments>\n</GetMessageAttachmentsResponse>";

        ItemList<Attachment> list = XmlUtil.parseCustomObjectList(response, "Attachment", Attachment.class);
        List<Attachment> attachments = list.getItems();

        assertEquals(2, attachments.size());
        assertEquals("Report", attachments.get(0).getLabel());
        // The type is expected from FileExtension straight after parsing, with no setter call such
        // as the Gson path needs.
        assertEquals(Attachment.AttachmentType.PDF, attachments.get(0).getType());
        assertEquals("Photo", attachments.get(1).getLabel());
        assertEquals("ok", list.getProperties().get("Status"));
    }
}
