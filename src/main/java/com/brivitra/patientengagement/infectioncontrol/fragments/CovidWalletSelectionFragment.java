/*
 * Shows an onboarding page where a patient picks which health cards to export: vaccinations, test
 * results or both. The page fetches the chosen cards from a web service, writes them to a cache
 * file and offers that file through the system share chooser. newInstance packs every input into
 * arguments, and onCreateView unpacks them through initializeViews into fields that all later
 * checks read. The navigation control calls onNext, onBack and onAction. Export runs from onAction
 * to onExportSuccess or onExportFailure, then to shareWalletFile, and ends in onActivityResult,
 * which finishes the flow through the listener.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.onboarding.IOnboardingNavigationListener;
import com.brivitra.patientengagement.core.onboarding.IOnboardingPageFragmentListener;
import com.brivitra.patientengagement.core.onboarding.OnboardingHostFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingNavigationControlView;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority;
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.HealthCardsResponse;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;
import com.brivitra.patientengagement.infectioncontrol.views.BannerCardView;
import com.brivitra.patientengagement.infectioncontrol.views.SelectableOptionCard;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;

/**
 * Presents the option for a user to download and export their certificates (vaccination and test results)
 */
public class CovidWalletSelectionFragment extends Fragment implements IOnboardingNavigationListener {

    /**
     * Cleared in onDestroyView; shareWalletFile treats null as "view gone" and skips sharing, so a
     * web service callback that arrives after the view is destroyed opens no chooser.
     */
    private View rootView;
    private TextView titleView;
    private TextView descriptionView;
    private TextView disclaimerView;
    private BannerCardView vaccinationsUnavailableBanner;
    private BannerCardView testResultsUnavailableBanner;
    private SelectableOptionCard vaccinationsCard;
    private SelectableOptionCard testResultsCard;
    private OnboardingNavigationControlView navigationControl;
    private FrameLayout loadingFrame;

    private PatientContext patientContext;
    /**
     * These defaults survive only when getArguments returns null; otherwise readArguments
     * overwrites them from the bundle.
     */
    private boolean canGoBack = true;
    private boolean isLast = false;

    /**
     * Filled only by readArguments; hasVaccine and hasTestResult call contains on it, so it must
     * be non-null before setupCards or onAction run.
     */
    private HashSet<InfectionControlUtilities.HealthCardType> healthCardTypes;
    private PEOrganizationInfo vaccineOrg;
    private PEOrganizationInfo testResultOrg;
    private InfectionControlStatus covidStatus;

    private IOnboardingPageFragmentListener listener;

    /**
     * Bundle keys shared by newInstance and readArguments, which must use the same strings; the
     * patient context and the two navigation flags use literal keys that also appear in both
     * methods.
     */
    private final static String KEY_AVAILABLE_HEALTH_CARDS = ".infectioncontrol.CovidWalletSelectionFragment.KEY_AVAILABLE_HEALTH_CARDS";
    private final static String KEY_VACCINE_ORG = ".infectioncontrol.CovidWalletSelectionFragment.KEY_VACCINE_ORG";
    private final static String KEY_TEST_RESULT_ORG = ".infectioncontrol.CovidWalletSelectionFragment.KEY_TEST_RESULT_ORG";
    private final static String KEY_COVID_STATUS = ".infectioncontrol.CovidWalletSelectionFragment.KEY_COVID_STATUS";

    /**
     * Lets onActivityResult recognize the return from the share chooser started in
     * shareWalletFile.
     */
    private static final int SHARING_REQUEST_CODE = 3205;

    /**
     * Required by the navigation listener interface; this page has nothing to play, so the body
     * stays empty.
     */
    @Override
    public void onPlayVideo() {
    }

    /**
     * On the last page the Next button carries the close title set in onCreateView, and pressing
     * it finishes the flow with false; without a listener the press does nothing.
     */
    @Override
    public void onNext() {
        if(listener != null){
            if(isLast) {
                listener.onFinished(false);
            }
            else{
                listener.next();
            }
        }
    }

    @Override
    public void onBack() {
        if(listener != null){
            listener.onBack();
        }
    }

    /**
     * Handler for the export button; the selection checks also require the option to be available,
     * so the state of a hidden card's checkbox cannot start an export.
     */
    @Override
    public void onAction() {
        if(!isVaccineSelected() && !isTestResultSelected()){
            Toast.makeText(getContext(), getString(R.string.wp_infection_control_wallet_export_selection_no_options_selected), Toast.LENGTH_SHORT).show();
        }else {
            startExport();
        }
    }

    private void onVaccineCardClick(View view){
        vaccinationsCard.toggle();
    }

    private void onTestResultCardClick(View view){
        testResultsCard.toggle();
    }

    /**
     * True when at most one option is available, including when neither is; for example, a vaccine
     * org with no test result type gives true, so checkboxes are hidden and the no-choice
     * description is shown.
     */
    private boolean isSingleOptionOnly(){
        return !hasVaccine() || !hasTestResult();
    }

    private void showLoading(){
        loadingFrame.setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        loadingFrame.setVisibility(View.GONE);
    }

    /**
     * Replaces the banner icon with an information icon and hides the title; branded colors apply
     * only when a current theme exists, otherwise the banner keeps its layout colors.
     */
    private void showInfoBanner(BannerCardView bannerView, String subtext){
        bannerView.setSubtextAndIcon(subtext, ResourcesCompat.getDrawable(getResources(), R.drawable.information_circle_with_outline, null));
        bannerView.setupIconAx(getString(R.string.wp_infection_control_information_banner_icon_accessibility_text));
        bannerView.hideTitle();
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            bannerView.setColors(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR),
                    theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
        bannerView.setVisibility(View.VISIBLE);
    }

    /**
     * Takes its theme from the patient's organization rather than ContextProvider, and does
     * nothing while the fragment has no context.
     */
    private void showUnavailableBanner(BannerCardView bannerView, String title, String subtext){
        if(getContext() != null) {
            IPETheme theme = patientContext != null && patientContext.getOrganization() != null ? patientContext.getOrganization().getTheme() : null;
            InfectionControlUtilities.showWarningBanner(getContext(), bannerView, title, subtext, theme);
        }
    }

    /**
     * Needs both the listed type and a non-null org, because startExport reads the org's id and
     * external flag.
     */
    private boolean hasVaccine(){
        return healthCardTypes.contains(InfectionControlUtilities.HealthCardType.VACCINE) && vaccineOrg != null;
    }

    private boolean hasTestResult(){
        return healthCardTypes.contains(InfectionControlUtilities.HealthCardType.TEST_RESULT) && testResultOrg != null;
    }

    /**
     * The checkbox counts only for an available option, so callers never reach a null org through
     * a selected card.
     */
    private boolean isVaccineSelected(){
        return hasVaccine() && vaccinationsCard.isSelected();
    }

    private boolean isTestResultSelected(){
        return hasTestResult() && testResultsCard.isSelected();
    }

    /**
     * getContext may be null if the fragment detached during the request; shareWalletFile then
     * returns without writing.
     */
    private void onExportSuccess(HealthCardsResponse response){
        hideLoading();
        shareWalletFile(getContext(), response.getJsonWrappedHealthCards());
    }

    private void onExportFailure(WebServiceFailedException error){
        Toast.makeText(getContext(), getString(R.string.wp_infection_control_wallet_export_failed), Toast.LENGTH_SHORT).show();
        hideLoading();
    }

    /**
     * An unselected kind is sent as a null org id with a false external flag, so the request names
     * only the selected kinds; for example, with only test results checked, vaccineOrgId stays
     * null and isVaccineExternal stays false. Both listeners are attached before run so either
     * outcome reaches this fragment.
     */
    private void startExport(){
        showLoading();
        boolean isVaccineExternal = false;
        String vaccineOrgId = null;
        boolean isTestResultExternal = false;
        String testResultOrgId = null;
        if(isVaccineSelected()){
            isVaccineExternal = vaccineOrg.isExternal();
            vaccineOrgId = vaccineOrg.getOrganizationID();
        }
        if(isTestResultSelected()){
            isTestResultExternal = testResultOrg.isExternal();
            testResultOrgId = testResultOrg.getOrganizationID();
        }

        WebService service = HealthCardsResponse.fetchHealthCards(patientContext, isVaccineExternal, vaccineOrgId, isTestResultExternal, testResultOrgId);
        // The cast gives the method reference a target type, so it is checked against the
        // HealthCardsResponse listener parameter.
        service.setCompleteListener((OnWebServiceCompleteListener<HealthCardsResponse>) this::onExportSuccess);
        service.setErrorListener(this::onExportFailure);
        service.run();
    }

    /**
     * Writes the response text to a fixed file name in the internal cache, so each export
     * overwrites the previous one (FileWriter truncates an existing file). On IOException it shows
     * the failure toast and opens no chooser.
     */
    private void shareWalletFile(Context context, String content){
        if(rootView == null || context == null){
            return;
        }

        File file = FileUtil.getFileInDir(context, FileUtil.FileType.MYCHART_INTERNAL_CACHE, "DigitalWalletExport.smart-health-card");

        FileWriter fileWriter;
        BufferedWriter bufferedWriter;
        try {
            fileWriter = new FileWriter(file.getAbsoluteFile());
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(content);
            bufferedWriter.close();
        } catch (IOException e) {
            Toast.makeText(context, context.getString(R.string.wp_infection_control_wallet_export_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        // A content URI from the app's FileProvider authority lets another app read a file in
        // private storage; the read-permission flag below grants that access.
        Uri shareUri = FileProvider.getUriForFile(context, FileUtil.getFileProviderAuthority(context), file);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        // Declares the file as a SMART Health Card, so the chooser can offer apps that accept that
        // type.
        shareIntent.setType("application/smart-health-card");
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Started for a result so onActivityResult can end the onboarding flow once the user has
        // shared.
        startActivityForResult(Intent.createChooser(shareIntent, context.getString(R.string.wp_infection_control_wallet_export_chooser_title)), SHARING_REQUEST_CODE);
    }

    /**
     * Any result other than RESULT_CANCELED finishes the flow with true; a cancelled chooser
     * leaves the user on this page to try again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SHARING_REQUEST_CODE) { //return from share intent
            if (resultCode != Activity.RESULT_CANCELED && listener != null) {
                listener.onFinished(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        // Every view lookup must come before initializeViews, because setupCards, setViewStrings
        // and applyTheme use these fields.
        rootView = inflater.inflate(R.layout.covid_onboarding_wallet_selection_fragment, container, false);
        titleView = rootView.findViewById(R.id.covid_onboarding_wallet_selection_title);
        descriptionView = rootView.findViewById(R.id.covid_onboarding_wallet_selection_text);
        disclaimerView = rootView.findViewById(R.id.covid_onboarding_wallet_selection_personal_data_disclaimer);
        vaccinationsUnavailableBanner = rootView.findViewById(R.id.covid_onboarding_wallet_selection_vaccinations_unavailable_banner);
        testResultsUnavailableBanner = rootView.findViewById(R.id.covid_onboarding_wallet_selection_test_results_unavailable_banner);
        vaccinationsCard = rootView.findViewById(R.id.covid_onboarding_wallet_selection_vaccinations_card);
        testResultsCard = rootView.findViewById(R.id.covid_onboarding_wallet_selection_test_results_card);
        navigationControl = rootView.findViewById(R.id.covid_onboarding_wallet_selection_control);
        loadingFrame = rootView.findViewById(R.id.covid_onboarding_wallet_selection_loading_frame);

        // If no listener was set, the parent host fragment's onboarding view becomes the listener,
        // so onNext, onBack and the share result can still report.
        if(listener == null && getParentFragment() instanceof OnboardingHostFragment){
            setListener(((OnboardingHostFragment)getParentFragment()).getOnboardingView());
        }

        // Must run before isLast and canGoBack are read below, because readArguments sets both
        // from the bundle.
        initializeViews();
        navigationControl.bind(patientContext, this);
        navigationControl.setPrimaryButton(getNavButtonType());
        if(isLast){
            navigationControl.setNextTitle(getCloseButtonText());
        } else {
            navigationControl.setNextTitle(getNextButtonText());
        }
        if(!canGoBack){
            navigationControl.hideBackButton();
        }
        // The export action button appears only for non-blank text, so a subclass that returns a
        // blank string from getExportButtonText hides it.
        if (!StringUtils.isBlank(getExportButtonText())) {
            navigationControl.setActionTitle(getExportButtonText());
            navigationControl.showActionButton();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only rootView is cleared; it serves as the detach signal checked in shareWalletFile.
        rootView = null;
    }

    /**
     * Stores every input in the arguments bundle so a fragment recreated by the framework reads
     * the same values again. A null org makes the matching option unavailable, so its card is
     * hidden.
     */
    public static CovidWalletSelectionFragment newInstance(PatientContext pc, boolean canGoBack, boolean isLast, HashSet<InfectionControlUtilities.HealthCardType> healthCardTypes, PEOrganizationInfo vaccineOrg, PEOrganizationInfo testResultOrg, InfectionControlStatus covidStatus){
        CovidWalletSelectionFragment fragment = new CovidWalletSelectionFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("Onboarding_PatientContext", pc);
        arguments.putBoolean("Onboarding_CanGoBack", canGoBack);
        arguments.putBoolean("Onboarding_IsLast", isLast);
        arguments.putSerializable(KEY_AVAILABLE_HEALTH_CARDS, healthCardTypes);
        arguments.putParcelable(KEY_VACCINE_ORG, vaccineOrg);
        arguments.putParcelable(KEY_TEST_RESULT_ORG, testResultOrg);
        arguments.putSerializable(KEY_COVID_STATUS, covidStatus);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setListener(IOnboardingPageFragmentListener listener) {
        this.listener = listener;
    }

    public void initializeViews(){
        // readArguments has to come first; the steps after it read covidStatus, the orgs and
        // healthCardTypes.
        readArguments();
        showUnavailableBanners();
        setupCards();
        setViewStrings();
        applyTheme();
    }

    /**
     * Status values not listed in either switch show no banner. The ExportUnsupported cases read
     * the org name, so the matching org must be present whenever the status reports that case. The
     * test result side only handles ExportUnsupported.
     */
    public void showUnavailableBanners(){
        String unavailableSubtext = getString(R.string.wp_infection_control_vaccination_banner_description_export);
        switch (covidStatus.getVaccinationHealthCardBanner()) {
            case VaccineUnreconciledAll:
                showUnavailableBanner(vaccinationsUnavailableBanner,
                        getString(R.string.wp_infection_control_vaccination_all_unreconciled_banner_title),
                        unavailableSubtext);
                break;
            case VaccineUnreconciledPartial:
                showUnavailableBanner(vaccinationsUnavailableBanner,
                        getString(R.string.wp_infection_control_vaccination_partial_unreconciled_banner_title),
                        unavailableSubtext);
                break;
            case VaccineSourceUnsupportedAll:
                showUnavailableBanner(vaccinationsUnavailableBanner,
                        getString(R.string.wp_infection_control_vaccination_all_unsupported_banner_title),
                        unavailableSubtext);
                break;
            case VaccineSourceUnsupportedPartial:
                showUnavailableBanner(vaccinationsUnavailableBanner,
                        getString(R.string.wp_infection_control_vaccination_partial_unsupported_banner_title),
                        unavailableSubtext);
                break;
            case ExportUnsupported:
                showInfoBanner(vaccinationsUnavailableBanner,
                        getString(R.string.wp_infection_control_wallet_vaccination_export_unavailable_banner_text,
                                vaccineOrg.getOrganizationName()));
                break;
        }
        switch (covidStatus.getTestResultHealthCardBanner()) {
            case ExportUnsupported:
                showInfoBanner(testResultsUnavailableBanner,
                        getString(R.string.wp_infection_control_wallet_test_result_export_unavailable_banner_text,
                                testResultOrg.getOrganizationName()));
                break;
        }
    }

    public void readArguments(){
        // Without arguments every field keeps its default, and healthCardTypes and covidStatus
        // stay null.
        Bundle arguments = getArguments();
        if(arguments != null) {
            patientContext = arguments.getParcelable("Onboarding_PatientContext");
            canGoBack = arguments.getBoolean("Onboarding_CanGoBack");
            isLast = arguments.getBoolean("Onboarding_IsLast");
            // The stored set is read back with an unchecked cast to the same HashSet type that
            // newInstance stored.
            healthCardTypes = (HashSet<InfectionControlUtilities.HealthCardType>)arguments.getSerializable(KEY_AVAILABLE_HEALTH_CARDS);
            vaccineOrg = arguments.getParcelable(KEY_VACCINE_ORG);
            testResultOrg = arguments.getParcelable(KEY_TEST_RESULT_ORG);
            covidStatus = (InfectionControlStatus)arguments.getSerializable(KEY_COVID_STATUS);
        }
    }

    /**
     * Unavailable cards are hidden but still receive content, theme and the final toggle.
     */
    public void setupCards(){
        //setup content
        if(!hasVaccine()){
            vaccinationsCard.setVisibility(View.GONE);
        }
        if(!hasTestResult()){
            testResultsCard.setVisibility(View.GONE);
        }

        vaccinationsCard.setContent(getString(R.string.wp_infection_control_wallet_export_selection_vaccination_card_title),
                getString(R.string.wp_infection_control_wallet_export_selection_vaccination_card_subtext),
                ResourcesCompat.getDrawable(getResources(), R.drawable.syringe, null));
        testResultsCard.setContent(getString(R.string.wp_infection_control_wallet_export_selection_test_result_card_title),
                getString(R.string.wp_infection_control_wallet_export_selection_test_result_card_subtext),
                ResourcesCompat.getDrawable(getResources(), R.drawable.status_test_result, null));

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            vaccinationsCard.applyTheme(theme);
            testResultsCard.applyTheme(theme);
        }

        // Click-to-toggle is wired only when both options are available; with one option the
        // checkboxes are hidden and the user cannot change the selection.
        if(!isSingleOptionOnly()) {
            vaccinationsCard.setOnClickListener(this::onVaccineCardClick);
            testResultsCard.setOnClickListener(this::onTestResultCardClick);
        }else{
            vaccinationsCard.hideCheckBox();
            testResultsCard.hideCheckBox();
        }
        // Each card is toggled once after setup, whether or not it is visible or clickable. In
        // single-option mode this is the only change made to its selection.
        vaccinationsCard.toggle();
        testResultsCard.toggle();
    }

    /**
     * The description depends on isSingleOptionOnly: no-choice wording for one option, choice
     * wording for two.
     */
    protected void setViewStrings() {
        titleView.setText(getString(R.string.wp_infection_control_wallet_export_selection_title));
        if(isSingleOptionOnly()) {
            descriptionView.setText(getString(R.string.wp_infection_control_wallet_export_selection_description_no_choice));
        } else {
            descriptionView.setText(getString(R.string.wp_infection_control_wallet_export_selection_description_choice));
        }
        disclaimerView.setText(getString(R.string.wp_infection_control_wallet_export_selection_personal_data_disclaimer));
        // Asks for a new layout pass after the text changes, since the new strings can change the
        // views' sizes.
        rootView.requestLayout();
    }

    /**
     * Without a current theme the layout's own colors stay; otherwise it sets the background, the
     * title color and a secondary positive style for the Next button.
     */
    protected void applyTheme() {
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme == null) {
            return;
        }

        rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        titleView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        navigationControl.setNextButtonStyle(ButtonPriority.SECONDARY, ButtonTone.POSITIVE);
    }

    /**
     * Protected hooks let a subclass change the primary button type and the three button texts
     * used in onCreateView.
     */
    protected OnboardingNavigationControlView.OnboardingNavButtonType getNavButtonType(){
        return OnboardingNavigationControlView.OnboardingNavButtonType.ACTION;
    }

    /**
     * Used as the Next button title only when this page is last, where onNext finishes the flow
     * instead of advancing.
     */
    protected String getCloseButtonText(){
        return getResources().getString(R.string.wp_infection_control_wallet_export_selection_close_button);
    }
    protected String getNextButtonText(){
        return getString(com.brivitra.patientengagement.core.R.string.wp_core_onboarding_next);
    }
    protected String getExportButtonText() {
        return getString(R.string.wp_infection_control_wallet_export_selection_export_button);
    }
}
