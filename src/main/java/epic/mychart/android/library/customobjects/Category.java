package epic.mychart.android.library.customobjects;

import android.os.Parcel;
import android.os.Parcelable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.SchedulableItem;
import epic.mychart.android.library.utilities.XmlUtil;

/**
 * A coded value from the server: an ID (or number), its display name and, where the server gives
 * one, an abbreviation.
 */
public class Category implements IParcelable, SchedulableItem {

    private String mId = "";
    private String mName = "";
    private String mAbbreviation = "";

    public Category() {
    }

    public Category(String id, String name) {
        mId = id == null ? "" : id;
        mName = name == null ? "" : name;
    }

    protected Category(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mAbbreviation = in.readString();
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id == null ? "" : id;
    }

    /**
     * @return the code of the value, which is its ID
     */
    public String getCode() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name == null ? "" : name;
    }

    /**
     * @return the value to show: the name, or the abbreviation when there is no name
     */
    public String getValue() {
        return mName.length() > 0 ? mName : mAbbreviation;
    }

    public String getAbbreviation() {
        return mAbbreviation;
    }

    /**
     * Reads the ID (ID or Number), name (Name or Title) and abbreviation from the element.
     */
    @Override
    public void parseFromXml(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                String name = XmlUtil.getLocalName(parser).toLowerCase(java.util.Locale.US);
                switch (name) {
                    case "id":
                    case "number":
                        setId(parser.nextText());
                        break;
                    case "name":
                    case "title":
                        setName(parser.nextText());
                        break;
                    case "abbreviation":
                        mAbbreviation = parser.nextText();
                        break;
                    default:
                        break;
                }
            }
            event = parser.next();
        }
    }

    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        parseFromXml(parser, elementName);
    }

    /**
     * Writes the category as an element holding its ID under the given name.
     *
     * @param includeName true to write the name as well
     */
    public void writeXml(String elementName, String idElementName, StringBuilder builder, boolean includeName) {
        builder.append(XmlUtil.openTag(elementName));
        builder.append(XmlUtil.element(idElementName, mId));
        if (includeName) {
            builder.append(XmlUtil.element("Name", mName));
        }
        builder.append(XmlUtil.closingTag(elementName));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mAbbreviation);
    }

    /**
     * Only the ID is compared, as a saved category keeps only its ID.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass() && mId.equals(((Category) o).mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @Override
    public String toString() {
        return getValue();
    }
}
