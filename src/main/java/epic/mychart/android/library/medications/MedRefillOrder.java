package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Data object containing information about a particular medication refill order */
public class MedRefillOrder implements IParcelable {

    private boolean canOrder;
    /**
     * Null when the value is absent or could not be parsed.
     */
    private BigDecimal estimatedPrice;
    private String orderId;
    private BigDecimal preAuthorizationAmount;

    //<editor-fold desc="Getters">
    public BigDecimal getEstimatedPrice() {
        return estimatedPrice;
    }
    public String getOrderId() {
        return orderId;
    }
    //</editor-fold>

    //<editor-fold desc="Setters">
    public void setCanOrder(boolean canOrder) {
        this.canOrder = canOrder;
    }
    public void setEstimatedPrice(BigDecimal estimatedPrice) {
        this.estimatedPrice = estimatedPrice;
    }
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
    public void setPreAuthorizationAmount(BigDecimal preAuthorizationAmount) {
        this.preAuthorizationAmount = preAuthorizationAmount;
    }
    //</editor-fold>

    /** public no-arg constructor for XML lists */
    public MedRefillOrder() {}

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Method to parse a MedRefillOrder XML tree
     *
     * @param parser  Pull Parser to parse with
     * @param namespace Namespace for given XML
     * @throws XmlPullParserException Pull parser error
     * @throws IOException File I/O error
     */
    @Override public void parseFromXml(XmlPullParser parser, String namespace) throws XmlPullParserException, IOException {
        // Parse through the XML tree
        int eventType = parser.next();
        while (XmlUtil.isInsideElement(parser, eventType, namespace)) {
            // If we're at the start of a tag, find out which one and get the text from it
            if(eventType == XmlPullParser.START_TAG) {

                // Get the name of the start tag we're currently on
                String tagName = XmlUtil.getLocalName(parser).toLowerCase(Locale.US);

                // Set the property to the correct value from the XML file
                if (tagName.equals("orderid")) {
                    setOrderId(parser.nextText());
                } else if (tagName.equals("estimatedprice")) {
                    try {
                        // Text that is not a valid number leaves the field at its previous value,
                        // null by default. A null text would throw NullPointerException, which is
                        // not caught here.
                        setEstimatedPrice(new BigDecimal(parser.nextText()));
                    } catch (NumberFormatException ignored) {}
                } else if (tagName.equals("preauthorizationamount")) {
                    try {
                        setPreAuthorizationAmount(new BigDecimal(parser.nextText()));
                    } catch (NumberFormatException ignored) {}
                } else if (tagName.equals("canorder")) {
                    // canOrder has no getter here. It only goes to and from the XML and the
                    // parcel.
                    setCanOrder(Boolean.valueOf(parser.nextText()));
                }
            }
            eventType = parser.next();
        }
    }

    /** Interface for generating Class types from Parcels */
    public static final Parcelable.Creator<MedRefillOrder> CREATOR = new Parcelable.Creator<MedRefillOrder>() {

        /**
         * Called to create a data object from the Parcel
         * @param in Parcel to be read from
         * @return An object created by reading from the Parcel
         */
        @Override
        public MedRefillOrder createFromParcel(Parcel in) {
            return new MedRefillOrder(in);
        }

        /**
         * Method for creating a new array of the data object type given a size
         * @param size Size of the array to be created
         * @return An array of objects of the data object
         */
        @Override
        public MedRefillOrder[] newArray(int size) {
            return new MedRefillOrder[size];
        }
    };

    /**
     * Writes the object values into a parcel
     * @param out Parcel to be written to
     * @param flags Used to determine if the returned object should be used as a return value (PARCELABLE_WRITE_RETURN_VALUE) or not (0)
     */
    @Override public void writeToParcel(Parcel out, int flags) {
        // The second and third flags mean "is null", not "is present". A price string follows only
        // when its flag is false.
        out.writeBooleanArray(new boolean[] {this.canOrder, estimatedPrice == null, preAuthorizationAmount == null});
        // orderId is written before the optional prices, and the constructor must read it back in
        // the same place.
        out.writeString(orderId);
        if (estimatedPrice != null) {
            out.writeString(estimatedPrice.toString());
        }
        if (preAuthorizationAmount != null) {
            out.writeString(preAuthorizationAmount.toString());
        }

    }

    /**
     * Constructs an object from the given parcel.
     * @param in Parcel from which we'll extract our data.
     */
    public MedRefillOrder(Parcel in) {
        // Must be 3 to match the length written, or readBooleanArray will not fill the array.
        boolean[] boolArr = new boolean[3];
        in.readBooleanArray(boolArr);
        setCanOrder(boolArr[0]);

        setOrderId(in.readString());

        if (boolArr[1]) {
            setEstimatedPrice(null);
        } else {
            // The prices travel as BigDecimal.toString text so that scale and precision survive
            // the round trip.
            setEstimatedPrice(new BigDecimal(in.readString()));
        }

        if (boolArr[2]) {
            setPreAuthorizationAmount(null);
        } else {
            setPreAuthorizationAmount(new BigDecimal(in.readString()));
        }
    }

}
