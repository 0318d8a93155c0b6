/*
 * Holds one medication record, filled in one of two ways: parseFromXml walks the child elements of
 * an XML element and sends each known tag to a setter, or the Parcel constructor (reached through
 * CREATOR) reads fields back in exactly the order writeToParcel writes them. The start, end and
 * ordering date null flags are derived at the end of parsing and restored from the parcel, so
 * dates that were absent come back as null. Equality and hashing depend on id alone. Through
 * ImageSource2 the record supplies the provider photo URL, a cache key built from the normalized
 * provider id and organization, and the blob-photo flag.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.ImageCache;
import epic.mychart.android.library.images.ImageSource2;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Medication implements IParcelable, ImageSource2 {
    private String productName;
    private String genericProductIndicator;
    private String providerId;
    private String refillsTotal;
    private String name;
    private String refillsRemaining;
    private String shortName;
    /**
     * Set at the end of parseFromXml and restored by the Parcel constructor; writeToParcel ignores
     * it and tests startDate itself.
     */
    private boolean startDateNull;
    private Date startDate;
    private String provider;
    private String id;

    private Date endDate;
    private Date expirationDate;
    private WPMedicationReportedType medicationReportedType;
    private WPMedicationRefillStatus refillPendingStatus;
    /**
     * Starts false and can be set true by setExpirationDate or restored from slot 0 of the
     * parcel's nine-flag array; setExpirationDate only ever sets it to true.
     */
    private boolean expired;
    private boolean possibleDuplicate;
    private boolean canRefill;
    private String commonBrandName;
    private String dosageInfo;
    private String instructions;
    private String prescriptionNumber;
    private String ndcCode;
    private String mdlName;
    private Date orderingDate;
    private Pharmacy pharmacy;
    private String lastUpdateInstant;
    private String providerPhotoUrl;
    private boolean hasPendingRefill;
    private boolean hasPendingUpdate;
    private boolean waitingForInsuranceAuthorization;
    private boolean hasProviderPhotoOnBlob;
    private boolean anticoagOrder;
    private boolean ignoreFutureStartDate;
    /**
     * Created eagerly so the Parcel constructor can readList into it and parseFromXml can clear
     * and refill it; getPatientFriendlyNames hands out this same list.
     */
    private ArrayList<PatientFriendlyName> patientFriendlyNames = new ArrayList<>();
    private boolean endDateNull;
    private boolean orderingDateNull;
    private OrganizationInfo organization;

    /**
     * The empty Pharmacy matters because parseFromXml parses the pharmacy element into this
     * existing instance rather than creating one.
     */
    public Medication() {
        pharmacy = new Pharmacy();
    }

    // region WPMedicationRefillStatus enum
    public enum WPMedicationRefillStatus {
        kWPMedRefillUnknown,
        kWPMedRefillNew,
        kWPMedRefillNeedsRx,
        kWPMedRefillPendFill,
        kWPMedRefillSent,
        kWPMedRefillFillInitiated,
        kWPMedRefillFilled,
        kWPMedRefillFillRejected,
        kWPMedRefillVerified,
        kWPMedRefillReadyForDispense,
        kWPMedRefillDispensed;

        /**
         * Maps a numeric status code string to a constant; any code not listed, such as "45" or
         * "", yields kWPMedRefillUnknown. A null value throws NullPointerException, since a switch
         * on a String dereferences it.
         */
        public static WPMedicationRefillStatus getEnum(String value) {
            switch (value) {
                case "10":
                    return kWPMedRefillNew;
                case "20":
                    return kWPMedRefillNeedsRx;
                case "30":
                    return kWPMedRefillPendFill;
                case "35":
                    return kWPMedRefillSent;
                case "40":
                    return kWPMedRefillFillInitiated;
                case "50":
                    return kWPMedRefillFilled;
                case "55":
                    return kWPMedRefillFillRejected;
                case "60":
                    return kWPMedRefillVerified;
                case "70":
                    return kWPMedRefillReadyForDispense;
                case "80":
                    return kWPMedRefillDispensed;
                default:
                    return kWPMedRefillUnknown;
            }
        }
    }

    // endregion
    // region WPMedicationReportedType enum
    public enum WPMedicationReportedType {
        /**
         * These ints are the values toType matches against the number parsed from the
         * medicationreportedtype element.
         */
        kWPMedReportedUnknown(0),
        kWPMedReportedProvider(1),
        kWPMedReportedPatient(2);

        private final int type;

        WPMedicationReportedType(int type) {
            this.type = type;
        }

        /**
         * Linear scan over values(); for example 2 returns kWPMedReportedPatient, while 7 or -1
         * falls through to kWPMedReportedUnknown.
         */
        public static WPMedicationReportedType toType(int type) {
            for (WPMedicationReportedType value : WPMedicationReportedType.values()) {
                if (value.getType() == type) {
                    return value;
                }
            }
            return kWPMedReportedUnknown;
        }

        public int getType() {
            return type;
        }
    }

    // endregion

    public Medication(Parcel in) {
        // Reused for each date's null flag; Parcel.readBooleanArray requires the written length to
        // equal the array length, and each flag is written as a one-element array.
        boolean[] tmpBooleans = new boolean[1];

        // order needs to match writeToParcel's
        this.productName = in.readString();
        this.commonBrandName = in.readString();
        this.shortName = in.readString();
        this.mdlName = in.readString();
        this.dosageInfo = in.readString();

        this.instructions = in.readString();
        this.provider = in.readString();
        this.providerId = in.readString();
        this.providerPhotoUrl = in.readString();
        this.refillsTotal = in.readString();

        this.refillsRemaining = in.readString();
        // The expiration date travels as a server-date string rather than millis, so it is rebuilt
        // by DateUtil.parseDate; the expired flag is not recomputed here but read back from the
        // boolean array below.
        this.expirationDate = DateUtil.parseDate(in.readString(), DateUtil.DateFormatType.SERVER_DATE);

        // writeToParcel writes "" for a null type, so an empty value leaves the field null;
        // otherwise the enum constant name is resolved with valueOf.
        String type = in.readString();
        if (!StringUtils.isNullOrEmpty(type)) {
            this.medicationReportedType = WPMedicationReportedType.valueOf(type);
        }

        this.prescriptionNumber = in.readString();
        this.pharmacy = in.readParcelable(Pharmacy.class.getClassLoader());

        // Each date is stored as a one-element flag array followed by a long; the long is always
        // read, even when the flag says null, to consume the 0 placeholder and keep later reads
        // aligned.
        in.readBooleanArray(tmpBooleans);
        this.startDateNull = tmpBooleans[0];
        Long dateMillis = in.readLong();

        if (!this.startDateNull) {
            this.startDate = new Date(dateMillis);
        }

        in.readBooleanArray(tmpBooleans);
        this.endDateNull = tmpBooleans[0];

        dateMillis = in.readLong();

        if (!this.endDateNull) {
            this.endDate = new Date(dateMillis);
        }

        in.readBooleanArray(tmpBooleans);
        this.orderingDateNull = tmpBooleans[0];

        dateMillis = in.readLong();

        if (!this.orderingDateNull) {
            this.orderingDate = new Date(dateMillis);
        }

        this.ndcCode = in.readString();
        this.genericProductIndicator = in.readString();
        this.id = in.readString();
        this.name = in.readString();

        // Same convention as the reported type: an empty string means null, otherwise it is an
        // enum constant name.
        String refillPendingStatus = in.readString();

        if (refillPendingStatus != null && refillPendingStatus.length() > 0) {
            this.refillPendingStatus = WPMedicationRefillStatus.valueOf(refillPendingStatus);
        }

        this.lastUpdateInstant = in.readString();

        // Index order must match the array built in writeToParcel: slot 0 is expired through slot
        // 8 ignoreFutureStartDate; the length of 9 must also match.
        boolean[] booleans = new boolean[9];
        in.readBooleanArray(booleans);
        this.expired = booleans[0];
        this.possibleDuplicate = booleans[1];
        this.canRefill = booleans[2];
        this.hasPendingRefill = booleans[3];
        this.hasPendingUpdate = booleans[4];
        this.waitingForInsuranceAuthorization = booleans[5];
        this.hasProviderPhotoOnBlob = booleans[6];
        this.anticoagOrder = booleans[7];
        this.ignoreFutureStartDate = booleans[8];

        // readList appends into the list created at field initialization, so the list starts empty
        // here.
        in.readList(patientFriendlyNames, PatientFriendlyName.class.getClassLoader());
        this.organization = in.readParcelable(OrganizationInfo.class.getClassLoader());
    }

    // region IParcelable Methods
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productName);
        dest.writeString(commonBrandName);
        dest.writeString(shortName);
        dest.writeString(mdlName);
        dest.writeString(dosageInfo);
        dest.writeString(instructions);
        dest.writeString(provider);
        dest.writeString(providerId);
        dest.writeString(providerPhotoUrl);
        dest.writeString(refillsTotal);
        dest.writeString(refillsRemaining);
        // Written as a server-date string to pair with the DateUtil.parseDate call in the Parcel
        // constructor.
        dest.writeString(DateUtil.formatDate(null, this.expirationDate, DateUtil.DateFormatType.SERVER_DATE));

        // The constant name is written so the reader can use valueOf; "" stands in for null.
        dest.writeString(this.medicationReportedType == null ? "" : this.medicationReportedType.name());
        dest.writeString(prescriptionNumber);
        dest.writeParcelable(pharmacy, flags);

        // A null date writes flag true plus a 0 placeholder so the layout is the same either way;
        // for example, a null startDate writes [true] and 0, and reading back gives startDateNull
        // true and startDate null.
        if (this.startDate == null) {
            dest.writeBooleanArray(new boolean[]{true});
            dest.writeLong(0);
        } else {
            dest.writeBooleanArray(new boolean[]{false});
            dest.writeLong(startDate.getTime());
        }

        if (this.endDate == null) {
            dest.writeBooleanArray(new boolean[]{true});
            dest.writeLong(0);
        } else {
            dest.writeBooleanArray(new boolean[]{false});
            dest.writeLong(endDate.getTime());
        }

        if (this.orderingDate == null) {
            dest.writeBooleanArray(new boolean[]{true});
            dest.writeLong(0);
        } else {
            dest.writeBooleanArray(new boolean[]{false});
            dest.writeLong(orderingDate.getTime());
        }

        dest.writeString(ndcCode);
        dest.writeString(genericProductIndicator);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(this.refillPendingStatus != null ? this.refillPendingStatus.name() : "");
        dest.writeString(lastUpdateInstant);

        // Nine flags in one array; adding a flag means changing this array, the array size in the
        // Parcel constructor and its index assignments together.
        dest.writeBooleanArray(new boolean[]{
                this.expired,
                this.possibleDuplicate,
                this.canRefill,
                this.hasPendingRefill,
                this.hasPendingUpdate,
                this.waitingForInsuranceAuthorization,
                this.hasProviderPhotoOnBlob,
                this.anticoagOrder,
                this.ignoreFutureStartDate
        });

        // Paired with readList in the Parcel constructor, which uses PatientFriendlyName's class
        // loader to rebuild the elements.
        dest.writeList(patientFriendlyNames);
        dest.writeParcelable(organization, flags);
    }

    /**
     * The Android Parcelable framework looks up this static field to rebuild Medication objects
     * and arrays of them.
     */
    public static final Parcelable.Creator<Medication> CREATOR = new Parcelable.Creator<Medication>() {
        @Override
        public Medication createFromParcel(Parcel in) {
            return new Medication(in);
        }

        @Override
        public Medication[] newArray(int size) {
            return new Medication[size];
        }
    };

    // endregion Parcelable

    // region Getters and Setters
    public String getProductName() {
        return this.productName;
    }

    public void setProductName(String value) {
        this.productName = value;
    }

    public void setGenericProductIndicator(String value) {
        this.genericProductIndicator = value;
    }

    public void setProviderId(String value) {
        this.providerId = value;
    }

    public void setRefillsTotal(String value) {
        this.refillsTotal = value;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getRefillsRemaining() {
        return this.refillsRemaining;
    }

    public void setRefillsRemaining(String value) {
        this.refillsRemaining = value;
    }

    public void setShortName(String value) {
        this.shortName = value;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    public void setStartDate(Date value) {
        this.startDate = value;
    }

    public String getProvider() {
        return this.provider;
    }

    public void setProvider(String value) {
        this.provider = value;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getCommonBrandName() {
        return this.commonBrandName;
    }

    public void setCommonBrandName(String value) {
        this.commonBrandName = value;
    }

    public String getDosageInfo() {
        return this.dosageInfo;
    }

    public void setDosageInfo(String value) {
        this.dosageInfo = value;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * The comparison is made against the clock at call time; a date from yesterday sets expired to
     * true, while a future or null date leaves the current flag unchanged.
     */
    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
        Date now = new Date();
        if (this.expirationDate != null && expirationDate.before(now)) {
            this.expired = true;
        }
    }

    public String getInstructions() {
        return this.instructions;
    }

    public void setInstructions(String value) {
        this.instructions = value;
    }

    public void setNdcCode(String value) {
        this.ndcCode = value;
    }

    public void setMdlName(String value) {
        this.mdlName = value;
    }

    public Date getOrderingDate() {
        return this.orderingDate;
    }

    public void setOrderingDate(Date value) {
        this.orderingDate = value;
    }

    public Pharmacy getPharmacy() {
        return this.pharmacy;
    }

    public void setPharmacy(Pharmacy value) {
        this.pharmacy = value;
    }

    public String getPrescriptionNumber() {
        return this.prescriptionNumber;
    }

    public void setPrescriptionNumber(String value) {
        this.prescriptionNumber = value;
    }

    public WPMedicationReportedType getMedicationReportedType() {
        return this.medicationReportedType;
    }

    public void setMedicationReportedType(WPMedicationReportedType value) {
        this.medicationReportedType = value;
    }

    @Override
    public OrganizationInfo getOrganization() {
        return this.organization;
    }

    public void setOrganization(OrganizationInfo organization) {
        this.organization = organization;
    }

    public boolean isPossibleDuplicate() {
        return possibleDuplicate;
    }

    public void setPossibleDuplicate(boolean possibleDuplicate) {
        this.possibleDuplicate = possibleDuplicate;
    }

    public boolean isCanRefill() {
        return this.canRefill;
    }

    public void setCanRefill(boolean canRefill) {
        this.canRefill = canRefill;
    }

    public String getLastUpdateInstant() {
        return this.lastUpdateInstant;
    }

    public void setLastUpdateInstant(String value) {
        this.lastUpdateInstant = value;
    }

    public String getProviderPhotoUrl() {
        return this.providerPhotoUrl;
    }

    public void setProviderPhotoUrl(String value) {
        this.providerPhotoUrl = value;
    }

    public boolean hasPendingRefill() {
        return hasPendingRefill;
    }

    public void setHasPendingRefill(boolean hasPendingRefill) {
        this.hasPendingRefill = hasPendingRefill;
    }

    public boolean hasPendingUpdate() {
        return hasPendingUpdate;
    }

    public void setHasPendingUpdate(boolean hasPendingUpdate) {
        this.hasPendingUpdate = hasPendingUpdate;
    }

    public boolean isWaitingForInsuranceAuthorization() {
        return waitingForInsuranceAuthorization;
    }

    public void setWaitingForInsuranceAuthorization(boolean waitingForInsuranceAuthorization) {
        this.waitingForInsuranceAuthorization = waitingForInsuranceAuthorization;
    }

    public WPMedicationRefillStatus getRefillPendingStatus() {
        return refillPendingStatus;
    }

    public void setRefillPendingStatus(WPMedicationRefillStatus refillPendingStatus) {
        this.refillPendingStatus = refillPendingStatus;
    }

    public boolean isIgnoreFutureStartDate() {
        return ignoreFutureStartDate;
    }

    public void setIgnoreFutureStartDate(boolean ignoreFutureStartDate) {
        this.ignoreFutureStartDate = ignoreFutureStartDate;
    }

    // endregion

    // region equals, hashcode
    @Override
    public int hashCode() {
        // Uses only id, keeping it consistent with equals; a null id gives 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Medication other = (Medication) obj;
        if (this.id == null) {
            if (other.getId() != null)
                return false;
        } else if (!this.id.equals(other.getId()))
            return false;
        return true;
    }

    // endregion

    // region Parsing Methods
    @Override
    public void parseFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();

        while (XmlUtil.isInsideElement(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                // Lowercasing with Locale.US makes tag matching case-insensitive and independent
                // of the device locale, for example the Turkish dotless i.
                String tag = XmlUtil.getLocalName(parser).toLowerCase(Locale.US);
                switch (tag) {
                    case "providerphotourl":
                        this.setProviderPhotoUrl(parser.nextText());
                        break;
                    case "name":
                        this.setName(parser.nextText());
                        break;
                    case "commonbrandname":
                        this.setCommonBrandName(parser.nextText());
                        break;
                    case "shortname":
                        this.setShortName(parser.nextText());
                        break;
                    case "productname":
                        this.setProductName(parser.nextText());
                        break;
                    case "dosageinfo":
                        // Dosage and instructions go through StringUtil.formatText; the other text
                        // elements are stored as read.
                        this.setDosageInfo(StringUtil.formatText(parser.nextText()));
                        break;
                    case "startdateiso":
                        // parse date
                        this.setStartDate(DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE));
                        break;
                    case "enddateiso":
                        // parse date
                        this.setEndDate(DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE));
                        break;
                    case "provider":
                        this.setProvider(parser.nextText());
                        break;
                    case "canrefill":
                        // Boolean.valueOf gives true only for "true" in any case; empty or other
                        // text becomes false.
                        this.setCanRefill(Boolean.valueOf(parser.nextText()));
                        break;
                    case "orderingdateiso":
                        // parse date
                        this.setOrderingDate(DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE));
                        break;
                    case "expirationdateiso":
                        // parse date
                        this.setExpirationDate(DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE));
                        break;
                    case "mdlname":
                        this.setMdlName(parser.nextText());
                        break;
                    case "genericproductindicator":
                        this.setGenericProductIndicator(parser.nextText());
                        break;
                    case "ndccode":
                        this.setNdcCode(parser.nextText());
                        break;
                    case "refillstotal":
                        this.setRefillsTotal(parser.nextText());
                        break;
                    case "refillsremaining":
                        this.setRefillsRemaining(parser.nextText());
                        break;
                    case "instructions":
                        this.setInstructions(StringUtil.formatText(parser.nextText()));
                        break;
                    case "possibleduplicate":
                        this.setPossibleDuplicate(Boolean.valueOf(parser.nextText()));
                        break;
                    case "id":
                        this.setId(parser.nextText());
                        break;
                    case "pharmacy":
                        // Parses into the Pharmacy created by the constructor, passing "Pharmacy"
                        // as its end tag; setPharmacy then reassigns that same object.
                        this.pharmacy.parseFromXml(parser, "Pharmacy");
                        this.setPharmacy(pharmacy);
                        break;
                    case "prescriptionnumber":
                        this.setPrescriptionNumber(parser.nextText());
                        break;
                    case "medicationreportedtype":
                        // Empty text maps to kWPMedReportedUnknown; otherwise the text must be an
                        // integer, because non-numeric text makes Integer.valueOf throw
                        // NumberFormatException out of the parse, and an unmatched number such as
                        // 9 also maps to Unknown.
                        String medicationReportedType = parser.nextText();

                        if (StringUtil.isNullOrEmpty(medicationReportedType)) {
                            this.setMedicationReportedType(WPMedicationReportedType.kWPMedReportedUnknown);
                        } else {
                            this.setMedicationReportedType(WPMedicationReportedType.toType(Integer.valueOf(medicationReportedType)));
                        }
                        break;
                    case "providerid":
                        this.setProviderId(parser.nextText());
                        break;
                    case "patientfriendlyname":
                        // Clearing first makes a repeated patientfriendlyname element replace the
                        // list rather than append to it.
                        this.patientFriendlyNames.clear();
                        this.patientFriendlyNames.addAll(XmlUtil.parseCustomObjectListFromParser(
                                parser,
                                "PatientFriendlyNameNode",
                                "PatientFriendlyName",
                                PatientFriendlyName.class).getItems());
                        break;
                    case "hasproviderphotoonblob":
                        // Assigned directly because there is no setter for this flag.
                        this.hasProviderPhotoOnBlob = Boolean.valueOf(parser.nextText());
                        break;
                    case "lastupdateinstant":
                        this.setLastUpdateInstant(parser.nextText());
                        break;
                    case "haspendingupdate":
                        this.setHasPendingUpdate(Boolean.valueOf(parser.nextText()));
                        break;
                    case "haspendingrefill":
                        this.setHasPendingRefill(Boolean.valueOf(parser.nextText()));
                        break;
                    case "isanticoagorder":
                        this.setAnticoagOrder(Boolean.valueOf(parser.nextText()));
                        break;
                    case "waitingforinsuranceauthorization":
                        this.setWaitingForInsuranceAuthorization(Boolean.valueOf(parser.nextText()));
                        break;
                    case "refillpendingstatus":
                        // getEnum maps the code text to a status, defaulting to
                        // kWPMedRefillUnknown.
                        this.setRefillPendingStatus(WPMedicationRefillStatus.getEnum(parser.nextText()));
                        break;
                    case "ignorefuturestartdate":
                        this.setIgnoreFutureStartDate(Boolean.valueOf(parser.nextText()));
                        break;
                    default:
                        break;
                }
            }
            // Advancing at the bottom of the loop means branches that consumed text with nextText,
            // or a nested element, resume after the end tag they stopped on.
            event = parser.next();
        }

        // Derived after the loop so that a date element missing from the XML, or one that
        // DateUtil.parseDate turned into null, ends with its flag true.
        this.startDateNull = this.getStartDate() == null;
        this.endDateNull = this.getEndDate() == null;
        this.orderingDateNull = this.getOrderingDate() == null;
    }

    public boolean isAnticoagOrder() {
        return anticoagOrder;
    }

    public void setAnticoagOrder(boolean anticoagOrder) {
        this.anticoagOrder = anticoagOrder;
    }

    public boolean isExpired() {
        return this.expired;
    }

    public ArrayList<PatientFriendlyName> getPatientFriendlyNames() {
        return patientFriendlyNames;
    }

    @Override
    public String toString() {
        // Returns the parsed name, which is null when no name element was seen.
        return this.name;
    }

    @Override
    public String getImageUrl() {
        return this.getProviderPhotoUrl();
    }

    @Override
    public String getImageKey() {
        // The key combines the normalized provider id from getSerId with the organization, so the
        // same provider id under different organizations gives separate cache entries.
        return ImageCache.makeProviderKey(this.getSerId(), this.getOrganization());
    }

    @Override
    public String getSerId() {
        // Built from providerId, which is set from the providerid element or restored from the
        // parcel.
        return StringUtil.normalizeId(providerId);
    }

    @Override
    public boolean hasPhotoOnBlob() {
        return hasProviderPhotoOnBlob;
    }
    // endregion
}
