/*
 * Collects every Feature child of a list element, in document order.
 */
package com.brivitra.patientengagement.authentication.login.models.configparser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of {@code <Feature>} elements of the login configuration file.
 */
public class FeatureList {

    /**
     * The list starts empty, so a list element with no Feature children still yields an empty
     * list, not null.
     */
    private final List<Feature> _features = new ArrayList<>();

    public void parseXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        String elementName = parser.getName();
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && elementName.equals(parser.getName())) && eventType != XmlPullParser.END_DOCUMENT) {
            // Only elements named Feature, matched without case, become entries. Others are passed
            // over.
            if (eventType == XmlPullParser.START_TAG && "Feature".equalsIgnoreCase(parser.getName())) {
                Feature feature = new Feature();
                feature.parseXML(parser);
                _features.add(feature);
            }
            eventType = parser.next();
        }
    }

    public List<Feature> getFeatures() {
        return _features;
    }
}
