/*
 * Reads the Success flag from the wait list response element; success stays false unless a Success
 * child holds true.
 */
package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The result of adding an appointment to, or removing it from, the wait list.
 */
public class AutoWaitListResponse implements XmlParsable {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    @Override
    public void parseFromXml(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        // Moves past the start tag of elementName, so the loop visits only its children.
        int eventType = xpp.next();

        while (XmlUtil.isInsideElement(xpp, eventType, elementName)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = XmlUtil.getLocalName(xpp);

                if (tagName.equalsIgnoreCase("Success")) {
                    // nextText also consumes the end tag; parseBoolean accepts true in any letter
                    // case and gives false for any other text.
                    success = Boolean.parseBoolean(xpp.nextText().trim());
                }
            }
            eventType = xpp.next();
        }
    }
}
