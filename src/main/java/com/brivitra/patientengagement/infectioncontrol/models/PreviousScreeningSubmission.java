/*
 * Records one past screening answer: raw date string, answer id, scored and non-scored statuses,
 * and a screening link. InfectionControlStatus holds a list of these, and
 * InfectionControlListener.onScreeningSubmissionSelected receives one.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import epic.mychart.android.library.utilities.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class PreviousScreeningSubmission implements Serializable {

    @SerializedName("AnswerDateISO")
    private String answerDateIso;
    @SerializedName("AnswerID")
    private String answerId;
    @SerializedName("NonScoredScreeningStatus")
    private CovidQuestionnaireScreenStatusNoScore nonScoredScreeningStatus;
    @SerializedName("ScreeningEpicHttp")
    private String screeningEpicHttp;
    @SerializedName("ScreeningStatus")
    private CovidQuestionnaireScreenStatus screeningStatus;
    @SerializedName("ScreeningStatusDescription")
    private String screeningStatusDescription;

    public PreviousScreeningSubmission() {
    }

    /**
     * Parses the raw answer-date string with the date utility on every call.
     */
    public Date getAnswerDate() {
        return DateUtil.parseDate(this.answerDateIso);
    }

    public CovidQuestionnaireScreenStatusNoScore getNonScoredScreeningStatus() {
        // A missing status falls back to ScreenedError, the same rule used by
        // InfectionControlStatus.getNonScoredScreeningStatus.
        return nonScoredScreeningStatus == null ? CovidQuestionnaireScreenStatusNoScore.ScreenedError :  nonScoredScreeningStatus;
    }

    public String getScreeningEpicHttp() {
        return screeningEpicHttp;
    }

    public CovidQuestionnaireScreenStatus getScreeningStatus() {
        return screeningStatus;
    }
}
