/*
 * Models one test result in the list, filled by Gson from the JSON names in the annotations and
 * passed between screens as a Parcelable. It also supplies provider photo data through
 * IProviderImageDataSource and carries the organization the result came from. The read flag is the
 * only field that changes after creation; the adapter sets it when a result is opened. Parceling
 * depends on the constructor reading the values in exactly the order writeToParcel writes them,
 * with the organization last as a nested Parcelable.
 */
package com.brivitra.patientengagement.testresults.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.AdjustedLocalDate;
import com.brivitra.patientengagement.core.ui.UnreadIndicatorView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class TestResult implements Parcelable, IProviderImageDataSource {
    @SerializedName("ObjectID")
    private final String objectId;

    @SerializedName("Name")
    private final String name;

    @SerializedName("DAT")
    private final String date;

    @SerializedName("OrderedBy")
    private final String orderedBy;

    @SerializedName("Status")
    private final String status;

    @SerializedName("IsAbnormal")
    private final boolean abnormal;

    @SerializedName("IsResultTimeNull")
    private final boolean resultTimeNull;

    @SerializedName("Read")
    private boolean read;

    @SerializedName("Organization")
    private final OrganizationInfo organization;

    @SerializedName("HasPreviewProviderPhotoOnBlob")
    private final Boolean hasPreviewProviderPhotoOnBlob;

    @SerializedName("PreviewBody")
    private final String previewBody;

    @SerializedName("PreviewName")
    private final String previewName;

    @SerializedName("PreviewProviderPhotoURL")
    private final String previewProviderPhotoUrl;

    @SerializedName("PreviewProviderID")
    private final String previewProviderId;

    /**
     * Starts as UNKNOWN. Gson maps the JSON values "0" to "4" onto the enum constants through
     * their annotations.
     */
    @SerializedName("ResultType")
    private ResultType resultType = ResultType.UNKNOWN;

    @SerializedName("HideDetails")
    private final boolean hideDetails;

    @SerializedName("ResultDate")
    private AdjustedLocalDate resultDate;


    private TestResult(Parcel in) {
        objectId = in.readString();
        name = in.readString();
        date = in.readString();
        orderedBy = in.readString();
        status = in.readString();
        abnormal = "TRUE".equals(in.readString());
        // The enum goes through Java serialization, matching writeSerializable in writeToParcel.
        resultType = (ResultType) in.readSerializable();
        resultTimeNull = "TRUE".equals(in.readString());
        read = "TRUE".equals(in.readString());
        // A null Boolean from JSON is written as "FALSE" by writeToParcel, so it reads back as
        // false.
        hasPreviewProviderPhotoOnBlob = "TRUE".equals(in.readString());
        hideDetails = "TRUE".equals((in.readString()));
        // The date travels as its millisecond value in decimal text, and an empty or blank string
        // means no date, leaving resultDate null. For example, "1500" becomes new
        // AdjustedLocalDate(1500).
        String resultDateString = in.readString();
        if (!StringUtils.isBlank(resultDateString)) {
            resultDate = new AdjustedLocalDate(Long.parseLong(resultDateString));
        }
        previewBody = in.readString();
        previewName = in.readString();
        previewProviderPhotoUrl = in.readString();
        previewProviderId = in.readString();
        organization = in.readParcelable(OrganizationInfo.class.getClassLoader());
    }

    public static final Creator<TestResult> CREATOR = new Creator<TestResult>() {
        @Override
        public TestResult createFromParcel(Parcel in) {
            return new TestResult(in);
        }

        @Override
        public TestResult[] newArray(int size) {
            return new TestResult[size];
        }
    };

    public boolean isHideDetails() {
        return hideDetails;
    }

    /**
     * Kind of result; the annotations tie each constant to its numeric code in the JSON.
     */
    public enum ResultType {
        @SerializedName("0") UNKNOWN,
        @SerializedName("1") LAB,
        @SerializedName("2") IMAGING,
        @SerializedName("3") PROCEDURE,
        @SerializedName("4") OTHER;

        /**
         * Chooses the unread badge style for the kind of result. LAB and anything unmatched, such
         * as UNKNOWN, fall to the default LAB_RESULT style.
         */
        public UnreadIndicatorView.UnreadIndicatorStyle getUnreadIndicatorStyle() {
            switch (this) {
                case IMAGING:
                    return UnreadIndicatorView.UnreadIndicatorStyle.IMAGING_RESULT;
                case PROCEDURE:
                    return UnreadIndicatorView.UnreadIndicatorStyle.PROCEDURE_RESULT;
                case OTHER:
                    return UnreadIndicatorView.UnreadIndicatorStyle.OTHER_RESULT;
                case LAB:
                default:
                    return UnreadIndicatorView.UnreadIndicatorStyle.LAB_RESULT;
            }
        }
    }

    /**
     * Returns the primitive flag boxed, so the result is never null.
     */
    public Boolean isAbnormal() {
        return abnormal;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getOrderedBy() {
        return orderedBy;
    }

    @Override
    public OrganizationInfo getOrganization() {
        return organization;
    }

    public String getPreviewBody() {
        return previewBody;
    }

    public String getPreviewName() {
        return previewName;
    }

    @Override
    public String getImageURL() {
        return previewProviderPhotoUrl;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getProviderID() {
        return previewProviderId;
    }

    /**
     * Returns false if the JSON had no HasPreviewProviderPhotoOnBlob
     * value.
     */
    @Override
    public boolean hasImageOnBlob() {
        return Boolean.TRUE.equals(hasPreviewProviderPhotoOnBlob);
    }

    @Override
    public boolean isProviderIdEncrypted() {
        // The provider ID is always reported as not encrypted.
        return false;
    }

    /**
     * Returns the AdjustedLocalDate as a Date, or null when the JSON or parcel carried no date.
     */
    public Date getResultDate() {
        return resultDate;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public Boolean isRead() {
        return read;
    }

    /**
     * The adapter calls this when a row is clicked, changing the same instance it keeps in its
     * item list.
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(name);
        dest.writeString(date);
        dest.writeString(orderedBy);
        dest.writeString(status);
        dest.writeString(abnormal ? "TRUE" : "FALSE");
        dest.writeSerializable(resultType);
        dest.writeString(resultTimeNull ? "TRUE" : "FALSE");
        dest.writeString(read ? "TRUE" : "FALSE");
        // A null Boolean is written as "FALSE".
        dest.writeString(Boolean.TRUE.equals(hasPreviewProviderPhotoOnBlob) ? "TRUE" : "FALSE");
        dest.writeString(hideDetails ? "TRUE" : "FALSE");
        // Writes the millisecond value as text, or an empty string when there is no date; the
        // constructor reads the empty string back as null.
        dest.writeString(resultDate != null ? "" + resultDate.getTime() : "");
        dest.writeString(previewBody);
        dest.writeString(previewName);
        dest.writeString(previewProviderPhotoUrl);
        dest.writeString(previewProviderId);
        // Must stay last to match the final read in the Parcel constructor.
        dest.writeParcelable(organization, flags);
    }
}
