/*
 * Holds one specimen of a test result: id, type, source and collection time. It is filled from XML
 * by parseFromXml or from a Parcel in the order writeToParcel writes. TestResultFormatter uses the
 * type, source and collection time to build specimen text.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TestSpecimen implements IParcelable {
    /**
     * Strings start empty, so a specimen without these elements still returns non-null values from
     * its getters.
     */
    private String id = "";
    private String type = "";
    private String source = "";
    private Date collectionInstant;

    public TestSpecimen() {
    }

    public Date getCollectionInstant() {
        return collectionInstant;
    }

    public String getSource() {
        return source;
    }

    public String getType() {
        return type;
    }

    @Override
    public void parseFromXml(XmlPullParser xpp, String context) throws XmlPullParserException, IOException {
        int event = xpp.next();
        String localName;

        while (XmlUtil.isInsideElement(xpp, event, context)) {
            if (event == XmlPullParser.START_TAG) {
                localName = XmlUtil.getLocalName(xpp);

                if (localName.equalsIgnoreCase("ID")) {
                    id = xpp.nextText();
                } else if (localName.equalsIgnoreCase("Type")) {
                    type = xpp.nextText();
                } else if (localName.equalsIgnoreCase("Source")) {
                    source = xpp.nextText();
                } else if (localName.equalsIgnoreCase("CollectionInstantISO")) {
                    // The time comes from the "CollectionInstantISO" element, parsed by
                    // DateUtil.parseDate.
                    collectionInstant = DateUtil.parseDate(xpp.nextText());
                }
            }
            event = xpp.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(source);
        // A null collection time is written as -1, which the Parcel constructor reads as no time.
        dest.writeLong(collectionInstant == null ? -1 : collectionInstant.getTime());
    }

    public static final Parcelable.Creator<TestSpecimen> CREATOR = new Parcelable.Creator<TestSpecimen>() {
        @Override
        public TestSpecimen createFromParcel(Parcel in) {
            return new TestSpecimen(in);
        }
        @Override
        public TestSpecimen[] newArray(int size) {
            return new TestSpecimen[size];
        }
    };

    public TestSpecimen(Parcel in) {
        id = in.readString();
        type = in.readString();
        source = in.readString();
        long collectedDate = in.readLong();

        // Any value other than the -1 marker is turned into a Date, including 0.
        if (collectedDate != -1) {
            collectionInstant = new Date(collectedDate);
        }
    }
}
