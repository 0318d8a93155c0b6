/*
 * Parsed answer of the check of a chosen time before it is booked. parseFromXml walks the
 * element's children once, storing simple values itself and handing nested elements to other
 * parsers: DepartmentProviders to XmlUtil's list parser, VisitType to Category, and Warnings to
 * XmlUtil.collectStrings. The getters return the live lists and the live visitType object.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The check of a chosen time before it is scheduled: the visit type, date and time, the provider and
 * department, instructions, warnings to show and whether a comment must be given.
 */
public class SlotReviewInfo implements XmlParsable {

    /**
     * Stays false unless a CommentRequired element says true.
     */
    private boolean commentRequired;
    private Date date;
    /**
     * Date and Time arrive as separate elements, each parsed on its own by DateUtil.parseDate.
     */
    private Date time;
    private String errorCode;
    private String instructions;
    /**
     * The lists are final and only appended to, so parsing twice into the same object accumulates
     * entries.
     */
    private final List<DepartmentProviderParser> departmentProviders = new ArrayList<>();
    /**
     * Created up front so getVisitType never returns null, even when no VisitType element arrives.
     */
    private final Category visitType = new Category();
    private final List<String> warnings = new ArrayList<>();

    public boolean isCommentRequired() {
        return commentRequired;
    }

    public Date getDate() {
        return date;
    }

    public Date getTime() {
        return time;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getInstructions() {
        return instructions;
    }

    public List<DepartmentProviderParser> getDepartmentProviders() {
        return departmentProviders;
    }

    public Category getVisitType() {
        return visitType;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        // Starts after the element's start tag and stops when isInsideElement reports the end of
        // elementName; tags not listed below are passed over.
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = XmlUtil.getLocalName(parser);
                if (tag.equalsIgnoreCase("CommentRequired")) {
                    // Trimming lets padded text count; parseBoolean then gives true only for
                    // "true" in any case, and false for anything else.
                    commentRequired = Boolean.parseBoolean(parser.nextText().trim());
                } else if (tag.equalsIgnoreCase("Date")) {
                    date = DateUtil.parseDate(parser.nextText());
                } else if (tag.equalsIgnoreCase("Time")) {
                    time = DateUtil.parseDate(parser.nextText());
                } else if (tag.equalsIgnoreCase("ErrorCode")) {
                    errorCode = parser.nextText();
                } else if (tag.equalsIgnoreCase("Instructions")) {
                    instructions = parser.nextText();
                } else if (tag.equalsIgnoreCase("DepartmentProviders")) {
                    // Reads DepartmentProvider elements until the closing DepartmentProviders tag
                    // and appends them to the existing list.
                    departmentProviders.addAll(XmlUtil.parseCustomObjectListFromParser(parser, "DepartmentProvider", "DepartmentProviders", DepartmentProviderParser.class).getItems());
                } else if (tag.equalsIgnoreCase("VisitType")) {
                    // Category reads from the current position up to VisitType's end tag, so this
                    // loop continues after the element.
                    visitType.parseFromXml(parser, "VisitType");
                } else if (tag.equalsIgnoreCase("Warnings")) {
                    // Given the current event, collectStrings appends each warning text into the
                    // warnings list.
                    XmlUtil.collectStrings(parser, event, warnings, "Warnings");
                }
            }
            event = parser.next();
        }
    }
}
