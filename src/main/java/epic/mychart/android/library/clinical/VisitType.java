/*
 * Adds no fields or behavior to Category. It exists so that visit types travel as their own
 * Parcelable type: CREATOR is the only path to the private parcel constructor, and it rebuilds
 * each instance by handing the parcel to Category.
 */
package epic.mychart.android.library.clinical;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.customobjects.Category;

/**
 * A kind of visit that can be scheduled with a provider.
 */
public class VisitType extends Category {

    public VisitType() {
        super();
    }

    private VisitType(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<VisitType> CREATOR = new Parcelable.Creator<VisitType>() {
        @Override
        public VisitType createFromParcel(Parcel in) {
            return new VisitType(in);
        }

        @Override
        public VisitType[] newArray(int size) {
            return new VisitType[size];
        }
    };
}
