/*
 * Holds a scheduling resource as three Category values for provider, department and center, and
 * converts them to and from XML and Android parcels. appendToXml writes a Resource element with
 * one child per category. parseFromXml reads those same child names back. The parcel writer and
 * reader both use a fixed provider, department, center order.
 */
package epic.mychart.android.library.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Resource implements IParcelable {
    private final Category provider;
    private final Category department;
    private final Category center;

    /**
     * Starts all three as empty Categories, so the getters and appendToXml always have objects to
     * work on.
     */
    public Resource() {
        this.provider = new Category();
        this.department = new Category();
        this.center = new Category();
    }

    public Category getDepartment(){
        return this.department;
    }

    public Category getProvider(){
        return this.provider;
    }

    /**
     * Writes the children in provider, department, center order, each through its own Category
     * with an ID attribute name.
     */
    public void appendToXml(StringBuilder sb) {
        sb.append(XmlUtil.openTag("Resource"));
        this.provider.writeXml("Provider", "ID", sb, false);
        this.department.writeXml("Department", "ID", sb, false);
        this.center.writeXml("Center",  "ID", sb,false);
        sb.append(XmlUtil.closingTag("Resource"));
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String matchingElement) throws XmlPullParserException, IOException {
        // Loops until the parser leaves the matching element. Start tags with any other name are
        // ignored, and a child that never appears leaves its Category as constructed.
        for (int eventType = parser.next(); XmlUtil.isInsideElement(parser, eventType, matchingElement); eventType = parser.next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String elementName = XmlUtil.getLocalName(parser);
                    if (elementName.equals("Provider")){
                        this.provider.parseFromXml(parser, "Provider");
                    } else if(elementName.equals("Department")){
                        this.department.parseFromXml(parser, "Department");
                    } else if(elementName.equals("Center")){
                        this.center.parseFromXml(parser, "Center");
                    }
            }
        }
    }

    /**
     * Rebuilds a Resource through the Parcel constructor, so that constructor's read order must
     * match writeToParcel.
     */
    public static final Parcelable.Creator<Resource> CREATOR = new Parcelable.Creator<Resource>() {
        @Override
        public Resource createFromParcel(Parcel in) {
            return new Resource(in);
        }

        @Override
        public Resource[] newArray(int size) {
            return new Resource[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.provider, flags);
        dest.writeParcelable(this.department, flags);
        dest.writeParcelable(this.center, flags);
    }

    /**
     * Reads in the provider, department, center order that writeToParcel wrote. Category's class
     * loader is passed so the Category parcelables can be instantiated.
     */
    public Resource(Parcel in) {
        ClassLoader classLoader = Category.class.getClassLoader();
        this.provider = in.readParcelable(classLoader);
        this.department = in.readParcelable(classLoader);
        this.center = in.readParcelable(classLoader);
    }
}
