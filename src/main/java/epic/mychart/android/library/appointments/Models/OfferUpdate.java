/*
 * Bundles a RespondToOfferResponse, an Offer and a message into one Parcelable so they travel
 * together between Android components. writeToParcel and the Parcel constructor handle the three
 * fields in the same order, nested parcelables first and the message last; changing one order
 * requires changing the other.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;

// Pairs the returned Offer and message with the original response from respond to offer
public class OfferUpdate implements Parcelable {
    public RespondToOfferResponse respondToOfferResponse;
    public Offer offer;
    public String message;

    public OfferUpdate() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(respondToOfferResponse, flags);
        dest.writeParcelable(offer, flags);
        dest.writeString(message);
    }

    public static final Creator<OfferUpdate> CREATOR = new Creator<OfferUpdate>() {
        @Override
        public OfferUpdate createFromParcel(Parcel in) {
            return new OfferUpdate(in);
        }

        @Override
        public OfferUpdate[] newArray(int size) {
            return new OfferUpdate[size];
        }
    };

    /**
     * Reads each nested object with its own class's loader; a null written by writeParcelable
     * comes back as null.
     */
    public OfferUpdate(Parcel in) {
        respondToOfferResponse = in.readParcelable(RespondToOfferResponse.class.getClassLoader());
        offer = in.readParcelable(Offer.class.getClassLoader());
        message = in.readString();
    }
}
