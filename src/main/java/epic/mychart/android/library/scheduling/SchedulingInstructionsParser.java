/*
 * Walks a scheduling-instructions element. The text of each ID and SchedulingInstructions child is
 * passed to its own private handler. The class holds no fields and exposes only parseFromXml.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SchedulingInstructionsParser implements XmlParsable
{
    @Override
    public void parseFromXml(XmlPullParser parser, String wrapperTag)
            throws XmlPullParserException, IOException
    {
        int event = parser.next();

        // The wrapper indicates the end of the parse.
        while (XmlUtil.isInsideElement(parser, event, wrapperTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = XmlUtil.getLocalName(parser);
                if (tag.equals("ID")) {
                    // nextText returns the element's text and leaves the parser on that element's
                    // end tag, so the next() at the bottom of the loop moves past this child.
                    String id = parser.nextText();
                    parseId(id);
                } else if (tag.equals("SchedulingInstructions")) {
                    String instructions = parser.nextText();
                    parseInstructions(instructions);
                }
            }

            event = parser.next();
        }
    }

    private void parseInstructions(String instructions)
    {

    }

    private void parseId(String id)
    {
    }

}
