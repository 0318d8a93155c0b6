/*
 * Reads a message list response: the messages, the trackers for loading more messages, and a
 * load-more flag, walking child elements until XmlUtil.shouldContinue stops the loop. Call
 * parseFromXml before reading the getters.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helper class to parse a list of messages
 */
public class MessageListParser implements XmlParsable {
    // region Public Methods

    /**
     * @return List of messages parsed from the XML response.
     */
    public List<Message> getMessages() {
        return messages;
    }

    /**
     * @return List of trackers used to load the next set of messages for each message subject.
     */
    public List<IncrementalLoadingTracker> getNextMessagesTrackers() {
        return nextMessagesTrackers;
    }

    /**
     * Returns null when the response had no loadmore element.
     */
    public Boolean getLoadMore() {
        return loadMore;
    }

    // endregion

    // region Member Variables

    private List<Message> messages = new ArrayList<>();
    private List<IncrementalLoadingTracker> nextMessagesTrackers = new ArrayList<>();
    /**
     * Boolean.valueOf gives true only for the text true in any letter case; any other text,
     * including empty text, gives false.
     */
    private Boolean loadMore;

    // endregion

    // region XMLParsable

    @Override
    public void parseFromXml(XmlPullParser xml, String namespace)
            throws XmlPullParserException, IOException {
        for (int type = xml.next(); XmlUtil.shouldContinue(xml, type, namespace); type = xml.next()) {
            if (type == XmlPullParser.START_TAG) {
                // Lowercasing makes tag matching case-insensitive; unrecognized tags are skipped.
                String field = StringUtil.toLowerCase(XmlUtil.getTagName(xml));
                switch (field) {
                    case "messagelist":
                        // The list is cleared before adding, so a repeated messagelist element
                        // replaces earlier results instead of appending to them.
                        messages.clear();
                        // Items come from the Message children of MessageList; the trackers below
                        // come in the same way from the IncrementalLoadingTracker children of
                        // nextMessagesMap.
                        messages.addAll(XmlUtil.parseList(xml, "Message",
                                "MessageList", Message.class).getItems());
                        break;
                    case "nextmessagesmap":
                        nextMessagesTrackers.clear();
                        nextMessagesTrackers.addAll(XmlUtil.parseList(xml, "IncrementalLoadingTracker",
                                "nextMessagesMap", IncrementalLoadingTracker.class).getItems());
                        break;
                    case "loadmore":
                        loadMore = Boolean.valueOf(xml.nextText());
                        break;
                }
            }
        }
    }

    // endregion
}
