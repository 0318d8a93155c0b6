/*
 * Holds a viewer's name, object id and read date, filled from an XML element by parseFromXml or
 * restored from a Parcel. Two viewers are equal when their object ids match. The read date goes
 * into the Parcel as a long, with -1 standing for a date that was never set.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The wrapper class that contains the some basic information for each viewer (viewer name, object id and their
 * last viewing date).
 */
public class MessageViewer implements IParcelable{
    private String name;
    private String objectId;
    private Date readDate;

    public MessageViewer() {
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReadDate(Date readDate) {
        this.readDate = readDate;
    }

    /**
     * Equality looks only at objectId, so two viewers with different names or read dates still
     * count as equal. This instance's objectId must be non-null, because equals is called on it.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MessageViewer)) {
            return false;
        }

        MessageViewer other = (MessageViewer) o;
        return objectId.equals(other.getObjectId());
    }

    public String getName() {
        return name;
    }

    /**
     * Reads child elements until the tag element ends. Names are matched ignoring case, and
     * elements that are not recognized are skipped.
     */
    @Override
    public void parseFromXml(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtil.isInsideElement(parser, eventType, tag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String localName = XmlUtil.getLocalName(parser);
                if (localName.equalsIgnoreCase("Name")) {
                    setName(parser.nextText());
                } else if (localName.equalsIgnoreCase("ObjectID")) {
                    setObjectId(parser.nextText());
                } else if (localName.equalsIgnoreCase("ReadDate")) {
                    // The ReadDate text is converted by DateUtil.parseDate, and whatever that call
                    // returns is stored as readDate.
                    setReadDate(DateUtil.parseDate(parser.nextText()));
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(objectId);
        // A null readDate is written as -1. Otherwise the date is written as its millisecond
        // value, for example a Date of 1000 ms is written as 1000.
        dest.writeLong(readDate == null ? -1 : readDate.getTime());
    }

    public MessageViewer(String name, String objectId) {
        this.name = name;
        this.objectId = objectId;
    }

    public static final Parcelable.Creator<MessageViewer> CREATOR
            = new Parcelable.Creator<MessageViewer>() {
        public MessageViewer createFromParcel(Parcel in) {
            return new MessageViewer(in);
        }

        public MessageViewer[] newArray(int size) {
            return new MessageViewer[size];
        }
    };

    /**
     * Reads name, objectId and the date long in the order writeToParcel wrote them. A stored -1
     * leaves readDate null.
     */
    public MessageViewer(Parcel in) {
        name = in.readString();
        objectId = in.readString();
        long dateLong = in.readLong();
        if (dateLong != -1) {
            readDate = new Date(dateLong);
        }
    }
}
