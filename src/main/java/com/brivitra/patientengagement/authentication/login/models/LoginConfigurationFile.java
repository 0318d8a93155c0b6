/*
 * Reads the login configuration XML with a pull parser. The root loop hands each known child
 * element to its own parser, which consumes input up to that child's end tag. Control then returns
 * here to look for the next sibling.
 */
package com.brivitra.patientengagement.authentication.login.models;

import com.brivitra.patientengagement.authentication.login.models.configparser.FeatureList;
import com.brivitra.patientengagement.authentication.login.models.configparser.InfoBanner;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The login configuration file an organization publishes at its phonebook address:
 * an {@code <InfoBanner>}, {@code <Features>} and {@code <LoginMethods>}.
 */
public class LoginConfigurationFile {

    private InfoBanner _infoBanner;
    private FeatureList _features;
    private FeatureList _loginMethods;

    /**
     * Reads the file from its root start tag to the matching end tag.
     */
    public void parseXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The parser must be on the root start tag when this is called, because its name sets
        // where reading stops.
        String elementName = parser.getName();
        int eventType = parser.next();
        // The loop ends at the root's end tag, or at the end of the document if that tag never
        // comes.
        while (!(eventType == XmlPullParser.END_TAG && elementName.equals(parser.getName())) && eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("InfoBanner".equalsIgnoreCase(tag)) {
                    _infoBanner = new InfoBanner();
                    // The child parser stops on its own end tag, so the next() below moves past
                    // it.
                    _infoBanner.parseXML(parser);
                } else if ("Features".equalsIgnoreCase(tag)) {
                    // A repeated element replaces the earlier one, so the last occurrence wins.
                    _features = new FeatureList();
                    _features.parseXML(parser);
                } else if ("LoginMethods".equalsIgnoreCase(tag)) {
                    _loginMethods = new FeatureList();
                    _loginMethods.parseXML(parser);
                }
            }
            // Unknown elements are skipped, but their children are still visited by this loop.
            eventType = parser.next();
        }
    }

    public InfoBanner getInfoBanner() {
        return _infoBanner;
    }

    public FeatureList getFeatures() {
        return _features;
    }

    public FeatureList getLoginMethods() {
        return _loginMethods;
    }
}
