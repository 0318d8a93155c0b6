/*
 * Holds one medication entry that Gson maps from JSON and that is passed between components as a
 * Parcelable. Identity rests only on the id: equals and hashCode ignore every other field, so
 * entries with the same id, or both with a null id, are equal and hash alike. The parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, ending with the
 * anticoagulation flag and the friendly-name list.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Medication implements Parcelable {
    @SerializedName("DosageInfo")
    private String dosageInfo;
    @SerializedName("MdlName")
    private String mdlName;
    @SerializedName("ID")
    private String id;
    @SerializedName("Name")
    private String name;
    @SerializedName("PatientFriendlyName")
    private ArrayList<PatientFriendlyName> patientFriendlyNames = new ArrayList<PatientFriendlyName>();
    @SerializedName("ProductName")
    private String productName;
    @SerializedName("CommonBrandName")
    private String commonBrandName;
    @SerializedName("ShortName")
    private String shortName;
    @SerializedName("IsAnticoagOrder")
    private boolean isAnticoagOrder;
    @SerializedName("Instructions")
    private String instructions;

    /**
     * A no-arg constructor lets Gson create instances through it, so the field initializers run.
     */
    public Medication() {}

    public String getId() {
        return id;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getMdlName() {
        return mdlName;
    }

    /**
     * Returns the live list, so changes a caller makes show up in this object.
     */
    public ArrayList<PatientFriendlyName> getPatientFriendlyNames() {
        return patientFriendlyNames;
    }

    public String getProductName() {
        return productName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so an instance of a subclass never equals a Medication.
        if (getClass() != obj.getClass())
            return false;
        Medication other = (Medication) obj;
        // Two null ids count as equal; otherwise String equality on the id decides.
        if (id == null) {
            if (other.getId() != null)
                return false;
        } else if (!id.equals(other.getId()))
            return false;
        return true;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean isAnticoagOrder() {
        return isAnticoagOrder;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Gives 31 + id.hashCode(), or 31 when the id is null, so it depends on the id alone, just
        // as equals does.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return name;
    }

    public Medication(Parcel in) {
        this.productName = in.readString();
        this.commonBrandName = in.readString();
        this.shortName = in.readString();
        this.mdlName = in.readString();
        this.dosageInfo = in.readString();
        this.instructions = in.readString();
        this.id = in.readString();
        this.name = in.readString();
        // A one-element array, matching the single flag wrapped in an array by writeToParcel; a
        // different length would be rejected.
        boolean[] boolArray = new boolean[1];
        in.readBooleanArray(boolArray);
        this.isAnticoagOrder = boolArray[0];
        in.readList(this.patientFriendlyNames, PatientFriendlyName.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.productName);
        dest.writeString(this.commonBrandName);
        dest.writeString(this.shortName);
        dest.writeString(this.mdlName);
        dest.writeString(this.dosageInfo);
        dest.writeString(this.instructions);
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeBooleanArray(new boolean[]{this.isAnticoagOrder});
        dest.writeList(this.patientFriendlyNames);
    }

    public static final Parcelable.Creator<Medication> CREATOR = new Parcelable.Creator<Medication>() {
        @Override
        public Medication createFromParcel(Parcel source) {
            return new Medication(source);
        }

        @Override
        public Medication[] newArray(int size) {
            return new Medication[size];
        }
    };
}
