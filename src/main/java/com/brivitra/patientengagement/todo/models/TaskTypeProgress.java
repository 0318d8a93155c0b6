/*
 * Holds completed and total task counts for one content type, stores the type as its numeric
 * doc-type value, and round-trips through Gson or a Parcel.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TaskTypeProgress implements Parcelable {

    public TaskTypeProgress() {

    }

    @SerializedName("ContentType")
    private int contentType;

    @SerializedName("Complete")
    private int completeCount = 0;

    @SerializedName("Total")
    private int totalCount = 0;

    public TaskTypeProgress(Task.TaskDocType contentType) {
        // The doc type is stored as its long value narrowed to int, and getDocType converts it
        // back through fromCategoryValue.
        this.contentType = (int)contentType.getLongValue();
        this.completeCount = 0;
        this.totalCount = 0;
    }

    public Task.TaskDocType getDocType() {
        return Task.TaskDocType.fromCategoryValue(contentType);
    }

    public int getCompleteCount() {
        return completeCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public float getProgressFraction() {
        // Zero of zero reads as no progress, giving 0 rather than NaN.
        if (totalCount == 0 && completeCount == 0) {
            return 0;
        }
        // A nonzero complete count over a zero total gives NaN. For example, 3 complete of 4 total
        // gives 0.75.
        if (totalCount == 0) {
            return Float.NaN;
        }
        return (float)completeCount / (float)totalCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Three ints in a fixed order that the Parcel constructor reads back the same way.
        dest.writeInt(contentType);
        dest.writeInt(completeCount);
        dest.writeInt(totalCount);
    }

    public TaskTypeProgress(Parcel src) {
        contentType = src.readInt();
        completeCount = src.readInt();
        totalCount = src.readInt();
    }

    public static final Parcelable.Creator<TaskTypeProgress> CREATOR = new Parcelable.Creator<TaskTypeProgress>() {
        public TaskTypeProgress createFromParcel(Parcel source) {
            return new TaskTypeProgress(source);
        }

        public TaskTypeProgress[] newArray(int size) {
            return new TaskTypeProgress[size];
        }
    };
}
