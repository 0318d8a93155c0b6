/*
 * Holds one education point that Gson fills from JSON by the annotated field names, and passes it
 * between Android components as a Parcelable. The status is kept as a raw Category and converted
 * to the nested enum on every getStatus call. The parcel constructor and writeToParcel must keep
 * the same order: id, status category, then title.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.Category;
import com.google.gson.annotations.SerializedName;

public class EducationPoint implements Parcelable {
    @SerializedName("EducationPointID")
    private String pointId;

    @SerializedName("EducationPointStatus")
    private Category statusCategory;

    @SerializedName("Title")
    private String title;

    public String getPointId() {
        return pointId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Requires a non-null status category, since its value is read directly and a null one throws
     * NullPointerException.
     */
    public EducationPointStatus getStatus() {
        return EducationPointStatus.fromCategoryValue(statusCategory.getValue());
    }

    public EducationPoint(Parcel in) {
        pointId = in.readString();
        statusCategory = in.readParcelable(Category.class.getClassLoader());
        title = in.readString();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pointId);
        dest.writeParcelable(statusCategory, flags);
        dest.writeString(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<EducationPoint> CREATOR = new Parcelable.Creator<EducationPoint>() {
        @Override
        public EducationPoint createFromParcel(Parcel in) {
            return new EducationPoint(in);
        }

        @Override
        public EducationPoint[] newArray(int size) {
            return new EducationPoint[size];
        }
    };

    public enum EducationPointStatus {
        GENERIC(0),
        UNDERSTAND(2),
        QUESTIONS(4);

        private final long _val;

        EducationPointStatus(long val) {
            _val = val;
        }

        /**
         * Scans every constant and keeps the last one whose value matches, starting from GENERIC.
         * For example, 2 gives UNDERSTAND and 4 gives QUESTIONS, while 1 or 3 match nothing and
         * fall back to GENERIC.
         */
        public static EducationPointStatus fromCategoryValue(long value) {
            EducationPointStatus status = EducationPointStatus.GENERIC;
            for (EducationPointStatus currentStatus : EducationPointStatus.values()) {
                if (currentStatus.getLongValue() == value) {
                    status = currentStatus;
                }
            }
            return status;
        }

        public long getLongValue() {
            return _val;
        }
    }

}
