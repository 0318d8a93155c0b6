/*
 * Reads the visit guide status and the Base64-encoded document from XML. Result and Document are
 * set independently, so a response without a Document leaves the document null whatever the result
 * is.
 */
package epic.mychart.android.library.appointments.Services;

import android.util.Base64;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The patient visit guide: the state of its generation and, once ready, the PDF document.
 */
public class GetVisitGuideResponse implements XmlParsable {

    public enum VisitGuideResult {
        SUCCESS,
        INPROGRESS,
        FAILED,
        INVALID
    }

    /**
     * Stays INVALID until a Result element is read, and also whenever the text of that element
     * names no constant.
     */
    private VisitGuideResult result = VisitGuideResult.INVALID;
    private byte[] document;

    public VisitGuideResult getResult() {
        return result;
    }

    public byte[] getDocument() {
        return document;
    }

    @Override
    public void parseFromXml(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        int eventType = xpp.next();

        while (XmlUtil.isInsideElement(xpp, eventType, elementName)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = XmlUtil.getLocalName(xpp);

                if (tagName.equalsIgnoreCase("Result")) {
                    // Upper-casing with Locale.US makes the match independent of the device
                    // language; for example, inProgress becomes INPROGRESS.
                    String value = xpp.nextText().trim().toUpperCase(Locale.US);
                    try {
                        result = VisitGuideResult.valueOf(value);
                    } catch (IllegalArgumentException e) {
                        result = VisitGuideResult.INVALID;
                    }
                } else if (tagName.equalsIgnoreCase("Document")) {
                    String encoded = xpp.nextText();
                    // An empty element gives null instead of an empty array. Malformed Base64
                    // makes Base64.decode throw IllegalArgumentException, which is not caught
                    // here.
                    document = encoded.isEmpty() ? null : Base64.decode(encoded, Base64.DEFAULT);
                }
            }
            eventType = xpp.next();
        }
    }
}
