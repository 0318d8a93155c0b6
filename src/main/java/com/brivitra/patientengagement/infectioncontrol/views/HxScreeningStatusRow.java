/*
 * Turns one earlier screening submission into the text of an HxStatusRow. The status string comes
 * from the scored result, or from the non-scored result when the scored one has no string of its
 * own. The answer date is formatted as a long month, day and year. setScreeningSubmission does all
 * the work, and the three constructors only pass through to HxStatusRow.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.util.AttributeSet;

import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.PreviousScreeningSubmission;

/**
 * A history row for an earlier COVID-19 screening: its result and the date it was answered.
 */
public class HxScreeningStatusRow extends HxStatusRow {

    public HxScreeningStatusRow(Context context) {
        super(context);
    }

    public HxScreeningStatusRow(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public HxScreeningStatusRow(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public void setScreeningSubmission(PreviousScreeningSubmission submission) {
        int statusRes;
        // Only the low, medium and high risk results and the positive test have their own strings.
        // NotScreened, ScreenedNoScore and anything else go to the default branch.
        switch (submission.getScreeningStatus()) {
            case ScreenedLowRisk:
                statusRes = R.string.wp_infection_control_hx_screening_low_risk;
                break;
            case ScreenedMediumRisk:
                statusRes = R.string.wp_infection_control_hx_screening_medium_risk;
                break;
            case ScreenedHighRisk:
                statusRes = R.string.wp_infection_control_hx_screening_high_risk;
                break;
            case ScreenedPositiveTest:
                statusRes = R.string.wp_infection_control_covid_screening_status_screened_positive_test;
                break;
            default:
                // For example, ScreenedNoScore paired with a non-scored ScreenedSymptoms shows the
                // symptoms-reported text.
                statusRes = noScoreStatusText(submission);
                break;
        }
        // A missing answer date gives an empty string, so the row still shows its status, just
        // with no date beside it.
        String date = submission.getAnswerDate() == null ? "" :
                DateUtil.formatDate(submission.getAnswerDate(), DateUtil.DateFormatStyle.LONG_MONTH_DATE_YEAR);
        // The last two arguments stay null. The fourth is the slot HxTestStatusRow fills with its
        // warning colour, so screening rows never get one.
        setStatus(getResources().getString(statusRes), date, null, null);
    }

    private int noScoreStatusText(PreviousScreeningSubmission submission) {
        switch (submission.getNonScoredScreeningStatus()) {
            case ScreenedNoSymptomsOrExposure:
                return R.string.wp_infection_control_covid_screening_non_scored_nothing_reported;
            case ScreenedSymptoms:
                return R.string.wp_infection_control_covid_screening_non_scored_symptoms_reported;
            case ScreenedExposure:
                return R.string.wp_infection_control_covid_screening_non_scored_exposure_reported;
            case ScreenedSymptomsAndExposure:
                return R.string.wp_infection_control_covid_screening_non_scored_symptoms_and_exposure_reported;
            // ScreenedError lands here, as does any value not listed above, and both give the
            // generic no-score text.
            default:
                return R.string.wp_infection_control_covid_screening_status_screened_no_score;
        }
    }
}
