package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a past order item
 */
public class Order implements IParcelable {
    private String objectId;
    private String name;
    private String codeType;
    private String procedureCode;
    private String type;

    public Order() {}

    /**
     * Set the code type
     * @param codeType codeType
     */
    public void setCodeType(String codeType) {
        this.codeType = codeType;
    }

    /**
     * Set the object id
     * @param objectId id
     */
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * Set name
     * @param name name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * set procedure code
     * @param procedureCode code
     */
    public void setProcedureCode(String procedureCode) {
        this.procedureCode = procedureCode;
    }

    /**
     * set type
     * @param type type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Function to parse from the XmlPullParser for an order object
     * @param parser XmlPullParser
     * @param tag XML tag name
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void parseFromXml(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        // Element names are matched case-insensitively. Unknown children are skipped until the
        // closing tag.
        int eventType = parser.next();
        while (XmlUtil.isInsideElement(parser, eventType, tag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = XmlUtil.getLocalName(parser);
                if (name.equalsIgnoreCase("Name")) {
                    setName(parser.nextText());
                } else if (name.equalsIgnoreCase("ObjectID")) {
                    setObjectId(parser.nextText());
                } else if (name.equalsIgnoreCase("CodeType")) {
                    setCodeType(parser.nextText());
                } else if (name.equalsIgnoreCase("ProcedureCode")) {
                    setProcedureCode(parser.nextText());
                } else if (name.equalsIgnoreCase("Type")) {
                    setType(parser.nextText());
                }
            }
            eventType = parser.next();
        }
    }


     ///////////////// Implementation of Parcelable /////////////////


    /**
     * Describes the contents of this object, according to the Parcelable interface.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flattens this object into a Parcel, according to the Parcelable interface.
     *
     * @param dest  The destination Parcel into which this object is flattened.
     * @param flags The style via which the object will be flattened; for now the value should be zero.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(objectId);
        dest.writeString(codeType);
        dest.writeString(procedureCode);
        dest.writeString(type);
    }

    /**
     * The Parcelable Creator for this class, according to the Parcelable interface.
     */
    public static final Creator<Order> CREATOR =
            new Creator<Order>() {
                @Override
                public Order createFromParcel(Parcel source) {
                    return new Order(source);
                }

                @Override
                public Order[] newArray(int size) {
                    return new Order[size];
                }
            };

    /**
     * Creates an Order from a Parcel.
     *
     * @param source The Parcel.
     */
    public Order(Parcel source) {
        name = source.readString();
        objectId = source.readString();
        codeType = source.readString();
        procedureCode = source.readString();
        type = source.readString();
    }
}
