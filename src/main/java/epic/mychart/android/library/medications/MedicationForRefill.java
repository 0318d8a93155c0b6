/*
 * Wraps a Medication for the refill flow. The constructor computes display strings from it: the
 * common name becomes name, the refill subtitle becomes subtitle, and detail starts empty. The
 * product name, pharmacy and rx number are read live from the wrapped medication. writeToParcel
 * and the Parcel constructor handle name, subtitle, medication and detail in the same order, which
 * they must keep in step.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class that holds information about currently selected medications for refill
 */

public class MedicationForRefill implements Parcelable {
    private boolean refillable;
    private String name;
    private String subtitle;
    private Medication medication;
    private String detail;

    @SuppressWarnings("TypeMayBeWeakened")
    public MedicationForRefill(Medication medication, Context context) {
        this.medication = medication;
        setName(MedicationTextUtil.getCommonName(medication, context));
        setSubtitle(MedicationTextUtil.getRefillSubtitle(medication, context));
        setDetail("");
    }

    public String getProductName(Context context) {
        return MedicationTextUtil.getProductName(medication, context);
    }

    public String getName() {
        return name;
    }

    public Pharmacy getPharmacy() {
        return medication.getPharmacy();
    }

    public String getRxNumber() {
        // Returns the wrapped medication's id.
        return medication.getId();
    }

    public String getDetail() {
        return detail;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isRefillable() {
        return refillable;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setRefillable(boolean refillable) {
        this.refillable = refillable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in the Parcel constructor.
        dest.writeString(name);
        dest.writeString(subtitle);
        dest.writeParcelable(medication, flags);
        dest.writeString(detail);
    }

    public static final Creator<MedicationForRefill> CREATOR
            = new Creator<MedicationForRefill>() {
        public MedicationForRefill createFromParcel(Parcel in) {
            return new MedicationForRefill(in);
        }

        public MedicationForRefill[] newArray(int size) {
            return new MedicationForRefill[size];
        }
    };

    public MedicationForRefill(Parcel in) {
        name = in.readString();
        subtitle = in.readString();
        // Uses this class's loader to recreate the nested Medication.
        medication = in.readParcelable(getClass().getClassLoader());
        detail = in.readString();
    }
}
