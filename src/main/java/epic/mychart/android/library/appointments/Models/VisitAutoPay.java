/*
 * Two auto-pay flags for a visit, eligible and signed up, read from XML child elements and
 * parceled together as a two-element boolean array. Both default to false when their elements are
 * absent.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VisitAutoPay implements IParcelable {

    private boolean eligible;
    private boolean signedUp;

    public VisitAutoPay() {
    }

    private void setEligible(boolean eligible) {
        this.eligible = eligible;
    }
    private void setSignedUp(boolean signedUp) {
        this.signedUp = signedUp;
    }
    public boolean isEligible() {
        return eligible;
    }
    public boolean isSignedUp() {
        return signedUp;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException {
        for (int type = parser.next(); XmlUtil.isInsideElement(parser, type, startTag); type = parser.next()) {
            if (type == XmlPullParser.START_TAG) {
                String tagName = XmlUtil.getLocalName(parser).toLowerCase(Locale.US);
                switch (tagName) {
                    case "eligible":
                        // Boolean.parseBoolean gives true only for "true" in any case. "TRUE"
                        // becomes true, while "yes", "1" or empty text become false.
                        this.setEligible(Boolean.parseBoolean(parser.nextText()));
                        break;
                    case "signedup":
                        this.setSignedUp(Boolean.parseBoolean(parser.nextText()));
                        break;
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order matters: index 0 is eligible and index 1 is signedUp, matching the Parcel
        // constructor.
        boolean[] boolArray = {this.eligible, this.signedUp};
        out.writeBooleanArray(boolArray);
    }


    /**
     * @param in Parcel restore from
     */
    public VisitAutoPay(Parcel in) {
        // Android's readBooleanArray requires this length to equal the written length, so it must
        // stay 2 while writeToParcel writes two flags.
        boolean[] booleanArray = new boolean[2];
        in.readBooleanArray(booleanArray);
        this.eligible = booleanArray[0];
        this.signedUp = booleanArray[1];
    }

    public static final Parcelable.Creator<VisitAutoPay> CREATOR = new Parcelable.Creator<VisitAutoPay>() {
        @Override
        public VisitAutoPay createFromParcel(Parcel in) {
            return new VisitAutoPay(in);
        }

        @Override
        public VisitAutoPay[] newArray(int size) {
            return new VisitAutoPay[size];
        }
    };
}
