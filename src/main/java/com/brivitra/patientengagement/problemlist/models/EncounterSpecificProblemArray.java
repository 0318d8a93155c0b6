/*
 * Wraps the problem array Gson fills from the ProblemList key and parcels it as a typed array, so
 * each element is written and rebuilt through EncounterSpecificProblem's own writeToParcel and
 * CREATOR.
 */
package com.brivitra.patientengagement.problemlist.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Contains a list of EncounterSpecificProblem objects.
 */
public class EncounterSpecificProblemArray implements Parcelable {

    public static final Creator<EncounterSpecificProblemArray> CREATOR = new Creator<EncounterSpecificProblemArray>() {
        @Override
        public EncounterSpecificProblemArray createFromParcel(Parcel in) {
            return new EncounterSpecificProblemArray(in);
        }

        @Override
        public EncounterSpecificProblemArray[] newArray(int size) {
            return new EncounterSpecificProblemArray[size];
        }
    };
    @SerializedName("ProblemList")
    private final EncounterSpecificProblem[] problems;

    private EncounterSpecificProblemArray(Parcel in) {
        problems = in.createTypedArray(EncounterSpecificProblem.CREATOR);
    }

    /**
     * Returns the held array itself, not a copy, so changes made by callers show here too.
     */
    public EncounterSpecificProblem[] getProblems() {
        return problems;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createTypedArray in the constructor reads back what this writes, including a null array.
        dest.writeTypedArray(problems, flags);
    }
}
