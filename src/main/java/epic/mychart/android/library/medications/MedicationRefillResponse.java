/*
 * Holds the server's answer to a refill request: a status string, an on-shadow flag, an optional
 * payment response, and two medication lists (refilled and rar). parseFromXml walks the child
 * elements of startTag and matches tag names without regard to case. Afterwards both lists are
 * non-null even when their elements were missing. The object is parceled as status, a one-element
 * boolean array, the payment response, the rar list and then the refilled list, and the Parcel
 * constructor reads them back in that same order.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.billing.PaymentResponse;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("WeakerAccess")
public class MedicationRefillResponse implements IParcelable {

    private PaymentResponse paymentResponse;
    private String status;
    private ArrayList<Medication> rarMedications;
    private ArrayList<Medication> refilledMedications;
    private boolean isOnShadow;

    public MedicationRefillResponse() {
    }

    public PaymentResponse getPaymentResponse() {
        return paymentResponse;
    }

    public ArrayList<Medication> getRarMedications() {
        return rarMedications;
    }

    public ArrayList<Medication> getRefilledMedications() {
        return refilledMedications;
    }

    public String getStatus() {
        return status;
    }

    public void setOnShadow(boolean onShadow) {
        isOnShadow = onShadow;
    }

    public void setPaymentResponse(PaymentResponse paymentResponse) {
        this.paymentResponse = paymentResponse;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException {
        // The loop checks the event against startTag before handling it, so it stops at the
        // matching end tag. parser.next() at the bottom advances to the next event.
        boolean insideTag = true;
        int eventType = parser.next();
        while (insideTag) {
            insideTag = XmlUtil.isInsideElement(parser, eventType, startTag);
            if(!insideTag) break;
            if (eventType == XmlPullParser.START_TAG) {
                // Tags are lower-cased with Locale.US, so "Status" and "STATUS" both match, and
                // locale-specific case rules do not change the result.
                String parsedTagName = XmlUtil.getLocalName(parser).toLowerCase(Locale.US);
                if (parsedTagName.equals("status")) {
                    setStatus(parser.nextText());
                } else if (parsedTagName.equals("onshadow")) {
                    setOnShadow(Boolean.parseBoolean(parser.nextText()));
                } else if (parsedTagName.equals("refilledmedications")) {
                    // Both lists are built from "RefillMedication" items, each read up to its own
                    // end tag ("RefilledMedications" or "RARMedications"), and copied into a new
                    // ArrayList.
                    refilledMedications = new ArrayList<>(XmlUtil.parseCustomObjectListFromParser(parser, "RefillMedication", "RefilledMedications", Medication.class).getList());
                } else if (parsedTagName.equals("rarmedications")) {
                    rarMedications = new ArrayList<>(XmlUtil.parseCustomObjectListFromParser(parser, "RefillMedication", "RARMedications", Medication.class).getList());
                } else if (parsedTagName.equals("paymentresponse")) {
                    PaymentResponse paymentResponse = new PaymentResponse();
                    paymentResponse.parseFromXml(parser, "PaymentResponse");
                    // A payment response without a result status is given Undefined, so callers
                    // get a non-null status.
                    if (paymentResponse.getResultStatus() == null)
                        paymentResponse.setResultStatus(PaymentResponse.ResultStatus.Undefined);
                    setPaymentResponse(paymentResponse);
                }
            }
            eventType = parser.next();
        }

        // For example, a response with only a status element ends with two empty lists rather than
        // nulls, so callers can iterate them directly.
        if (refilledMedications == null) refilledMedications = new ArrayList<>();
        if (rarMedications == null) rarMedications = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);

        // The flag is written as a one-element boolean array; the Parcel constructor reads it into
        // an array of the same length.
        boolean[] booleanArray = new boolean[1];
        booleanArray[0] = isOnShadow;
        dest.writeBooleanArray(booleanArray);

        // May write null when no payment response was parsed.
        dest.writeParcelable(getPaymentResponse(), flags);

        // The rar list is written before the refilled list, and the constructor reads them in that
        // order.
        dest.writeList(rarMedications);
        dest.writeList(refilledMedications);
    }

    public static final Parcelable.Creator<MedicationRefillResponse> CREATOR = new Parcelable.Creator<MedicationRefillResponse>() {
        @Override
        public MedicationRefillResponse createFromParcel(Parcel source) {
            return new MedicationRefillResponse(source);
        }

        @Override
        public MedicationRefillResponse[] newArray(int size) {
            return new MedicationRefillResponse[size];
        }
    };

    public MedicationRefillResponse(Parcel in) {
        status = in.readString();

        boolean[] booleanArray = new boolean[1];
        in.readBooleanArray(booleanArray);
        setOnShadow(booleanArray[0]);

        paymentResponse = in.readParcelable(PaymentResponse.class.getClassLoader());

        // readList adds into an existing list, so each list is created empty first.
        rarMedications = new ArrayList<>();
        in.readList(rarMedications, Medication.class.getClassLoader());
        refilledMedications = new ArrayList<>();
        in.readList(refilledMedications, Medication.class.getClassLoader());
    }

}
