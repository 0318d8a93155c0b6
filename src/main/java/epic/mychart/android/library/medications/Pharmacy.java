package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.ParcelableItemList;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A pharmacy read from XML or a Parcel. Two pharmacies are equal by id; when both ids are empty
 * they are equal by name, ignoring case.
 */
public class Pharmacy implements IParcelable {

    private String address;
    private ArrayList<DeliveryMethod> deliveryMethods;
    private String departmentId;
    private String hours;
    private String id;
    private boolean isIntegrated;
    private String name;
    private String phone;

    /**
     * Must read the fields in exactly the order writeToParcel writes them. The second boolean
     * records that the delivery methods were null, so the list is read only when it is false.
     */
    public Pharmacy(Parcel source) {
        phone = source.readString();
        address = source.readString();
        id = source.readString();
        name = source.readString();
        hours = source.readString();
        departmentId = source.readString();

        boolean[] booleans = new boolean[2];
        source.readBooleanArray(booleans);
        isIntegrated = booleans[0];

        // Read the delivery method array (if we have it)
        if (!booleans[1]) {
            deliveryMethods = new ArrayList<>();
            source.readList(deliveryMethods, DeliveryMethod.class.getClassLoader());
        }
    }

    /**
     * Sets the department id
     *
     * @param departmentId The department id
     */
    private void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    /**
     * Returns the address
     * @return The address
     */
    public String getAddress() {
        return this.address;
    }

    /**
     * Returns the delivery methods
     * @return The delivery methods
     */
    public ArrayList<DeliveryMethod> getDeliveryMethods() {
        return this.deliveryMethods;
    }

    /**
     * Returns the department id
     * @return The department id
     */
    public String getDepartmentId() {
        return this.departmentId;
    }

    /**
     * Returns the hours
     * @return The hours
     */
    public String getHours() {
        return this.hours;
    }

    /**
     * Returns the id of the pharmacy, which is an empty string
     * for a pharmacy created from a name alone
     * @return The id of the pharmacy
     * @see #hasEmptyId()
     */
    public String getId() {
        return this.id;
    }

    /**
     * A null id equals only another null id. An empty id matches only another empty id with the
     * same name, ignoring case. An empty id with a null name throws.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        Pharmacy p = (Pharmacy) obj;
        if (this.id == null) {
            return p.getId() == null;
        }

        if (this.hasEmptyId()) {
            if (p.hasEmptyId()) {
                return this.name.equalsIgnoreCase(p.getName());
            }
            else {
                return false;
            }
        }

        return this.id.equals(p.getId());
    }

    /**
     * Returns the phone number
     * @return The phone number
     */
    public String getPhone() {
        return this.phone;
    }

    /**
     * Returns whether the pharmacy is integrated
     * @return isIntegrated
     */
    public boolean isIntegrated() {
        return this.isIntegrated;
    }

    /**
     * Returns the name of the pharmacy
     * @return The name of the pharmacy
     */
    public String getName() {
        return this.name;
    }

    /**
     * Kept consistent with equals: the lower-cased name is added only for an empty id, so names
     * differing only in case give equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        // Use the name in the hash only when the id is empty.
        result = prime * result + ((this.id      == null) ? 0 : this.id.hashCode());
        if (this.hasEmptyId()) {
            result += this.name.toLowerCase(Locale.US).hashCode();
        }

        return result;
    }

    /**
     * Returns whether or not the id of this pharmacy is empty
     *
     * @return Whether or not the id of this pharmacy is empty
     */
    public boolean hasEmptyId() {
        // Only an empty string counts as empty; a null id returns false.
        return this.id != null && this.id.equalsIgnoreCase("");
    }

    /**
     * Sets the address
     *
     * @param address The address
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Sets the delivery methods
     *
     * @param deliveryMethods The delivery methods
     */
    public void setDeliveryMethods(ArrayList<DeliveryMethod> deliveryMethods) {
        this.deliveryMethods = deliveryMethods;
    }

    /**
     * Sets the hours
     *
     * @param hours The hours
     */
    public void setHours(String hours) {
        this.hours = hours;
    }

    //
    // EXTERNAL CLASS IMPLEMENTATION
    //

    /* (non-Javadoc)
     * @see epic.mychart.android.library.custominterfaces.IParcelable#parseXml(org.xmlpull.v1.XmlPullParser, java.lang.String)
     */
    @Override
    public void parseFromXml(XmlPullParser xpp, String localName) throws XmlPullParserException, IOException {
        // Parse XML file
        int eventType = xpp.next();

        // Run through all of the tags until we come to the ending Pharmacy tag
        while (XmlUtil.isInsideElement(xpp, eventType, localName)) {

            // If we are at the start of an element
            if (eventType == XmlPullParser.START_TAG) {

                // Tags are matched in lower case, so "IsIntegrated" and "isintegrated" are both
                // accepted.
                String tag = XmlUtil.getLocalName(xpp).toLowerCase(Locale.US);
                if (tag.equals("address")) {
                    setAddress(xpp.nextText());
                }
                else if (tag.equals("id")) {
                    setId(xpp.nextText());
                }
                else if (tag.equals("name")) {
                    setName(xpp.nextText());
                }
                else if (tag.equals("phone")) {
                    setPhone(xpp.nextText());
                }
                else if (tag.equals("hours")) {
                    setHours(xpp.nextText());
                }
                else if (tag.equals("isintegrated")) {
                    // Any text other than "true", ignoring case, gives false.
                    setIntegrated(Boolean.valueOf(xpp.nextText()));
                }
                else if (tag.equals("deliverymethods")) {
                    ItemList<DeliveryMethod> deliveryMethods = XmlUtil.parseParcelableList(xpp, "DeliveryMethod", "DeliveryMethods", DeliveryMethod.class);
                    // A null result from the list parse falls back to a single Pickup method, so
                    // this pharmacy still offers a delivery method.
                    if (deliveryMethods == null) {
                        deliveryMethods = new ParcelableItemList<>();
                        deliveryMethods.getItems().add(new DeliveryMethod(DeliveryMethod.DeliveryMethodType.Pickup));
                    }
                    setDeliveryMethods(new ArrayList<>(deliveryMethods.getItems()));
                }
                else if (tag.equals("departmentid")) {
                    setDepartmentId(xpp.nextText());
                }
            }

            // Go to the next tag
            eventType = xpp.next();
        }
    }

    /**
     * Sets the id of the pharmacy
     *
     * @param id The id of the pharmacy
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Sets if the Pharmacy is integrated
     *
     * @param value Whether the Pharmacy is integrated
     */
    public void setIntegrated(boolean value) {
        this.isIntegrated = value;
    }

    /**
     * Sets the name of the pharmacy
     *
     * @param name The name of the pharmacy
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the phone number
     *
     * @param phone The phone number
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phone);
        dest.writeString(address);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(hours);
        dest.writeString(departmentId);

        // The null flag is written so the reader knows whether a list follows. The order here must
        // match the Parcel constructor.
        boolean[] booleans = new boolean[2];
        booleans[0] = isIntegrated;
        booleans[1] = (deliveryMethods == null);

        dest.writeBooleanArray(booleans);
        if (deliveryMethods != null) {
            dest.writeList(deliveryMethods);
        }
    }

    /**
     * Default constructor
     */
    public Pharmacy() {
    }

    /**
     * Creates a pharmacy known only by name. The empty id makes equality and hashing use the name,
     * and Pickup is added as the only delivery method.
     */
    public Pharmacy(String name) {
        this.id = "";
        this.name = name;

        // Add pickup as default delivery method.
        deliveryMethods = new ArrayList<>(1);
        deliveryMethods.add(new DeliveryMethod(DeliveryMethod.DeliveryMethodType.Pickup));
    }

    public static final Parcelable.Creator<Pharmacy> CREATOR = new Parcelable.Creator<Pharmacy>() {
        @Override
        public Pharmacy createFromParcel(Parcel source) {
            return new Pharmacy(source);
        }

        @Override
        public Pharmacy[] newArray(int size) {
            return new Pharmacy[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
