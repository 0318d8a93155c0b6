/*
 * Holds the raw bytes of a billing statement document taken from XML and passes them between
 * components as a Parcelable. parseFromXml looks only for a StatementBlob child, matched
 * case-insensitively, and turns its text into bytes through SessionUtil; all other children are
 * skipped.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class to support the BillingStatementResponse node.
 */

public class BillingStatementResponse implements IParcelable {
    private byte[] statementBlob;

    /**
     * Gets the statement blob.
     * @return Returns the statement blob.
     */
    public byte[] getStatementBlob() {
        return statementBlob;
    }

    /**
     * Sets the statement blob.
     */
    public void setStatementBlob(byte[] statementBlob) {
        this.statementBlob = statementBlob;
    }

    @Override
    public void parseFromXml(XmlPullParser pp, String tagName) throws XmlPullParserException, IOException {
        // Starts on the first event after the opening tag and stops when isInsideElement reports
        // the end of tagName.
        int event = pp.next();
        while(XmlUtil.isInsideElement(pp, event, tagName)) {
            if (event == XmlPullParser.START_TAG) {
                String value = XmlUtil.getLocalName(pp);
                if (value.equalsIgnoreCase("StatementBlob")) {
                    setStatementBlob(SessionUtil.toBytes(pp.nextText()));
                }
            }
            event = pp.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // writeByteArray and createByteArray work as a pair that also carries a null array, so a
        // response parsed without a StatementBlob child comes back with a null blob.
        parcel.writeByteArray(statementBlob);
    }

    public BillingStatementResponse() {}

    public BillingStatementResponse(Parcel parcel) {
        statementBlob = parcel.createByteArray();
    }

    public static final Parcelable.Creator<BillingStatementResponse> CREATOR = new Parcelable.Creator<BillingStatementResponse>() {
        @Override
        public BillingStatementResponse createFromParcel(Parcel source) {
            return new BillingStatementResponse(source);
        }

        @Override
        public BillingStatementResponse[] newArray(int size) {
            return new BillingStatementResponse[size];
        }
    };
}
