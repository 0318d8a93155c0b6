/*
 * Parses the update-status reply. It walks the events inside its own element, and on each Statuses
 * start tag, matched without regard to case, it passes the parser to XmlUtil.parseList, which
 * reads the CommunityUpdateStatus entries that are appended to mStatuses. The class is
 * Serializable so that CommunityManager can place it in a broadcast bundle.
 */
package epic.mychart.android.library.community;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;

/**
 * The update state of each other organization whose data is being refreshed.
 */
public class CommunityUpdateResponse implements XmlParsable, Serializable {

    private final ArrayList<CommunityUpdateStatus> mStatuses = new ArrayList<>();

    public List<CommunityUpdateStatus> getStatuses() {
        // Returns the live list rather than a copy, so callers see and can change the stored
        // statuses.
        return mStatuses;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, elementName)) {
            if (event == XmlPullParser.START_TAG && XmlUtil.getLocalName(parser).equalsIgnoreCase("Statuses")) {
                // addAll appends, so several Statuses elements in one reply are merged into one
                // list.
                mStatuses.addAll(XmlUtil.parseList(parser, "CommunityUpdateStatus", "Statuses", CommunityUpdateStatus.class).getItems());
            }
            event = parser.next();
        }
    }
}
