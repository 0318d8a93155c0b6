/*
 * Walks XML events up to the given end tag and fills its list with HealthIssue objects parsed from
 * the CurrentHealthIssue children of each CurrentHealthIssues element; the list stays empty if
 * that element never appears.
 */
package epic.mychart.android.library.healthsummary;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HealthIssueXmlParser implements XmlParsable {

    private ArrayList<HealthIssue> healthIssues;

    public HealthIssueXmlParser(){
        super();
        healthIssues = new ArrayList<>();
    }

    public ArrayList<HealthIssue> getHealthIssues() {
        return this.healthIssues;
    }

    @Override
    public void parseFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int eventType = xpp.next();

        while(XmlUtil.isInsideElement(xpp, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG && XmlUtil.getLocalName(xpp).equalsIgnoreCase("currenthealthissues")) {
                // The match ignores case, and clearing first keeps only the last
                // CurrentHealthIssues element's items; the getter returns this same list instance.
                healthIssues.clear();
                healthIssues.addAll(XmlUtil.parseCustomObjectListFromParser(xpp,
                        "CurrentHealthIssue",
                        "CurrentHealthIssues",
                        HealthIssue.class).getItems());
            }

            eventType = xpp.next();
        }
    }
}
