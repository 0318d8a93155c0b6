/*
 * Walks XML events up to the given end tag and, at each Allergies element, replaces the held list
 * with the Allergy objects parsed from its Allergy children; the getter returns that same list
 * instance.
 */
package epic.mychart.android.library.healthsummary;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AllergyXmlParser implements XmlParsable {

    private ArrayList<Allergy> allergies;

    public AllergyXmlParser(){
        super();
        this.allergies = new ArrayList<>();
    }

    public ArrayList<Allergy> getAllergies() {
        return this.allergies;
    }

    @Override
    public void parseFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int eventType = xpp.next();

        while(XmlUtil.isInsideElement(xpp, eventType, endTag)) {
            // The tag match ignores case, and clearing first means a later Allergies element
            // replaces the earlier one's items rather than adding to them.
            if (eventType == XmlPullParser.START_TAG && XmlUtil.getLocalName(xpp).equalsIgnoreCase("allergies")) {
                allergies.clear();
                allergies.addAll(XmlUtil.parseCustomObjectListFromParser(xpp,
                        "Allergy",
                        "Allergies",
                        Allergy.class).getItems());
            }

            eventType = xpp.next();
        }
    }
}
