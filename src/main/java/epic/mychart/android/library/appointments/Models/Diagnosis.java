package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A diagnosis with a name and an object id. parseFromXml reads the Name and ObjectID children,
 * toString exposes the name, and writeToParcel and the Parcel constructor carry both strings in
 * the same order.
 */
public class Diagnosis implements IParcelable{

    private String name;
    private String objectId;

    ////////// Setters //////////
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setName(String name) {
        this.name = name;
    }
    //////////////////////////////

    ///////// IXmlable //////////
    @Override
    public void parseFromXml(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        int eventType = xpp.next();

        while (XmlUtil.isInsideElement(xpp, eventType, elementName)) {

            if (eventType == XmlPullParser.START_TAG) {
                String tagName = XmlUtil.getLocalName(xpp);

                // Tag names match ignoring case; any other child element is skipped when the loop
                // advances.
                if (tagName.equalsIgnoreCase("Name"))
                    setName(xpp.nextText());
                else if (tagName.equalsIgnoreCase("ObjectID"))
                    setObjectId(xpp.nextText());
            }
            eventType = xpp.next();
        }
    }
    ///////////////////////////////

    @Override
    public String toString() {
        // Returns the raw name field, which is null if neither parsing, the setter nor a Parcel
        // has set it.
        return this.name;
    }

    /////////// IParcelable //////////
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The name goes first and the object id second; the Parcel constructor reads them in that
        // order, so both places must change together.
        parcel.writeString(this.name);
        parcel.writeString(this.objectId);
    }

    public static final Parcelable.Creator<Diagnosis> CREATOR = new Parcelable.Creator<Diagnosis>() {
        @Override
        public Diagnosis createFromParcel(Parcel in) {
            return new Diagnosis(in);
        }

        @Override
        public Diagnosis[] newArray(int size) {
            return new Diagnosis[size];
        }
    };

    public Diagnosis() {
    }

    public Diagnosis(Parcel in) {
        this.name = in.readString();
        this.objectId = in.readString();
    }
    ///////////////////////////////
}
