package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a Responding My Chart User.
 */
public class RespondingMyChartUser implements IParcelable {
    private String id;
    private String name;

    /**
     * Creates a RespondingMyChartUser.
     */
    public RespondingMyChartUser() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        // Matches ID and Name case-insensitively. Other children are skipped until the closing
        // tag.
        while (XmlUtil.isInsideElement(parser, eventType, tag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = XmlUtil.getLocalName(parser);
                if (name.equalsIgnoreCase("ID")) {
                    setId(parser.nextText());
                } else if (name.equalsIgnoreCase("Name")) {
                    setName(parser.nextText());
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
        dest.writeString(id);
        dest.writeString(name);
    }

    /**
     * The Parcelable Creator for this class, according to the Parcelable interface.
     */
    public static final Creator<RespondingMyChartUser> CREATOR =
            new Creator<RespondingMyChartUser>() {
                @Override
                public RespondingMyChartUser createFromParcel(Parcel source) {
                    return new RespondingMyChartUser(source);
                }

                @Override
                public RespondingMyChartUser[] newArray(int size) {
                    return new RespondingMyChartUser[size];
                }
            };

    /**
     * Creates a RespondingMyChartUser from a Parcel.
     *
     * @param source The Parcel.
     */
    public RespondingMyChartUser(Parcel source) {
        this();

        id = source.readString();
        name = source.readString();
    }
}
