/*
 * Wraps a server reply, keeping its raw XML and pulling out the organization list and two flags in
 * one pass in the constructor. The whole document is walked, and only three element names, matched
 * case-insensitively, are read. Everything else is left in the kept XML for callers to parse
 * themselves.
 */
package epic.mychart.android.library.sharedmodel;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.utilities.XmlUtil;

/**
 * A response that may hold data from other organizations as well as the user's own: the raw XML,
 * which callers parse for their own element, together with the organizations the data came from,
 * whether community data is on, and whether more data can be loaded.
 */
public class CareTeamResponse {

    private final String mXml;
    private final List<OrganizationInfo> mOrganizations = new ArrayList<>();
    private boolean mCommunityEnabled;
    private boolean mHasMore;

    /**
     * Reads the organizations (OrganizationInfo elements inside an Organizations element) and the
     * IsCommunityEnabled and HasMore flags from the response.
     */
    public CareTeamResponse(String xml) {
        // Null input is stored as an empty string, so the XML getters never return null.
        mXml = xml == null ? "" : xml;
        try {
            XmlPullParser parser = XmlUtil.createPullParser(mXml);
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = XmlUtil.getLocalName(parser);
                    if (name.equalsIgnoreCase("Organizations")) {
                        // Each Organizations element found appends to the list, so two such
                        // elements give the items of both.
                        mOrganizations.addAll(XmlUtil.parseCustomObjectListFromParser(parser, "OrganizationInfo", name, OrganizationInfo.class).getItems());
                    } else if (name.equalsIgnoreCase("IsCommunityEnabled")) {
                        // Boolean.parseBoolean gives true only for "true" in any case; any other
                        // text leaves the flag false.
                        mCommunityEnabled = Boolean.parseBoolean(parser.nextText().trim());
                    } else if (name.equalsIgnoreCase("HasMore")) {
                        mHasMore = Boolean.parseBoolean(parser.nextText().trim());
                    }
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // On a parse failure the organizations are dropped, but a flag read before the failure
            // keeps its value.
            mOrganizations.clear();
        }
    }

    public String getXml() {
        return mXml;
    }

    public String getResponseXml() {
        return mXml;
    }

    public String getDetailXml() {
        return mXml;
    }

    /**
     * The live list is returned, so changes a caller makes to it show up here.
     */
    public List<OrganizationInfo> getOrganizations() {
        return mOrganizations;
    }

    public boolean isCommunityEnabled() {
        return mCommunityEnabled;
    }

    public boolean hasMore() {
        return mHasMore;
    }
}
