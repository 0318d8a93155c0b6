/*
 * Fills a status row from a testing summary. bindTestingSummary takes the first supporting result
 * as the primary one, picks that result's organization or else the summary's, and passes both to
 * bindPrimaryStatus. That method chooses the headline, sentence and color from the summary's
 * testing status, attaches a TestResultSubtext panel when a result and a theme exist, and then
 * sets the row's primary content. The theme is stored before bindPrimaryStatus runs, because the
 * panel is skipped while theme is null.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.interfaces.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestingStatus;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.models.SupportingTestResult;
import com.brivitra.patientengagement.infectioncontrol.utilities.CovidStatusText;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

public class TestStatusDetailRow extends StatusDetailRow {
    /**
     * The same icon is used for every testing status.
     */
    private final int statusIconResId = R.drawable.status_test_result;
    private IPETheme theme;
    private InfectionControlStatus testingSummary;

    public TestStatusDetailRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestStatusDetailRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TestStatusDetailRow(Context context, PatientContext patientContext, InfectionControlListener resultNavigator, boolean suppressNavigation) {
        super(context, patientContext, resultNavigator, suppressNavigation);
    }

    private void bindPrimaryStatus(CovidTestingStatus testStatus, SupportingTestResult result, String organizationName, boolean suppressNavigation) {
        // A non-null result only enables filling the provider name and date. With no result, both
        // become empty strings inside the sentences.
        boolean isResulted = result != null;
        final String orderingProviderName = isResulted ? result.getOrderingProviderName() : "";
        final String dateString = isResulted ? DateUtil.formatDate(result.getResultDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR) : "";
        String primaryText;
        String subText;
        // Black unless the status is Detected, which uses the warning color.
        Integer textColor = Color.BLACK;

        // The Pending sentence uses provider, organization and date. NotDetected and Detected use
        // organization and date, with a timed headline. Any other status gets a sentence naming
        // only the organization.
        switch (testStatus) {
            case Pending:
            	primaryText = CovidStatusText.getTestStatusText(getContext(), testStatus);
                subText = getContext().getString(R.string.wp_infection_control_covid_test_status_pending_subtext, orderingProviderName, organizationName, dateString);
                break;
            case NotDetected:
            	primaryText = CovidStatusText.getTestStatusWithTime(getContext(), testStatus, result);
                subText = getContext().getString(R.string.wp_infection_control_covid_test_status_not_detected_subtext, organizationName, dateString);
                break;
            case Detected:
            	primaryText = CovidStatusText.getTestStatusWithTime(getContext(), testStatus, result);
                subText = getContext().getString(R.string.wp_infection_control_covid_test_status_detected_subtext, organizationName, dateString);
                textColor = InfectionControlUtilities.WARNING_COLOR;
                break;
            default:
                primaryText = CovidStatusText.getTestStatusText(getContext(), testStatus);
	            subText = getContext().getString(R.string.wp_infection_control_covid_test_status_unknown_subtext_with_org, organizationName);
        }

        // The sentence doubles as the panel's status text, and organizationName as its fallback
        // lab name. The panel is attached before the primary content is set.
        bindTestResultSubtext(result, testStatus, subText, organizationName, suppressNavigation);

        super.setPrimaryContent(primaryText, subText, statusIconResId, textColor);
    }

    private void bindTestResultSubtext(SupportingTestResult result, CovidTestingStatus testStatus, String statusText, String procedureLocation, boolean suppressNavigation) {
        // With no result or no theme, the row gets no custom panel.
        if (result == null || theme == null) return;

        // A new panel is built on every call, because TestResultSubtext only appends rows and
        // hides views. It uses the superclass's patientContext and listener.
        TestResultSubtext subtext = new TestResultSubtext(getContext(), patientContext, listener);

        subtext.bindTestResult(result, testStatus, statusText, testingSummary, procedureLocation, theme, suppressNavigation);

        super.setCustomSubtext(subtext);
    }

    public void bindTestingSummary(final InfectionControlStatus testingSummary, IPETheme theme) {
        this.theme = theme;
        this.testingSummary = testingSummary;
        super.setTheme(theme);

        // Index 0 is taken as the primary result; an empty list gives null.
        SupportingTestResult result = testingSummary.getSupportingTestResults().isEmpty() ? null : testingSummary.getSupportingTestResults().get(0);

        // Falls back to the summary's organization, which must be non-null because its name is
        // read on the next call.
        PEOrganizationInfo primaryOrganization = (result != null && result.getOrganizationInfo() != null) ? result.getOrganizationInfo() : testingSummary.getOrganizationInfo();

        // Passes the superclass's suppressTransitions as the panel's suppressNavigation flag.
        bindPrimaryStatus(testingSummary.getTestingStatus(), result, primaryOrganization.getOrganizationName(), suppressTransitions);
        super.setOrg(primaryOrganization);
    }
}
