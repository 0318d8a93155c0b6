/*
 * Reads whether the cancel succeeded from the text directly inside the response element rather
 * than from a child element.
 */
package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The result of a cancel request, sent back as a single boolean element.
 */
public class CancelAppointmentResponse implements XmlParsable {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    @Override
    public void parseFromXml(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        int eventType = xpp.next();

        while (XmlUtil.isInsideElement(xpp, eventType, elementName)) {
            // Every text event inside the element sets success again, so the last one read
            // decides; any text other than true, in any letter case, gives false.
            if (eventType == XmlPullParser.TEXT) {
                success = Boolean.parseBoolean(xpp.getText().trim());
            }
            eventType = xpp.next();
        }
    }
}
