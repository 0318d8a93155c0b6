/*
 * Static pass-throughs for pull-parser handling of response XML. Every method hands its arguments
 * unchanged to the XmlUtil method of the same name and returns that method's result or exception,
 * so parsing code gets the same behaviour from either class. Callers either start from a response
 * string or keep walking a parser they already hold.
 */
package epic.mychart.android.library.utilities;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Collection;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.ItemList;

/**
 * Parsing of web service responses; see {@link XmlUtil}.
 */
public final class ResponseParser {

    private ResponseParser() {
    }

    public static XmlPullParser createPullParser(String xml) throws XmlPullParserException {
        return XmlUtil.createPullParser(xml);
    }

    public static String getLocalName(XmlPullParser parser) {
        return XmlUtil.getLocalName(parser);
    }

    public static boolean isInsideElement(XmlPullParser parser, int eventType, String elementName) {
        return XmlUtil.isInsideElement(parser, eventType, elementName);
    }

    public static int collectStrings(XmlPullParser parser, int eventType, Collection<String> strings, String elementName) throws XmlPullParserException, IOException {
        return XmlUtil.collectStrings(parser, eventType, strings, elementName);
    }

    /**
     * Starts from the raw XML string. Use parseCustomObjectListFromParser instead when a parser is
     * already part way through the document; that form takes separate item and container element
     * names.
     */
    public static <T extends XmlParsable> ItemList<T> parseCustomObjectList(String xml, String elementName, Class<T> valueClass) {
        return XmlUtil.parseCustomObjectList(xml, elementName, valueClass);
    }

    public static <T extends XmlParsable> ItemList<T> parseCustomObjectListFromParser(XmlPullParser parser, String itemElement, String containerElement, Class<T> valueClass) throws XmlPullParserException, IOException {
        return XmlUtil.parseCustomObjectListFromParser(parser, itemElement, containerElement, valueClass);
    }
}
