/*
 * Collects campaign cards from a list response. While inside rootName, it looks for a Campaigns
 * element in any letter case. XmlUtil parses each CampaignCard child of that element into this
 * list.
 */
package epic.mychart.android.library.campaigns;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a response containing a list of campaigns.
 */
public class CampaignListResponse implements XmlParsable {

    /**
     * The list stays empty when no Campaigns element appears. getCampaigns hands out this same
     * list object.
     */
    private List<CampaignCard> campaigns = new ArrayList<>();

    public CampaignListResponse() {

    }

    /**
     * Gets the campaigns.
     *
     * @return The campaigns.
     */
    public List<CampaignCard> getCampaigns() {
        return campaigns;
    }

// region XML Parsing
    @Override
    public void parseFromXml(XmlPullParser parser, String rootName) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, rootName)) {
            if (event == XmlPullParser.START_TAG) {
                String name = XmlUtil.getLocalName(parser);

                if (name.equalsIgnoreCase("campaigns")) {
                    // Because of this clear, a second Campaigns element replaces the earlier cards
                    // instead of adding to them.
                    campaigns.clear();
                    ItemList<CampaignCard> parsedCampaigns = XmlUtil.parseCustomObjectListFromParser(parser, "CampaignCard", "Campaigns", CampaignCard.class);
                    campaigns.addAll(parsedCampaigns.getList());
                }
            }

            event = parser.next();
        }
    }
// endregion
}
