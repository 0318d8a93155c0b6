/*
 * Organization info that adds one flag, HasUnreconciledVaccinations, to its superclass. The flag
 * is read from JSON and carried through Android Parcels, and CREATOR rebuilds instances through
 * the protected parcel constructor.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.google.gson.annotations.SerializedName;

public class QueryAndSyncOrganizationInfo extends PEOrganizationInfo {

    @SerializedName("HasUnreconciledVaccinations")
    private boolean hasUnreconciledVaccinations;

    protected QueryAndSyncOrganizationInfo(Parcel in) {
        super(in);
        // Must read after super(in) because writeToParcel writes this flag after the superclass
        // fields. Reordering either side misaligns every field. Any nonzero int reads back as
        // true.
        hasUnreconciledVaccinations = in.readInt() != 0;
    }

    public boolean getHasUnreconciledVaccinations() {
        return hasUnreconciledVaccinations;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The boolean travels as an int, 1 for true and 0 for false, to match the readInt check in
        // the parcel constructor.
        dest.writeInt(hasUnreconciledVaccinations ? 1 : 0);
    }

    public static final Parcelable.Creator<QueryAndSyncOrganizationInfo> CREATOR = new Parcelable.Creator<QueryAndSyncOrganizationInfo>() {
        @Override
        public QueryAndSyncOrganizationInfo createFromParcel(Parcel in) {
            return new QueryAndSyncOrganizationInfo(in);
        }

        @Override
        public QueryAndSyncOrganizationInfo[] newArray(int size) {
            return new QueryAndSyncOrganizationInfo[size];
        }
    };
}
