/*
 * Reads customer service topics from an XML pull parser into a list exposed by getTopics.
 * parseFromXml walks events while still inside the current element and, on each "topiclist" start
 * tag (matched case-insensitively), fills the list with the TopicOption items parsed by XmlUtil.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomerServiceTopicParser implements XmlParsable {
    private final ArrayList<CustomerServiceTopic> m_topics = new ArrayList<>();

    public ArrayList<CustomerServiceTopic> getTopics() {
        return m_topics;
    }

    @Override
    public void parseFromXml(XmlPullParser xml, String namespace) throws XmlPullParserException, IOException {
        int event = xml.next();
        while (XmlUtil.isInsideElement(xml, event, namespace)) {
            if (event == XmlPullParser.START_TAG
                    && XmlUtil.getLocalName(xml).toLowerCase(Locale.US).equals("topiclist")) {
                // Clearing first means a later topiclist element replaces the earlier topics
                // rather than adding to them, so only the last one survives.
                m_topics.clear();
                m_topics.addAll(XmlUtil.parseCustomObjectListFromParser(xml, "TopicOption", "topiclist", CustomerServiceTopic.class).getItems());
            }
            event = xml.next();
        }
    }
}
