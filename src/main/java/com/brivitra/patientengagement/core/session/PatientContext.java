package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.List;
import java.util.Objects;

/**
 * A model object that can be used to describe a patient context item
 */
public class PatientContext extends UserContext {

    public static final Creator<PatientContext> CREATOR = new Creator<PatientContext>() {
        @Override
        public PatientContext createFromParcel(Parcel in) {
            return new PatientContext(in);
        }

        @Override
        public PatientContext[] newArray(int size) {
            return new PatientContext[size];
        }
    };

    String _patientIdentifier;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Equality override
     * @param obj The object on the right hand side of the equals sign
     * @return A flag indicating the two objects are equal
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Exact class match; EncounterContext subclasses override equals and add the encounter
        // identifier.
        if (obj.getClass().equals(PatientContext.class)) {
            PatientContext context = (PatientContext) obj;
            return isSamePatient(context);
        }

        return false;
    }

    /**
     * Gets all encounters associated with the patient
     * @return A list of encounters associated with this context
     */
    public List<IPEEncounter> getEncounters() {
        IPEOrganization organization = getOrganization();
        IPEUser user = getUser();
        IPEPatient patient = getPatient();

        // Each getter reaches the singleton cache; any missing level gives null, not an empty
        // list.
        if (organization == null || user == null || patient == null) {
            return null;
        }

        return ContextProvider.getInstance().findEncounters(
                organization,
                user,
                patient);
    }

    /**
     * Gets the patient associated with this context
     * @return The patient or null if it cannot be found
     */
    public IPEPatient getPatient() {
        IPEOrganization organization = getOrganization();
        IPEPerson user = getUser();

        if (organization == null || user == null) {
            return null;
        }

        return ContextProvider.getInstance().findPatient(
                organization.getIdentifier(),
                user.getIdentifier(),
                this._patientIdentifier);
    }

    /**
     * Hash code override using the various identifiers
     * @return The hash code of the item
     */
    @Override
    public int hashCode() {
        // Excludes the encounter; EncounterContext overrides this to add it.
        return Objects.hash(
                _userIdentifier,
                _orgIdentifier,
                _patientIdentifier);
    }

    /**
     * Checks if the user is a patient proxy or patient
     * @return A flag indicating that the user is a patient proxy
     */
    public boolean isPatientProxy() {
        // Compares by reference, so the user's patient must be the same cached instance
        // findPatient returns; an equal but different object counts as a proxy. A missing user
        // also counts as a proxy.
        return getUser() == null || getUser().getPatient() == null || getUser().getPatient() != getPatient();
    }

    /**
     * Checks for equality among patients
     * @param context The user context to check
     * @return A flag specifying whether or not the contexts specify the same patient
     */
    public boolean isSamePatient(PatientContext context) {
        if (context == null) { return false; }

        return StringUtils.areEqual(context._userIdentifier, _userIdentifier)
                && StringUtils.areEqual(context._orgIdentifier, _orgIdentifier)
                && StringUtils.areEqual(context._patientIdentifier, _patientIdentifier);
    }

    /**
     * Constructor for parcelling
     * @param in The parcel to unpack
     */
    PatientContext(Parcel in) {
        super(in);
        // Read after the organization and user identifiers written by the superclasses.
        _patientIdentifier = in.readString();
    }

    /**
     * Protected so the provider must be used to create objects of this class
     * @param organizationIdentifier The organization identifier to identify the organization object
     * @param userIdentifier The user identifier to identify the user object
     * @param patientIdentifier The patient identifier to identify the patient object
     */
    protected PatientContext(String organizationIdentifier, String userIdentifier, String patientIdentifier) {
        super(organizationIdentifier, userIdentifier);
        _patientIdentifier = patientIdentifier;
    }

    /**
     * Package private constructor for creating a patient object
     */
    PatientContext() {}

    @Override
    /**
     * Writes to a parcel for easy transfer
     */
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this._patientIdentifier);
    }
}
