package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.List;

/**
 * A model object that can be used to describe an organization context item
 */
public class OrganizationContext implements Parcelable {

    /**
     * The only state; the organization itself is looked up in the ContextProvider singleton on
     * each access, so a context outlives reset but then resolves to null.
     */
    String _orgIdentifier;

    public static final Creator<OrganizationContext> CREATOR = new Creator<OrganizationContext>() {
        @Override
        public OrganizationContext createFromParcel(Parcel in) {
            return new OrganizationContext(in);
        }

        @Override
        public OrganizationContext[] newArray(int size) {
            return new OrganizationContext[size];
        }
    };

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

        // Exact class match, so subclasses never compare equal to a plain OrganizationContext;
        // hashCode is not overridden here, so equal instances do not share a hash code.
        if (obj.getClass().equals(OrganizationContext.class)) {
            OrganizationContext context = (OrganizationContext) obj;
            return StringUtils.areEqual(context._orgIdentifier, _orgIdentifier);
        }

        return false;
    }

    /**
     * Package private constructor so that only the ContextProvider can construct objects of this class
     */
    OrganizationContext() {}

    /**
     * Protected, so subclasses outside the package can also call it, despite the note on the
     * no-argument constructor.
     */
    protected OrganizationContext(String organizationIdentifier) {
        _orgIdentifier = organizationIdentifier;
    }

    /**
     * Constructor for parcelling
     * @param in The parcel to unpack
     */
    OrganizationContext(Parcel in) {
        // Reads only the organization identifier; subclasses read their own fields after calling
        // this.
        _orgIdentifier = in.readString();
    }

    /**
     * Gets the organization associated with this context
     * @return The organization or null if it cannot be found
     */
    public IPEOrganization getOrganization() {
        return ContextProvider.getInstance().findOrganization(
            this._orgIdentifier);
    }

    /**
     * Gets the users associated with this context
     * @return The users or null if they cannot be found
     */
    public List<IPEUser> getUsers() {
        // getOrganization may be null, which findUsers turns into a null result.
        return ContextProvider.getInstance().findUsers(getOrganization());
    }

    @Override
    /**
     * Writes to a parcel for easy transfer
     */
    public void writeToParcel(Parcel dest, int flags) {
        // First field in the parcel; subclasses append after it, so the read order in the parcel
        // constructors must stay the same.
        dest.writeString(_orgIdentifier);
    }
}
