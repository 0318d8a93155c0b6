/*
 * Reads the outcome of answering a wait list offer from XML and carries it across a Parcel. The
 * result and the offer status arrive as text that is mapped to enums with a fallback, while a
 * nested Appointment element is parsed by Appointment itself. Writing and reading the Parcel use
 * the same order: response status code, offer status code, then the appointment.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The result of accepting or declining a wait list offer: how the request went, the offer's status
 * afterwards and, for an accepted offer, the scheduled appointment.
 */
public class RespondToOfferResponse implements IParcelable {

    /**
     * The integer codes are the Parcel form of these statuses and one of the accepted XML forms,
     * so they must stay fixed.
     */
    public enum OfferResponseStatus {
        Failure(0),
        Success(1),
        Pending(2);

        private final int value;

        OfferResponseStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Looks up a status by its code; an unknown code such as 7 returns Failure.
         */
        public static OfferResponseStatus valueOf(int value) {
            for (OfferResponseStatus status : OfferResponseStatus.values()) {
                if (status.getValue() == value) return status;
            }
            return Failure;
        }
    }

    /**
     * The defaults hold until the matching element is parsed; appointment stays null unless an
     * Appointment element is present.
     */
    private OfferResponseStatus responseStatus = OfferResponseStatus.Failure;
    private Offer.OfferStatus offerStatus = Offer.OfferStatus.Error;
    private Appointment appointment;

    public RespondToOfferResponse() {
    }

    public OfferResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public Offer.OfferStatus getOfferStatus() {
        return offerStatus;
    }

    public Appointment getAppointment() {
        return appointment;
    }

    ////////// IXmlable //////////
    @Override
    public void parseFromXml(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        int eventType = xpp.next();

        while (XmlUtil.isInsideElement(xpp, eventType, elementName)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = XmlUtil.getLocalName(xpp);

                if (tagName.equalsIgnoreCase("Result")) {
                    responseStatus = parseResponseStatus(xpp.nextText().trim());
                } else if (tagName.equalsIgnoreCase("OfferStatus")) {
                    try {
                        // Non-numeric text gives Error through the catch; what a numeric but
                        // unknown code gives depends on Offer.OfferStatus.valueOf.
                        offerStatus = Offer.OfferStatus.valueOf(Integer.parseInt(xpp.nextText().trim()));
                    } catch (NumberFormatException e) {
                        offerStatus = Offer.OfferStatus.Error;
                    }
                } else if (tagName.equalsIgnoreCase("Appointment")) {
                    // Each Appointment element replaces any earlier one, so only the last one is
                    // kept.
                    appointment = new Appointment();
                    appointment.parseFromXml(xpp, "Appointment");
                }
            }
            eventType = xpp.next();
        }
    }

    /**
     * Accepts either a status name in any letter case or its integer code. For example, success
     * gives Success, 2 gives Pending, 7 gives Failure through the code lookup, and text such as
     * abc gives Failure through the catch.
     */
    private static OfferResponseStatus parseResponseStatus(String value) {
        for (OfferResponseStatus status : OfferResponseStatus.values()) {
            if (status.name().equalsIgnoreCase(value)) return status;
        }
        try {
            return OfferResponseStatus.valueOf(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return OfferResponseStatus.Failure;
        }
    }

    ////////// IParcelable //////////
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(responseStatus.getValue());
        parcel.writeInt(offerStatus.getValue());
        // writeParcelable also handles a null appointment, and readParcelable then returns null
        // for it.
        parcel.writeParcelable(appointment, flags);
    }

    public static final Parcelable.Creator<RespondToOfferResponse> CREATOR = new Parcelable.Creator<RespondToOfferResponse>() {
        @Override
        public RespondToOfferResponse createFromParcel(Parcel in) {
            return new RespondToOfferResponse(in);
        }

        @Override
        public RespondToOfferResponse[] newArray(int size) {
            return new RespondToOfferResponse[size];
        }
    };

    public RespondToOfferResponse(Parcel in) {
        responseStatus = OfferResponseStatus.valueOf(in.readInt());
        offerStatus = Offer.OfferStatus.valueOf(in.readInt());
        // The class loader of Appointment is passed so that the Appointment class can be found
        // when the Parcel is read.
        appointment = in.readParcelable(Appointment.class.getClassLoader());
    }
}
