package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;

import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents past appointment item
 */
public class PastAppointment extends Appointment {
    private List<Diagnosis> diagnoses;
    private String followUpInstructions;
    private List<Medication> medications;
    private List<Order> orders;
    private List<String> reasons;
    private ArrayList<SectionType> sectionTypes;
    private Vitals vitals;
    private List<AvsPdf> avsPdfs;
    private boolean isEdVisit;
    private boolean isPastAdmission;
    private Date admissionDate;
    private String locationName;

    public PastAppointment() {}

    /**
     * Parse a comma-delimited set of section types
     * @param sectionTypesString String containing a comma-delimited list of section types
     */
    private void parseSectionTypes(String sectionTypesString) {
        // Replaces any earlier list, so only the last Avs_order element counts.
        this.sectionTypes = new ArrayList<>();

        for (String type : sectionTypesString.split(",")) {
            try {
                int typeint = Integer.parseInt(type);
                this.sectionTypes.add(SectionType.getEnum(typeint));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Set indicator of if this was a past hospital admission
     * @param pastAdmission boolean whether this is a past hospital admission
     */
    public void setPastAdmission(boolean pastAdmission) {
        isPastAdmission = pastAdmission;
    }

    /**
     * Set the location name
     * @param locationName name
     */
    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    /**
     * Set the list of medications
     * @param medications medications
     */
    public void setMedications(List<Medication> medications) {
        this.medications = medications;
    }

    /**
     * Set the list of orders
     * @param orders orders
     */
    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }

    /**
     * Set the list of reasons
     * @param reasons reasons
     */
    public void setReasons(List<String> reasons) {
        this.reasons = reasons;
    }

    /**
     * Set the list of vitals
     * @param vitals vitals
     */
    public void setVitals(Vitals vitals) {
        this.vitals = vitals;
    }

    /**
     * Return the date of an admission that happen in the past
     * @return admissionDate
     */
    public Date getAdmissionDate() {
        return admissionDate;
    }

    /**
     * Returns the internal list of section types.
     * @return list of the section types
     */
    public ArrayList<SectionType> getSectionTypes() {
        return sectionTypes;
    }

    /**
     * Returns the list of AVS PDFs for this encounter, if any.
     * @return list of AVS PDFs
     */
    public List<AvsPdf> getAvsPdfs() {
        return avsPdfs;
    }

    /**
     * List of diagnosis entries
     * @return List of diagnosis entries
     */
    public List<Diagnosis> getDiagnoses() {
        return diagnoses;
    }

    /**
     * Follow up instructions
     * @return string containing followup instructions
     */
    public String getFollowUpInstructions() {
        return followUpInstructions;
    }

    /**
     * Get location name
     * @return location name
     */
    public String getLocationName() {
        return locationName;
    }

    /**
     * Function to parse from the XmlPullParser for past appointment object
     * @param parser XmlPullParser
     * @param tag XML tag name
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void parseFromXml(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        // Lists are reset before parsing so repeated child elements accumulate into fresh lists.
        // Parsing "" gives sectionTypes an empty, non-null list.
        setMedications(new ArrayList<Medication>());
        setOrders(new ArrayList<Order>());
        setDiagnoses(new ArrayList<Diagnosis>());
        parseSectionTypes("");
        int eventType = parser.next();
        while (XmlUtil.isInsideElement(parser, eventType, tag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = XmlUtil.getLocalName(parser);
                if  (name.equalsIgnoreCase("CancelDirectAllowed")) {
                    setCanDirectCancel(Boolean.valueOf(parser.nextText()));
                } else if (name.equalsIgnoreCase("CancelRequestAllowed")) {
                    setCanCancel(Boolean.valueOf(parser.nextText()));
                } else if (name.equalsIgnoreCase("CancelRequestSent")) {
                    setCanDirectCancel(Boolean.valueOf(parser.nextText()));
                } else if (name.equalsIgnoreCase("ConfirmStatus")) {
                    // Names are matched case-insensitively. Scalar fields take the last
                    // occurrence; Diagnosis, Medication and Order elements append.
                    setConfirmStatus(AppointmentConfirmStatus.getEnum(parser.nextText()));
                } else if (name.equalsIgnoreCase("Dat")) {
                    setDat(parser.nextText());
                } else if (name.equalsIgnoreCase("Date")) {
                    setDateTime(DateUtil.parseDate(parser.nextText()));
                } else if (name.equalsIgnoreCase("IsClinicalInformationAvailable")) {
                    setIsClinicalInformationAvailable(Boolean.valueOf(parser.nextText()));
                } else if (name.equalsIgnoreCase("IsClinicalNoteAvailable")) {
                    setIsClinicalNoteAvailable(Boolean.valueOf(parser.nextText()));
                } else if (name.equalsIgnoreCase("IsEDVisit")) {
                    setEdVisit(Boolean.valueOf(parser.nextText()));
                } else if (name.equalsIgnoreCase("IsSurgery")) {
                    setIsSurgery(Boolean.valueOf(parser.nextText()));
                } else if (name.equalsIgnoreCase("IsTimeNull")) {
                    setIsTimeNull(Boolean.valueOf(parser.nextText()));
                } else if (name.equalsIgnoreCase("PatientInstruction")) {
                    setPatientInstruction(StringUtil.formatText(parser.nextText()));
                } else if (name.equalsIgnoreCase("Provider")) {
                    Provider prov = new Provider(true);
                    prov.parseFromXml(parser, "Provider");
                    setPrimaryProvider(prov);
                } else if (name.equalsIgnoreCase("SurgeryTimeOfDay")) {
                    setSurgeryTimeOfDay(parser.nextText());
                } else if (name.equalsIgnoreCase("VisitType")) {
                    parseVisitType(parser);
                } else if (name.equalsIgnoreCase("Diagnosis")) {
                    Diagnosis diagEntry = new Diagnosis();
                    diagEntry.parseFromXml(parser, "Diagnosis");
                    diagnoses.add(diagEntry);
                } else if (name.equalsIgnoreCase("FollowUpInstructions")) {
                    setFollowUpInstructions(StringUtil.formatText(parser.nextText()));
                } else if (name.equalsIgnoreCase("Medication")) {
                    Medication med = new Medication();
                    med.parseFromXml(parser, "Medication");
                    medications.add(med);
                } else if (name.equalsIgnoreCase("Order")) {
                    Order order = new Order();
                    order.parseFromXml(parser, "Order");
                    orders.add(order);
                } else if (name.equalsIgnoreCase("Reasons")) {
                    List<String> reasons = new ArrayList<>();
                    // Collects the string children of Reasons. A later Reasons element replaces
                    // the earlier list.
                    XmlUtil.collectStrings(parser, eventType, reasons, "Reasons");
                    setReasons(reasons);
                } else if (name.equalsIgnoreCase("Vitals")) {
                    Vitals vit = new Vitals();
                    vit.parseFromXml(parser, "Vitals");
                    setVitals(vit);
                } else if (name.equalsIgnoreCase("Avs_order")) {
                    parseSectionTypes(parser.nextText());
                } else if (name.equalsIgnoreCase("AvsPdfs")) {
                    List<AvsPdf> pdfs = new ArrayList<>();
                    // Copies into a new mutable list, rather than keeping the list returned by the
                    // parser.
                    pdfs.addAll(XmlUtil.parseCustomObjectListFromParser(parser, "AvsPdf", "AvsPdfs", AvsPdf.class).getList());
                    setAvsPdfs(pdfs);
                } else if (name.equalsIgnoreCase("hasmoavs")) {
                        setHasMoAvs(Boolean.valueOf(parser.nextText()));
                } else if (name.equalsIgnoreCase("csn")) {
                    setCsn(parser.nextText());
                } else if (name.equalsIgnoreCase("ispastadmission")) {
                    setPastAdmission(Boolean.valueOf((parser.nextText())));
                } else if (name.equalsIgnoreCase("admissiondateiso")) {
                    setAdmissionDate(DateUtil.parseDate(parser.nextText()));
                } else if (name.equalsIgnoreCase("dischargedateiso")) {
                    setDischargeDate(DateUtil.parseDate(parser.nextText()));
                } else if (name.equalsIgnoreCase("locationname")) {
                    setLocationName(parser.nextText());
                } else if (name.equalsIgnoreCase("orginfo")) {
                    OrganizationInfo orgInfo = new OrganizationInfo();
                    orgInfo.parseFromXml(parser, "orgInfo");
                    setOrganizationInfo(orgInfo);
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Get the list of medications
     * @return medications
     */
    public List<Medication> getMedications() {
        return medications;
    }

    /**
     * Get the list of reasons
     * @return reasons
     */
    public List<String> getReasons() {
        return reasons;
    }

    /**
     * Get the list of vitals
     * @return vitals
     */
    public Vitals getVitals() {
        return vitals;
    }

    /**
     * indicator if this is an ER visit
     * @return indicates if we are an er visit
     */
    public boolean isEdVisitFlag() {
        return isEdVisit;
    }

    /**
     * indicator to indicate if this is a past hospital stay
     * @return indicates if this is a past hospital stay
     */
    public boolean isPastAdmissionFlag() {
        return isPastAdmission;
    }

    /**
     * Set the admission date
     * @param admissionDate admission date
     */
    public void setAdmissionDate(Date admissionDate) {
        this.admissionDate = admissionDate;
    }

    /**
     * Set the AVS PDF list.
     * @param avsPdfs The AVS PDFs.
     */
    public void setAvsPdfs(List<AvsPdf> avsPdfs) {
        this.avsPdfs = avsPdfs;
    }

    /**
     * Set the list of diagnoses
     * @param diagnoses diagnoses
     */
    public void setDiagnoses(List<Diagnosis> diagnoses) {
        this.diagnoses = diagnoses;
    }

    /**
     * Set follow up instructions info
     * @param followUpInstructions followup instructions
     */
    public void setFollowUpInstructions(String followUpInstructions) {
        this.followUpInstructions = followUpInstructions;
    }

    /**
     * Set indicator for which visit type this is
     * @param edVisit if this is an emergency department visit
     */
    public void setEdVisit(boolean edVisit) {
        isEdVisit = edVisit;
    }




    ///////////////// Implementation of Parcelable /////////////////




    /**
     * Flattens this object into a Parcel, according to the Parcelable interface.
     *
     * @param dest  The destination Parcel into which this object is flattened.
     * @param flags The style via which the object will be flattened; for now the value should be zero.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(diagnoses);
        dest.writeString(followUpInstructions);
        dest.writeTypedList(medications);
        dest.writeTypedList(orders);
        dest.writeStringList(reasons);
        // Written with writeList, so the enum values are serialized generically and read back with
        // readList.
        dest.writeList(sectionTypes);
        dest.writeParcelable(vitals, flags);
        dest.writeTypedList(avsPdfs);
        dest.writeBooleanArray(new boolean[]{isEdVisit, isPastAdmission});
        // -1 marks a null admission date. The reader treats any value of 0 or below as null.
        dest.writeLong(admissionDate == null ? -1 : admissionDate.getTime());
        dest.writeString(locationName);
    }

    /**
     * The type of section in a past appointment's details.
     */
    public enum SectionType {

        /**
         * Visit Details.
         */
        ReasonForVisit(1),

        /**
         * Diagnosis.
         */
        Diagnosis(2),

        /**
         * Patient Instructions.
         */
        PatientInstructions(3),

        /**
         * Follow Up.
         */
        FollowUp(4),

        /**
         * Medications.
         */
        Medications(5),

        /**
         * Vitals.
         */
        Vitals(6);

        private int _value;

        /**
         * Creates an enum value for given int.
         *
         * @param value The int value for a given enum value.
         */
        SectionType(int value) {
            _value = value;
        }

        /**
         * Takes the integer value and finds and returns the enum with the corresponding value.
         *
         * @param value The value to find the enum for.
         * @return The enum that has the same value, or null is none could be found.
         */
        public static SectionType getEnum(int value) {
            for (SectionType e : SectionType.values()) {
                if (e.getValue() == value)
                    return e;
            }

            return null;
        }

        /**
         * Returns the int associated with this enum value.
         *
         * @return The int value.
         */
        public int getValue() {
            return _value;
        }
    }

    /**
     * The Parcelable Creator for this class, according to the Parcelable interface.
     */
    public static final Creator<PastAppointment> CREATOR =
            new Creator<PastAppointment>() {
                @Override
                public PastAppointment createFromParcel(Parcel source) {
                    return new PastAppointment(source);
                }

                @Override
                public PastAppointment[] newArray(int size) {
                    return new PastAppointment[size];
                }
            };

    /**
     * Creates a PastAppointment from a Parcel.
     *
     * @param source The Parcel.
     */
    public PastAppointment(Parcel source) {
        // Reads the superclass fields first, mirroring writeToParcel.
        super(source);
        // Lists are created empty before reading, so after unparceling they are never null even if
        // they were null when written.
        diagnoses = new ArrayList<>();
        source.readTypedList(diagnoses, Diagnosis.CREATOR);
        followUpInstructions = source.readString();
        medications = new ArrayList<>();
        source.readTypedList(medications, Medication.CREATOR);
        orders = new ArrayList<>();
        source.readTypedList(orders, Order.CREATOR);
        reasons = new ArrayList<>();
        source.readStringList(reasons);
        sectionTypes = new ArrayList<>();
        source.readList(sectionTypes, SectionType.class.getClassLoader());
        vitals = source.readParcelable(Vitals.class.getClassLoader());

        avsPdfs = new ArrayList<>();
        source.readTypedList(avsPdfs, AvsPdf.CREATOR);

        // Must be a two-element array to match the writer's {isEdVisit, isPastAdmission}.
        boolean[] boolArray = new boolean[2];
        source.readBooleanArray(boolArray);
        isEdVisit = boolArray[0];
        isPastAdmission = boolArray[1];

        long dateTime = source.readLong();
        if (dateTime > 0) admissionDate = new Date(dateTime);

        locationName = source.readString();
    }
}
