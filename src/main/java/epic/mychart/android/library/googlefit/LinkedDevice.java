/*
 * Describes one linked device by its id, name and info text, filled from a Device XML element or
 * from a Parcel. equals and hashCode use only the id. Lists and sets therefore treat two entries
 * with the same id as the same device, whatever their name or info.
 */
package epic.mychart.android.library.googlefit;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LinkedDevice implements IParcelable {
    private String id;
    private String name;
    private String info;

    public String getId() {
        return id;
    }

    String getInfo() {
        return info;
    }

    /**
     * Returns true for every device.
     */
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof LinkedDevice)) {
            return false;
        }

        // Compares ids only. hashCode below also hashes only the id, which keeps the two
        // consistent.
        return ((LinkedDevice)other).getId().equals(this.getId());
    }

    String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        int event;
        // This local variable shadows the field, which is why the name case assigns through
        // this.name.
        String name;

        do {
            event = parser.next();

            if (event == XmlPullParser.START_TAG) {
                name = XmlUtil.getElementName(parser);

                switch (StringUtil.toLowerCase(name)) {
                    case "id":
                        id = parser.nextText();
                        break;
                    case "name":
                        this.name = parser.nextText();
                        break;
                    case "info":
                        info = parser.nextText();
                        break;
                }
            }
        } while (XmlUtil.shouldContinue(parser, event, tag));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The three strings are written in the order id, name, info, and the Parcel constructor
        // reads them back in that same order.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(info);
    }

    public LinkedDevice(Parcel in) {
        id = in.readString();
        name = in.readString();
        info = in.readString();
    }

    public static final Parcelable.Creator<LinkedDevice> CREATOR = new Parcelable.Creator<LinkedDevice>() {
        @Override
        public LinkedDevice createFromParcel(Parcel source) {
            return new LinkedDevice(source);
        }

        @Override
        public LinkedDevice[] newArray(int size) {
            return new LinkedDevice[size];
        }
    };

    /**
     * Sets every field to an empty string so the getters return non-null values before parsing,
     * and so equals and hashCode can call methods on id.
     */
    public LinkedDevice() {
        id = "";
        name = "";
        info = "";
    }
}
