/*
 * Renders one administered vaccine dose as a card row: a date line, optional detail fields, and
 * one of several banners that describe or drive the dose's reconciliation. The four-argument
 * constructor captures the patient context, status, organization info and listener. bind() then
 * supplies the dose and theme and picks a banner from the dose's flags. In the review state the
 * confirm and delete buttons open a confirmation dialog, whose positive button sends an Add or
 * Remove request through the vaccine reconciliation web service. A successful reply is handed to
 * the listener as an updated status, while a failed or unsuccessful one swaps in the error banner.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority;
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.interfaces.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.models.PatientReconAction;
import com.brivitra.patientengagement.infectioncontrol.models.AdministeredVaccine;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.models.IsolationOrdersResponse;
import com.brivitra.patientengagement.infectioncontrol.models.ReconActionRequest;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;
import com.brivitra.patientengagement.infectioncontrol.webservice.CovidDocumentServiceFactory;

public class VaccineDoseSubtext extends LinearLayout {
    private TextView bannerText;
    private TextView notShareableWarning;
    private LinearLayout doseDetailsContainer;
    private TextView doseDate;
    private TextView manufacturerLabel;
    private TextView lotLabel;
    private TextView locationLabel;
    private TextView givenByLabel;
    private TextView vaccineName;
    private TextView manufacturer;
    private TextView lot;
    private TextView location;
    private TextView givenBy;
    private LinearLayout buttonHolder;
    private CoreButton confirmButton;
    private CoreButton deleteButton;
    /**
     * Outcome banner for the unreconciled, reconciled and deleted states; it is shown only by
     * showStatusBanner, which hides the top banner and the button row at the same time.
     */
    private LinearLayout statusBanner;
    private ImageView statusBannerIcon;
    private TextView statusBannerTitle;
    private TextView statusBannerText;
    private CoreButton statusBannerButton;
    /**
     * Separate warning card used for read-only rows and rows without the reconciliation feature;
     * hideBanners does not touch it, so it can appear alongside a cleared holder.
     */
    private BannerCardView bannerCard;
    /**
     * theme, vaccine and readOnly are set by bind(). Every banner method reads theme and the
     * request code reads vaccine, so all of them run only after bind().
     */
    private IPETheme theme;
    private AdministeredVaccine vaccine;
    private boolean readOnly;
    /**
     * Container whose background carries the colour of the review or error banner; it is cleared
     * to no background whenever the status banner is shown or all banners are hidden.
     */
    private LinearLayout bannerHolder;
    private LinearLayout banner;
    private ImageView bannerIcon;
    private ProgressBar bannerLoading;
    private TextView bannerTitle;
    /**
     * patientContext, status, organizationInfo and listener are set only by the four-argument
     * constructor; the two attribute-set constructors leave them null.
     */
    private PatientContext patientContext;
    private PEOrganizationInfo organizationInfo;
    private InfectionControlStatus status;
    private InfectionControlListener listener;

    /**
     * initViews inflates whatever layout this returns, so every id looked up there must exist in
     * that layout.
     */
    int getLayoutId() {
        return R.layout.covid_status_vaccine_dose_subtext;
    }

    public VaccineDoseSubtext(Context context, PatientContext patientContext, InfectionControlStatus infectionControlStatus, InfectionControlListener infectionControlListener) {
        super(context);
        this.patientContext = patientContext;
        // The organization comes from the status, so addDose and removeDose address the
        // organization the status reports for vaccines; when it is null, setupReviewButtons leaves
        // the buttons unconfigured.
        this.organizationInfo = infectionControlStatus.getVaccineStatusOrganizationInfo();
        this.status = infectionControlStatus;
        this.listener = infectionControlListener;
        initViews(context);
    }

    public VaccineDoseSubtext(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    public VaccineDoseSubtext(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this as root attaches the layout's contents to this LinearLayout, so view
        // is this view itself and the lookups below search its new children.
        View view = LinearLayout.inflate(context, getLayoutId(), this);
        this.bannerHolder = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_banner_holder);
        this.banner = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_banner);
        this.bannerIcon = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_banner_icon);
        this.bannerLoading = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_banner_loading);
        this.bannerTitle = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_banner_title);
        this.bannerText = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_banner_text);
        this.notShareableWarning = view.findViewById(R.id.wp_covid_status_vaccine_dose_not_shareable_warning);
        this.doseDetailsContainer = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_dose_details_container);
        this.doseDate = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_dose_date);
        this.manufacturerLabel = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_manufacturer_label);
        this.lotLabel = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_lot_label);
        this.locationLabel = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_location_label);
        this.givenByLabel = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_givenby_label);
        this.vaccineName = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_name);
        this.manufacturer = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_manufacturer);
        this.lot = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_lot);
        this.location = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_location);
        this.givenBy = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_givenby);
        this.bannerCard = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_bannercard);
        this.buttonHolder = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_button_holder);
        this.confirmButton = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_confirm_vaccination);
        this.deleteButton = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_delete_vaccination);
        this.statusBanner = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_status_banner);
        this.statusBannerIcon = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_status_banner_icon);
        this.statusBannerTitle = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_status_banner_title);
        this.statusBannerText = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_status_banner_text);
        this.statusBannerButton = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_status_banner_button);
        // Every optional section starts hidden; bind() and the banner methods turn on only the ones
        // that apply.
        this.banner.setVisibility(View.GONE);
        this.bannerCard.setVisibility(View.GONE);
        this.statusBanner.setVisibility(View.GONE);
        this.notShareableWarning.setVisibility(View.GONE);
        this.buttonHolder.setVisibility(View.GONE);
    }

    /**
     * Moves screen-reader focus to the status-banner title so the deleted-dose notice is
     * announced; it is posted with a delay from showDeletedBanner.
     */
    private void focusDeletedBannerTitle() {
        this.statusBannerTitle.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
    }

    /**
     * Gives a banner the shared bordered background tinted with the given colour, or removes its
     * background entirely.
     */
    private void setBannerBackground(LinearLayout linearLayout, int color) {
        // Passing the resolved clear colour means no background at all. For example, hideBanners
        // and showStatusBanner pass it for bannerHolder, which then has its background set to
        // null.
        if (color == getResources().getColor(R.color.wp_Clear)) {
            linearLayout.setBackground(null);
            return;
        }
        // mutate() gives this view its own drawable state, so the setColor below tints only this
        // banner and not other views that load bordered_banner.
        linearLayout.setBackground(getResources().getDrawable(R.drawable.bordered_banner).mutate());
        Drawable background = linearLayout.getBackground();
        // Only a GradientDrawable can be recoloured here; any other drawable type keeps its own
        // colour.
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(color);
        }
    }

    /**
     * Reuses the top banner, which held the review prompt and the loading spinner, for a failure
     * message in negative colours. It also hides the status banner and the button row, so the dose
     * cannot be confirmed or deleted again from this view.
     */
    private void showErrorBanner() {
        setBannerBackground(this.bannerHolder, this.theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEGATIVE_BACKGROUND_COLOR));
        this.banner.setVisibility(View.VISIBLE);
        // bannerText has to be turned back on because showReviewBanner hides it.
        this.bannerText.setVisibility(View.VISIBLE);
        this.statusBanner.setVisibility(View.GONE);
        this.buttonHolder.setVisibility(View.GONE);
        this.bannerIcon.setImageResource(R.drawable.exclamationcircle);
        this.bannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_alert_banner_icon_accessibility_text));
        this.bannerTitle.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
        this.bannerTitle.setTextColor(this.theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR));
        this.bannerTitle.setText(getResources().getString(R.string.wp_infection_control_recon_vaccination_error_title));
        this.bannerText.setText(getResources().getString(R.string.wp_infection_control_recon_vaccination_error_message));
    }

    /**
     * Status-banner variant for a dose whose reconciliation is pending: warning background and
     * icon, with the unreconciled title. Unlike the reconciled and deleted variants, it sets no
     * title colour and requests no focus.
     */
    private void showUnreconciledBanner() {
        showStatusBanner();
        setBannerBackground(this.statusBanner, this.theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        this.statusBannerIcon.setImageResource(R.drawable.warning_banner_icon);
        this.statusBannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
        this.statusBannerTitle.setText(getResources().getString(R.string.wp_infection_control_vaccination_unreconciled_banner_title));
        this.statusBannerText.setText(getResources().getString(R.string.wp_infection_control_vaccination_banner_description_main));
    }

    /**
     * Clears the holder background and hides the top banner, the status banner and the buttons;
     * bannerCard is left as it is, so callers may still show it afterwards.
     */
    private void hideBanners() {
        setBannerBackground(this.bannerHolder, getResources().getColor(R.color.wp_Clear));
        this.banner.setVisibility(View.GONE);
        this.statusBanner.setVisibility(View.GONE);
        this.buttonHolder.setVisibility(View.GONE);
    }

    /**
     * Prompt state for a dose the patient can still reconcile: the top banner shows a title only
     * and the confirm/delete row is visible.
     */
    private void showReviewBanner() {
        setBannerBackground(this.bannerHolder, this.theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        this.banner.setVisibility(View.VISIBLE);
        this.statusBanner.setVisibility(View.GONE);
        this.buttonHolder.setVisibility(View.VISIBLE);
        this.bannerTitle.setText(getResources().getString(R.string.wp_infection_control_recon_send_careteam_message_title));
        this.bannerText.setVisibility(View.GONE);
        // When the status says changes cannot be applied directly, an extra warning about review
        // is shown. Otherwise the warning is hidden again in case an earlier call showed it.
        if (!this.status.getCanReconcileDirectly()) {
            this.notShareableWarning.setText(getResources().getString(R.string.wp_infection_control_recon_requires_review_warning));
            this.notShareableWarning.setVisibility(View.VISIBLE);
        } else {
            this.notShareableWarning.setVisibility(View.GONE);
        }
        setupReviewButtons();
    }

    private void setupReviewButtons() {
        // addDose and removeDose read organizationInfo, so without it the buttons keep the
        // layout's own text and get no click listeners.
        if (this.organizationInfo == null) {
            return;
        }
        this.confirmButton.setText(getResources().getString(R.string.wp_infection_control_recon_confirm_vaccination));
        // A non-blank questionnaire value on the status selects the questionnaire variant of the
        // delete wording. The same test picks the dialog text in onDeleteClicked and the follow-up
        // button in showDeletedBanner.
        if (!StringUtils.isBlank(this.status.getVaccineQuestionnaireEpicHttp())) {
            this.deleteButton.setText(getResources().getString(R.string.wp_infection_control_recon_deny_vaccination));
        } else {
            this.deleteButton.setText(getResources().getString(R.string.wp_infection_control_recon_deny_vaccination_no_questionnaire));
        }
        this.deleteButton.setPriority(ButtonPriority.SECONDARY);
        this.deleteButton.setTone(ButtonTone.NEGATIVE);
        this.confirmButton.setOnClickListener(view -> onConfirmClicked(view));
        this.deleteButton.setOnClickListener(view -> onDeleteClicked(view));
    }

    /**
     * Common base for the three status-banner variants. It clears the holder background and hides
     * the top banner, the buttons and the status button; only showDeletedBanner turns that button
     * back on.
     */
    private void showStatusBanner() {
        setBannerBackground(this.bannerHolder, getResources().getColor(R.color.wp_Clear));
        this.banner.setVisibility(View.GONE);
        this.statusBanner.setVisibility(View.VISIBLE);
        this.buttonHolder.setVisibility(View.GONE);
        this.statusBannerButton.setVisibility(View.GONE);
    }

    private void showReconciledBanner() {
        showStatusBanner();
        setBannerBackground(this.statusBanner, this.theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR));
        this.statusBannerIcon.setImageResource(R.drawable.wp_icon_circle_check_outline);
        this.statusBannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_success_banner_icon_accessibility_text));
        this.statusBannerTitle.setTextColor(this.theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_TEXT_COLOR));
        // canReconcileDirectly chooses between the verified wording and the request-submitted
        // wording, matching the review warning that showReviewBanner shows for the same status.
        if (this.status.getCanReconcileDirectly()) {
            this.statusBannerTitle.setText(getResources().getString(R.string.wp_infection_control_recon_vaccination_verified_title));
            this.statusBannerText.setText(getResources().getString(R.string.wp_infection_control_recon_vaccination_verified_message));
        } else {
            this.statusBannerTitle.setText(getResources().getString(R.string.wp_infection_control_vaccine_request_submitted_title));
            this.statusBannerText.setText(getResources().getString(R.string.wp_infection_control_vaccine_request_submitted_message));
        }
        // Focus is requested 500 ms later from the view's message queue rather than immediately,
        // so it happens after this method's visibility and text changes have been made.
        this.statusBannerTitle.postDelayed(() -> focusSuccessBannerTitle(), 500L);
    }

    private void showDeletedBanner() {
        showStatusBanner();
        // Hides the dose details and the date line, so only the deleted notice remains for this
        // dose.
        this.doseDetailsContainer.setVisibility(View.GONE);
        this.doseDate.setVisibility(View.GONE);
        setBannerBackground(this.statusBanner, this.theme.getBrandedColor(getContext(), IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR));
        this.statusBannerIcon.setImageResource(R.drawable.information_circle_with_outline);
        this.statusBannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_information_banner_icon_accessibility_text));
        this.statusBannerTitle.setTextColor(this.theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        this.statusBannerTitle.setText(getResources().getString(R.string.wp_infection_control_recon_vaccination_deleted_title));
        // The follow-up text and button are offered only when the status has a non-blank
        // questionnaire value; the button hands control to listener.onContinue().
        if (!StringUtils.isBlank(this.status.getVaccineQuestionnaireEpicHttp())) {
            this.statusBannerText.setVisibility(View.VISIBLE);
            this.statusBannerText.setText(getResources().getString(R.string.wp_infection_control_recon_enter_details_add_dose));
            this.statusBannerButton.setText(getResources().getString(R.string.wp_infection_control_enter_vaccine_details_button_text));
            this.statusBannerButton.setTone(ButtonTone.NEUTRAL);
            this.statusBannerButton.setVisibility(View.VISIBLE);
            this.statusBannerButton.setOnClickListener(view -> onEnterDetailsClicked(view));
        } else {
            this.statusBannerText.setVisibility(View.GONE);
        }
        this.statusBannerTitle.postDelayed(() -> focusDeletedBannerTitle(), 500L);
    }

    private void addDose() {
        // The buttons are disabled first so that a second tap cannot send a duplicate request
        // while this one is in flight.
        disableButtons();
        // The spinner takes the icon's place in the top banner, which the review state has left
        // visible.
        this.bannerLoading.setVisibility(View.VISIBLE);
        this.bannerTitle.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
        this.bannerIcon.setVisibility(View.GONE);
        // The request names this dose by its URI with the Add action; removeDose builds the same
        // call with Remove.
        ReconActionRequest reconActionRequest = new ReconActionRequest(this.vaccine.getUri(), PatientReconAction.Add);
        // The status's whole administered-vaccine list is sent along with the request, together
        // with the organization's external flag, its id and a fixed true argument.
        WebService webService = CovidDocumentServiceFactory.getInstance().reconcileVaccination(this.patientContext, this.organizationInfo.isExternal(), this.organizationInfo.getOrganizationID(), reconActionRequest, true, this.status.getAdministeredVaccines());
        // The cast pins the lambda to the IsolationOrdersResponse type, so onAddDoseComplete
        // receives the reply already typed.
        webService.setCompleteListener((OnWebServiceCompleteListener<IsolationOrdersResponse>) response -> onAddDoseComplete(response));
        webService.setErrorListener(exception -> onAddDoseFailed(exception));
        webService.run();
    }

    /**
     * Disables only the confirm and delete buttons; the status-banner button is not affected.
     */
    private void disableButtons() {
        this.confirmButton.setDisabled(true);
        this.deleteButton.setDisabled(true);
    }

    /**
     * Mirror of addDose using PatientReconAction.Remove; replies go to onRemoveDoseComplete or
     * onRemoveDoseFailed.
     */
    private void removeDose() {
        disableButtons();
        this.bannerLoading.setVisibility(View.VISIBLE);
        this.bannerTitle.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
        this.bannerIcon.setVisibility(View.GONE);
        ReconActionRequest reconActionRequest = new ReconActionRequest(this.vaccine.getUri(), PatientReconAction.Remove);
        WebService webService = CovidDocumentServiceFactory.getInstance().reconcileVaccination(this.patientContext, this.organizationInfo.isExternal(), this.organizationInfo.getOrganizationID(), reconActionRequest, true, this.status.getAdministeredVaccines());
        webService.setCompleteListener((OnWebServiceCompleteListener<IsolationOrdersResponse>) response -> onRemoveDoseComplete(response));
        webService.setErrorListener(exception -> onRemoveDoseFailed(exception));
        webService.run();
    }

    private void onAddDoseComplete(IsolationOrdersResponse isolationOrdersResponse) {
        // The spinner is hidden and the icon restored before either outcome is drawn.
        this.bannerLoading.setVisibility(View.GONE);
        this.bannerIcon.setVisibility(View.VISIBLE);
        // Success needs a non-null response, a non-null action result and isSuccess() all at once;
        // a null response or a missing result is treated like a failure and shows the error
        // banner.
        if (isolationOrdersResponse != null && isolationOrdersResponse.getActionResult() != null && isolationOrdersResponse.getActionResult().isSuccess()) {
            // On success this view changes none of its own banners and only passes the updated
            // status on. listener is non-null here because the buttons become visible only in
            // showReviewBanner, which runs only when a listener is set.
            this.listener.onStatusUpdated(isolationOrdersResponse.getUpdatedStatus());
        } else {
            showErrorBanner();
        }
    }

    /**
     * A failed call ends the same way as an unsuccessful reply; the exception is not inspected.
     */
    private void onAddDoseFailed(WebServiceFailedException webServiceFailedException) {
        this.bannerLoading.setVisibility(View.GONE);
        this.bannerIcon.setVisibility(View.VISIBLE);
        showErrorBanner();
    }

    private void onRemoveDoseFailed(WebServiceFailedException webServiceFailedException) {
        this.bannerLoading.setVisibility(View.GONE);
        this.bannerIcon.setVisibility(View.VISIBLE);
        showErrorBanner();
    }

    /**
     * Picks one state from the dose flags in a fixed priority: reconcilable, pending, just added,
     * just discarded, then none. The first true flag wins. For example, a dose with
     * canBeReconciled and hasPendingReconciliation both false, but both hasJustBeenAdded and
     * hasJustBeenDiscarded true, gets the reconciled banner.
     */
    private void setupVaccineSubtextBannerUI(boolean showBannerCard) {
        if (this.vaccine.getCanBeReconciled()) {
            if (!this.readOnly) {
                // Without a listener this call shows no banner for a reconcilable dose.
                if (this.listener != null) {
                    showReviewBanner();
                }
            } else {
                // Read-only rows get a small warning card instead of the interactive review
                // banner.
                this.bannerCard.setBannerSize(BannerCardView.BannerSize.Small);
                InfectionControlUtilities.showWarningBanner(getContext(), this.bannerCard, getContext().getString(R.string.wp_infection_control_vaccination_unreconciled_banner_title), getContext().getString(R.string.wp_infection_control_vaccination_banner_description_main), this.theme);
            }
        } else if (this.vaccine.getHasPendingReconciliation()) {
            showUnreconciledBanner();
        } else if (this.vaccine.getHasJustBeenAdded()) {
            showReconciledBanner();
        } else if (this.vaccine.getHasJustBeenDiscarded()) {
            showDeletedBanner();
        } else {
            // No reconciliation state applies, so the top and status banners are hidden and at
            // most one warning card is added.
            hideBanners();
            // The unsupported card needs showBannerCard, but the unreconciled card below does not
            // check it. For example, showBannerCard false with a supported, unreconciled dose
            // still shows the unreconciled card.
            if (showBannerCard && !this.vaccine.getIsHealthWalletSupported()) {
                String title = getContext().getString(R.string.wp_infection_control_vaccination_unsupported_banner_title);
                String message = getContext().getString(R.string.wp_infection_control_vaccination_banner_description_main);
                this.bannerCard.setBannerSize(BannerCardView.BannerSize.Small);
                InfectionControlUtilities.showWarningBanner(getContext(), this.bannerCard, title, message, this.theme);
            } else if (!this.vaccine.getIsReconciled()) {
                String title = getContext().getString(R.string.wp_infection_control_vaccination_unreconciled_banner_title);
                String message = getContext().getString(R.string.wp_infection_control_vaccination_banner_description_main);
                this.bannerCard.setBannerSize(BannerCardView.BannerSize.Small);
                InfectionControlUtilities.showWarningBanner(getContext(), this.bannerCard, title, message, this.theme);
            }
        }
    }

    /**
     * Same success test and outcomes as onAddDoseComplete.
     */
    private void onRemoveDoseComplete(IsolationOrdersResponse isolationOrdersResponse) {
        this.bannerLoading.setVisibility(View.GONE);
        this.bannerIcon.setVisibility(View.VISIBLE);
        if (isolationOrdersResponse != null && isolationOrdersResponse.getActionResult() != null && isolationOrdersResponse.getActionResult().isSuccess()) {
            this.listener.onStatusUpdated(isolationOrdersResponse.getUpdatedStatus());
        } else {
            showErrorBanner();
        }
    }

    /**
     * Positive-button handler of the add dialog; the dialog arguments are ignored.
     */
    private void onConfirmAddDialogClicked(DialogInterface dialogInterface, int which) {
        addDose();
    }

    /**
     * Asks the patient to confirm adding the dose, naming its administration date in the message;
     * only the positive button goes on to addDose.
     */
    private void onConfirmClicked(View view) {
        String title = getResources().getString(R.string.wp_infection_control_recon_confirm_add_popup_title);
        // The administration date is formatted in medium month-date-year style and filled into the
        // message string's format argument.
        String message = getResources().getString(R.string.wp_infection_control_recon_confirm_add_popup_message, DateUtil.formatDate(this.vaccine.getAdministrationDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR));
        AlertUtil.AlertDialogFragment alertDialog = AlertUtil.newAlertDialogForOrganization(getContext(), this.patientContext, title, message, true);
        alertDialog.setPositiveButton(getResources().getString(R.string.wp_infection_control_recon_confirm_add_popup_button), (dialogInterface, which) -> onConfirmAddDialogClicked(dialogInterface, which));
        // A null handler gives the back button no action of its own.
        alertDialog.setNegativeButton(getResources().getString(R.string.wp_infection_control_recon_confirm_back_popup_button), null);
        Context context = getContext();
        // The dialog is shown only through a host context; if getContext() is not an
        // IComponentHost, the tap does nothing.
        if (context instanceof IComponentHost) {
            ((IComponentHost) context).navigateTo(alertDialog, NavigationType.ALERT);
        }
    }

    /**
     * Positive-button handler of the remove dialog; the dialog arguments are ignored.
     */
    private void onConfirmRemoveDialogClicked(DialogInterface dialogInterface, int which) {
        removeDose();
    }

    /**
     * Same flow as onConfirmClicked, but for removal. The title, message and positive-button text
     * depend on whether the status has a non-blank questionnaire value, the same test
     * setupReviewButtons used for the delete label.
     */
    private void onDeleteClicked(View view) {
        String title;
        String message;
        String removeButtonText;
        if (!StringUtils.isBlank(this.status.getVaccineQuestionnaireEpicHttp())) {
            title = getResources().getString(R.string.wp_infection_control_recon_confirm_remove_popup_title);
            message = getResources().getString(R.string.wp_infection_control_recon_confirm_remove_popup_message, DateUtil.formatDate(this.vaccine.getAdministrationDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR));
            removeButtonText = getResources().getString(R.string.wp_infection_control_recon_confirm_remove_popup_button);
        } else {
            title = getResources().getString(R.string.wp_infection_control_recon_confirm_remove_popup_title_no_questionnaire);
            message = getResources().getString(R.string.wp_infection_control_recon_confirm_remove_popup_message_no_questionnaire, DateUtil.formatDate(this.vaccine.getAdministrationDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR));
            removeButtonText = getResources().getString(R.string.wp_infection_control_recon_confirm_remove_popup_button_no_questionnaire);
        }
        String backButtonText = getResources().getString(R.string.wp_infection_control_recon_confirm_back_popup_button);
        AlertUtil.AlertDialogFragment alertDialog = AlertUtil.newAlertDialogForOrganization(getContext(), this.patientContext, title, message, true);
        alertDialog.setPositiveButton(removeButtonText, (dialogInterface, which) -> onConfirmRemoveDialogClicked(dialogInterface, which));
        alertDialog.setNegativeButton(backButtonText, null);
        Context context = getContext();
        if (context instanceof IComponentHost) {
            ((IComponentHost) context).navigateTo(alertDialog, NavigationType.ALERT);
        }
    }

    /**
     * Posted from showReconciledBanner; moves screen-reader focus to the status-banner title.
     */
    private void focusSuccessBannerTitle() {
        this.statusBannerTitle.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
    }

    /**
     * Handler of the deleted banner's button; it leaves the next step to listener.onContinue().
     */
    private void onEnterDetailsClicked(View view) {
        this.listener.onContinue();
    }

    /**
     * Fills the row for one dose and chooses its banners. It must run before any banner or button
     * code, because that code reads the vaccine and theme set here.
     */
    public void bind(AdministeredVaccine administeredVaccine, boolean showBannerCard, IPETheme theme, boolean isReadOnly) {
        // A null dose hides the whole view and leaves vaccine, theme and readOnly from any earlier
        // bind unchanged.
        if (administeredVaccine == null) {
            setVisibility(View.GONE);
            return;
        }
        this.vaccine = administeredVaccine;
        this.theme = theme;
        this.readOnly = isReadOnly;
        // A dose number of -1 means the dose is not numbered
        if (administeredVaccine.getDoseNumber() == -1) {
            this.doseDate.setText(getResources().getString(R.string.wp_infection_control_covid_vaccine_status_dose_subtext_dose_date_without_dose_number, DateUtil.formatDate(administeredVaccine.getAdministrationDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR)));
        } else {
            // Otherwise both the number and the date go in; for example, dose 2 fills the first
            // argument with "2" and the second with the formatted date.
            this.doseDate.setText(getResources().getString(R.string.wp_infection_control_covid_vaccine_status_dose_subtext_dose_date, String.valueOf(administeredVaccine.getDoseNumber()), DateUtil.formatDate(administeredVaccine.getAdministrationDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR)));
        }
        // Typeface.BOLD keeps the current font family while making the date line bold.
        this.doseDate.setTypeface(this.doseDate.getTypeface(), Typeface.BOLD);
        this.vaccineName.setText(administeredVaccine.getName());
        // Each optional field hides both its label and its value when blank. This method only ever
        // hides these rows and never sets them visible again.
        if (!StringUtils.isBlank(administeredVaccine.getManufacturer())) {
            this.manufacturer.setText(administeredVaccine.getManufacturer());
        } else {
            this.manufacturerLabel.setVisibility(View.GONE);
            this.manufacturer.setVisibility(View.GONE);
        }
        if (!StringUtils.isBlank(administeredVaccine.getLotNumber())) {
            this.lot.setText(administeredVaccine.getLotNumber());
        } else {
            this.lotLabel.setVisibility(View.GONE);
            this.lot.setVisibility(View.GONE);
        }
        if (!StringUtils.isBlank(administeredVaccine.getLocation())) {
            this.location.setText(administeredVaccine.getLocation());
        } else {
            this.locationLabel.setVisibility(View.GONE);
            this.location.setVisibility(View.GONE);
        }
        if (!StringUtils.isBlank(administeredVaccine.getGivenBy())) {
            this.givenBy.setText(administeredVaccine.getGivenBy());
        } else {
            this.givenByLabel.setVisibility(View.GONE);
            this.givenBy.setVisibility(View.GONE);
        }
        // With reconciliation enabled for the patient's organization, the full state choice runs.
        // Otherwise only a warning card can appear, and only when showBannerCard is set.
        if (this.patientContext.getOrganization() != null && this.patientContext.getOrganization().isFeatureAvailable(SupportedFeature.COVID_VACCINE_RECONCILIATION)) {
            setupVaccineSubtextBannerUI(showBannerCard);
        } else if (showBannerCard) {
            String message = getContext().getString(R.string.wp_infection_control_vaccination_banner_description_main);
            String title;
            // The unsupported title takes precedence over the reconciliation state; a supported,
            // reconciled dose returns early and gets no card.
            if (!administeredVaccine.getIsHealthWalletSupported()) {
                title = getContext().getString(R.string.wp_infection_control_vaccination_unsupported_banner_title);
            } else {
                if (administeredVaccine.getIsReconciled()) {
                    return;
                }
                title = getContext().getString(R.string.wp_infection_control_vaccination_unreconciled_banner_title);
            }
            this.bannerCard.setBannerSize(BannerCardView.BannerSize.Small);
            InfectionControlUtilities.showWarningBanner(getContext(), this.bannerCard, title, message, theme);
        }
    }
}
