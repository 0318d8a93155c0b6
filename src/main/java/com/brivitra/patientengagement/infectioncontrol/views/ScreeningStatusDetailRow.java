/*
 * Renders the screening row of a status detail view: it picks the main text, subtext, icon and
 * color from the screening status, appending an "hours ago" phrase to the main text. Scored and
 * positive-test statuses are handled in bindScreeningStatus, while ScreenedNoScore is passed to
 * showNoScoreStatus, which uses the non-scored sub-status. Both paths build a ScreeningSubtext
 * with the submission history through setScreeningSubtext before handing the texts to the
 * inherited setPrimaryContent. The inherited theme, listener and suppressTransitions fields all
 * feed into that subtext.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.interfaces.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.models.CovidQuestionnaireScreenStatus;
import com.brivitra.patientengagement.infectioncontrol.models.CovidQuestionnaireScreenStatusNoScore;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.models.PreviousScreeningSubmission;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

import java.util.List;

public class ScreeningStatusDetailRow extends StatusDetailRow {
    /**
     * The plain clipboard is used only for the default (not screened) case; every screened status
     * uses the clipboard with a check.
     */
    private int notScreenedIcon = R.drawable.clipboard;
    private int clipboardWithCheckIcon = R.drawable.clipboard_with_check;

    public ScreeningStatusDetailRow(Context context, PatientContext patientContext, InfectionControlListener listener, boolean isSmartphoneMode) {
        super(context, patientContext, listener, isSmartphoneMode);
    }

    public ScreeningStatusDetailRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScreeningStatusDetailRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Zero hours has its own string; any other value picks a plural form with h as both the
     * quantity and the format argument, so 1 selects the singular form and 5 the plural form
     * showing 5.
     */
    private String formatHoursAgo(int h) {
        if (h == 0) {
            return getResources().getString(R.string.wp_infection_control_covid_screening_status_screened_zero_hours_ago);
        }
        return getResources().getQuantityString(R.plurals.wp_infection_control_covid_screening_status_screened_hours_ago, h, h);
    }

    /**
     * The emergency phone from the status is replaced by the organization's custom emergency
     * number whenever that string is not blank.
     */
    private void showNoScoreStatus(CovidQuestionnaireScreenStatusNoScore status, int hoursAgo, String emergencyPhone, List<PreviousScreeningSubmission> history, boolean isPreLogin) {
        String mainText;
        String subtext;
        Integer mainTextColor = null;
        int mainIcon = clipboardWithCheckIcon;

        String overridePhone = ContextProvider.getInstance().createOrganizationContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.EMERGENCY_PHONE_NUMBER);
        if (!StringUtils.isBlank(overridePhone)) {
            emergencyPhone = overridePhone;
        }

        // Only ScreenedError gets the warning color. The symptom and exposure cases put the
        // emergency phone into their subtext, and any other sub-status falls to the
        // no-risk-questions text, whose subtext embeds the links header string.
        switch (status) {
            case ScreenedError:
                mainText = getResources().getString(R.string.wp_infection_control_covid_screening_status_screened_no_score);
                subtext = getResources().getString(R.string.wp_infection_control_covid_screening_status_screened_no_score_subtext);
                mainTextColor = InfectionControlUtilities.WARNING_COLOR;
                break;
            case ScreenedNoSymptomsOrExposure:
                mainText = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_nothing_reported);
                subtext = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_nothing_reported_subtext);
                break;
            case ScreenedSymptoms:
                mainText = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_symptoms_reported);
                subtext = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_symptoms_reported_subtext, emergencyPhone);
                break;
            case ScreenedExposure:
                mainText = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_exposure_reported);
                subtext = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_exposure_reported_subtext, emergencyPhone);
                break;
            case ScreenedSymptomsAndExposure:
                mainText = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_symptoms_and_exposure_reported);
                subtext = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_symptoms_and_exposure_reported_subtext, emergencyPhone);
                break;
            default:
                mainText = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_no_risk_questions);
                subtext = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_no_risk_questions_subtext, getResources().getString(R.string.wp_infection_control_covid_links_header));
                break;
        }

        String timestamp = formatHoursAgo(hoursAgo);
        // Main text and timestamp are joined with a single space.
        String primaryContent = TextUtils.join(" ", new String[]{mainText, timestamp});

        // A no-score result always counts as a current submission, so the subtext gets the
        // screenings header and its first history entry is left out of the past list.
        setScreeningSubtext(history, subtext, true, isPreLogin);
        super.setPrimaryContent(primaryContent, subtext, mainIcon, mainTextColor);
    }

    /**
     * Skipped entirely while the inherited theme is null. With no current submission and an empty
     * history, no custom subtext is set. The text passed in is the status subtext, not the main
     * text.
     */
    private void setScreeningSubtext(List<PreviousScreeningSubmission> history, String primaryText, boolean hasCurrentSubmission, boolean isPreLogin) {
        if (theme == null) {
            return;
        }

        if (hasCurrentSubmission || !history.isEmpty()) {
            // A new subtext view is built on every call, using the row's inherited listener for
            // submission clicks.
            ScreeningSubtext subtext = new ScreeningSubtext(getContext(), listener);
            subtext.bind(history, primaryText, hasCurrentSubmission, theme, isPreLogin);
            super.setCustomSubtext(subtext);
        }
    }

    /**
     * setTheme runs first, before setScreeningSubtext checks the inherited theme and skips the
     * subtext when it is null.
     */
    public void bindScreeningStatus(InfectionControlStatus status, IPETheme theme) {
        super.setTheme(theme);

        int mainIcon = clipboardWithCheckIcon;
        String mainText;
        String subtext;
        Integer mainTextColor = null;
        boolean hasCurrentSubmission = false;

        // The three risk levels take their label from the organization's custom strings and their
        // subtext from the status description; medium, high and a positive test use the warning
        // color, low risk keeps the default.
        switch (status.getScreeningStatus()) {
            case ScreenedLowRisk:
                mainText = TextUtils.join(" ", new String[] {
                        ContextProvider.getInstance().createOrganizationContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_SCREENING_STATUS_LOW_RISK),
                        formatHoursAgo(status.getScreeningAnswerHoursAgo())
                });
                subtext = status.getScreeningStatusDescription();
                break;
            case ScreenedMediumRisk:
                mainText = TextUtils.join(" ", new String[] {
                        ContextProvider.getInstance().createOrganizationContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_SCREENING_STATUS_MEDIUM_RISK),
                        formatHoursAgo(status.getScreeningAnswerHoursAgo())
                });
                subtext = status.getScreeningStatusDescription();
                mainTextColor = InfectionControlUtilities.WARNING_COLOR;
                break;
            case ScreenedHighRisk:
                mainText = TextUtils.join(" ", new String[] {
                        ContextProvider.getInstance().createOrganizationContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_SCREENING_STATUS_HIGH_RISK),
                        formatHoursAgo(status.getScreeningAnswerHoursAgo())
                });
                subtext = status.getScreeningStatusDescription();
                mainTextColor = InfectionControlUtilities.WARNING_COLOR;
                break;
            case ScreenedPositiveTest:
                mainText = TextUtils.join(" ", new String[] {
                        getResources().getString(R.string.wp_infection_control_covid_screening_status_screened_positive_test),
                        formatHoursAgo(status.getScreeningAnswerHoursAgo())
                });
                subtext = getResources().getString(R.string.wp_infection_control_covid_screening_status_screened_positive_test_subtext);
                mainTextColor = InfectionControlUtilities.WARNING_COLOR;
                break;
            // Non-scored results are bound entirely by showNoScoreStatus, so the shared code below
            // is skipped; suppressTransitions is passed as its pre-login flag.
            case ScreenedNoScore:
                showNoScoreStatus(status.getNonScoredScreeningStatus(),
                        status.getScreeningAnswerHoursAgo(),
                        status.getEmergencyPhoneNumber(),
                        status.getPreviousScreeningSubmissions(),
                        suppressTransitions);
                return;
            // Covers NotScreened and any status not listed above, with the organization name in
            // the subtext.
            default:
                mainText = getContext().getString(R.string.wp_infection_control_covid_screening_status_not_screened);
                subtext = getContext().getString(R.string.wp_infection_control_covid_screening_status_not_screened_subtext_with_org, status.getOrganizationName());
                mainIcon = notScreenedIcon;
        }

        // Every status except NotScreened counts as a current submission, including statuses that
        // fell to the default case. For NotScreened, ScreeningSubtext hides its header and shows
        // the whole history as past screenings.
        if (status.getScreeningStatus() != CovidQuestionnaireScreenStatus.NotScreened) {
            hasCurrentSubmission = true;
        }

        setScreeningSubtext(status.getPreviousScreeningSubmissions(), subtext, hasCurrentSubmission, suppressTransitions);
        super.setPrimaryContent(mainText, subtext, mainIcon, mainTextColor);
    }
}
