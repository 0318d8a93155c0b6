package epic.mychart.android.library.custominterfaces;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * An object that reads itself from an XML element of a web service response.
 */
public interface XmlParsable {

    /**
     * Reads the object from the parser, which is positioned on (or just inside) the element.
     *
     * @param parser the parser to read from
     * @param elementName the name of the element that ends the object
     */
    void parseFromXml(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException;
}
