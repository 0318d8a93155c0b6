/*
 * Reads the child elements of one XML element into a map from lower-cased tag name to text.
 * getValue lower-cases its argument too, so lookups ignore case.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The values of the Settings element of the message configuration, by lower-cased element name.
 */
public class MessageSettingsParser2 implements XmlParsable {
    private final Map<String, String> mValues = new HashMap<>();

    public String getValue(String name) {
        // Returns null for a name that was not parsed.
        return mValues.get(StringUtil.toLowerCase(name));
    }

    @Override
    public void parseFromXml(XmlPullParser xml, String namespace) throws XmlPullParserException, IOException {
        // Reads events until XmlUtil.shouldContinue reports the end of the element.
        for (int type = xml.next(); XmlUtil.shouldContinue(xml, type, namespace); type = xml.next()) {
            if (type == XmlPullParser.START_TAG) {
                // nextText reads the element's text and moves past its end tag; a repeated tag
                // name overwrites the earlier value.
                mValues.put(StringUtil.toLowerCase(XmlUtil.getTagName(xml)), xml.nextText());
            }
        }
    }
}
