/*
 * Reads a campaign detail string from a response element. It walks parser events until rootName
 * ends and keeps the text of any child named campaigndetail, matched case-insensitively.
 */
package epic.mychart.android.library.campaigns;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CampaignDetailResponse implements XmlParsable {
    private String campaignDetail = "";

    public CampaignDetailResponse() {

    }

    /**
     * Gets the campaign detail.
     *
     * @return The campaign detail.
     */
    public String getCampaignDetail() {
        return campaignDetail;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String rootName) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, rootName)) {
            if (event == XmlPullParser.START_TAG) {
                String name = XmlUtil.getLocalName(parser);

                // If the element is absent, the detail stays empty. If it appears more than once,
                // the last one wins.
                if (name.equalsIgnoreCase("campaigndetail")) {
                    campaignDetail = parser.nextText();
                }
            }
            event = parser.next();
        }
    }
}
