package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Data object containing information about a particular delivery method for a medication refill order */
public class DeliveryMethod implements IParcelable {

    /**
     * May be null when the XML or parcel value is not a known type.
     */
    private DeliveryMethodType type;
    /**
     * Stays null until it is set or read back from a parcel. The no-arg constructor leaves it
     * unset.
     */
    private ArrayList<Category> paymentMethods;

    public DeliveryMethod() {}

    //<editor-fold desc="Getters">
    public ArrayList<Category> getPaymentMethods() {
        return paymentMethods;
    }
    public DeliveryMethodType getType() {
        return type;
    }
    //</editor-fold>

    //<editor-fold desc="Setters">
    public void setPaymentMethods(ArrayList<Category> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }
    public void setType(DeliveryMethodType type) {
        this.type = type;
    }
    //</editor-fold>

    /** Enum class to restrict what a Delivery Method Type can be */
    public enum DeliveryMethodType {

        /**
         * The IDs match the strings getEnum accepts: "1" is Pickup, "2" is Mail and "3" is
         * Courier.
         */
        Pickup (1),
        Mail (2),
        Courier (3);

        /** unique ID associated with this delivery method type */
        private int id;

        /** Constructs the enum type and sets the Delivery Method ID */
        DeliveryMethodType(int id) {
            this.id = id;
        }

        /**
         * convenience method to get the enum type associated with the provided string
         * @param type The string representation of the type of delivery
         * @return the delivery method type, or null if can't be determined
         */
        public static DeliveryMethodType getEnum(String type) {
            // A null argument throws NullPointerException. Any other unmatched text returns null.
            if (type.equals("1")) {
                return Pickup;
            } else if (type.equals("2")) {
                return Mail;
            } else if (type.equals("3")) {
                return Courier;
            } else {
                return null;
            }
        }

        /** @return the delivery method ID */
        public int getID() {
            return id;
        }
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Method to parse a DeliveryMethod XML tree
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
                if (tagName.equals("type")) {
                    // Parses the numeric code from the XML. Parcels instead carry name(), which
                    // the Parcel constructor reads with valueOf.
                    setType(DeliveryMethodType.getEnum(parser.nextText()));
                } else if (tagName.equals("paymentmethods")) {
                    setPaymentMethods(new ArrayList<>(XmlUtil.<Category>parseParcelableList(parser, "WPObject", "PaymentMethods", Category.class).getList()));
                }
            }
            eventType = parser.next();
        }
    }

    /** Interface for generating Class types from Parcels */
    public static final Parcelable.Creator<DeliveryMethod> CREATOR = new Parcelable.Creator<DeliveryMethod>() {

        /**
         * Called to create a data object from the Parcel
         * @param in Parcel to be read from
         * @return An object created by reading from the Parcel
         */
        @Override
        public DeliveryMethod createFromParcel(Parcel in) {
            return new DeliveryMethod(in);
        }

        /**
         * Method for creating a new array of the data object type given a size
         * @param size Size of the array to be created
         * @return An array of objects of the data object
         */
        @Override
        public DeliveryMethod[] newArray(int size) {
            return new DeliveryMethod[size];
        }
    };

    /**
     * Writes the object values into a parcel
     * @param out Parcel to be written to
     * @param flags Used to determine if the returned object should be used as a return value (PARCELABLE_WRITE_RETURN_VALUE) or not (0)
     */
    @Override public void writeToParcel(Parcel out, int flags) {
        // A null type is written as "". On reading, valueOf("") throws IllegalArgumentException,
        // which turns it back into null.
        out.writeString(type == null ? "" : type.name());
        // writeList needs every Category to be writable to a parcel. A null list is read back as
        // an empty list.
        out.writeList(paymentMethods);
    }

    /**
     * Constructs a DeliveryMethod object with the given type.
     * @param type - can be DeliveryMethodType.Pickup, DeliveryMethodType.Mail, or DeliveryMethodType.Courier
     */
    public DeliveryMethod(DeliveryMethodType type) {
        this.type = type;
    }

    /**
     * Constructs an object from the given parcel.
     * @param in Parcel from which we'll extract our data.
     */
    public DeliveryMethod(Parcel in) {
        try {
            // valueOf also throws NullPointerException for a null string. Only
            // IllegalArgumentException is caught here.
            this.type = DeliveryMethodType.valueOf(in.readString());
        }
        catch (IllegalArgumentException e) {
            this.type = null;
        }
        this.paymentMethods = new ArrayList<>();

        in.readList(this.paymentMethods, Category.class.getClassLoader());
    }

}
