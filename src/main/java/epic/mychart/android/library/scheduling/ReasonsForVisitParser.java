/*
 * Reads a reasons-for-visit element. The Allowed text becomes a boolean, and the ReasonsForVisit
 * element becomes a list of Category items read from its ReasonForVisit children. After
 * parseFromXml, getReasons is non-null, and getAllowed stays false unless an Allowed element reads
 * as true.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ReasonsForVisitParser implements XmlParsable
{
    private ItemList<Category> reasons;
    /**
     * Defaults to false and is set only from the Allowed element.
     */
    private boolean allowed;

    public ItemList<Category> getReasons()
    {
        return reasons;
    }

    public boolean getAllowed()
    {
        return allowed;
    }

    public void setAllowed(String allowed)
    {
        // Boolean.parseBoolean ignores case and gives false for null or any text other than
        // "true". For example, "TRUE" gives true and "yes" gives false.
        this.allowed = Boolean.parseBoolean(allowed);
    }

    public void setReason(String reason)
    {
    }

    public void setShowTeamOptionBeforeSearch(String showTeamOptionBeforeSearch) { boolean value = Boolean.parseBoolean(showTeamOptionBeforeSearch); }

    @Override
    public void parseFromXml(XmlPullParser parser, String wrapperTag)
            throws XmlPullParserException, IOException
    {
        int event = parser.next();

        // The wrapper indicates the end of the parse.
        while (XmlUtil.isInsideElement(parser, event, wrapperTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = XmlUtil.getLocalName(parser);
                if (tag.equals("Allowed")) {
                    String allowed = parser.nextText();
                    setAllowed(allowed);
                } else if (tag.equals("Reason")) {
                    String reason = parser.nextText();
                    setReason(reason);
                } else if (tag.equals("ReasonsForVisit")) {
                    // The helper gets the item tag, the enclosing tag and the item class. A later
                    // ReasonsForVisit element would replace this list rather than add to it.
                    reasons = XmlUtil.parseCustomObjectListFromParser(
                            parser, "ReasonForVisit", "ReasonsForVisit", Category.class);
                } else if(tag.equals("ShowTeamOptionBeforeSearch")) {
                    String showTeamOptionBeforeSearch = parser.nextText();
                    setShowTeamOptionBeforeSearch(showTeamOptionBeforeSearch);
                }
            }

            event = parser.next();
        }

        // Callers get an empty list instead of null when no ReasonsForVisit element appeared.
        if (reasons == null)
            reasons = new ItemList<>(0);
    }
}
