/*
 * Reads a patient preferences reply from XML into two strings that callers then read through the
 * getters. parseFromXml walks the children of the named element and keeps only the text of the
 * email and phone tags.
 */
package epic.mychart.android.library.accountsettings;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The patient's contact preferences: the email address and phone number notifications go to.
 */
public class GetPatientPreferencesResponse implements XmlParsable {
    private String mEmail;
    private String mPhone;

    public GetPatientPreferencesResponse() {
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPhone() {
        return mPhone;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                // Tag names are lowercased with a fixed US locale, so "Email" and "EMAIL" both
                // match and the device locale cannot change the result. A tag that never appears
                // leaves its field null.
                String tag = XmlUtil.getLocalName(parser).toLowerCase(Locale.US);
                if (tag.equals("email")) {
                    // nextText leaves the parser on the closing tag, so the next call moves past
                    // it. If a tag is repeated, the last value wins.
                    mEmail = parser.nextText();
                } else if (tag.equals("phone")) {
                    mPhone = parser.nextText();
                }
            }
            event = parser.next();
        }
    }
}
