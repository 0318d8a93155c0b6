package epic.mychart.android.library.utilities;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.ParcelableItemList;
import epic.mychart.android.library.general.CustomStrings;

/**
 * Reading and writing of the XML that the legacy web services exchange.
 */
public final class XmlUtil {

    private static final String NIL_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String METADATA_ELEMENT = "Metadata";
    private static final String ADDITIONAL_RESPONSES_ELEMENT = "AdditionalResponses";

    private XmlUtil() {
    }

    //region Parser helpers

    public static XmlPullParser createPullParser(String xml) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml == null ? "" : xml));
        return parser;
    }

    public static XmlPullParser createParser(String xml) throws XmlPullParserException {
        return createPullParser(xml);
    }

    /**
     * @return the element name of the current tag without any namespace prefix, or "" if there is none
     */
    public static String getLocalName(XmlPullParser parser) {
        String name = parser.getName();
        if (name == null) {
            return "";
        }
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    public static String getTagName(XmlPullParser parser) {
        return getLocalName(parser);
    }

    public static String getElementName(XmlPullParser parser) {
        return getLocalName(parser);
    }

    /**
     * @return true while the event is not the end of the named element or of the document
     */
    public static boolean isInsideElement(XmlPullParser parser, int eventType, String elementName) {
        if (eventType == XmlPullParser.END_DOCUMENT) {
            return false;
        }
        return !(eventType == XmlPullParser.END_TAG && getLocalName(parser).equalsIgnoreCase(elementName));
    }

    public static boolean isWithinElement(XmlPullParser parser, int eventType, String elementName) {
        return isInsideElement(parser, eventType, elementName);
    }

    public static boolean hasMoreChildren(XmlPullParser parser, int eventType, String elementName) {
        return isInsideElement(parser, eventType, elementName);
    }

    public static boolean shouldContinue(XmlPullParser parser, int eventType, String elementName) {
        return isInsideElement(parser, eventType, elementName);
    }

    public static boolean shouldContinueParsing(XmlPullParser parser, int eventType, String elementName) {
        return isInsideElement(parser, eventType, elementName);
    }

    /**
     * @return true when the current start tag is marked nil or has no content
     */
    public static boolean isNilOrEmpty(XmlPullParser parser) throws XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            return true;
        }
        String nil = parser.getAttributeValue(NIL_NAMESPACE, "nil");
        if (nil == null) {
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                String name = parser.getAttributeName(i);
                if ("nil".equals(name) || name.endsWith(":nil")) {
                    nil = parser.getAttributeValue(i);
                }
            }
        }
        if ("true".equalsIgnoreCase(nil)) {
            return true;
        }
        try {
            return parser.isEmptyElementTag();
        } catch (XmlPullParserException e) {
            return false;
        }
    }

    private static void skipToEnd(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        int event = parser.getEventType();
        if (event == XmlPullParser.START_TAG && getLocalName(parser).equalsIgnoreCase(elementName)) {
            event = parser.next();
        }
        while (isInsideElement(parser, event, elementName)) {
            event = parser.next();
        }
    }

    /**
     * Reads the text of each child element of the named element into the collection.
     *
     * @return the event type the parser stopped on (the end of the element)
     */
    public static int readStringCollection(XmlPullParser parser, int eventType, Collection<String> strings, String elementName) throws XmlPullParserException, IOException {
        int event = eventType;
        if (event == XmlPullParser.START_TAG && getLocalName(parser).equalsIgnoreCase(elementName)) {
            if (isNilOrEmpty(parser)) {
                return parser.next();
            }
            event = parser.next();
        }
        while (isInsideElement(parser, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                strings.add(parser.nextText());
            }
            event = parser.next();
        }
        return event;
    }

    public static int collectStrings(XmlPullParser parser, int eventType, Collection<String> strings, String elementName) throws XmlPullParserException, IOException {
        return readStringCollection(parser, eventType, strings, elementName);
    }

    public static int parseStringList(XmlPullParser parser, int eventType, Collection<String> strings, String elementName) throws XmlPullParserException, IOException {
        return readStringCollection(parser, eventType, strings, elementName);
    }

    /**
     * Reads the named element into a map. A child with key and value elements is one entry; a
     * child with only text is an entry named for the child.
     */
    public static Map<String, String> parseStringMap(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        HashMap<String, String> map = new HashMap<>();
        int event = parser.getEventType();
        if (event == XmlPullParser.START_TAG && getLocalName(parser).equalsIgnoreCase(elementName)) {
            event = parser.next();
        }
        while (isInsideElement(parser, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                String childName = getLocalName(parser);
                String key = null;
                String value = null;
                String text = null;
                int inner = parser.next();
                while (isInsideElement(parser, inner, childName)) {
                    if (inner == XmlPullParser.START_TAG) {
                        String innerName = getLocalName(parser);
                        if (innerName.equalsIgnoreCase("key")) {
                            key = parser.nextText();
                        } else if (innerName.equalsIgnoreCase("value")) {
                            value = parser.nextText();
                        } else {
                            skipToEnd(parser, innerName);
                        }
                    } else if (inner == XmlPullParser.TEXT) {
                        text = parser.getText();
                    }
                    inner = parser.next();
                }
                if (key != null) {
                    map.put(key, value);
                } else {
                    map.put(childName, text);
                }
            }
            event = parser.next();
        }
        return map;
    }

    /**
     * Reads the named element of the parser into the map; each entry is a key element followed by
     * a value element.
     */
    public static void fillMap(String elementName, String keyElement, String valueElement, XmlPullParser parser, Map<String, String> map) throws XmlPullParserException, IOException {
        int event = parser.getEventType();
        if (event == XmlPullParser.START_TAG && getLocalName(parser).equalsIgnoreCase(elementName)) {
            event = parser.next();
        }
        String key = null;
        while (isInsideElement(parser, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                String name = getLocalName(parser);
                if (name.equalsIgnoreCase(keyElement)) {
                    key = parser.nextText();
                } else if (name.equalsIgnoreCase(valueElement)) {
                    String value = parser.nextText();
                    if (key != null) {
                        map.put(key, value);
                        key = null;
                    }
                }
            }
            event = parser.next();
        }
    }

    /**
     * Reads a dictionary (key and value elements, in turn, inside the dictionary element) from the
     * XML text into the custom strings.
     */
    public static void parseDictionary(String dictElement, String keyElement, String valueElement, String xml, CustomStrings strings) {
        try {
            XmlPullParser parser = createPullParser(xml);
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && getLocalName(parser).equalsIgnoreCase(dictElement)) {
                    HashMap<String, String> map = new HashMap<>();
                    fillMap(dictElement, keyElement, valueElement, parser, map);
                    strings.putAll(map);
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // A malformed dictionary leaves the strings that were read so far.
        }
    }

    /**
     * @return the text of the first element of the given name in the XML, or "" if it has none
     */
    public static String getElementText(String xml, String elementName) {
        try {
            XmlPullParser parser = createPullParser(xml);
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && getLocalName(parser).equalsIgnoreCase(elementName)) {
                    return parser.nextText();
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            return "";
        }
        return "";
    }

    public static String getElementValue(String xml, String elementName) {
        return getElementText(xml, elementName);
    }
    //endregion

    //region Objects and lists

    private static <T> T newInstance(Class<T> valueClass) {
        try {
            return valueClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + valueClass.getName(), e);
        }
    }

    /**
     * Parses the first element of the given name in the XML into a new object.
     *
     * @return the object, or null if the element is missing or the XML cannot be read
     */
    public static <T extends XmlParsable> T parseSingleObject(String xml, String elementName, Class<T> valueClass) {
        try {
            XmlPullParser parser = createPullParser(xml);
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && getLocalName(parser).equalsIgnoreCase(elementName)) {
                    T value = newInstance(valueClass);
                    value.parseFromXml(parser, getLocalName(parser));
                    return value;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            return null;
        }
        return null;
    }

    public static <T extends XmlParsable> T parseObject(String xml, String elementName, Class<T> valueClass) {
        return parseSingleObject(xml, elementName, valueClass);
    }

    /**
     * Parses every element of the given name in the XML into a list. Leaf elements of the root go
     * into the list's properties, children of a Metadata element into its metadata and children of
     * an AdditionalResponses element into its additional responses.
     */
    public static <T extends XmlParsable> ItemList<T> parseCustomObjectList(String xml, String elementName, Class<T> valueClass) {
        ItemList<T> list = new ItemList<>();
        try {
            XmlPullParser parser = createPullParser(xml);
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = getLocalName(parser);
                    if (name.equalsIgnoreCase(elementName)) {
                        T value = newInstance(valueClass);
                        value.parseFromXml(parser, name);
                        list.add(value);
                    } else if (name.equalsIgnoreCase(METADATA_ELEMENT)) {
                        HashMap<String, String> metadata = new HashMap<>(parseStringMap(parser, name));
                        list.setMetadata(metadata);
                    } else if (name.equalsIgnoreCase(ADDITIONAL_RESPONSES_ELEMENT)) {
                        list.getAdditionalResponses().putAll(parseStringMap(parser, name));
                    } else if (parser.getDepth() == 2) {
                        event = readLeafText(parser, name, list.getProperties());
                        continue;
                    }
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            return list;
        }
        return list;
    }

    /**
     * Puts a leaf element's text into the properties; the items inside an element that is no leaf
     * are left for the caller to read.
     *
     * @return the event the parser stands on
     */
    private static int readLeafText(XmlPullParser parser, String name, Map<String, String> properties) throws XmlPullParserException, IOException {
        int event = parser.next();
        if (event == XmlPullParser.TEXT) {
            String text = parser.getText();
            event = parser.next();
            if (event == XmlPullParser.END_TAG) {
                properties.put(name, text);
            }
        } else if (event == XmlPullParser.END_TAG) {
            properties.put(name, "");
        }
        return event;
    }

    /**
     * Parses the items of the given name inside the container element the parser is on.
     */
    public static <T extends XmlParsable> ItemList<T> parseCustomObjectListFromParser(XmlPullParser parser, String itemElement, String containerElement, Class<T> valueClass) throws XmlPullParserException, IOException {
        ItemList<T> list = new ItemList<>();
        fillList(parser, itemElement, containerElement, valueClass, list);
        return list;
    }

    public static <T extends XmlParsable> ItemList<T> parseList(XmlPullParser parser, String itemElement, String containerElement, Class<T> valueClass) throws XmlPullParserException, IOException {
        return parseCustomObjectListFromParser(parser, itemElement, containerElement, valueClass);
    }

    public static <T extends IParcelable> ParcelableItemList<T> parseParcelableList(XmlPullParser parser, String itemElement, String containerElement, Class<T> valueClass) throws XmlPullParserException, IOException {
        ParcelableItemList<T> list = new ParcelableItemList<>();
        fillList(parser, itemElement, containerElement, valueClass, list);
        return list;
    }

    private static <T extends XmlParsable> void fillList(XmlPullParser parser, String itemElement, String containerElement, Class<T> valueClass, ItemList<T> list) throws XmlPullParserException, IOException {
        int event = parser.getEventType();
        if (event == XmlPullParser.START_TAG && getLocalName(parser).equalsIgnoreCase(containerElement)) {
            if (isNilOrEmpty(parser)) {
                parser.next();
                return;
            }
            event = parser.next();
        }
        while (isInsideElement(parser, event, containerElement)) {
            if (event == XmlPullParser.START_TAG && getLocalName(parser).equalsIgnoreCase(itemElement)) {
                T value = newInstance(valueClass);
                value.parseFromXml(parser, getLocalName(parser));
                list.add(value);
            }
            event = parser.next();
        }
    }
    //endregion

    //region Writing

    /**
     * @return the XML namespace URN of the web services of the given version
     */
    public static String getNamespaceUrn(CustomAsyncTask.Namespace namespace) {
        return "urn:Epic-com:MyChartMobile." + namespace.getYear() + ".Services";
    }

    public static String openTag(String name) {
        return "<" + name + ">";
    }

    public static String openTagWithNamespace(String name, CustomAsyncTask.Namespace namespace) {
        return "<" + name + " xmlns=\"" + getNamespaceUrn(namespace) + "\" xmlns:i=\"" + NIL_NAMESPACE + "\">";
    }

    public static String closingTag(String name) {
        return "</" + name + ">";
    }

    public static String closeTag(String name) {
        return closingTag(name);
    }

    /**
     * @return the element with the given text, which is written as it is
     */
    public static String createElement(String name, String value) {
        if (value == null) {
            return "<" + name + " i:nil=\"true\"/>";
        }
        return openTag(name) + value + closingTag(name);
    }

    /**
     * @return the element with the given value, escaped
     */
    public static String element(String name, String value) {
        return createElement(name, value == null ? null : escape(value, false));
    }

    /**
     * Escapes the XML special characters of the value.
     *
     * @param escapeQuotes true to escape quotes as well, for attribute values
     */
    public static String escape(String value, boolean escapeQuotes) {
        if (value == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    builder.append("&amp;");
                    break;
                case '<':
                    builder.append("&lt;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                case '"':
                    builder.append(escapeQuotes ? "&quot;" : "\"");
                    break;
                case '\'':
                    builder.append(escapeQuotes ? "&apos;" : "'");
                    break;
                default:
                    builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Converts between XML entities and the characters they stand for.
     *
     * @param decode true to turn entities into characters, false to turn characters into entities
     */
    public static String convertXmlEntities(String value, boolean decode) {
        if (value == null) {
            return null;
        }
        if (!decode) {
            return escape(value, true);
        }
        return StringUtil.unescapeText(value);
    }
    //endregion

}
