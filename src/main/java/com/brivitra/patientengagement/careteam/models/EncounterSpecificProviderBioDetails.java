/*
 * Holds the data for a care team member's bio page. It is built by copying an
 * EncounterSpecificListableProvider2018: the shared fields go through the parent copy constructor
 * and the bio fields are read through its getters. getBioDetails turns that data into an ordered
 * list of label and value pairs for display, skipping any empty part. The same three bio fields
 * are parceled after the parent fields, and the nested QuestionAnswerPair parcels its question and
 * answer in that order.
 */
package com.brivitra.patientengagement.careteam.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.Pair;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * EncounterSpecificProviderBioDetails is used for a care team member's bio.
 * It contains the information of an EncounterSpecificListableProvider2018 object.
 */
public class EncounterSpecificProviderBioDetails extends EncounterSpecificProviderBase {

    @SerializedName("AboutMeStatement")
    private final String aboutMeStatement;

    @SerializedName("RoleDescription")
    private final String roleDescription;

    @SerializedName("AboutMeQuestions")
    private final QuestionAnswerPair[] aboutMeQuestions;

    /**
     * super(prov) copies every base and encounter field by reference; the listable-only flags such
     * as featured are not carried over.
     */
    public EncounterSpecificProviderBioDetails(EncounterSpecificListableProvider2018 prov) {
        super(prov);

        aboutMeStatement = prov.getAboutMeStatement();
        roleDescription = prov.getRoleDescription();

        aboutMeQuestions = prov.getAboutMeQuestions();
    }

    @SuppressWarnings("Duplicates")
    public ArrayList<Pair<String, String>> getBioDetails(Context context, PatientContext patientContext) {
        ArrayList<Pair<String, String>> bioArray = new ArrayList<>();

        if (!StringUtils.isBlank(aboutMeStatement)) {
            bioArray.add(new Pair<>(context.getResources().getString(R.string.wp_care_team_bio_about_me_label), aboutMeStatement.trim()));
        }

        // Html.fromHtml turns the markup into plain text, so a value such as "<b>Leads</b> rounds"
        // becomes "Leads rounds" and markup alone counts as blank.
        String roleDescriptionText = roleDescription == null ? null : Html.fromHtml(roleDescription).toString();
        if (!StringUtils.isBlank(roleDescriptionText)) {

            String roleDescriptionLabel;

            // The proxy label takes the patient's nickname, and is used only when that nickname is
            // non-blank.
            if (patientContext.isPatientProxy() && patientContext.getPatient() != null &&
                    !StringUtils.isBlank(patientContext.getPatient().getNickname())) {
                roleDescriptionLabel = context.getResources().getString(R.string.wp_care_team_bio_role_description_label_proxy, patientContext.getPatient().getNickname());
            } else {
                roleDescriptionLabel = context.getResources().getString(R.string.wp_care_team_bio_role_description_label);
            }

            bioArray.add(new Pair<>(roleDescriptionLabel, roleDescriptionText));
        }

        if (aboutMeQuestions != null) {
            for (QuestionAnswerPair questionAnswerPair : aboutMeQuestions) {
                // A question is shown only when both its question and its answer are non-blank,
                // and both are trimmed.
                if (!StringUtils.isBlank(questionAnswerPair.question) && !StringUtils.isBlank(questionAnswerPair.answer)) {
                    bioArray.add(new Pair<>(questionAnswerPair.question.trim(), questionAnswerPair.answer.trim()));
                }
            }
        }

        return bioArray;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (statement, role description, questions) must match the private Parcel
        // constructor below, which reads them after super(in).
        super.writeToParcel(dest, flags);
        dest.writeString(aboutMeStatement);
        dest.writeString(roleDescription);
        dest.writeTypedArray(aboutMeQuestions, flags);
    }

    private EncounterSpecificProviderBioDetails(Parcel in) {
        super(in);
        aboutMeStatement = in.readString();
        roleDescription = in.readString();
        aboutMeQuestions = in.createTypedArray(QuestionAnswerPair.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<EncounterSpecificProviderBioDetails> CREATOR = new Parcelable.Creator<EncounterSpecificProviderBioDetails>() {
        @Override
        public EncounterSpecificProviderBioDetails createFromParcel(Parcel in) {
            return new EncounterSpecificProviderBioDetails(in);
        }

        @Override
        public EncounterSpecificProviderBioDetails[] newArray(int size) {
            return new EncounterSpecificProviderBioDetails[size];
        }
    };

    /**
     * QuestionAnswerPair is used to hold a Question (as a String) plus its Answer (as a String)
     */
    static class QuestionAnswerPair implements Parcelable {

        @SerializedName("Question")
        final String question;

        @SerializedName("Answer")
        final String answer;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(question);
            dest.writeString(answer);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        private QuestionAnswerPair(Parcel in) {
            question = in.readString();
            answer = in.readString();
        }

        static final Parcelable.Creator<QuestionAnswerPair> CREATOR = new Parcelable.Creator<EncounterSpecificProviderBioDetails.QuestionAnswerPair>() {
            @Override
            public EncounterSpecificProviderBioDetails.QuestionAnswerPair createFromParcel(Parcel in) {
                return new EncounterSpecificProviderBioDetails.QuestionAnswerPair(in);
            }

            @Override
            public EncounterSpecificProviderBioDetails.QuestionAnswerPair[] newArray(int size) {
                return new EncounterSpecificProviderBioDetails.QuestionAnswerPair[size];
            }
        };
    }
}
