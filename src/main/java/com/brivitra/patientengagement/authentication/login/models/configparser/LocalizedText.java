/*
 * Holds one text in several languages and picks the best one for a language tag.
 */
package com.brivitra.patientengagement.authentication.login.models.configparser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A text of the login configuration file given in several languages, one
 * {@code <String lang="...">} child per language.
 */
public class LocalizedText {

    /**
     * The map keeps document order, so the fallback to the first text is predictable.
     */
    private final Map<String, String> _texts = new LinkedHashMap<>();

    /**
     * Reads the children of the current element, up to its end tag.
     */
    public void parseXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        String elementName = parser.getName();
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && elementName.equals(parser.getName())) && eventType != XmlPullParser.END_DOCUMENT) {
            // Bare text is accepted only while no String child has been stored. It is kept under
            // the no-language key.
            if (eventType == XmlPullParser.TEXT && _texts.isEmpty() && !parser.isWhitespace()) {
                _texts.put("", parser.getText().trim());
            } else if (eventType == XmlPullParser.START_TAG && "String".equalsIgnoreCase(parser.getName())) {
                String language = parser.getAttributeValue(null, "lang");
                String text = parser.nextText();
                // Keys are lower-cased so lookups ignore case. A String element without lang goes
                // under the no-language key, and a later one replaces an earlier one with the same
                // key.
                _texts.put(language == null ? "" : language.toLowerCase(Locale.US), text == null ? "" : text.trim());
            }
            eventType = parser.next();
        }
    }

    /**
     * Returns the text for the language tag: an exact match first, then one for the same language,
     * then the text given without a language, then the first text.
     */
    public String getString(String languageTag) {
        if (_texts.isEmpty()) {
            return null;
        }
        // The tag is normalized to a hyphenated, lower-case form, so "en_US" becomes "en-us".
        String tag = languageTag == null ? "" : languageTag.replace('_', '-').toLowerCase(Locale.US);
        if (_texts.containsKey(tag)) {
            return _texts.get(tag);
        }
        // The part before the first hyphen is the bare language, for example "en" from "en-gb".
        String language = tag.contains("-") ? tag.substring(0, tag.indexOf('-')) : tag;
        for (Map.Entry<String, String> entry : _texts.entrySet()) {
            String key = entry.getKey();
            // For "en-gb" with no exact entry, the first key that is "en" or starts with "en-"
            // wins, in document order. An empty language skips this step.
            if (!language.isEmpty() && (key.equals(language) || key.startsWith(language + "-"))) {
                return entry.getValue();
            }
        }
        if (_texts.containsKey("")) {
            return _texts.get("");
        }
        // Last fallback: the first text stored, whatever its language.
        return _texts.values().iterator().next();
    }
}
