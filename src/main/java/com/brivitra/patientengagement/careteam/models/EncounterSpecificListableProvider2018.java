/*
 * Adds the about-me statement, role description and about-me questions to a listable provider.
 * Both come from JSON and are parceled after all the parent fields. The package-private getters
 * let EncounterSpecificProviderBioDetails copy these three values when it is built from one of
 * these providers.
 */
package com.brivitra.patientengagement.careteam.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * EncounterSpecificListableProvider2018 is a listable care team member that also
 * carries an about-me statement, a role description and about-me questions.
 */
public class EncounterSpecificListableProvider2018 extends EncounterSpecificListableProvider {

    @SerializedName("AboutMeQuestions")
    private final EncounterSpecificProviderBioDetails.QuestionAnswerPair[] aboutMeQuestions;

    @SerializedName("AboutMeStatement")
    private final String aboutMeStatement;

    @SerializedName("RoleDescription")
    private final String roleDescription;

    /**
     * Returns the array itself, so a bio details object built from this provider shares the same
     * array.
     */
    EncounterSpecificProviderBioDetails.QuestionAnswerPair[] getAboutMeQuestions() {
        return aboutMeQuestions;
    }

    String getAboutMeStatement() {
        return aboutMeStatement;
    }

    String getRoleDescription() {
        return roleDescription;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is statement, role description, then questions, and the private Parcel
        // constructor reads them in exactly that order after super(in).
        super.writeToParcel(dest, flags);
        dest.writeString(aboutMeStatement);
        dest.writeString(roleDescription);
        dest.writeTypedArray(aboutMeQuestions, flags);
    }

    private EncounterSpecificListableProvider2018(Parcel in) {
        super(in);
        aboutMeStatement = in.readString();
        roleDescription = in.readString();
        // The element creator must be QuestionAnswerPair.CREATOR so that each entry written by
        // writeTypedArray is rebuilt as a QuestionAnswerPair.
        aboutMeQuestions = in.createTypedArray(EncounterSpecificProviderBioDetails.QuestionAnswerPair.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Needed so the subclass fields are read back; the parent's CREATOR would build the parent
     * type and ignore the three trailing values.
     */
    public static final Parcelable.Creator<EncounterSpecificListableProvider2018> CREATOR = new Parcelable.Creator<EncounterSpecificListableProvider2018>() {
        @Override
        public EncounterSpecificListableProvider2018 createFromParcel(Parcel in) {
            return new EncounterSpecificListableProvider2018(in);
        }

        @Override
        public EncounterSpecificListableProvider2018[] newArray(int size) {
            return new EncounterSpecificListableProvider2018[size];
        }
    };
}
