/*
 * Holds one message task's name, object id, numeric type, completion flag and ticket id, filled
 * either from an XML element by parseFromXml or from a Parcel. The Parcel constructor and
 * writeToParcel must handle the fields in the same order (name, objectId, type, completed,
 * ticketId), so adding a field means changing both.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A MyChart message task.
 */
public class MessageTask implements XmlParsable, Parcelable {
    private String name;
    private String objectId;
    private int type;
    private boolean completed;
    private String ticketId;

    private void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getTicketId() {
        return ticketId;
    }

    public MessageTask() {
    }

    public int getType() {
        return type;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Walks the events inside the element named by tag until XmlUtil.isInsideElement reports its
     * end. Child names are matched ignoring case, and any other child element is skipped with its
     * fields left unchanged.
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
                } else if (localName.equalsIgnoreCase("IsCompleted")) {
                    // Boolean.valueOf gives true only for the text "true" in any letter case. Any
                    // other text, including an empty value, sets completed to false.
                    setCompleted(Boolean.valueOf(parser.nextText()).booleanValue());
                } else if (localName.equalsIgnoreCase("Type")) {
                    // A Type value that is not an integer is ignored, so type keeps its earlier
                    // value, which is 0 on a new instance. For example, "3" sets 3, while "abc"
                    // leaves 0.
                    try {
                        setType(Integer.parseInt(parser.nextText()));
                    } catch (NumberFormatException ex) {
                    }
                } else if (localName.equalsIgnoreCase("TicketId")) {
                    setTicketId(parser.nextText());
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
        dest.writeInt(type);
        // The single flag is written as a one-element boolean array, so the Parcel constructor
        // must read an array of length 1 at the same position.
        boolean[] booleanArray = {completed};
        dest.writeBooleanArray(booleanArray);
        dest.writeString(ticketId);
    }

    public static final Parcelable.Creator<MessageTask> CREATOR
            = new Parcelable.Creator<MessageTask>() {
        public MessageTask createFromParcel(Parcel in) {
            return new MessageTask(in);
        }

        public MessageTask[] newArray(int size) {
            return new MessageTask[size];
        }
    };

    /**
     * Fields are read back in the order writeToParcel wrote them. Reading them in any other order
     * would put values into the wrong fields.
     */
    public MessageTask(Parcel in) {
        name = in.readString();
        objectId = in.readString();
        type = in.readInt();
        boolean[] booleanArray = new boolean[1];
        in.readBooleanArray(booleanArray);
        completed = booleanArray[0];
        ticketId = in.readString();
    }
}
