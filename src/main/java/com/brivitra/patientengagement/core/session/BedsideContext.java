package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Carries no state of its own beyond EncounterContext; it exists so a bedside context is a
 * distinct class for equals and for parcelling through its own CREATOR.
 */
public class BedsideContext extends EncounterContext {

    public static final Parcelable.Creator<BedsideContext> CREATOR = new Parcelable.Creator<BedsideContext>() {
        @Override
        public BedsideContext createFromParcel(Parcel in) {
            return new BedsideContext(in);
        }

        @Override
        public BedsideContext[] newArray(int size) {
            return new BedsideContext[size];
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

        // Exact class match, so a BedsideContext never equals an instance of another
        // EncounterContext subclass even with the same four identifiers.
        if (obj.getClass().equals(BedsideContext.class)) {
            BedsideContext context = (BedsideContext) obj;

            // Compares the stored encounter identifier, the same identifiers hashCode uses.
            return StringUtils.areEqual(context._userIdentifier, _userIdentifier)
                    && StringUtils.areEqual(context._orgIdentifier, _orgIdentifier)
                    && StringUtils.areEqual(context._patientIdentifier, _patientIdentifier)
                    && StringUtils.areEqual(context.encounterIdentifier, encounterIdentifier);
        }

        return false;
    }

    /**
     * Package private constructor so that only the ContextProvider can construct objects of this class
     */
    BedsideContext() {}

    BedsideContext(String organizationIdentifier, String userIdentifier, String patientIdentifier, String encounterIdentifier) {
        super(organizationIdentifier, userIdentifier, patientIdentifier, encounterIdentifier);
    }

    /**
     * Constructor for parcelling
     * @param in The parcel to unpack
     */
    BedsideContext(Parcel in) {
        // All fields are read by the superclass chain in the same order writeToParcel writes them.
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
