package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A model object that can be used to describe a user context item
 */
public class UserContext extends OrganizationContext {

    public static final Creator<UserContext> CREATOR = new Creator<UserContext>() {
        @Override
        public UserContext createFromParcel(Parcel in) {
            return new UserContext(in);
        }

        @Override
        public UserContext[] newArray(int size) {
            return new UserContext[size];
        }
    };

    String _userIdentifier;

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

        // Exact class match, so a PatientContext never equals a UserContext even with the same
        // user and organization.
        if (obj.getClass().equals(UserContext.class)) {
            UserContext context = (UserContext) obj;
            return isSameUser(context);
        }

        return false;
    }

    /**
     * Gets all patients associated with the user
     * @return A list of patients associated with this context
     */
    public List<IPEPatient> getPatients() {
        return ContextProvider.getInstance().findPatients(
                getOrganization(),
                getUser());
    }

    /**
     * Gets both the user and patient(s) as an IPEPerson
     * @return A list of persons, including the user and patient(s)
     */
    public List<IPEPerson> getPersonList() {
        List<IPEPerson> personList = new ArrayList<IPEPerson>();
        // The user is listed only when it has no patient of its own and is not restricted to proxy
        // subject access.
        if (this.getUser() != null && this.getUser().getPatient() == null && !this.getUser().isRestrictedToProxySubjectAccess()) {
            personList.add(this.getUser());
        }

        // getPatients is called twice, each time repeating the cache lookups.
        if (this.getPatients() != null && this.getPatients().size() > 0) {
            personList.addAll(this.getPatients());
        }

        return personList;
    }

    /**
     * Gets the user associated with this context
     * @return The user or null if it cannot be found
     */
    public IPEUser getUser() {
        IPEOrganization organization = getOrganization();

        if (organization == null) {
            return null;
        }

        return ContextProvider.getInstance().findUser(
                organization.getIdentifier(),
                this._userIdentifier);
    }

    /**
     * Checks if the user has any proxy subjects
     * @return A flag indicating that the user has one or more proxy subjects
     */
    public boolean hasProxySubjects() {
        // Counts the user when included, so for example a user plus one patient gives 2 and
        // returns true, while one patient alone, with the user excluded, gives 1 and returns
        // false.
        return getPersonList().size() > 1;
    }

    /**
     * Checks for equality among users
     * @param context The user context to check
     * @return A flag specifying whether or not the contexts specify the same user
     */
    public boolean isSameUser(UserContext context) {
        if (context == null) { return false; }

        return StringUtils.areEqual(context._userIdentifier, _userIdentifier)
                && StringUtils.areEqual(context._orgIdentifier, _orgIdentifier);
    }

    /**
     * Constructor for parcelling
     * @param in The parcel to unpack
     */
    UserContext(Parcel in) {
        super(in);
        // Read after the organization identifier, matching writeToParcel.
        _userIdentifier = in.readString();
    }

    /**
     * Protected so the provider must be used to create objects of this class
     * @param organizationIdentifier The organization identifier to identify the organization object
     * @param userIdentifier The user identifier to identify the user object
     */
    protected UserContext(String organizationIdentifier, String userIdentifier) {
        super(organizationIdentifier);
        _userIdentifier = userIdentifier;
    }

    /**
     * Package private constructor for creating a user object
     */
    UserContext() {}

    @Override
    /**
     * Writes to a parcel for easy transfer
     */
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this._userIdentifier);
    }
}
