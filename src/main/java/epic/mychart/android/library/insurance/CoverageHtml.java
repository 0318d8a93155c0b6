/*
 * Parses the ID-card HTML for one coverage from XML; InsuranceActivity passes getHtml on to
 * CoverageDetailsActivity as the card extra.
 */
package epic.mychart.android.library.insurance;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CoverageHtml implements XmlParsable {
    private String html;

    public String getHtml() {
        return html;
    }

    @Override
    public void parseFromXml(XmlPullParser xpp, String namespace) throws XmlPullParserException, IOException {
        int eventType;
        do {
            eventType = xpp.next();

            if (eventType == XmlPullParser.START_TAG) {
                String name = XmlUtil.getLocalName(xpp);
                // The text of every child start tag is read, but only HTMLString is kept; if it
                // never appears, getHtml returns null.
                String value = xpp.nextText();
                if (name.equals("HTMLString")) {
                    html = value;
                }
            }
        } while (XmlUtil.isInsideElement(xpp, eventType, namespace));
    }
}
