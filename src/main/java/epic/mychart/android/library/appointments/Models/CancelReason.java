package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A cancellation reason with a display name and an object id. parseFromXml reads the Name and
 * ObjectID children of the given element. writeToParcel and the Parcel constructor move the same
 * two strings in a fixed order.
 */
public class CancelReason implements IParcelable {

    private String name;
    private String objectId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    ////////// IXmlable //////////
    @Override
    public void parseFromXml(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        int eventType = xpp.next();

        while (XmlUtil.isInsideElement(xpp, eventType, elementName)) {

            if (eventType == XmlPullParser.START_TAG) {
                String tagName = XmlUtil.getLocalName(xpp);

                // Tag names are compared ignoring case, so "objectid" also matches; any other
                // child element is passed over by the xpp.next() below.
                if (tagName.equalsIgnoreCase("Name"))
                    setName(xpp.nextText());
                else if (tagName.equalsIgnoreCase("ObjectID"))
                    setObjectId(xpp.nextText());
            }
            eventType = xpp.next();
        }
    }

    /**
     * @return Returns a string representation of the object
     */
    @Override
    public String toString() {
        // Returns null until a name has been set by parsing, the setter or a Parcel.
        return getName();
    }

    ////////// IParcelable //////////
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The name is written first, then the object id, and the Parcel constructor reads them
        // back in that order, so both places must change together.
        parcel.writeString(getName());
        parcel.writeString(getObjectId());
    }

    public static final Parcelable.Creator<CancelReason> CREATOR = new Parcelable.Creator<CancelReason>() {
        @Override
        public CancelReason createFromParcel(Parcel in) {
            return new CancelReason(in);
        }

        @Override
        public CancelReason[] newArray(int size) {
            return new CancelReason[size];
        }
    };

    public CancelReason() {
    }

    public CancelReason(Parcel in) {
        setName(in.readString());
        setObjectId(in.readString());
    }
}
