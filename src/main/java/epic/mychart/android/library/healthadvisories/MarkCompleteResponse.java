/*
 * Holds the server's success flag and error text for a mark-complete request. parseFromXml fills
 * them while a pull parser walks the response element, and callers read isSuccess and
 * getErrorMessage after parsing.
 */
package epic.mychart.android.library.healthadvisories;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The server's answer to marking a health advisory complete.
 */
public class MarkCompleteResponse implements XmlParsable {

    /**
     * Stays false unless a Success element holds text that Boolean.parseBoolean reads as true,
     * ignoring case; for example "TRUE" gives true and "yes" gives false.
     */
    private boolean success;
    private String errorMessage;

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        // Loops until the parser leaves elementName; child tags other than Success and
        // ErrorMessage are stepped past without reading their text.
        while (XmlUtil.isInsideElement(parser, eventType, elementName)) {
            if (eventType == XmlPullParser.START_TAG) {
                String localName = XmlUtil.getLocalName(parser);
                if (localName.equalsIgnoreCase("Success")) {
                    success = Boolean.parseBoolean(parser.nextText());
                } else if (localName.equalsIgnoreCase("ErrorMessage")) {
                    errorMessage = parser.nextText();
                }
            }
            eventType = parser.next();
        }
    }
}
