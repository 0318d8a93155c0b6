/*
 * Builds the expanded test-result panel that sits under a testing status row. It inflates a fixed
 * layout and caches its child views. A single call to bindTestResult then fills in the primary
 * result's name, overall status, lab, and collection and result dates, or shows a plain status
 * sentence instead. It also wires the full-details link to the listener and hands the remaining
 * supporting results to bindHistoricalResults, which adds a clickable row for each resulted test
 * and an all-results button that opens a deep link. The summary given to bindTestResult is kept in
 * a field that both binding helpers read, so it is assigned before either runs.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.interfaces.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestingStatus;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.models.SupportingTestResult;
import com.brivitra.patientengagement.infectioncontrol.utilities.CovidStatusText;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TestResultSubtext extends LinearLayout {
    private InfectionControlStatus testingSummary;
    private PatientContext patientContext;
    /**
     * May be null, in which case bindTestResult hides the full-details link.
     */
    private InfectionControlListener resultNavigator;

    private TextView headerText;
    private TextView subtextText;

    private LinearLayout detailsContainer;

    private TextView resultNameText;
    private TextView resultStatusText;

    private TextView collectedLabel;
    private TextView collectedText;

    private TextView resultedLabel;
    private TextView resultedText;

    private TextView performedText;

    private LinearLayout fullDetailsLink;
    private TextView fullDetailsLinkText;
    private ImageView fullDetailsLinkIcon;

    private LinearLayout historyContainer;
    private TextView historyHeader;
    private LinearLayout historyList;
    private TextView historyDisclaimer;
    private View disclaimerDivider;

    private LinearLayout allResultsButton;
    private ImageView allResultsButtonImage;
    private TextView allResultsButtonText;

    /**
     * The only constructor that stores the patient context and the navigation listener, which
     * bindTestResult and its helpers use.
     */
    public TestResultSubtext(Context context, PatientContext patientContext, InfectionControlListener resultNavigator) {
        super(context);
        this.patientContext = patientContext;
        this.resultNavigator = resultNavigator;
        initViews(context);
    }

    /**
     * With includeTime true, the date plus hours and minutes is formatted and then placed with
     * timeZone into a string resource, so the zone label appears as given. Otherwise only month,
     * day and year are produced, and timeZone is ignored.
     */
    private String formatResultDate(Date date, boolean includeTime, String timeZone) {
        if (includeTime) {
            String dateString = DateUtil.formatDate(date, DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR_HOURS_MINUTES);
            return getResources().getString(R.string.wp_infection_control_covid_test_subtext_date_time_with_timezone, dateString, timeZone);
        } else {
            return DateUtil.formatDate(date, DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
        }
    }

    /**
     * Inflates the layout from getLayoutId with this view as the root, so the children attach
     * directly to this LinearLayout, then caches each child by id. Every bind method assumes these
     * fields are filled.
     */
    private void initViews(Context context) {
        View view = LinearLayout.inflate(context, getLayoutId(), this);

        headerText = view.findViewById(R.id.wp_covid_status_results_header);
        subtextText = view.findViewById(R.id.wp_covid_status_test_subtext);

        detailsContainer = view.findViewById(R.id.wp_covid_status_test_details_container);

        resultNameText = view.findViewById(R.id.wp_covid_status_test_subtext_name);
        resultStatusText = view.findViewById(R.id.wp_covid_status_test_subtext_status);

        collectedLabel = view.findViewById(R.id.wp_covid_status_test_subtext_collected_label);
        collectedText = view.findViewById(R.id.wp_covid_status_test_subtext_collected);

        resultedLabel = view.findViewById(R.id.wp_covid_status_test_subtext_resulted_label);
        resultedText = view.findViewById(R.id.wp_covid_status_test_subtext_resulted);

        performedText = view.findViewById(R.id.wp_covid_status_test_subtext_performed);

        fullDetailsLink = view.findViewById(R.id.wp_covid_status_view_full_test_details_link);
        fullDetailsLinkText = view.findViewById(R.id.wp_covid_status_view_full_test_details_link_text);
        fullDetailsLinkIcon = view.findViewById(R.id.wp_covid_status_view_full_test_details_link_icon);

        historyContainer = view.findViewById(R.id.wp_covid_status_hx_results);
        historyHeader = view.findViewById(R.id.wp_covid_status_hx_results_header);
        historyList = view.findViewById(R.id.wp_covid_status_hx_results_list);
        historyDisclaimer = view.findViewById(R.id.wp_covid_status_hx_results_disclaimer);
        disclaimerDivider = view.findViewById(R.id.wp_covid_status_disclaimer_divider);

        allResultsButton = view.findViewById(R.id.wp_covid_status_all_results_button);
        allResultsButtonImage = view.findViewById(R.id.wp_covid_status_all_results_button_image);
        allResultsButtonText = view.findViewById(R.id.wp_covid_status_all_results_button_text);
    }

    /**
     * Both click handlers ignore the clicked view and hand the chosen result to the listener's
     * onTestResultSelected.
     */
    private void onFullDetailsClicked(final SupportingTestResult testResult, View view) {
        resultNavigator.onTestResultSelected(testResult);
    }

    private void onHistoryRowClicked(final SupportingTestResult testResult, View view) {
        resultNavigator.onTestResultSelected(testResult);
    }

    /**
     * Does nothing when deepLinkManager is null. Otherwise it builds the test-results link URL,
     * adds the current patient's WPR id when a patient is set, and requests the
     * SwitchPersonContext option while navigating.
     */
    private void openLabsDeepLink(IDeepLinkComponentAPI deepLinkManager, View view) {
        if (deepLinkManager != null) {
            String labsLinkURL = deepLinkManager.createDeepLink(DeepLinkFeatureIdentifier.TEST_RESULTS2, null).getUrl();

            Map<DeepLinkParam, Object> params = new HashMap<DeepLinkParam, Object>();
            if (patientContext.getPatient() != null) {
                params.put(DeepLinkParam.WprId, patientContext.getPatient().getWPRID());
            }

            Set<DeepLinkOption> options = new HashSet<DeepLinkOption>();
            options.add(DeepLinkOption.SwitchPersonContext);

            deepLinkManager.navigateToLink(getContext(), labsLinkURL, params, options);
        }
    }

    /**
     * Returns at the first resulted test; an empty list gives false.
     */
    private boolean hasResultedTest(List<SupportingTestResult> testResults) {
        for (SupportingTestResult testResult : testResults) {
            if (testResult.getStatus().isResulted()) {
                return true;
            }
        }
        return false;
    }

    private void bindPrimaryResult(final SupportingTestResult testResult, String procedureLocation) {
        resultNameText.setText(testResult.getName());
        // Shows the summary's overall testing status, not this result's own status.
        resultStatusText.setText(CovidStatusText.getTestStatusText(getContext(), testingSummary.getTestingStatus()));

        // A blank lab name falls back to procedureLocation, which TestStatusDetailRow passes as
        // the organization name.
        String resultingLab = StringUtils.isBlank(testResult.getResultingLabName()) ? procedureLocation : testResult.getResultingLabName();
        performedText.setText(resultingLab);

        // A missing instant hides both the label and the value. Nothing in this class shows them
        // again, so an instance is meant to be bound once.
        if (testResult.getCollectInstant() != null) {
            collectedText.setText(formatResultDate(testResult.getCollectInstant(), testResult.getHasCollectTime(), testResult.getCollectTz()));
        } else {
            collectedLabel.setVisibility(View.GONE);
            collectedText.setVisibility(View.GONE);
        }

        if (testResult.getResultingInstant() != null) {
            resultedText.setText(formatResultDate(testResult.getResultingInstant(), testResult.getHasResultingTime(), testResult.getResultingTz()));
        } else {
            resultedLabel.setVisibility(View.GONE);
            resultedText.setVisibility(View.GONE);
        }
    }

    private void bindHistoricalResults(List<SupportingTestResult> olderTestResults, boolean summaryHasMoreResults) {
        // Hides the whole section unless at least one older result is resulted. Unresulted entries
        // are skipped below, so a list of one pending and one resulted test yields one row.
        if (olderTestResults.isEmpty() || !hasResultedTest(olderTestResults)) {
            historyContainer.setVisibility(GONE);
            return;
        }

        // Looked up once and captured by the button's click lambda. It may be null, which
        // openLabsDeepLink tolerates.
        IDeepLinkComponentAPI deepLinkManager = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        for (final SupportingTestResult testResult : olderTestResults) {
            if (testResult.getStatus().isResulted()) {
                HxTestStatusRow testStatusRow = new HxTestStatusRow(getContext());
                testStatusRow.setTestResult(testResult);
                // A result without its own organization falls back to the summary's organization.
                testStatusRow.setOrg(testResult.getOrganizationInfo() != null ? testResult.getOrganizationInfo() : testingSummary.getOrganizationInfo());
                testStatusRow.setOnClickListener(view -> onHistoryRowClicked(testResult, view));
                // Rows are appended without clearing the list, which is another reason each
                // instance is bound only once.
                historyList.addView(testStatusRow);
            }
        }

        // The disclaimer and its divider stay visible only when the summary reports
        // hasMoreResults.
        if (!summaryHasMoreResults) {
            historyDisclaimer.setVisibility(GONE);
            disclaimerDivider.setVisibility(GONE);
        }

        // The all-results button needs a current patient holding the LABS security point.
        // Otherwise the button is hidden together with the divider, even if the disclaimer is
        // still shown.
        if (patientContext.getPatient() != null && patientContext.getPatient().hasSecurityPoint("LABS")) {
            allResultsButton.setOnClickListener(view -> openLabsDeepLink(deepLinkManager, view));
        } else {
            allResultsButton.setVisibility(View.GONE);
            disclaimerDivider.setVisibility(View.GONE);
        }
    }

    /**
     * A null primary result hides the whole view. Otherwise theme, statusDerivedFromAllTests and
     * testingSummary are dereferenced and must be non-null. statusText is shown only when the
     * detail block is not.
     */
    public void bindTestResult(SupportingTestResult primaryTestResult, CovidTestingStatus statusDerivedFromAllTests, String statusText, InfectionControlStatus testingSummary, String procedureLocation, IPETheme theme, boolean suppressNavigation) {
        if (primaryTestResult == null) {
            setVisibility(GONE);
            return;
        }

        // Stored before the helpers run, because bindPrimaryResult and bindHistoricalResults both
        // read it.
        this.testingSummary = testingSummary;

        int tintColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
        headerText.setTextColor(tintColor);
        historyHeader.setTextColor(tintColor);

        int linkColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR);
        allResultsButtonText.setTextColor(linkColor);
        allResultsButtonImage.setColorFilter(linkColor);

        // Details show only when this result has resulting info and the combined status is
        // resulted. If the combined status is resulted but the primary lacks resulting info, the
        // status sentence shows and the header stays. If the combined status is not resulted, the
        // header is hidden as well.
        if (primaryTestResult.hasResultingInfo() && statusDerivedFromAllTests.isResulted()) {
            bindPrimaryResult(primaryTestResult, procedureLocation);
            subtextText.setVisibility(View.GONE);
        } else {
            subtextText.setText(statusText);
            detailsContainer.setVisibility(GONE);

            if (!statusDerivedFromAllTests.isResulted()) {
                headerText.setVisibility(View.GONE);
            }
        }

        // hide the "View Full Test Details" button/link if no navigator
        if (suppressNavigation || resultNavigator == null || !statusDerivedFromAllTests.isResulted()) {
            // The link is also hidden when navigation is suppressed or the combined status is not
            // resulted, not only when there is no navigator.
            fullDetailsLink.setVisibility(View.GONE);
        } else {
            fullDetailsLinkText.setTextColor(linkColor);
            fullDetailsLinkIcon.setColorFilter(linkColor);
            fullDetailsLink.setOnClickListener(view -> onFullDetailsClicked(primaryTestResult, view));
        }

        // Copied so that removing the primary result does not alter the summary's own list.
        List<SupportingTestResult> olderResults = new ArrayList<>(testingSummary.getSupportingTestResults());
        // Size is checked before removal. A list holding only the primary result (size 1) shows no
        // history, while a list of the primary, B and C drops the primary and binds B and C.
        // Removal matches by equals; if the primary is absent, nothing is removed.
        if (olderResults.size() <= 1 || suppressNavigation) {
            historyContainer.setVisibility(GONE);
        } else {
            olderResults.remove(primaryTestResult); // ensure the primary test result is not in the older results list
            bindHistoricalResults(olderResults, testingSummary.getHasMoreResults());
        }
    }

    /**
     * Read by initViews during construction, before any subclass fields are assigned, so an
     * override must not rely on instance state.
     */
    int getLayoutId() {
        return R.layout.covid_status_test_result_subtext;
    }

    /**
     * XML inflation constructor. It leaves patientContext and resultNavigator null, so the
     * full-details link stays hidden after binding.
     */
    public TestResultSubtext(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public TestResultSubtext(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }
}
