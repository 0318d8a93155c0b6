/*
 * Reads the result of scheduling a time from XML. Success, TimedOut and AppointmentCSN are each
 * read from their own child element and default to false, false and null when absent.
 */
package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The result of scheduling a chosen time: whether it was scheduled, the new appointment's CSN, or
 * whether the time was held too long and expired.
 */
public class PostAppointmentResponse implements XmlParsable {

    private boolean success;
    private boolean timedOut;
    private String appointmentCsn;

    public boolean isSuccess() {
        return success;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public String getAppointmentCsn() {
        return appointmentCsn;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        // The first next() leaves the start tag of elementName, so the loop only examines its
        // children.
        int eventType = parser.next();
        while (XmlUtil.isInsideElement(parser, eventType, elementName)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = XmlUtil.getLocalName(parser);
                if (tagName.equalsIgnoreCase("Success")) {
                    // The two flags are read independently, so a caller has to check each one;
                    // parseBoolean gives true for true in any letter case and false for any other
                    // text.
                    success = Boolean.parseBoolean(parser.nextText().trim());
                } else if (tagName.equalsIgnoreCase("TimedOut")) {
                    timedOut = Boolean.parseBoolean(parser.nextText().trim());
                } else if (tagName.equalsIgnoreCase("AppointmentCSN")) {
                    // The CSN is kept as sent, without trimming.
                    appointmentCsn = parser.nextText();
                }
            }
            eventType = parser.next();
        }
    }
}
