/*
 * Reads one organization's update status from its XML element. Each child start tag is matched by
 * its lower-cased local name, and the text of dxoid, organizationname, focuswpr and success fills
 * the matching field; any other tag is ignored. The string fields start as "", so a missing tag
 * leaves an empty string rather than null, and a missing success tag leaves mSuccess at 0, the
 * still-updating value.
 */
package epic.mychart.android.library.community;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

/**
 * How the update of one other organization's data is going: 0 still updating, 1 done, -1 failed.
 */
public class CommunityUpdateStatus implements XmlParsable, Serializable {

    private String mDxoId = "";
    private String mOrganizationName = "";
    private String mFocusWpr = "";
    private int mSuccess;

    public String getDxoId() {
        return mDxoId;
    }

    public String getOrganizationName() {
        return mOrganizationName;
    }

    public String getFocusWpr() {
        return mFocusWpr;
    }

    public int getSuccess() {
        return mSuccess;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                // Lower-casing with Locale.US keeps tag matching independent of the device
                // language; under Turkish rules, for example, "DxoId" would not lower-case to
                // "dxoid".
                switch (XmlUtil.getLocalName(parser).toLowerCase(Locale.US)) {
                    case "dxoid":
                        // nextText stops on the element's end tag, so the parser.next at the
                        // bottom of the loop moves on to the next sibling.
                        mDxoId = parser.nextText();
                        break;
                    case "organizationname":
                        mOrganizationName = parser.nextText();
                        break;
                    case "focuswpr":
                        mFocusWpr = parser.nextText();
                        break;
                    case "success":
                        // The second argument is the fallback value; it is 0, which equals the
                        // field's default.
                        mSuccess = StringUtil.parseInt(parser.nextText(), 0);
                        break;
                    default:
                        break;
                }
            }
            event = parser.next();
        }
    }
}
