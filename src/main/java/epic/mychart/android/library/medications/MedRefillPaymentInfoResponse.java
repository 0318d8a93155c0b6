package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Data object containing information about an overall set of medication refill orders */
public class MedRefillPaymentInfoResponse implements IParcelable {

    /**
     * Set only from the XML or the parcel. Nothing in this class reads it.
     */
    private boolean gatewayConfigured;
    private BigDecimal totalEstimatedPrice;
    /**
     * Null until parsed or read back from a parcel.
     */
    private ArrayList<MedRefillOrder> refillOrders;
    private BigDecimal totalPreAuthorizationAmount;

    //<editor-fold desc="Getters">
    public ArrayList<MedRefillOrder> getRefillOrders() {
        return refillOrders;
    }
    public BigDecimal getTotalEstimatedPrice() {
        return totalEstimatedPrice;
    }
    public BigDecimal getTotalPreAuthorizationAmount() {
        return totalPreAuthorizationAmount;
    }
    //</editor-fold>

    //<editor-fold desc="Setters">
    public void setGatewayConfigured(boolean gatewayConfigured) {
        this.gatewayConfigured = gatewayConfigured;
    }
    public void setRefillOrders(ArrayList<MedRefillOrder> refillOrders) {
        this.refillOrders = refillOrders;
    }
    public void setTotalEstimatedPrice(BigDecimal totalEstimatedPrice) {
        this.totalEstimatedPrice = totalEstimatedPrice;
    }
    public void setTotalPreAuthorizationAmount(BigDecimal totalPreAuthorizationAmount) {
        this.totalPreAuthorizationAmount = totalPreAuthorizationAmount;
    }
    //</editor-fold>

    /** public no-arg constructor for XML lists */
    public MedRefillPaymentInfoResponse() {}

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Method to parse a MedRefillPaymentInfoResponse XML tree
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
                if (tagName.equals("medicationsrefillpaymentinformation")) {
                    // The container tag is MedicationsRefillPaymentInformation, plural. Each item
                    // inside is a singular MedicationRefillPaymentInformation that is parsed as a
                    // MedRefillOrder.
                    setRefillOrders(new ArrayList<>(XmlUtil.<MedRefillOrder>parseParcelableList(parser, "MedicationRefillPaymentInformation", "MedicationsRefillPaymentInformation", MedRefillOrder.class).getList()));
                } else if (tagName.equals("gatewayconfigured")) {
                    setGatewayConfigured(Boolean.valueOf(parser.nextText()));
                } else if (tagName.equals("totalestimatedprice")) {
                    try {
                        // Text that cannot be parsed as a number leaves the total unchanged.
                        setTotalEstimatedPrice(new BigDecimal(parser.nextText()));
                    } catch (NumberFormatException ignored) {}
                } else if (tagName.equals("totalpreauthorizationamount")) {
                    try {
                        setTotalPreAuthorizationAmount(new BigDecimal(parser.nextText()));
                    } catch (NumberFormatException ignored) {}
                }
            }
            eventType = parser.next();
        }
    }

    /** Interface for generating Class types from Parcels */
    public static final Parcelable.Creator<MedRefillPaymentInfoResponse> CREATOR = new Parcelable.Creator<MedRefillPaymentInfoResponse>() {

        /**
         * Called to create a data object from the Parcel
         * @param in Parcel to be read from
         * @return An object created by reading from the Parcel
         */
        @Override
        public MedRefillPaymentInfoResponse createFromParcel(Parcel in) {
            return new MedRefillPaymentInfoResponse(in);
        }

        /**
         * Method for creating a new array of the data object type given a size
         * @param size Size of the array to be created
         * @return An array of objects of the data object
         */
        @Override
        public MedRefillPaymentInfoResponse[] newArray(int size) {
            return new MedRefillPaymentInfoResponse[size];
        }
    };

    /**
     * Writes the object values into a parcel
     * @param out Parcel to be written to
     * @param flags Used to determine if the returned object should be used as a return value (PARCELABLE_WRITE_RETURN_VALUE) or not (0)
     */
    @Override public void writeToParcel(Parcel out, int flags) {
        // As in MedRefillOrder, each flag is true when its total is null. A string is written only
        // for each total that is not null.
        out.writeBooleanArray(new boolean[] {gatewayConfigured, (totalEstimatedPrice == null), (totalPreAuthorizationAmount == null)});
        if (totalEstimatedPrice != null) {
            out.writeString(totalEstimatedPrice.toString());
        }
        if (totalPreAuthorizationAmount != null) {
            out.writeString(totalPreAuthorizationAmount.toString());
        }
        // The list goes last, so the constructor reads it after both optional totals.
        out.writeList(refillOrders);
    }

    /**
     * Constructs an object from the given parcel.
     * @param in Parcel from which we'll extract our data.
     */
    public MedRefillPaymentInfoResponse(Parcel in) {
        boolean[] boolArr = new boolean[3];
        in.readBooleanArray(boolArr);
        setGatewayConfigured(boolArr[0]);

        if (boolArr[1]) {
            setTotalEstimatedPrice(null);
        } else {
            setTotalEstimatedPrice(new BigDecimal(in.readString()));
        }

        if (boolArr[2]) {
            setTotalPreAuthorizationAmount(null);
        } else {
            setTotalPreAuthorizationAmount(new BigDecimal(in.readString()));
        }

        this.refillOrders = new ArrayList<>();
        // A null list written by writeList is read back here as an empty list, not null.
        in.readList(this.refillOrders, MedRefillOrder.class.getClassLoader());
    }

}
