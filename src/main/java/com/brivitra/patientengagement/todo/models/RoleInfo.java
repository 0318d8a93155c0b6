/*
 * Bundles a Relationship, a PcpType and a Specialty from JSON and carries them across a Parcel as
 * three nested Parcelables.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.Category;
import com.google.gson.annotations.SerializedName;

public class RoleInfo implements Parcelable {
    @SerializedName("Relationship")
    private Relationship relationship;
    @SerializedName("PCPType")
    private PcpType pcpType;
    @SerializedName("Specialty")
    private Specialty specialty;

    public PcpType getPcpType() {
        return pcpType;
    }

    public Relationship getRelationship() {
        return relationship;
    }

    public Specialty getSpecialty() { return specialty; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
            // Writes relationship, PCP type and specialty in that order. The Parcel constructor
            // reads them back in the same sequence, passing a class loader to each readParcelable
            // call.
            dest.writeParcelable(relationship, flags);
            dest.writeParcelable(pcpType, flags);
            dest.writeParcelable(specialty, flags);
    }

    public static final Creator<RoleInfo> CREATOR = new Creator<RoleInfo>() {
        public RoleInfo createFromParcel(Parcel source) {
            return new RoleInfo(source);
        }

        public RoleInfo[] newArray(int size) {
            return new RoleInfo[size];
        }
    };

    public RoleInfo() {

    }

    /**
     * Any of the three can come back null if it was null when written, since writeParcelable
     * accepts null.
     */
    public RoleInfo(Parcel source) {
        relationship = source.readParcelable(Relationship.class.getClassLoader());
        pcpType = source.readParcelable(PcpType.class.getClassLoader());
        specialty = source.readParcelable(Category.class.getClassLoader());
    }
}
