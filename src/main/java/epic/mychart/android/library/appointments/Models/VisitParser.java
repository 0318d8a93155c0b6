/*
 * Builds an EVisit from the child elements of startTag in a single static pass that keeps no state
 * between calls. Text elements become the reason fields, and the flag elements are read as
 * booleans.
 */
package epic.mychart.android.library.appointments.Models;

import com.brivitra.patientengagement.todo.models.EVisit;

import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VisitParser {

    public static EVisit parseEVisit(XmlPullParser mParser, String startTag) throws XmlPullParserException, IOException{
        EVisit Visit = new EVisit();
        // Stops once the parser leaves startTag. Unrecognized child tags are passed over.
        for (int type = mParser.next(); XmlUtil.isInsideElement(mParser, type, startTag); type = mParser.next()) {
            if (type == XmlPullParser.START_TAG) {
                String tagName = XmlUtil.getLocalName(mParser).toLowerCase(Locale.US);
                if (tagName.equals("reasonforvisit")) {
                    Visit.setReasonForVisit(mParser.nextText());
                } else if (tagName.equals("reasonforvisitid")) {
                    Visit.setReasonForVisitId(mParser.nextText());
                } else if (tagName.equals("hasresponsibleprovider")) {
                    // Boolean.valueOf yields true only for "true" ignoring case. Any other text,
                    // such as "1", becomes false.
                    Visit.setHasResponsibleProvider(Boolean.valueOf(mParser.nextText()));
                } else if (tagName.equals("hasunreadresponse")) {
                    Visit.setHasUnreadResponse(Boolean.valueOf(mParser.nextText()));
                } else if (tagName.equals("hasanyresponse")) {
                    Visit.setHasAnyResponse(Boolean.valueOf(mParser.nextText()));
                } else if (tagName.equals("hasdeletedresponse")) {
                    Visit.setHasDeletedResponse(Boolean.valueOf(mParser.nextText()));
                } else if (tagName.equals("isproviderinitiated")) {
                    Visit.setIsProviderInitiated(Boolean.valueOf(mParser.nextText()));
                }
            }
        }
        return Visit;
    }
}
