/*
 * Reads the check-in result from XML and moves it across a Parcel. The arrival status, error
 * message and eCheck-in flag are each set by their own child element. Any of them that is left out
 * keeps its default: ERROR, null and false.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The result of checking in to an appointment on arrival: where the patient should go next, any
 * message from the organization and whether eCheck-in may still be completed on the web.
 */
public class CheckInAppointmentResponse implements IParcelable {

    /**
     * Each status has a fixed integer code, used both in the XML and in the Parcel, so the codes
     * must not change.
     */
    public enum ArrivalStatus {
        ERROR(0),
        FRONT_DESK(1),
        SIT_DOWN(2);

        private final int value;

        ArrivalStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Overloads the built-in valueOf(String) with a lookup by code; an unknown code such as 5
         * falls back to ERROR rather than throwing.
         */
        public static ArrivalStatus valueOf(int value) {
            for (ArrivalStatus status : ArrivalStatus.values()) {
                if (status.getValue() == value) return status;
            }
            return ERROR;
        }
    }

    private ArrivalStatus arrivalStatus = ArrivalStatus.ERROR;
    private String errorMessage;
    private boolean eCheckInAllowed;

    public CheckInAppointmentResponse() {
    }

    public ArrivalStatus getArrivalStatus() {
        return arrivalStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isECheckInAllowed() {
        return eCheckInAllowed;
    }

    ////////// IXmlable //////////
    @Override
    public void parseFromXml(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        int eventType = xpp.next();

        while (XmlUtil.isInsideElement(xpp, eventType, elementName)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = XmlUtil.getLocalName(xpp);

                // A non-numeric value gives ERROR through the catch, and a numeric but unknown
                // value gives ERROR through valueOf.
                if (tagName.equalsIgnoreCase("ArrivalStatus")) {
                    try {
                        arrivalStatus = ArrivalStatus.valueOf(Integer.parseInt(xpp.nextText().trim()));
                    } catch (NumberFormatException e) {
                        arrivalStatus = ArrivalStatus.ERROR;
                    }
                } else if (tagName.equalsIgnoreCase("ErrorMessage")) {
                    // Kept as sent, without trimming, unlike the other fields.
                    errorMessage = xpp.nextText();
                } else if (tagName.equalsIgnoreCase("IsECheckInAllowed")) {
                    eCheckInAllowed = Boolean.parseBoolean(xpp.nextText().trim());
                }
            }
            eventType = xpp.next();
        }
    }

    ////////// IParcelable //////////
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The status is written as its code and the flag as one byte; the Parcel constructor reads
        // them in this same order.
        parcel.writeInt(arrivalStatus.getValue());
        parcel.writeString(errorMessage);
        parcel.writeByte((byte) (eCheckInAllowed ? 1 : 0));
    }

    public static final Parcelable.Creator<CheckInAppointmentResponse> CREATOR = new Parcelable.Creator<CheckInAppointmentResponse>() {
        @Override
        public CheckInAppointmentResponse createFromParcel(Parcel in) {
            return new CheckInAppointmentResponse(in);
        }

        @Override
        public CheckInAppointmentResponse[] newArray(int size) {
            return new CheckInAppointmentResponse[size];
        }
    };

    public CheckInAppointmentResponse(Parcel in) {
        // An unknown code read here also maps to ERROR, and a byte of any nonzero value reads as
        // true.
        arrivalStatus = ArrivalStatus.valueOf(in.readInt());
        errorMessage = in.readString();
        eCheckInAllowed = in.readByte() != 0;
    }
}
