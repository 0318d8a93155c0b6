package com.brivitra.patientengagement.core.ui.tutorials;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Model object for defining a new Tutorial
 */
public class PETutorialUIModel implements Parcelable {

    /**
     * The ID of the tutorial
     */
    @SerializedName("tutorialId")
    private String tutorialId;

    /**
     * The Patient context for this tutorial
     */
    private PatientContext patientContext;

    /**
     * The tutorial steps for this tutorial
     */
    @SerializedName("tutorialSteps")
    private List<PETutorialStepUIModel> tutorialSteps;

    /**
     * Creates a tutorial with the given steps
     */
    PETutorialUIModel(List<PETutorialStepUIModel> steps) {
        // The list is stored as passed, not copied, so later changes by the caller show up in this
        // tutorial.
        tutorialSteps = steps;
    }

    /**
     * @return the ID of the tutorial
     */
    @Nullable
    public String getTutorialId() {
        return tutorialId;
    }

    /**
     * @return the patient context for this tutorial
     */
    @Nullable
    public PatientContext getPatientContext() {
        return patientContext;
    }

    /**
     * @return the tutorial steps for this tutorial
     */
    List<PETutorialStepUIModel> getTutorialSteps() {
        return tutorialSteps;
    }

    /**
     * Sets the patient context that this tutorial will be shown in.
     * @param patientContext the patient context for this tutorial
     */
    public void setPatientContext(@Nullable PatientContext patientContext) {
        this.patientContext = patientContext;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags stay zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the steps are written, so tutorialId and patientContext come back null after a
        // round trip through a Parcel; callers must set the patient context again.
        dest.writeTypedList(this.tutorialSteps);
    }

    public static final Creator<PETutorialUIModel> CREATOR = new Creator<PETutorialUIModel>() {
        @Override
        public PETutorialUIModel createFromParcel(Parcel source) {
            return new PETutorialUIModel(source);
        }

        @Override
        public PETutorialUIModel[] newArray(int size) {
            return new PETutorialUIModel[size];
        }
    };

    private PETutorialUIModel(Parcel in) {
        // Reads the list in the same form writeToParcel wrote it; the two must stay in step or the
        // unparcelled steps will be wrong.
        this.tutorialSteps = in.createTypedArrayList(PETutorialStepUIModel.CREATOR);
    }
}
