/*
 * Parses a scheduling response element into three lists: centers as Category items, scheduling
 * departments as Department items and scheduling providers as Provider items. Each list is read by
 * XmlUtil from its wrapper and item tags. The CanSchedule and Error texts are read and passed to
 * private setters. Each getter returns null before parseFromXml runs and a non-null list
 * afterwards, empty when its element was absent.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SchedulingResponseParser implements XmlParsable
{
    private ItemList<Category> centers;
    private ItemList<Department> schedulingDepartments;
    private ItemList<Provider> schedulingProviders;

    private void setCanSchedule(String canSchedule)
    {
        boolean value = Boolean.parseBoolean(canSchedule);
    }

    private void setError(String error)
    {
        try {
            // Long.parseLong throws NumberFormatException on empty or non-numeric text. The catch
            // keeps that from ending the parse.
            long errorValue = Long.parseLong(error);
        } catch (Exception e) {
        }

    }

    public ItemList<Category> getCenters()
    {
        return centers;
    }

    public ItemList<Department> getSchedulingDepartments()
    {
        return schedulingDepartments;
    }

    public ItemList<Provider> getSchedulingProviders()
    {
        return schedulingProviders;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String wrapperTag)
            throws XmlPullParserException, IOException
    {
        int event = parser.next();

        // The wrapper indicates the end of the parse.
        while (XmlUtil.isInsideElement(parser, event, wrapperTag)) {
            // Only start tags are checked. Text, end tags and children with other names fall
            // through to next().
            if (event == XmlPullParser.START_TAG) {
                String tag = XmlUtil.getLocalName(parser);
                if (tag.equals("CanSchedule")) {
                    String canSchedule = parser.nextText();
                    setCanSchedule(canSchedule);
                } else if (tag.equals("Centers")) {
                    // A repeated Centers element replaces the earlier list rather than adding to
                    // it. The department and provider lists behave the same way.
                    centers = XmlUtil.parseCustomObjectListFromParser(
                            parser, "Center", "Centers", Category.class);
                } else if (tag.equals("Error")) {
                    String error = parser.nextText();
                    setError(error);
                } else if (tag.equals("SchedulingDepartments")) {
                    // SchedulingDepartment items inside SchedulingDepartments are read as
                    // Department objects, so they share that model with other screens.
                    schedulingDepartments = XmlUtil.parseCustomObjectListFromParser(
                            parser, "SchedulingDepartment", "SchedulingDepartments", Department.class);
                } else if (tag.equals("SchedulingProviders")) {
                    // SchedulingProvider items are read as Provider objects, the type that
                    // ProviderListAdapter displays.
                    schedulingProviders = XmlUtil.parseCustomObjectListFromParser(
                            parser, "SchedulingProvider", "SchedulingProviders", Provider.class);
                }
            }

            event = parser.next();
        }

        // If evaluating centers, make empty list if none parsed yet.
        if (centers == null) {
            // Callers such as list adapters can then use the result without a null check.
            centers = new ItemList<>(0);
        }

        // If evaluating departments, make empty list if none parsed yet.
        if (schedulingDepartments == null) {
            schedulingDepartments = new ItemList<>(0);
        }

        // If evaluating providers, make an empty list if none parsed yet.
        if (schedulingProviders == null) {
            schedulingProviders = new ItemList<>(0);
        }
    }
}
