/*
 * Holds one customer service topic, an id and a display name, filled from XML where the name comes
 * from the title element. Equality compares only topicId, and toString returns the name, so list
 * widgets that render items through toString show the title. Parceling writes name before topicId,
 * and the parcel constructor reads them back in that order.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A representation of a Customer Service topic
 */

public class CustomerServiceTopic implements Parcelable, XmlParsable {
    private String topicId;
    private String name;

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Two topics are equal when their topic ids match, whatever their names.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof CustomerServiceTopic)) {
            return false;
        } else {
            CustomerServiceTopic topic = (CustomerServiceTopic)object;
            return topicId.equals(topic.getTopicId());
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String parentName) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, parentName)) {
            if (event == XmlPullParser.START_TAG) {
                // Tag names are case-normalized before matching; anything other than topicid and
                // title is skipped.
                String name = StringUtil.normalizeCase(XmlUtil.getLocalName(parser));

                switch (name) {
                    case "topicid":
                        setTopicId(parser.nextText());
                        break;
                    case "title":
                        setName(parser.nextText());
                        break;
                }
            }
            event = parser.next();
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Name goes first; the parcel constructor depends on this order.
        dest.writeString(name);
        dest.writeString(topicId);
     }

    public static final Parcelable.Creator<CustomerServiceTopic> CREATOR = new Parcelable.Creator<CustomerServiceTopic>() {
        @Override
        public CustomerServiceTopic createFromParcel(Parcel source) {return new CustomerServiceTopic(source);}

        @Override
        public CustomerServiceTopic[] newArray(int size) {return new CustomerServiceTopic[size];}
    };

    public CustomerServiceTopic() {}
    public CustomerServiceTopic(Parcel in) {
        name = in.readString();
        topicId = in.readString();
    }
}
