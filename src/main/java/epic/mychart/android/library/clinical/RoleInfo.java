/*
 * Holds three Category values for a provider's role with a patient (role, specialty and
 * relationship), filled from XML or from the two-argument constructor and moved between components
 * as a Parcelable. parseFromXml hands each matching child element to a fresh Category's own
 * parser. writeToParcel and the private Parcel constructor keep the order role, specialty,
 * relationship.
 */
package epic.mychart.android.library.clinical;

import android.os.Parcel;
import android.os.Parcelable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Locale;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.XmlUtil;

/**
 * A role a provider has for a patient: the role itself, the provider's specialty in it and the
 * relationship to the patient (relationship 1 is the primary care provider).
 */
public class RoleInfo implements IParcelable {

    /**
     * Any of the three may be null: parsing sets only the elements present, and the two-argument
     * constructor leaves the relationship unset.
     */
    private Category mRole;
    private Category mSpecialty;
    private Category mRelationship;

    public RoleInfo() {
    }

    /**
     * Mind the argument order here: specialty first, then role.
     */
    public RoleInfo(Category specialty, Category role) {
        mSpecialty = specialty;
        mRole = role;
    }

    private RoleInfo(Parcel in) {
        // Category's class loader lets the parcel recreate the Category objects; entries written
        // as null by writeParcelable come back as null.
        mRole = in.readParcelable(Category.class.getClassLoader());
        mSpecialty = in.readParcelable(Category.class.getClassLoader());
        mRelationship = in.readParcelable(Category.class.getClassLoader());
    }

    public static final Parcelable.Creator<RoleInfo> CREATOR = new Parcelable.Creator<RoleInfo>() {
        @Override
        public RoleInfo createFromParcel(Parcel in) {
            return new RoleInfo(in);
        }

        @Override
        public RoleInfo[] newArray(int size) {
            return new RoleInfo[size];
        }
    };

    public Category getRole() {
        return mRole;
    }

    public Category getSpecialty() {
        return mSpecialty;
    }

    public Category getRelationship() {
        return mRelationship;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                String name = XmlUtil.getLocalName(parser);
                switch (name.toLowerCase(Locale.US)) {
                    case "role":
                        // A new Category is made for each element, so a repeated role element
                        // replaces the earlier value.
                        mRole = new Category();
                        mRole.parseFromXml(parser, name);
                        break;
                    case "specialty":
                        mSpecialty = new Category();
                        mSpecialty.parseFromXml(parser, name);
                        break;
                    case "relationship":
                        mRelationship = new Category();
                        mRelationship.parseFromXml(parser, name);
                        break;
                    default:
                        break;
                }
            }
            event = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor.
        dest.writeParcelable(mRole, flags);
        dest.writeParcelable(mSpecialty, flags);
        dest.writeParcelable(mRelationship, flags);
    }
}
