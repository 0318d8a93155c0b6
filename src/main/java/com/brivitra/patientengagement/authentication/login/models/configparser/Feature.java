/*
 * Reads one Feature element: a localized name, the URI it opens and the URL of its icon.
 */
package com.brivitra.patientengagement.authentication.login.models.configparser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A {@code <Feature>} of the login configuration file: a localized name, the URI it opens and the
 * URL of its icon.
 */
public class Feature {

    private LocalizedText _name;
    private String _uri;
    private String _iconUrl;

    public void parseXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The parser must be on the Feature start tag. Its name marks where this element ends.
        String elementName = parser.getName();
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && elementName.equals(parser.getName())) && eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("Name".equalsIgnoreCase(tag)) {
                    _name = new LocalizedText();
                    _name.parseXML(parser);
                } else if ("Uri".equalsIgnoreCase(tag)) {
                    // nextText leaves the parser on the Uri end tag. That tag does not match
                    // Feature, so the loop carries on.
                    _uri = parser.nextText().trim();
                } else if ("IconUrl".equalsIgnoreCase(tag)) {
                    // Surrounding whitespace is trimmed, so a URL on an indented line still parses
                    // cleanly.
                    _iconUrl = parser.nextText().trim();
                }
            }
            eventType = parser.next();
        }
    }

    public LocalizedText getName() {
        return _name;
    }

    public String getUri() {
        return _uri;
    }

    public String getIconUrl() {
        return _iconUrl;
    }
}
