/*
 * Parses one coverage entry's ID, display name and member ID from XML; CoverageList asks XmlUtil
 * to build one of these per Coverage element.
 */
package epic.mychart.android.library.insurance;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CoverageEntry implements XmlParsable {
    private String coverageId;
    private String displayName;
    private String memberId;

    public String getCoverageId() {
        return coverageId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMemberId() {
        return memberId;
    }

    @Override
    public void parseFromXml(XmlPullParser xpp, String namespace) throws XmlPullParserException, IOException {
        int eventType;
        // Advances before checking each event, and keeps going while XmlUtil.isInsideElement holds
        // for the current event and the given name.
        do {
            eventType = xpp.next();

            if (eventType == XmlPullParser.START_TAG) {
                String name = XmlUtil.getLocalName(xpp);
                // The text of every start tag is read with nextText, even tags not matched below,
                // so children must hold only text; unknown names are read and dropped.
                String value = xpp.nextText();
                if (name.equals("CoverageID")) {
                    coverageId = value;
                } else if (name.equals("DisplayName")) {
                    displayName = value;
                } else if (name.equals("MemberID")) {
                    memberId = value;
                }
            }
        } while (XmlUtil.isInsideElement(xpp, eventType, namespace));
    }
}
