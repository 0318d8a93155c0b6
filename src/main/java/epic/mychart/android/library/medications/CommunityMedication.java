package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class representing a medication list from an organization
 *
 */
public class CommunityMedication implements IParcelable {
    /**
     * Set only from the XML or from the parcel. Nothing in this class reads it to decide anything.
     */
    private boolean possiblyFiltered;
    /**
     * Final and never replaced, so callers that hold the list from getMedications see later
     * setMedications calls. Those calls copy into it rather than swap it.
     */
    private final List<Medication> medications = new ArrayList<>();
    private OrganizationInfo organizationInfo;
    private boolean admittedForMedRefill;

    //<editor-fold desc="Getters">
    public CommunityMedication() {
    }
    public boolean getPossiblyFiltered() {
        return possiblyFiltered;
    }
    /**
     * Returns the live backing list, not a copy. Changes a caller makes here change this object.
     */
    public List<Medication> getMedications() { return medications; }
    public OrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }
    public boolean getAdmittedForMedRefill() { return admittedForMedRefill;}
    //</editor-fold>

    //<editor-fold desc="Setters">
    public void setAdmittedForMedRefill(boolean admittedForMedRefill) { this.admittedForMedRefill = admittedForMedRefill; }
    public void setPossiblyFiltered(boolean possiblyFiltered) {
        this.possiblyFiltered = possiblyFiltered;
    }
    /**
     * Copies the elements into the existing list. A null argument throws from addAll after the
     * list has already been cleared.
     */
    public void setMedications(List<Medication> medications) {
        this.medications.clear();
        this.medications.addAll(medications);
    }
    public void setOrganizationInfo(OrganizationInfo organizationInfo) { this.organizationInfo = organizationInfo; }
    //</editor-fold>

    /**
     * Method to parse a CommunityMedication XML tree
     *
     * @param parser Pull Parser to parse with
     * @param namespace Namespace for given XML
     * @throws XmlPullParserException Pull parser error
     * @throws IOException File I/O error
     */
    @Override
    public void parseFromXml(XmlPullParser parser, String namespace) throws XmlPullParserException, IOException {

            // Parse through the XML tree
            int eventType = parser.next();
            // The loop runs until XmlUtil reports the parser has left the element for this
            // namespace. Unknown child tags are stepped over one event at a time.
            while (XmlUtil.isInsideElement(parser, eventType, namespace)) {
                // If we're at the start of a tag, find out which one and get the text from it
                if (eventType == XmlPullParser.START_TAG) {

                    // Get the name of the start tag we're currently on
                    String tagName = StringUtil.toLowerCase(XmlUtil.getLocalName(parser));

                    // Set the property to the correct value from the XML file
                    switch (tagName) {
                        // Tag names were lower-cased above, so the cases must stay lower case.
                        // Boolean.parseBoolean gives false for any text other than "true",
                        // ignoring case.
                        case "possiblyfiltered":
                            setPossiblyFiltered(Boolean.parseBoolean(parser.nextText()));
                            break;
                        case "medications":
                            // The list helper consumes the whole Medications element. An empty
                            // element gives an empty list, which replaces any earlier one.
                            List<Medication> medicationList = XmlUtil.parseCustomObjectListFromParser(parser, "Medication", "Medications", Medication.class).getList();
                            setMedications(medicationList);
                            break;
                        case "orginfo":
                            OrganizationInfo organizationInfo = new OrganizationInfo();
                            // The namespace passed is the child tag name, not the namespace given
                            // to this method. The nested parse therefore stops at the end of
                            // orgInfo.
                            organizationInfo.parseFromXml(parser, "orgInfo");
                            setOrganizationInfo(organizationInfo);
                            break;
                        case "isadmittedformedrefill":
                            setAdmittedForMedRefill(Boolean.parseBoolean(parser.nextText()));
                            break;
                    }
                }

                // Set the next enum value going through the XML file
                eventType = parser.next();
            }
        }

    /**
     * Constructor that initializes the list of medications, the flag for potentially being filtered, and the organization from which the list came
     * @param medications from which to initialize the list
     * @param possiblyFiltered flag specifying if this communityMedication list may have been filtered
     * @param organizationInfo details about the organization from which the medications were taken
     */
    public CommunityMedication(List<Medication> medications, boolean possiblyFiltered, OrganizationInfo organizationInfo){
        // The field initializer already made an empty list, so clear has nothing to remove. A null
        // list throws here.
        this.medications.clear();
        this.medications.addAll(medications);
        this.possiblyFiltered = possiblyFiltered;
        this.organizationInfo = organizationInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Interface for generating Class types from Parcels
     */
    public static final Parcelable.Creator<CommunityMedication> CREATOR = new Parcelable.Creator<CommunityMedication>() {

        /**
         * Called to create a data object from the Parcel
         * @param in Parcel to be read from
         * @return An object created by reading from the Parcel
         */
        @Override
        public CommunityMedication createFromParcel(Parcel in) {
            return new CommunityMedication(in);
        }

        /**
         * Method for creating a new array of the data object type given a size
         * @param size Size of the array to be created
         * @return An array of objects of the data object
         */
        @Override
        public CommunityMedication[] newArray(int size) {
            return new CommunityMedication[size];
        }
    };

    /**
     * Writes the object values into a parcel
     * @param out Parcel to be written to
     * @param flags Used to determine if the returned object should be used as a return value (PARCELABLE_WRITE_RETURN_VALUE) or not (0)
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor exactly: the two flags, then
        // medications, then the organization.
        out.writeBooleanArray(new boolean [] {possiblyFiltered, admittedForMedRefill});
        out.writeTypedList(medications);
        out.writeParcelable(organizationInfo, flags);
    }

    /**
     * Constructs an object from the given parcel.
     * @param in Parcel from which we'll extract our data.
     */
    public CommunityMedication(Parcel in) {
        // Getting our boolean values from the Parcel
        boolean[] boolArray = new boolean[2];
        // readBooleanArray requires the stored length to equal the array length. Both sides must
        // therefore use 2 flags in this order.
        in.readBooleanArray(boolArray);
        possiblyFiltered = boolArray[0];
        admittedForMedRefill = boolArray[1];

        // Getting our nested objects from the Parcel
        in.readTypedList(medications, Medication.CREATOR);
        // The organization is written with writeParcelable, so a null organizationInfo comes back
        // as null.
        organizationInfo = in.readParcelable(OrganizationInfo.class.getClassLoader());
    }
}
