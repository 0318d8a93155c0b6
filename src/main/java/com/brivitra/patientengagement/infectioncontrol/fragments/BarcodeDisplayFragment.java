/*
 * Shows a patient's COVID vaccination and test-result QR barcodes under a header with photo, name
 * and date of birth, plus status text and explanatory banners. newInstance works out which health
 * cards are visible and which organizations supply them, then puts these in the argument bundle
 * with the patient context and status. onViewCreated binds the views, shows the loading view and
 * calls refreshContent, which copies the arguments into fields before any binder reads them.
 * loadBarcodes then starts a web service. On success the bitmaps go into the two containers and
 * the loading view gives way to the scroll view. On failure an error dialog pops this fragment
 * when dismissed.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.BarcodeData;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestingStatus;
import com.brivitra.patientengagement.infectioncontrol.models.CovidVaccineStatus;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.models.ResourceLink;
import com.brivitra.patientengagement.infectioncontrol.models.SupportingTestResult;
import com.brivitra.patientengagement.infectioncontrol.utilities.CovidStatusText;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;
import com.brivitra.patientengagement.infectioncontrol.views.BannerCardView;
import com.brivitra.patientengagement.infectioncontrol.views.CovidBarcodeView;

import java.util.HashSet;

/**
 * View fields stay null until onViewCreated looks them up, and data fields stay null until
 * restoreArguments fills them. Methods such as updateBanners, setupExternalIcons and
 * renderBarcodes therefore assume that both have already happened.
 */
public class BarcodeDisplayFragment extends Fragment {
    //UI Components
    private LinearLayout vaccineBarcodeContainer;
    private LinearLayout testResultBarcodeContainer;
    private BannerCardView vaccineBannerCard;
    private BannerCardView testResultBannerCard;
    private TextView vaccineStatusText;
    private TextView testResultStatusText;
    private ImageView vaccineStatusIcon;
    private ImageView testResultStatusIcon;
    private View rootView;
    private View patientPhotoContainer;
    private NestedScrollView scrollView;
    private PersonImageView patientPhoto;
    private TextView patientNameText;
    private TextView patientDobText;
    private TextView introText;

    //Data
    private PatientContext patientContext;
    /**
     * Card types computed by InfectionControlUtilities in newInstance. A card counts as available
     * only when its type is in this set and its organization field is non-null.
     */
    private HashSet<InfectionControlUtilities.HealthCardType> availableHealthCards;
    private PEOrganizationInfo vaccineOrg;
    private PEOrganizationInfo testResultOrg;
    /**
     * updateBanners and bindStatusText dereference this without a null check, so refreshContent
     * relies on the arguments carrying a status.
     */
    private InfectionControlStatus covidStatus;
    private View loadingView;
    private CoreButton externalLinkButton;
    private CardView vaccineCard;
    private ImageView externalVaccineIcon;
    private CardView testResultCard;
    private ImageView externalTestIcon;

    /**
     * Runs only from onBarcodesLoaded, so the button that updateBanners hid stays hidden until the
     * barcode response supplies a link with both a name and a URL.
     */
    private void showExternalOnboardingLink(ResourceLink onboardingLink){
        //Hide the button if no link is provided or if the link has no name or no url
        if(onboardingLink == null || StringUtils.isNullOrEmpty(onboardingLink.getName()) || StringUtils.isNullOrEmpty(onboardingLink.getUrl())) {
            externalLinkButton.setVisibility(View.GONE);
            return;
        }
        externalLinkButton.setVisibility(View.VISIBLE);
        String onboardingLinkName = onboardingLink.getName();
        externalLinkButton.setText(onboardingLinkName);
        // The link name is passed as the format argument, so screen readers hear the same label
        // that is shown on the button.
        externalLinkButton.setContentDescription(getString(R.string.wp_infection_control_external_onboarding_link_accessibility_note, onboardingLinkName));
        externalLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener captures the link object, so a click opens the URL that was current
                // when the barcodes loaded.
                WebUtil.openInBrowser(getActivity(), onboardingLink.getUrl());
            }
        });
    }

    /**
     * Returns before touching any header view when there is no patient. The photo backdrop is
     * drawn even without a status, but the name and date-of-birth rows need covidStatus.
     */
    private void bindPatientHeader() {
        if(patientContext == null || patientContext.getPatient() == null) {
            return;
        }
        IPEPerson patient = patientContext.getPatient();
        patientPhoto.setPerson(patient, 76);

        //Apply radial gradient from patientPhotoBgColor to transparent
        GradientDrawable gradient = new GradientDrawable();
        gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        int patientPhotoBgColor = patient.getColor(getContext());
        // Seven color stops with no explicit offsets are spread evenly from the center to the
        // radius. The first four are fully opaque, so the color is solid out to half the radius,
        // then fades through alpha 128 and 40 to fully transparent at the edge.
        gradient.setColors(new int[]{patientPhotoBgColor, patientPhotoBgColor, patientPhotoBgColor, patientPhotoBgColor, ColorUtils.setAlphaComponent(patientPhotoBgColor, 128), ColorUtils.setAlphaComponent(patientPhotoBgColor, 40), ColorUtils.setAlphaComponent(patientPhotoBgColor, 0)});
        // The radius is given in density-independent pixels and converted, so the halo keeps the
        // same physical size on every screen density.
        gradient.setGradientRadius(UiUtil.dipToPixels(getContext(), 54.0f));
        gradient.setDither(true);
        patientPhotoContainer.setBackground(gradient);

        // If covidStatus hasn't been set then there is no status information to display
        if(covidStatus == null) {
            return;
        }
        // Populate patient name
        patientNameText.setText(covidStatus.getPatientDisplayName());
        // The name uses the same patient color as the photo backdrop, so header text and halo
        // match.
        patientNameText.setTextColor(patient.getColor(getContext()));
        // populate patient dob label
        if (covidStatus.getPatientDob() != null) {
            // The date is formatted once and reused for the visible label and the spoken
            // accessibility label.
            String dob = DateUtil.formatDate(covidStatus.getPatientDob(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
            patientDobText.setText(getResources().getString(R.string.wp_infection_control_dateofbirth_label, dob));
            patientDobText.setContentDescription(getResources().getString(R.string.wp_infection_control_dateofbirth_accessibility_label, dob));
        } else {
            // With no date of birth the row is removed from the layout instead of showing an empty
            // label.
            patientDobText.setVisibility(View.GONE);
        }
    }

    /**
     * Neutral informational banner: information icon, no title, and the theme's informational
     * background and header text colors. With no theme the view keeps its default colors but is
     * still made visible.
     */
    private void showInformationBanner(BannerCardView bannerCardView, String banner_text){
        bannerCardView.setSubtextAndIcon(banner_text, ResourcesCompat.getDrawable(getResources(), R.drawable.information_circle_with_outline, null));
        bannerCardView.hideTitle();
        bannerCardView.setupIconAx(getString(R.string.wp_infection_control_information_banner_icon_accessibility_text));
        IPETheme theme = resolveTheme();
        if (theme != null){
            bannerCardView.setColors(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR),theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
        bannerCardView.setVisibility(View.VISIBLE);
    }

    private void showBannerWithDescription(BannerCardView bannerCardView, String title, String description){
        // Detached fragments have no context for the warning banner, so nothing is shown.
        if (getContext() == null){
            return;
        }

        IPETheme theme = null;

        if (patientContext != null && patientContext.getOrganization() != null){
            theme = patientContext.getOrganization().getTheme();
        }

        // theme may be null here and is passed through as is; the shared helper decides the
        // warning styling.
        InfectionControlUtilities.showWarningBanner(getContext(), bannerCardView, title, description, theme);
    }

    /**
     * Checks if the given test result organization is available for the patient
     * @return true if the test result organization is available for the patient.
     */
    private boolean isTestResultAvailable(){
        // Both checks are needed, because a card type can be visible while its organization could
        // not be resolved.
        return availableHealthCards.contains(InfectionControlUtilities.HealthCardType.TEST_RESULT) && testResultOrg != null;
    }

    /**
     * Checks if the given vaccine organization is available for the patient
     * @return true if the vaccine organization is available for the patient.
     */
    private boolean isVaccineAvailable(){
        return availableHealthCards.contains(InfectionControlUtilities.HealthCardType.VACCINE) && vaccineOrg != null;
    }

    /**
     * When andLeave is true, the Fragment will be popped off the backstack once the AlertDialog dismisses.
     * This method interrupts the process to display this Fragment and displays an AlertDialog.
     */
    private void showQrErrorDialog(final boolean andLeave) {
        // Without a context no dialog can be built, so a detached fragment shows nothing and does
        // not pop itself.
        final Context c = getContext();
        if (c == null) {
            return;
        }

        final AlertUtil.AlertDialogFragment currentDialog = AlertUtil.newAlertDialog(c, ContextProvider.getCurrentTheme(), getResources().getString(R.string.wp_infection_control_qr_error_title), getResources().getString(R.string.wp_infection_control_qr_error_body), Boolean.FALSE);
        // The OK handler captures andLeave, so the same dialog serves both the failed-load case
        // (leave) and the missing-barcode case (stay).
        currentDialog.setOkButton(c, (dialogInterface, i) -> onQrErrorDismissed(currentDialog, andLeave, dialogInterface, i));
        // Shown through the child fragment manager, so the dialog belongs to this fragment rather
        // than to its host.
        currentDialog.show(getChildFragmentManager(), null);
    }
    
    /**
     * Returns null when there is no patient context or organization. Callers treat null as "skip
     * theming", and renderBarcodes treats it as "render nothing".
     */
    private IPETheme resolveTheme(){
        if (patientContext == null || patientContext.getOrganization() == null){
            return null;
        }
        
        return patientContext.getOrganization().getTheme();
    }

    /**
     * Sets up card visibility and banners from the status enums before any barcodes arrive. The
     * external link button is hidden first and may be shown again by onBarcodesLoaded.
     */
    private void updateBanners(){
        // Hide External Onboarding Link button
        externalLinkButton.setVisibility(View.GONE);

        if (!isVaccineAvailable()) {
            // An unavailable card is removed entirely, but its banner switch below still runs.
            vaccineCard.setVisibility(View.GONE);
        }

        // "All" cases pair their title with the barcodes-not-available description, and "Partial"
        // cases with the barcodes-not-included description. For example,
        // VaccineSourceUnsupportedPartial shows the partial-unsupported title above the
        // not-included text.
        switch (covidStatus.getVaccinationHealthCardBanner()){
            case ExportUnsupported:
                // ExportUnsupported with no organization name shows no banner at all.
                if (vaccineOrg != null && vaccineOrg.getOrganizationName() != null) {
                    String vaccine_ea_name = getString(R.string.wp_infection_control_vaccination_qr_unavailable_banner_text, vaccineOrg.getOrganizationName());
                    showInformationBanner(vaccineBannerCard, vaccine_ea_name);
                }
                break;
            case VaccineSourceUnsupportedAll:
                String unsupportedLabel = getString(R.string.wp_infection_control_vaccination_all_unsupported_banner_title);
                String desc = getString(R.string.wp_infection_control_vaccination_banner_description_barcodes_not_available);
                showBannerWithDescription(vaccineBannerCard, unsupportedLabel, desc);
                break;
            case VaccineSourceUnsupportedPartial:
                String partialUnsupportedLabel = getString(R.string.wp_infection_control_vaccination_partial_unsupported_banner_title);
                String partialDesc = getString(R.string.wp_infection_control_vaccination_banner_description_barcodes_not_included);
                showBannerWithDescription(vaccineBannerCard, partialUnsupportedLabel, partialDesc);
                break;
            case VaccineUnreconciledAll:
                String unreconciledLabel = getString(R.string.wp_infection_control_vaccination_all_unreconciled_banner_title);
                String unreconciledDesc = getString(R.string.wp_infection_control_vaccination_banner_description_barcodes_not_available);
                showBannerWithDescription(vaccineBannerCard, unreconciledLabel, unreconciledDesc);
                break;
            case VaccineUnreconciledPartial:
                String partialUnreconciledLabel = getString(R.string.wp_infection_control_vaccination_partial_unreconciled_banner_title);
                String partialUnreconciledDesc = getString(R.string.wp_infection_control_vaccination_banner_description_barcodes_not_included);
                showBannerWithDescription(vaccineBannerCard, partialUnreconciledLabel, partialUnreconciledDesc);
            // Any other banner value leaves the vaccine banner card in its layout state.
            default:
                break;
        }

        if (!isTestResultAvailable()) {
            testResultCard.setVisibility(View.GONE);
        }

        // ExportUnsupported is the only test-result banner value that shows anything, and only
        // when the test organization has a name.
        switch (covidStatus.getTestResultHealthCardBanner()){
            case ExportUnsupported:
                if (testResultOrg != null && testResultOrg.getOrganizationName() != null) {
                    String test_ea_name = getString(R.string.wp_infection_control_test_result_qr_unavailable_banner_text, testResultOrg.getOrganizationName());
                    showInformationBanner(testResultBannerCard, test_ea_name);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dismisses first, then pops this fragment off the parent back stack when asked, which returns
     * the user to the previous screen.
     */
    private void onQrErrorDismissed(AlertUtil.AlertDialogFragment currentDialog, boolean andLeave,  DialogInterface dialogInterface, int i){
        currentDialog.dismiss();
        if (andLeave) {
            getParentFragmentManager().popBackStack();
        }
    }

    private void onBarcodesLoaded(BarcodeData barcodeData){
        // The service can finish after the fragment detaches, and rendering needs a context and
        // resources, so the response is dropped.
        if (getContext() == null) {
            return;
        }
        renderBarcodes(barcodeData);
        // Now that barcodes have been retrieved, show the External Onboarding Link button if applicable
        showExternalOnboardingLink(barcodeData.getLearnMoreLink());
    }

    /**
     * The loading view is hidden but the scroll view stays hidden, so the dialog (andLeave true)
     * is the only way forward and dismissing it leaves the screen.
     */
    private void onBarcodesFailed(WebServiceFailedException e){
        loadingView.setVisibility(View.GONE);
        showQrErrorDialog(true);
    }

    private void onVaccineIconClicked(View v){
        // Called for an unavailable card too, in which case vaccineOrg may be null when passed to
        // the popup helper.
        InfectionControlUtilities.showInformationPopup(getContext(), vaccineOrg);
    }

    private void onTestResultIconClicked(View v){
        InfectionControlUtilities.showInformationPopup(getContext(), testResultOrg);
    }

    /**
     * Work is done here so the fragment receives precomputed state. The argument keys must match
     * those read in restoreArguments exactly, or the fields stay null.
     */
    public static BarcodeDisplayFragment newInstance(PatientContext patientContext, InfectionControlStatus covidStatus){
        BarcodeDisplayFragment barcodeDisplayFragment = new BarcodeDisplayFragment();
        HashSet<InfectionControlUtilities.HealthCardType> availableHealthCards = InfectionControlUtilities.getVisibleHealthCardTypes(covidStatus, patientContext);
        PEOrganizationInfo vaccineOrg = InfectionControlUtilities.getPrimaryOrganizationInfo(covidStatus);
        PEOrganizationInfo testResultOrg = InfectionControlUtilities.getTestOrganizationInfo(covidStatus);
        Bundle args = new Bundle();
        args.putParcelable(".infectioncontrol.CovidBarcodeDisplayFragment.KEY_PATIENT_CONTEXT", patientContext);
        args.putSerializable(".infectioncontrol.CovidBarcodeDisplayFragment.KEY_AVAILABLE_HEALTH_CARDS", availableHealthCards);
        args.putParcelable(".infectioncontrol.CovidBarcodeDisplayFragment.KEY_VACCINE_ORG", vaccineOrg);
        args.putParcelable(".infectioncontrol.CovidBarcodeDisplayFragment.KEY_TEST_RESULT_ORG", testResultOrg);
        args.putSerializable(".infectioncontrol.CovidBarcodeDisplayFragment.KEY_COVID_STATUS", covidStatus);
        barcodeDisplayFragment.setArguments(args);
        return barcodeDisplayFragment;
    }

    /**
     * Call WebServices to retrieve barcode data
     */
    public void loadBarcodes(){
        // External flags and organization IDs are taken only for available cards. An unavailable
        // card sends false and null, so it adds no organization to the request.
        boolean isVaccineExternal = isVaccineAvailable() && vaccineOrg.isExternal();
        String organizationId = isVaccineAvailable() ? vaccineOrg.getOrganizationID() : null;

        boolean isTestResultExternal = isTestResultAvailable() && testResultOrg.isExternal();
        String testResultOrganizationId = isTestResultAvailable() ? testResultOrg.getOrganizationID() : null;
        WebService webservice = BarcodeData.fetchBarcodes(patientContext, isVaccineExternal, organizationId, isTestResultExternal, testResultOrganizationId);

        // The cast selects the typed BarcodeData listener. Both callbacks run when the service
        // completes, after this method has returned.
        webservice.setCompleteListener((OnWebServiceCompleteListener<BarcodeData>) this::onBarcodesLoaded);
        webservice.setErrorListener(this::onBarcodesFailed);
        webservice.run();
    }

    /**
     * Set the external icons so that they are visible and clickable for organizations that are external or unavailable, and not visible otherwise.
     */
    public void setupExternalIcons(){
        //vaccine
        if (!isVaccineAvailable() || vaccineOrg.isExternal()) {
            // The icon appears when the card is unavailable or its organization is external. The
            // short-circuit means isExternal is read only when the organization is non-null.
            externalVaccineIcon.setVisibility(View.VISIBLE);
            externalVaccineIcon.setOnClickListener(this::onVaccineIconClicked);
        } else {
            externalVaccineIcon.setVisibility(View.GONE);
        }

        //test result
        if (!isTestResultAvailable() || testResultOrg.isExternal()){
            // Same rule as the vaccine icon, applied to the test-result organization.
            externalTestIcon.setVisibility(View.VISIBLE);
            externalTestIcon.setOnClickListener(this::onTestResultIconClicked);
        } else {
            externalTestIcon.setVisibility(View.GONE);
        }

    }

    /**
     * restoreArguments must run first because every later step reads the fields it fills.
     * loadBarcodes comes last so the response finds the banners and visibility already set;
     * calling again re-reads the arguments and refetches.
     */
    public void refreshContent(){
        restoreArguments();
        setupExternalIcons();
        bindPatientHeader();
        bindStatusText();
        applyBackgroundColor();
        updateBanners();
        loadBarcodes();
    }

    /**
     * No extra state is set up here; all restoration happens in refreshContent.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager attaches the returned root.
        rootView = inflater.inflate(R.layout.covid_barcode_display_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollView = (NestedScrollView) rootView.findViewById(R.id.covid_qr_display_scrollview);
        patientPhotoContainer = rootView.findViewById(R.id.covid_qr_display_patient_photo_container);
        patientPhoto = rootView.findViewById(R.id.wp_covid_qr_display_patient_photo);
        patientNameText = rootView.findViewById(R.id.wp_covid_qr_display_patient_name);
        patientDobText = rootView.findViewById(R.id.wp_covid_qr_display_patient_dob);
        introText = rootView.findViewById(R.id.covid_qr_display_intro_text);
        externalLinkButton = rootView.findViewById(R.id.covid_qr_display_vci_container);
        vaccineStatusIcon = rootView.findViewById(R.id.covid_qr_display_vaccination_status_icon);
        vaccineBannerCard = rootView.findViewById(R.id.covid_qr_display_vaccination_banner_card);
        vaccineCard = rootView.findViewById(R.id.covid_qr_display_vaccination_card);
        vaccineBarcodeContainer = rootView.findViewById(R.id.covid_qr_display_vaccination_barcode_container);
        vaccineStatusText = rootView.findViewById(R.id.covid_qr_display_vaccination_status);
        externalVaccineIcon = rootView.findViewById(R.id.covid_qr_display_external_vacc_icon);
        testResultStatusIcon = rootView.findViewById(R.id.covid_qr_display_test_results_status_icon);
        testResultBannerCard = rootView.findViewById(R.id.covid_qr_display_test_result_banner_card);
        testResultCard = rootView.findViewById(R.id.covid_qr_display_test_result_card);
        testResultBarcodeContainer = rootView.findViewById(R.id.covid_qr_display_test_result_barcode_container);
        testResultStatusText = rootView.findViewById(R.id.covid_qr_display_test_result_status);
        externalTestIcon = rootView.findViewById(R.id.covid_qr_display_external_test_icon);
        loadingView = rootView.findViewById(R.id.covid_qr_loadingview);
        // The loading view is shown and the content hidden until renderBarcodes swaps them after a
        // successful load.
        loadingView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        // Must follow the lookups above, because refreshContent writes to these views immediately.
        refreshContent();
    }

    /**
     * Fields are overwritten only when the patient-context key exists. Otherwise they keep their
     * previous values, which are null on a fresh instance. The health-card set is cast from the
     * serialized HashSet stored by newInstance.
     */
    public void restoreArguments(){
        if(getArguments() != null && getArguments().containsKey(".infectioncontrol.CovidBarcodeDisplayFragment.KEY_PATIENT_CONTEXT")) {
            patientContext = getArguments().getParcelable(".infectioncontrol.CovidBarcodeDisplayFragment.KEY_PATIENT_CONTEXT");
            availableHealthCards = (HashSet<InfectionControlUtilities.HealthCardType>) getArguments().getSerializable(".infectioncontrol.CovidBarcodeDisplayFragment.KEY_AVAILABLE_HEALTH_CARDS");
            vaccineOrg = getArguments().getParcelable(".infectioncontrol.CovidBarcodeDisplayFragment.KEY_VACCINE_ORG");
            testResultOrg = getArguments().getParcelable(".infectioncontrol.CovidBarcodeDisplayFragment.KEY_TEST_RESULT_ORG");
            covidStatus = (InfectionControlStatus) getArguments().getSerializable(".infectioncontrol.CovidBarcodeDisplayFragment.KEY_COVID_STATUS");
        }
    }

    /**
     * Bind barcode data into the UI components after the Barcode WebService job has completed.
     * If test result or vaccine barcodes could not be retrieved successfully, then show the error dialog.
     *
     * @param barcodeData the BarcodeData object that contains barcode data
     */
    protected void renderBarcodes(final BarcodeData barcodeData){
        // Without a theme nothing is drawn and the loading view stays visible.
        final IPETheme theme = resolveTheme();
        if (theme == null){
            return;
        }

        if(rootView == null) {
            return;
        }

        // Containers are cleared first, so a second render after refreshContent replaces barcodes
        // instead of duplicating them.
        vaccineBarcodeContainer.removeAllViews();
        testResultBarcodeContainer.removeAllViews();
        int vaccButtonSuffix = 1;
        int barcodeCount = 0;
        String accDescription = null;
        // Each byte array is decoded into a bitmap and wrapped in its own themed barcode view, in
        // list order.
        for (byte[] b : barcodeData.getVaccineBarcodes()) {
            Bitmap barcodeBmp = BarcodeData.decodeBitmap(b);
            CovidBarcodeView cbv = new CovidBarcodeView(getContext());
            // The set label is built only when there are several barcodes. With three, the
            // arguments run "1","3" then "2","3" then "3","3"; with one, the label stays null.
            if (barcodeData.getVaccineBarcodes().size() > 1) {
                accDescription = getString(R.string.wp_infection_control_qr_display_vaccination_set_number, String.valueOf(vaccButtonSuffix), String.valueOf(barcodeData.getVaccineBarcodes().size()));
            }
            cbv.setBarcode(barcodeBmp, accDescription);
            cbv.applyTheme(theme);
            cbv.setBarcodeDescription(getString(R.string.wp_infection_control_qr_display_vaccination_barcode_accessibility_label));
            vaccineBarcodeContainer.addView(cbv);
            vaccButtonSuffix++;
            barcodeCount++;
        }

        int testResultBtnSuffix = 1;
        String testResultAccDescription = null;
        for (byte[] b : barcodeData.getTestResultsBarcodes()){
            Bitmap barcodeBmp = BarcodeData.decodeBitmap(b);
            CovidBarcodeView cbv = new CovidBarcodeView(getContext());
            // Same numbering rule as the vaccine loop, with its own counter starting at 1.
            if (barcodeData.getTestResultsBarcodes().size() > 1) {
                testResultAccDescription = getString(R.string.wp_infection_control_qr_display_test_result_set_number, String.valueOf(testResultBtnSuffix), String.valueOf(barcodeData.getTestResultsBarcodes().size()));
            }
            cbv.setBarcode(barcodeBmp, testResultAccDescription);
            cbv.applyTheme(theme);
            cbv.setBarcodeDescription(getString(R.string.wp_infection_control_qr_display_test_result_barcode_accessibility_label));
            testResultBarcodeContainer.addView(cbv);
            testResultBtnSuffix++;
            barcodeCount++;
        }
        // The total across both lists picks the plural form. For example, two vaccine barcodes and
        // one test barcode give quantity 3, and zero barcodes selects the zero/other form.
        introText.setText(getResources().getQuantityString(R.plurals.wp_infection_control_qr_display_intro_text_with_personal_data_disclaimer, barcodeCount));

        // Requests a redraw of both containers after their children changed.
        vaccineBarcodeContainer.invalidate();
        testResultBarcodeContainer.invalidate();
        loadingView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

        //There should be at least 1 set of vaccine barcodes, if the corresponding organization is available.
        boolean barcodeMissing = isVaccineAvailable() && (barcodeData.getVaccineBarcodes() == null || barcodeData.getVaccineBarcodes().isEmpty());

        //There should be at least 1 set of test result barcodes, if the corresponding organization is available.
        boolean testResultBarcodeMissing = isTestResultAvailable() && (barcodeData.getTestResultsBarcodes() == null || barcodeData.getTestResultsBarcodes().isEmpty());

        // When an available card received no barcodes, the error dialog is shown without leaving,
        // so any barcodes that did load stay on screen.
        if (barcodeMissing || testResultBarcodeMissing){
            showQrErrorDialog(false);
        }
    }

    /**
     * A partial generation replaces the normal vaccine text with a skew message whose count serves
     * both to pick the plural and as its format argument; a count of 2 picks the plural form and
     * inserts 2. Otherwise the normal text is used, and green check styling is applied only for
     * Completed with the green-light flag.
     */
    protected void bindStatusText() {
        // skewed vaccine
        if (covidStatus.getVaccinationHealthCardBanner().isPartialGeneration()) {
            int vaccine_skew_count = covidStatus.getSkewedVaccinationCount();
            String vaccine_skew_status_text = getResources().getQuantityString(R.plurals.wp_infection_control_qr_display_vaccination_skew_status, vaccine_skew_count, vaccine_skew_count);
            vaccineStatusText.setText(vaccine_skew_status_text);
        }
        // vaccine
        else {
            String vaccinationQrDisplayStatusText = CovidStatusText.getVaccineStatusText(getContext(), covidStatus.getVaccineStatus(), covidStatus.getVaccineDosesAdministered(), covidStatus.getVaccineDosesRequired(), true, covidStatus.getShowVaccineGreenLight());
            vaccineStatusText.setText(vaccinationQrDisplayStatusText);

            if (covidStatus.getVaccineStatus() == CovidVaccineStatus.Completed && covidStatus.getShowVaccineGreenLight()) {
                vaccineStatusText.setTextColor(InfectionControlUtilities.SUCCESS_COLOR);
                vaccineStatusIcon.setImageResource(R.drawable.wp_icon_circle_check);
            }
        }

        // Bold is added on top of the current typeface, so any font family set by the layout is
        // kept.
        vaccineStatusText.setTypeface(vaccineStatusText.getTypeface(), Typeface.BOLD);

        // The test status uses the first supporting result when there is one and passes null when
        // the list is empty.
        if(covidStatus.getSupportingTestResults().isEmpty()){
            SupportingTestResult sr = null;
            testResultStatusText.setText(CovidStatusText
                    .getTestStatusWithTime(getContext(), covidStatus.getTestingStatus(), sr));
        } else {
            SupportingTestResult sr = covidStatus.getSupportingTestResults().get(0);
            testResultStatusText.setText(CovidStatusText
                    .getTestStatusWithTime(getContext(), covidStatus.getTestingStatus(), sr));
        }
        // Only a Detected result tints the text and icon with the warning color; other statuses
        // keep the layout colors.
        if (covidStatus.getTestingStatus() == CovidTestingStatus.Detected) {
            testResultStatusText.setTextColor(InfectionControlUtilities.WARNING_COLOR);
            testResultStatusIcon.setColorFilter(InfectionControlUtilities.WARNING_COLOR);
        }
        testResultStatusText.setTypeface(testResultStatusText.getTypeface(), Typeface.BOLD);
    }

    protected void applyBackgroundColor(){
        IPETheme theme = resolveTheme();
        if (theme == null){
            return;
        }

        // With no theme the root keeps its layout background.
        rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
    }
}
