/*
 * Reads the banner element, the warning flag on it and its texts and feature.
 */
package com.brivitra.patientengagement.authentication.login.models.configparser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The {@code <InfoBanner>} of the login configuration file. A {@code Type="Warning"} attribute
 * marks a warning banner.
 */
public class InfoBanner {

    private LocalizedText _shortText;
    private LocalizedText _longText;
    private Feature _feature;
    private boolean _isWarningBanner;

    public void parseXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        String elementName = parser.getName();
        // Attributes can only be read while the parser is on the start tag, so this must happen
        // before next(). A missing Type means the banner is not a warning.
        _isWarningBanner = "Warning".equalsIgnoreCase(parser.getAttributeValue(null, "Type"));
        int eventType = parser.next();
        // Children are read until the banner's own end tag.
        while (!(eventType == XmlPullParser.END_TAG && elementName.equals(parser.getName())) && eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("ShortText".equalsIgnoreCase(tag)) {
                    _shortText = new LocalizedText();
                    _shortText.parseXML(parser);
                } else if ("LongText".equalsIgnoreCase(tag)) {
                    _longText = new LocalizedText();
                    _longText.parseXML(parser);
                } else if ("Feature".equalsIgnoreCase(tag)) {
                    // A second Feature child replaces the first.
                    _feature = new Feature();
                    _feature.parseXML(parser);
                }
            }
            eventType = parser.next();
        }
    }

    public LocalizedText getShortText() {
        return _shortText;
    }

    public LocalizedText getLongText() {
        return _longText;
    }

    public Feature getFeature() {
        return _feature;
    }

    public boolean isWarningBanner() {
        return _isWarningBanner;
    }
}
