/*
 * Extends Task with a next due date and frequency settings for a task the patient made. Every
 * constructor shown sets the inherited patientCreated flag to true. Its Parcel form is the Task
 * data followed by the date and the FrequencyInfo, and clone reuses that form to copy the object.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.utilities.ToDoUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PatientCreatedTask extends Task implements Cloneable {
    @SerializedName("NextDueInstance")
    private Date nextDueInstance;
    @SerializedName("FrequencyInfo")
    private FrequencyInfo frequencyInfo;

    public static final Parcelable.Creator<PatientCreatedTask> CREATOR = new Parcelable.Creator<PatientCreatedTask>() {
        @Override
        public PatientCreatedTask createFromParcel(Parcel parcel) {
            return new PatientCreatedTask(parcel);
        }

        @Override
        public PatientCreatedTask[] newArray(int size) {
            return new PatientCreatedTask[size];
        }
    };

    public PatientCreatedTask(FrequencyInfo frequencyInfo) {
        this.setFrequencyInfo(frequencyInfo);
        this.patientCreated = true;
    }

    public PatientCreatedTask() {
        this.patientCreated = true;
    }

    @Override
    public PatientCreatedTask clone() {
        // Copies this task by writing it to a fresh Parcel and reading it back. setDataPosition(0)
        // rewinds so the read starts at the first field, and recycle returns the Parcel to its
        // pool once the copy is built.
        Parcel parcel = Parcel.obtain();
        this.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PatientCreatedTask pct = CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return pct;
    }

    public FrequencyInfo getFrequencyInfo() {
        return frequencyInfo;
    }

    public Date getNextDueInstance() {
        return nextDueInstance;
    }

    public boolean isRecurring() {
        return getOccurrences() == 1;
    }

    public void setFrequencyType(int type) {
        // Needs frequencyInfo to be set first; the no-argument constructor leaves it null.
        frequencyInfo.setType(type);
    }

    public void setFrequencyInfo(FrequencyInfo frequencyInfo) {
        this.frequencyInfo = frequencyInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Task fields come first, then the date and the frequency info, in the order the Parcel
        // constructor reads them.
        super.writeToParcel(dest, flags);
        ToDoUtils.writeDate(dest, this.nextDueInstance);
        dest.writeParcelable(this.frequencyInfo, flags);
    }

    public PatientCreatedTask(Parcel source) {
        super(source);

        Date nextDueInstance = ToDoUtils.readDate(source);
        FrequencyInfo freqInfo = source.readParcelable(FrequencyInfo.class.getClassLoader());

        this.nextDueInstance = nextDueInstance;
        this.frequencyInfo = freqInfo;
    }

}
