/*
 * Describes a care location: its identity, address, phone numbers, time zone, map position and
 * geofence radius, plus flags and beacon identifiers that govern appointment arrival. parseFromXml
 * fills it from an XML element, matching tag names case-insensitively and checking numbers as it
 * reads them. writeToParcel and the Parcel constructor copy every field in one fixed order.
 * Equality and hashing use the id alone, so two instances with the same id count as the same
 * department whatever their other fields hold.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Department implements IParcelable {
    /**
     * The Address and Category members are created in the no-arg constructor and filled in place
     * by the parser rather than replaced.
     */
    private final Address address;
    private String arrivalLocation;
    private String arrivalInstructions;
    private String timeZoneId;
    private final Category center;
    /**
     * Gson reads id, name and specialty from the JSON keys ID, Name and Specialty.
     */
    @SerializedName("ID")
    private String id = "";
    @SerializedName("Name")
    private String name = "";
    private String phone =  "";
    private String schedulingPhone = "";
    @SerializedName("Specialty")
    private final Category specialty;
    private String displayAddress = "";

    /**
     * Numeric fields default to 0; latitude and longitude also stay 0 when absent or rejected
     * during parsing.
     */
    private int waitTimeSeconds;
    private double latitude;
    private double longitude;
    private int radius;
    private boolean appointmentArrivalDisabled;
    private boolean beaconsAppointmentArrivalExcluded;
    private boolean geolocationAppointmentArrivalExcluded;
    /**
     * Null until their tags are parsed; the setters turn null or empty text into an empty string.
     */
    private String ibeaconUuid;
    private String ibeaconMajor;
    private String ibeaconMinor;

    public Department() {
        address = new Address();
        center = new Category();
        specialty = new Category();
    }

    private void setArrivalLocation(String arrivalLocation) {
        this.arrivalLocation = arrivalLocation;
    }

    private void setBeaconsAppointmentArrivalExcluded(boolean beaconsAppointmentArrivalExcluded) {
        this.beaconsAppointmentArrivalExcluded = beaconsAppointmentArrivalExcluded;
    }

    private void setDisplayAddress(String displayAddress) {
        this.displayAddress = displayAddress;
    }

    private void setGeolocationAppointmentArrivalExcluded(boolean geolocationAppointmentArrivalExcluded) {
        this.geolocationAppointmentArrivalExcluded = geolocationAppointmentArrivalExcluded;
    }

    private void setIbeaconMajor(String ibeaconMajor) {
        this.ibeaconMajor = (StringUtil.isNullOrEmpty(ibeaconMajor)) ? "": ibeaconMajor;
    }

    private void setIbeaconMinor(String ibeaconMinor) {
        this.ibeaconMinor = (StringUtil.isNullOrEmpty(ibeaconMinor)) ? "": ibeaconMinor;
    }

    private void setIbeaconUuid(String ibeaconUuid) {
        this.ibeaconUuid = (StringUtil.isNullOrEmpty(ibeaconUuid)) ? "": ibeaconUuid;
    }

    private void setId(String id) {
        this.id = id;
    }

    private void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    private void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    private void setName(String name) {
        this.name = name;
    }

    private void setPhone(String phone) {
        this.phone = phone;
    }

    private void setRadius(int radius) {
        this.radius = radius;
    }

    private void setSchedulingPhone(String schedulingPhone) {
        this.schedulingPhone = schedulingPhone;
    }

    private void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    private void setWaitTimeSeconds(int waitTimeSeconds) {
        this.waitTimeSeconds = waitTimeSeconds;
    }

    private void setAppointmentArrivalDisabled(boolean value) {
        this.appointmentArrivalDisabled = value;
    }

    public Address getAddress() {
        return address;
    }

    /**
     * Builds a new LatLng on each call from the stored coordinates, which read 0,0 when no valid
     * values were parsed.
     */
    public LatLng getLatLng() {
        return new LatLng(this.latitude, this.longitude);
    }

    public String getArrivalInstructions() {
        return arrivalInstructions;
    }

    public String getArrivalLocation() {
        return arrivalLocation;
    }

    public Category getCenter() {
        return center;
    }

    /**
     * Only id is compared, so name, address and every other field are ignored; two departments
     * with null ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        Department other = (Department) o;
        if (id == null) {
            if (other.id != null) return false;
        } else if (!id.equals(other.id)) return false;
        return true;
    }

    public String getDisplayAddress() {
        return displayAddress;
    }

    public String getIbeaconMajor() {
        return ibeaconMajor;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Mirrors equals by hashing only id: 31 * 1 + id.hashCode(), or 31 for a null id, so equal
        // departments share a hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    public String getIbeaconMinor() {
        return ibeaconMinor;
    }

    public String getIbeaconUuid() {
        return ibeaconUuid;
    }

    public String getId() {
        return id;
    }

    /**
     * Prefers the scheduling number and falls back to the general phone when StringUtils.isBlank
     * reports the scheduling number blank; the fallback itself may be empty.
     */
    public String getBestPhone() {
        if (!StringUtils.isBlank(schedulingPhone)) {
            return schedulingPhone;
        }
        return phone;
    }

    public int getRadius() {
        return radius;
    }

    @Override
    public void parseFromXml(XmlPullParser xpp, String parentElement) throws XmlPullParserException, IOException {
        // Advances past the parent start tag, then reads child tags until XmlUtil says the element
        // is closed; tags with no case are skipped.
        int eventType = xpp.next();
        String name;
        while (XmlUtil.isInsideElement(xpp, eventType, parentElement)) {
            if (eventType == XmlPullParser.START_TAG) {
                name = XmlUtil.getLocalName(xpp);

                // Lowercasing the tag makes matching case-insensitive, so "ID" and "id" both
                // match; the nested parsers still receive fixed capitalized names.
                switch (StringUtil.toLowerCase(name)) {
                    case "id":
                        setId(xpp.nextText());
                        break;
                    case "name":
                        setName(xpp.nextText());
                        break;
                    case "address":
                        address.parseFromXml(xpp, "Address");
                        break;
                    case "displayaddress":
                        setDisplayAddress(xpp.nextText());
                        break;
                    case "center":
                        center.parseFromXml(xpp, "Center");
                        break;
                    case "specialty":
                        specialty.parseFromXml(xpp, "Specialty");
                        break;
                    // Both tags write the same flag, so when both appear the later one wins;
                    // Boolean.parseBoolean gives true only for "true" in any case.
                    case "appointmentarrivaldisabled":
                    case "geolocationdisabled":
                        setAppointmentArrivalDisabled(Boolean.parseBoolean(xpp.nextText()));
                        break;
                    case "beaconsappointmentarrivalexcluded":
                        setBeaconsAppointmentArrivalExcluded(Boolean.parseBoolean(xpp.nextText()));
                        break;
                    case "ibeaconuuid":
                        setIbeaconUuid(xpp.nextText());
                        break;
                    case "ibeaconmajorvalue":
                        setIbeaconMajor(xpp.nextText());
                        break;
                    case "ibeaconminorvalue":
                        setIbeaconMinor(xpp.nextText());
                        break;
                    case "arrivalinstructions":
                        arrivalInstructions = xpp.nextText();
                        break;
                    case "arrivallocation":
                        setArrivalLocation(xpp.nextText());
                        break;
                    case "geolocationappointmentarrivalexcluded":
                        setGeolocationAppointmentArrivalExcluded(Boolean.parseBoolean(xpp.nextText()));
                        break;
                    // An out-of-range or unparsable latitude becomes 0: "91.5" gives 0, "-45.2" is
                    // kept, "north" gives 0.
                    case "latitude":
                        try {
                            setLatitude(Double.parseDouble(xpp.nextText()));
                            if (Math.abs(latitude) > 90) {
                                setLatitude(0);
                            }
                        } catch (NumberFormatException e) {
                            setLatitude(0);
                        }
                        break;
                    case "longitude":
                        try {
                            setLongitude(Double.parseDouble(xpp.nextText()));
                            // Same guard as latitude with a 180 limit, so "-181" becomes 0.
                            if (Math.abs(longitude) > 180) {
                                setLongitude(0);
                            }
                        } catch (NumberFormatException e) {
                            setLongitude(0);
                        }
                        break;
                    case "radius":
                        try {
                            // Radius is raised to at least 100: "50" gives 100 and "250" stays
                            // 250; non-integer text such as "150.5" throws here and also gives
                            // 100.
                            setRadius(Math.max(Integer.parseInt(xpp.nextText()), 100));
                        } catch (NumberFormatException e) {
                            setRadius(100);
                        }
                        break;
                    case "phone":
                        setPhone(xpp.nextText());
                        break;
                    case "schedulingphone":
                        setSchedulingPhone(xpp.nextText());
                        break;
                    case "timezone":
                        setTimeZoneId(xpp.nextText());
                        break;
                    case "waittimeseconds":
                        try {
                            // Any failure while reading or parsing the wait time leaves it at 0.
                            setWaitTimeSeconds(Integer.parseInt(xpp.nextText()));
                        } catch (Exception e) {
                            waitTimeSeconds = 0;
                        }
                        break;
                    // ObjectID also sets the id, so whichever of ID and ObjectID comes later wins.
                    case "objectid":
                        setId(xpp.nextText());
                        break;
                }
            }
            eventType = xpp.next();
        }
    }

    public Category getSpecialty() {
        return specialty;
    }

    /**
     * Returns null when no time zone was parsed; TimeZone.getTimeZone returns GMT for an id it
     * does not recognize rather than failing.
     */
    public TimeZone getTimeZone() {
        if (!StringUtil.isNullOrEmpty(timeZoneId)) {
            return TimeZone.getTimeZone(timeZoneId);
        }
        return null;
    }

    public boolean isAppointmentArrivalDisabled() {
        return appointmentArrivalDisabled;
    }

    public boolean isBeaconsAppointmentArrivalExcluded() {
        return beaconsAppointmentArrivalExcluded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Department> CREATOR = new Parcelable.Creator<Department>() {
        public Department createFromParcel(Parcel in) {
            return new Department(in);
        }

        public Department[] newArray(int size) {
            return new Department[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(address, flags);
        dest.writeString(arrivalLocation);
        dest.writeString(arrivalInstructions);
        dest.writeParcelable(center, flags);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(schedulingPhone);
        dest.writeParcelable(specialty, flags);
        dest.writeString(displayAddress);
        dest.writeString(timeZoneId);
        dest.writeInt(waitTimeSeconds);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(radius);
        // The three arrival flags travel as one array, and its order must match the Parcel
        // constructor.
        dest.writeBooleanArray(new boolean[] { appointmentArrivalDisabled, beaconsAppointmentArrivalExcluded, geolocationAppointmentArrivalExcluded });
        dest.writeString(ibeaconUuid);
        dest.writeString(ibeaconMajor);
        dest.writeString(ibeaconMinor);
    }

    public boolean isGeolocationAppointmentArrivalExcluded() {
        return geolocationAppointmentArrivalExcluded;
    }

    @SuppressWarnings("unused")
    public Department(String id) {
        // Chains to the no-arg constructor first so the Address and Category members exist before
        // the id is set.
        this();
        this.id = id;
    }

    public Department(Parcel in) {
        ClassLoader cl = Category.class.getClassLoader();
        // Reads fields in the exact order writeToParcel writes them; a change to one side must be
        // mirrored on the other.
        address = in.readParcelable(Address.class.getClassLoader());
        arrivalLocation = in.readString();
        arrivalInstructions = in.readString();
        center = in.readParcelable(cl);
        id = in.readString();
        name = in.readString();
        phone = in.readString();
        schedulingPhone = in.readString();
        specialty = in.readParcelable(cl);
        displayAddress = in.readString();
        timeZoneId = in.readString();
        waitTimeSeconds = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        radius = in.readInt();
        // Sized to three to match the array written in writeToParcel, then unpacked in the same
        // order.
        boolean[] boolArr = new boolean[3];
        in.readBooleanArray(boolArr);
        appointmentArrivalDisabled = boolArr[0];
        beaconsAppointmentArrivalExcluded = boolArr[1];
        geolocationAppointmentArrivalExcluded = boolArr[2];
        ibeaconUuid = in.readString();
        ibeaconMajor = in.readString();
        ibeaconMinor = in.readString();
    }
}
