package com.brivitra.patientengagement.core.session;

import android.os.Parcel;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.Objects;

/**
 * A model object that can be used to describe an encounter context item
 */
public abstract class EncounterContext extends PatientContext {

    /**
     * Package-visible so equals and isSameEncounter in this package can compare it directly.
     */
    String encounterIdentifier;

    /**
     * Gets the encounter associated with this context
     * @return The encounter or null if it cannot be found
     */
    public IPEEncounter getEncounter() {
        IPEOrganization organization = getOrganization();
        IPEPerson user = getUser();
        IPEPerson patient = getPatient();

        if (organization == null || user == null || patient == null) {
            return null;
        }

        return ContextProvider.getInstance().findEncounter(
                organization.getIdentifier(),
                user.getIdentifier(),
                patient.getIdentifier(),
                this.encounterIdentifier);
    }

    /**
     * Checks for equality among encounters
     * @param context The encounter context to check
     * @return A flag specifying whether or not the encounters are the same
     */
    public boolean isSameEncounter(EncounterContext context) {
        if (context == null) { return false; }
        return isSamePatient(context) && StringUtils.areEqual(context.encounterIdentifier, this.encounterIdentifier);
    }

    /**
     * Hash code override using the various identifiers
     * @return The hash code of the item
     */
    @Override
    public int hashCode() {
        // Uses the same identifiers as equality, so the hash does not depend on the encounter cache.
        return Objects.hash(_userIdentifier, _orgIdentifier, _patientIdentifier, encounterIdentifier);
    }

    /**
     * Constructor for parcelling
     * @param in The parcel to unpack
     */
    EncounterContext(Parcel in) {
        super(in);
        // Must be read after the superclass fields, matching the order in writeToParcel.
        encounterIdentifier = in.readString();
    }

    /**
     * Package private so the provider must be used to create objects of this class
     * @param organizationIdentifier The organization identifier to identify the organization object
     * @param userIdentifier The user identifier to identify the user object
     * @param patientIdentifier The patient identifier to identify the patient object
     * @param encounterIdentifier The encounter identifier to identify the encounter object
     */
    EncounterContext(String organizationIdentifier, String userIdentifier, String patientIdentifier, String encounterIdentifier) {
        super(organizationIdentifier, userIdentifier, patientIdentifier);
        this.encounterIdentifier = encounterIdentifier;
    }

    /**
     * Package private constructor for creating an encounter context
     */
    EncounterContext() {}

    @Override
    /**
     * Writes to a parcel for easy transfer
     */
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last, after the organization, user and patient identifiers, which is the order
        // the parcel constructor reads them back.
        dest.writeString(this.encounterIdentifier);
    }
}
