/*
 * Parses a list of coverage entries from XML, handing the Coverages element to XmlUtil, which
 * builds one CoverageEntry per Coverage child.
 */
package epic.mychart.android.library.insurance;

import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CoverageList implements XmlParsable {
    private ItemList<CoverageEntry> coverages;

    /**
     * Valid only after parseFromXml has met a Coverages element, since that is the only place
     * coverages is assigned.
     */
    public List<CoverageEntry> getCoverages() {
        return coverages.getItems();
    }

    @Override
    public void parseFromXml(XmlPullParser xpp, String namespace) throws XmlPullParserException, IOException {
        int eventType;
        do {
            eventType = xpp.next();

            if (eventType == XmlPullParser.START_TAG) {
                String name = XmlUtil.getLocalName(xpp);
                // Other elements at this level are skipped.
                if (name.equals("Coverages")) {
                    coverages = XmlUtil.parseCustomObjectListFromParser(xpp, "Coverage", "Coverages", CoverageEntry.class);
                }
            }
        } while (XmlUtil.isInsideElement(xpp, eventType, namespace));
    }
}
