/*
 * Fills one Department and one Provider from the Department and Provider start tags found inside
 * the wrapper element. The getters return those same instances, so their contents reflect the data
 * only after parseFromXml has run.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DepartmentProviderParser implements XmlParsable
{
    /**
     * Both objects are created once with the parser and filled in place. A second Department or
     * Provider tag is parsed into the same object again.
     */
    private final Department department = new Department();
    private final Provider provider = new Provider();

    public Department getDepartment()
    {
        return department;
    }

    public Provider getProvider()
    {
        return provider;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String wrapperTag)
            throws XmlPullParserException, IOException
    {
        int event = parser.next();

        // The wrapper indicates the end of the parse.
        while (XmlUtil.isInsideElement(parser, event, wrapperTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = XmlUtil.getLocalName(parser);
                if (tag.equals("Department")) {
                    // Passing the tag name lets the child parser find this element's end, just as
                    // this loop uses wrapperTag to find its own.
                    department.parseFromXml(parser, "Department");
                } else if (tag.equals("Provider")) {
                    provider.parseFromXml(parser, "Provider");
                }
            }

            event = parser.next();
        }
    }
}
