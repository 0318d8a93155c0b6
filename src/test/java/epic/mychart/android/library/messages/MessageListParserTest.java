/*
 * Checks that XmlUtil.parseSingleObject reads a GetMessageListResponse into MessageListParser,
 * giving one Message per Message element with its nested sender, plus the page's LoadMore flag.
 */
package epic.mychart.android.library.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import epic.mychart.android.library.utilities.XmlUtil;

@RunWith(RobolectricTestRunner.class)
public class MessageListParserTest {

    @Test
    public void inboxPageReadsEachMessageWithItsSenderAndTheLoadMoreFlag() {
        String response = "<GetMessageListResponse><MessageList>"
                + "<Message><ObjectID>m1</ObjectID>"
                + "<From><Name>Dr. Ada Lane</Name><ObjectID>p9</ObjectID></From>"
                + "<Subject>Your results</Subject><Read>true</Read><MessageType>11</MessageType><note_id>88</note_id></Message>"
                + "<Message><ObjectID>m2</ObjectID><Subject>Second</Subject><note_id>999</note_id></Message>"
                + "</MessageList><LoadMore>true</LoadMore></GetMessageListResponse>";

        MessageListParser page = XmlUtil.parseSingleObject(response, "GetMessageListResponse", MessageListParser.class);
        List<Message> messages = page.getMessages();

        assertEquals(2, messages.size());
        Message first = messages.get(0);
        // The sender's own ObjectID inside From must not overwrite the message's, which stays m1.
        assertEquals("m1", first.getObjectId());
        assertEquals("Dr. Ada Lane", first.getFrom().getName());
        assertEquals("p9", first.getFrom().getObjectId());
        assertEquals("Your results", first.getSubject());
        assertTrue(first.isRead());
        // MessageType 11 is expected to map to medical advice, and note_id 88 to the
        // automated-message no-reply reason.
        assertEquals(Message.MessageType.kMessageTypeMedicalAdvice, first.getMessageType());
        assertEquals(Message.NoReplyReason.kNoReplyReasonAutomatedMessage, first.getNoReplyReason());

        Message second = messages.get(1);
        assertEquals("m2", second.getObjectId());
        assertEquals("Second", second.getSubject());
        // The second message has no Read tag, so Read defaults to false.
        assertFalse(second.isRead());
        // note_id 999 is expected to give Unspecified rather than an error.
        assertEquals(Message.NoReplyReason.kNoReplyReasonUnspecified, second.getNoReplyReason());

        // LoadMore sits beside MessageList, not inside it, and is still read onto the page.
        assertTrue(page.getLoadMore());
    }
}
