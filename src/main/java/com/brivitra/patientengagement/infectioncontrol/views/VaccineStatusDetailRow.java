/*
 * Shows a patient's vaccine status as one row of the infection control dashboard, along with an
 * info banner about the immunization registry query or query-and-sync state. bindStatus picks the
 * subtitle, next-dose line, subtext and icon from the status and adds a view for each dose. It
 * then hands off to updateBannerForStatus, which picks a banner from the stored query info. Banner
 * buttons start web service calls through CovidDocumentServiceFactory. Their responses replace the
 * query info on vaccineStatus and then notify the listener, poll again after a delay up to a retry
 * limit, or fall back to no-data and default banners. showVaccineDoses must run before
 * updateBannerForStatus, because it sets reconciliationNeeded, which the banner choice reads.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.fragments.LearnMoreBottomSheetFragment;
import com.brivitra.patientengagement.infectioncontrol.interfaces.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.models.AdministeredVaccine;
import com.brivitra.patientengagement.infectioncontrol.models.QueryAndSyncOrganizationInfo;
import com.brivitra.patientengagement.infectioncontrol.models.RegistryQueryStatus;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.models.QueryAndSyncInfoResponse;
import com.brivitra.patientengagement.infectioncontrol.models.RegistryQueryAndSyncInfo;
import com.brivitra.patientengagement.infectioncontrol.models.QueryInfoResponse;
import com.brivitra.patientengagement.infectioncontrol.models.QueryInfo;
import com.brivitra.patientengagement.infectioncontrol.utilities.CovidStatusText;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;
import com.brivitra.patientengagement.infectioncontrol.webservice.CovidDocumentServiceFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * View to display a user's vaccine status with a row of the dashboard.
 * Pass in InfectionControlStatus and the appropriate subtext will be shown in the subtitle field.
 */
public class VaccineStatusDetailRow extends StatusDetailRow {

    /**
     * The status last passed to bindStatus. Banner builders and web service handlers read its
     * query info and replace it, so most of them return early while it is null.
     */
    private InfectionControlStatus vaccineStatus;
    /**
     * Icon passed to setContent. It starts as the plain syringe, and bindStatus may swap in the
     * warning or check icon. Because it is a field, a swapped icon is still set on a later
     * bindStatus call for the same row.
     */
    private int iconRes = R.drawable.syringe;
    /**
     * Copied from bindStatus. When true, updateBannerForStatus shows the submitted banner ahead of
     * any registry query state.
     */
    private boolean requestSubmitted = false;
    /**
     * Set to true in showVaccineDoses when a dose has just been discarded, and never cleared here.
     * Once it is set and no request or pending update applies, updateBannerForStatus shows no
     * query banner.
     */
    private boolean reconciliationNeeded = false;
    /**
     * Counts the delayed re-polls made by both retry methods. The result handlers stop polling
     * once it reaches 10.
     */
    private int retryCount;

    /**
     * Inflation constructor. It passes only the context and attributes to the base row.
     */
    public VaccineStatusDetailRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VaccineStatusDetailRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Represents a row in the container-type detail view.  The patient context provides access to the user and the
     * org, which are necessary for some field values, and the infection control listener provides a way to respond to
     * any user interactions with views shown in this row.
     * @param patientContext The PatientContext object in which we are operating, containing the user, the logged-in
     *                       org, and access to org services.
     * @param listener An object to handle clicks on buttons and such that we show for some vaccine statuses.
     * @param suppressTransitions Passed to the base row and the dose subtexts; when true no query banner is shown
     */
    public VaccineStatusDetailRow(Context context, PatientContext patientContext, InfectionControlListener listener, boolean suppressTransitions) {
        // patientContext, listener and suppressTransitions are read throughout this class as
        // inherited fields of the base row.
        super(context, patientContext, listener, suppressTransitions);
        // Polling starts from zero, so a sync left in progress allows up to 10 delayed re-polls
        // after the first request.
        retryCount = 0;
    }

    /**
     * Fills the row for one status. requestSubmitted is stored before any banner is chosen because
     * updateBannerForStatus reads it. Every visible case sets the theme first, since
     * showVaccineDoses passes the same theme on to each dose view.
     */
    public void bindStatus(InfectionControlStatus status, IPETheme theme, boolean requestSubmitted) {
        super.setTheme(theme);
        this.vaccineStatus = status;
        this.requestSubmitted = requestSubmitted;
        // Each case fills only some of these texts, and setContent receives null for the rest. For
        // example, NotStarted with no doses gets a subtitle and subtext but no next-dose line.
        String subtitle = null, nextDoseText = null, subtext = null;

        Context context = getContext();

        // Only InProgress, NotStarted, Completed and Unknown keep the row visible. Any other value
        // hides it before setContent runs.
        switch (status.getVaccineStatus()) {
            case InProgress: {
                String subtitleVaccineComplete = getVaccineStatusSubtitle(context, status);
                if (status.getNextVaccineDueDate() != null) {
                    // The next-dose line is added only when the status carries a due date. Without
                    // one, InProgress shows just the subtitle and the doses.
                    nextDoseText = formatInProgressSubtitle(status.getNextVaccineDueDate(), status.getVaccineDosesAdministered());
                }
                subtitle = subtitleVaccineComplete;

                // Add detailed information about the doses administered
                showVaccineDoses(status.getAdministeredVaccines(), theme);

                // The warning syringe appears only when the organization offers reconciliation and
                // the status holds an unreconciled vaccine. The null checks let rows created
                // without a patient context skip this step. The content description gives screen
                // readers the warning wording.
                if (patientContext != null && patientContext.getOrganization() != null && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.COVID_VACCINE_RECONCILIATION) && vaccineStatus.hasUnreconciledVaccine()) {
                    iconRes = R.drawable.syringe_yield;
                    icon.setContentDescription(getResources().getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
                }

                // Runs after showVaccineDoses so that reconciliationNeeded from this status's
                // doses is already set when the banner is chosen.
                updateBannerForStatus();
                break;
            }
            case NotStarted:
                String subtitleNotStarted = getVaccineStatusSubtitle(context, status);
                subtitle = subtitleNotStarted;
                // size() is called directly here, so a NotStarted status must carry a non-null
                // dose list.
                if (vaccineStatus.getAdministeredVaccines().size() > 0) {
                    // Show doses in the expanded section
                    showVaccineDoses(vaccineStatus.getAdministeredVaccines(), theme);
                } else {
                    // The subtext naming the status's organization appears only when no doses
                    // exist. Otherwise the dose views take its place.
                    subtext = getContext().getString(R.string.wp_infection_control_covid_vaccine_status_not_started_subtext_with_org, status.getOrganizationName());
                }

                updateBannerForStatus();
                break;
            case Completed: {
                String subtitleVaccineComplete = getVaccineStatusSubtitle(context, status);
                if (status.getNextVaccineDueDate() != null) {
                    // For Completed, the next-dose line appears only while fewer doses are given
                    // than required. With 1 of 2 and a due date it names dose 2. With 2 of 2 it is
                    // left out.
                    if (status.getVaccineDosesAdministered() < status.getVaccineDosesRequired())
                        nextDoseText = formatInProgressSubtitle(status.getNextVaccineDueDate(), status.getVaccineDosesAdministered());
                }
                subtitle = subtitleVaccineComplete;
                // Show doses in the expanded section
                showVaccineDoses(status.getAdministeredVaccines(), theme);

                if (patientContext != null && patientContext.getOrganization() != null && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.COVID_VACCINE_RECONCILIATION) && vaccineStatus.hasUnreconciledVaccine()) {
                    iconRes = R.drawable.syringe_yield;
                    icon.setContentDescription(getResources().getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
                }

                // This check runs after the reconciliation check, so a green light replaces the
                // warning icon and clears its content description. The success colour is applied
                // to the primary text.
                if (status.getShowVaccineGreenLight()) {
                    primaryText.setTextColor(InfectionControlUtilities.SUCCESS_COLOR);
                    iconRes = R.drawable.wp_icon_circle_check;
                    icon.setContentDescription(null);
                }
                updateBannerForStatus();
                break;
            }
            // Unknown shows a fixed warning banner and skips updateBannerForStatus, so no registry
            // query banner can appear for this state.
            case Unknown:
                String statusUnknownSubtitle = getVaccineStatusSubtitle(context, status);
                subtitle = statusUnknownSubtitle;
                subtext = getResources().getString(R.string.wp_infection_control_covid_vaccine_status_unknown_subtext);
                // Show a warning in the banner
                super.showBanner(getResources().getString(R.string.wp_infection_control_covid_vaccine_status_incomplete_banner_text), BannerStyle.WARNING);
                break;
            // Returning here skips setContent and setOrg, so a hidden row's content is not
            // updated.
            default:
                // Hide the view for any other status
                setVisibility(View.GONE);
                return;
        }

        // iconRes holds whichever icon the case left, or the value from an earlier bind if this
        // case did not set it.
        super.setContent(subtitle, nextDoseText, subtext, iconRes, null);
        // Organization details come from the status's own vaccine organization info, not from the
        // patient context.
        super.setOrg(status.getVaccineStatusOrganizationInfo());

    }

    /**
     * Shared subtitle builder for all four visible cases. It passes the status, the administered
     * and required dose counts, and the green-light flag to CovidStatusText.
     */
    private static String getVaccineStatusSubtitle(Context context, InfectionControlStatus status) {
        return CovidStatusText.getVaccineStatusText(context, status.getVaccineStatus(), status.getVaccineDosesAdministered(),
                status.getVaccineDosesRequired(), true, status.getShowVaccineGreenLight());
    }

    /**
     * The shown dose number is one more than the doses given. With 1 dose given and a due date,
     * the string gets "2" and the date formatted in medium month-date-year style.
     */
    private String formatInProgressSubtitle(Date nextDueDate, int vaccineDosesAdministered) {
        String dueDate = DateUtil.formatDate(nextDueDate, DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
        return getResources().getString(R.string.wp_infection_control_covid_vaccine_status_in_progress_subtitle,
                String.valueOf(vaccineDosesAdministered + 1), dueDate);
    }

    /**
     * Creates a view that shows the administered vaccines in the card
     */
    private void showVaccineDoses(List<AdministeredVaccine> vaccines, IPETheme theme) {
        // Returns without building anything when any input is missing or the list is empty. In
        // that case the custom subtext is not replaced and the row is not expanded.
        if (vaccines == null || vaccines.isEmpty() || patientContext == null || vaccineStatus == null || theme == null) {
            return;
        }
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Becomes true when any dose is flagged as just added or just discarded.
        boolean shouldExpand = false;
        for (AdministeredVaccine vaccine : vaccines) {
            // Adds one VaccineDoseSubtext per dose in list order. Each gets the same can-view flag
            // from InfectionControlUtilities and the same suppressTransitions value.
            VaccineDoseSubtext subtext = new VaccineDoseSubtext(getContext(), patientContext, vaccineStatus, listener);
            subtext.bind(vaccine, InfectionControlUtilities.canViewVaccines(vaccineStatus, patientContext), theme, suppressTransitions);
            linearLayout.addView(subtext);
            // Because of the else-if, a dose flagged both added and discarded expands the row but
            // does not set reconciliationNeeded.
            if (vaccine.getHasJustBeenAdded()) {
                shouldExpand = true;
            } else if (vaccine.getHasJustBeenDiscarded()) {
                reconciliationNeeded = true;
                shouldExpand = true;
            }
        }
        // The vertical layout with every dose view becomes the row's custom subtext.
        super.setCustomSubtext(linearLayout);

        IPEOrganization org = patientContext.getOrganization();
        // If the organization offers reconciliation and a vaccine is unreconciled, the row always
        // expands. Otherwise it expands only when a dose was just added or discarded.
        if (org == null || !org.isFeatureAvailable(SupportedFeature.COVID_VACCINE_RECONCILIATION) || !vaccineStatus.hasUnreconciledVaccine()) {
            if (shouldExpand) {
                super.expand(false);
            }
        } else {
            super.expand(false);
        }
    }

     /**
      * Picks at most one banner from the stored query state. Nothing is shown when transitions are
      * suppressed, there is no patient context, the organization lacks registry query, or no
      * status is bound. The sync feature decides whether query-and-sync info or plain query info
      * governs.
      */
     private void updateBannerForStatus() {
         // No banner when suppressTransitions is set
         if (suppressTransitions) {
             return;
         }
         // No banner without a patient context
         if (patientContext == null) {
             return;
         }
         IPEOrganization org = patientContext.getOrganization();
         if (org != null && org.isFeatureAvailable(SupportedFeature.COVID_REGISTRY_QUERY)) {
             if (vaccineStatus == null) return;
             // The sync flag selects the info object for both the visibility check and the status
             // switch below, so the two always agree.
             boolean sync = org.isFeatureAvailable(SupportedFeature.H2G_COVID_VACCINE_SYNC);
             QueryInfo queryInfo = vaccineStatus.getQueryInfo();
             RegistryQueryAndSyncInfo syncInfo = vaccineStatus.getQueryAndSyncInfo();
             boolean showBanner;
             if (sync)
                 showBanner = syncInfo != null && syncInfo.getCanShowUpdateBanner();
             else
                 showBanner = queryInfo != null && queryInfo.getCanShowQueryBanner();
             // No banner when the chosen info object is missing or does not allow a banner.
             if (!showBanner) return;

             // A submitted request comes first, then a pending patient update
             if (requestSubmitted) {
                 showSubmittedThenFocus();
             } else if (vaccineStatus.getHasPendingPatientUpdate()) {
                 showRequestSubmittedBanner();
             } else if (vaccineStatus.getHasPendingPatientUpdate() || reconciliationNeeded) {
                 //do nothing to see reconciliation
             } else {
                 // For sync, CompleteNewData shows success and CompleteNoData shows the no-data
                 // variants. InProgress starts polling with a loading banner, Disabled shows the
                 // reconciliation prompt, and any other status falls to showDefaultBannerFor.
                 if (sync) {
                     // syncInfo is non-null here because showBanner was only true with a non-null
                     // syncInfo.
                     RegistryQueryStatus status = syncInfo.getQueryAndSyncStatus();
                     switch (status) {
                         case CompleteNewData: showSuccessBanner(true); break;
                         case CompleteNoData: showCovidNoDataBanner(); break;
                         case InProgress: queryAndSyncCovid(true); break;
                         case Disabled: showReconciliationBanner(); break;
                         default: showDefaultBannerFor(syncInfo); break;
                     }
                 } else {
                     // getQueryInfo is non-null here because the non-sync showBanner check
                     // required it.
                     RegistryQueryStatus status = vaccineStatus.getQueryInfo().getRegistryQueryStatus();
                     switch (status) {
                         case CompleteNewData: showSuccessBanner(false); break;
                         case CompleteNoData: showRegistryNoDataBanner(); break;
                         case InProgress: queryRegistry(true); break;
                         case Disabled: showReconciliationBanner(); break;
                         default: showDefaultSyncBanner(); break;
                     }
                 }
             }
         }
    }

    /**
     * Chooses among three default banners. If the registry can be queried and vaccines synced, it
     * shows the query-and-sync message. If the registry can be queried and the organization is not
     * external, it shows the default sync banner. Otherwise it shows the plain query message.
     */
    private void showDefaultBannerFor(RegistryQueryAndSyncInfo syncInfo) {
        if (vaccineStatus == null || syncInfo == null) return;
        if (!syncInfo.getCanShowUpdateBanner()) return;
        if (syncInfo.getCanQueryRegistry() && syncInfo.getCanSyncH2gVaccines()) showDefaultQueryBanner(true);
        else if (syncInfo.getCanQueryRegistry() && !vaccineStatus.getVaccineStatusOrganizationInfo().isExternal()) showDefaultSyncBanner();
        else showDefaultQueryBanner(false);
    }

    /**
     * Opens the learn-more bottom sheet only when hosted in a FragmentActivity. The success and
     * sync flags go straight to newInstance. The sheet's learn-more click removes it through
     * dismissLearnMoreSheet.
     */
    private void showLearnMoreSheet(boolean success, boolean sync) {
        if (!(getContext() instanceof FragmentActivity)) return;
        if (patientContext == null || vaccineStatus == null) {
            return;
        }
        FragmentManager fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
        LearnMoreBottomSheetFragment learnMoreBottomSheetFragment =
                LearnMoreBottomSheetFragment.newInstance(patientContext, vaccineStatus, success, sync);
        learnMoreBottomSheetFragment.setLearnMoreClickListener(
                view -> dismissLearnMoreSheet(fragmentManager, learnMoreBottomSheetFragment, view));
        // The fragment is added under this fixed tag through the activity's support fragment
        // manager.
        learnMoreBottomSheetFragment.show(fragmentManager, "covidVaccineSyncLearnMoreBottomSheet");
    }

    /**
     * Shown by the query methods only when loadingBanner is true, so delayed re-polls leave the
     * current banner in place.
     */
    private void showQueryLoadingBanner() {
        super.showBanner(
                getContext().getString(R.string.wp_infection_control_loading_query_title),
                getContext().getString(R.string.wp_infection_control_loading_query_message),
                null,
                null,
                BannerStyle.INFORMATIONAL,
                true);
    }

    /**
     * Shown for a pending patient update. It is informational, has no buttons, and does not move
     * focus.
     */
    private void showRequestSubmittedBanner() {
        super.showBanner(
                getContext().getString(R.string.wp_infection_control_vaccine_request_submitted_title),
                getContext().getString(R.string.wp_infection_control_vaccine_request_submitted_message),
                null,
                null,
                BannerStyle.INFORMATIONAL);
    }

    /**
     * The primary button runs onPrimaryActionClick, which queries and syncs with a loading banner.
     * The secondary button runs onSyncRetryClick, which calls startQueryAndSync. The sync flag
     * only changes the message string.
     */
    private void showDefaultQueryBanner(boolean sync) {
        Context context = getContext();
        if (context == null) return;
        String message = sync ? context.getString(R.string.wp_infection_control_default_query_and_sync_message)
                : context.getString(R.string.wp_infection_control_default_sync_message);
        super.showBanner(context.getString(R.string.wp_infection_control_default_query_title), message,
                context.getString(R.string.wp_infection_control_query_primary_button_text), this::onPrimaryActionClick,
                context.getString(R.string.wp_infection_control_query_secondary_button_text), this::onSyncRetryClick,
                BannerStyle.INFORMATIONAL);
    }

    /**
     * Picks one of eight banners from three facts: whether the query timed out, whether any
     * organizations were last queried, and whether the questionnaire value is non-blank. For
     * example, a timed-out query with one queried organization and a questionnaire value shows the
     * failed-sync title, an enter-details button, and learn more with the sheet flags false, true.
     */
    private void showCovidNoDataBanner() {
        Context context = getContext();
        if (vaccineStatus == null || context == null) return;
        RegistryQueryAndSyncInfo syncInfo = vaccineStatus.getQueryAndSyncInfo();
        if (syncInfo == null) return;
        boolean canEnterDetails = !StringUtils.isBlank(vaccineStatus.getVaccineQuestionnaireEpicHttp());
        String buttonText = context.getString(R.string.wp_infection_control_enter_vaccine_details_button_text);
        List<QueryAndSyncOrganizationInfo> queriedInfos = syncInfo.getLastQueriedOrganizations();
        boolean hasQueriedOrg = queriedInfos != null && queriedInfos.size() > 0;
        String learnMoreText = context.getString(R.string.wp_infection_control_learn_more_button);
        // Timed-out branch. Learn more is offered only when organizations were queried. Without a
        // questionnaire value, that learn more uses the non-sync sheet.
        if (syncInfo.getQueryAndSyncTimedOut()) {
            if (hasQueriedOrg) {
                if (canEnterDetails)
                    super.showBanner(context.getString(R.string.wp_infection_control_failed_sync_title),
                            context.getString(R.string.wp_infection_control_failed_sync_try_again_or_enter_details),
                            buttonText, this::onFailedSyncEnterDetailsClick, learnMoreText, this::onFailedSyncLearnMoreClick, BannerStyle.INFORMATIONAL);
                else
                    super.showBanner(context.getString(R.string.wp_infection_control_failed_sync_title),
                            context.getString(R.string.wp_infection_control_failed_query_message),
                            null, null, learnMoreText, this::onFailedQueryLearnMoreClick, BannerStyle.INFORMATIONAL);
            } else {
                if (canEnterDetails)
                    super.showBanner(context.getString(R.string.wp_infection_control_failed_query_title),
                            context.getString(R.string.wp_infection_control_failed_sync_try_again_or_enter_details),
                            buttonText, this::onFailedQueryEnterDetailsClick, null, null, BannerStyle.INFORMATIONAL);
                else
                    super.showBanner(context.getString(R.string.wp_infection_control_failed_query_title),
                            context.getString(R.string.wp_infection_control_failed_query_message),
                            null, null, null, null, BannerStyle.INFORMATIONAL);
            }
        } else {
            // No-data branch. With queried organizations but no questionnaire value, the
            // contact-provider text is paired with learn more opening the non-sync sheet.
            if (hasQueriedOrg) {
                if (canEnterDetails)
                    super.showBanner(context.getString(R.string.wp_infection_control_no_data_sync_title),
                            context.getString(R.string.wp_infection_control_no_data_sync_enter_details),
                            buttonText, this::onNoDataSyncEnterDetailsClick, learnMoreText, this::onNoDataSyncLearnMoreClick, BannerStyle.INFORMATIONAL);
                else
                    super.showBanner(context.getString(R.string.wp_infection_control_no_data_sync_title),
                            context.getString(R.string.wp_infection_control_no_data_sync_contact_provider),
                            null, null, learnMoreText, this::onNoDataSyncContactClick, BannerStyle.INFORMATIONAL);
            } else {
                if (canEnterDetails)
                    super.showBanner(context.getString(R.string.wp_infection_control_no_data_query_title),
                            context.getString(R.string.wp_infection_control_no_data_sync_enter_details),
                            buttonText, this::onNoDataQueryEnterDetailsClick, null, null, BannerStyle.INFORMATIONAL);
                else
                    super.showBanner(context.getString(R.string.wp_infection_control_no_data_query_title),
                            context.getString(R.string.wp_infection_control_no_data_sync_contact_provider),
                            null, null, null, null, BannerStyle.INFORMATIONAL);

            }
        }
    }


    /**
     * The primary button goes to onCovidSyncClick when the organization has vaccine sync, and to
     * onRegistryQueryClick otherwise. The secondary button runs startQueryAndSync. patientContext
     * is used without a null check, so it must be set.
     */
    private void showDefaultSyncBanner() {
        Context context = getContext();
        if (context == null) return;
        IPEOrganization org = patientContext.getOrganization();
        View.OnClickListener primaryListener;
        if (org != null && org.isFeatureAvailable(SupportedFeature.H2G_COVID_VACCINE_SYNC))
            primaryListener = this::onCovidSyncClick;
        else
            primaryListener = this::onRegistryQueryClick;
        super.showBanner(context.getString(R.string.wp_infection_control_default_query_title),
                context.getString(R.string.wp_infection_control_default_query_message),
                context.getString(R.string.wp_infection_control_query_primary_button_text), primaryListener,
                context.getString(R.string.wp_infection_control_query_secondary_button_text), this::onSyncQueryClick,
                BannerStyle.INFORMATIONAL);
    }

    /**
     * vaccineStatus is read without a null check, so a status must be bound. An enter-details
     * button is offered only when the questionnaire value is non-blank.
     */
    private void showRegistryNoDataBanner() {
        if (!StringUtils.isBlank(vaccineStatus.getVaccineQuestionnaireEpicHttp())) {
            super.showBanner(
                    getContext().getString(R.string.wp_infection_control_failed_query_title),
                    getContext().getString(R.string.wp_infection_control_failed_query_try_again_or_enter_details),
                    getContext().getString(R.string.wp_infection_control_enter_vaccine_details_button_text),
                    this::onEnterDetailsFromQuery,
                    BannerStyle.INFORMATIONAL);
        } else {
            super.showBanner(
                    getContext().getString(R.string.wp_infection_control_failed_query_title),
                    getContext().getString(R.string.wp_infection_control_failed_query_message),
                    null,
                    null,
                    BannerStyle.INFORMATIONAL);
        }
    }

    /**
     * Shows nothing when the questionnaire value is blank. With one or more queried organizations
     * it adds learn more, which opens the non-success sync sheet. A missing sync info counts as no
     * queried organizations.
     */
    private void showReconciliationBanner() {
        Context context = getContext();
        if (vaccineStatus == null || context == null) return;
        RegistryQueryAndSyncInfo syncInfo = vaccineStatus.getQueryAndSyncInfo();
        boolean hasQueriedOrg = false;
        if (syncInfo != null) {
            List<QueryAndSyncOrganizationInfo> queriedInfos = syncInfo.getLastQueriedOrganizations();
            hasQueriedOrg = queriedInfos != null && queriedInfos.size() > 0;
        }
        if (hasQueriedOrg) {
            if (!StringUtils.isBlank(vaccineStatus.getVaccineQuestionnaireEpicHttp())) {
                super.showBanner(context.getString(R.string.wp_infection_control_default_query_title),
                        context.getString(R.string.wp_infection_control_recon_enter_details),
                        context.getString(R.string.wp_infection_control_enter_vaccine_details_button_text),
                        this::onEnterDetailsFromRecon,
                        getContext().getString(R.string.wp_infection_control_learn_more_button), this::onReconLearnMoreClick,
                        BannerStyle.INFORMATIONAL);
            }
        } else {
            if (!StringUtils.isBlank(vaccineStatus.getVaccineQuestionnaireEpicHttp())) {
                super.showBanner(context.getString(R.string.wp_infection_control_default_query_title),
                        context.getString(R.string.wp_infection_control_recon_enter_details),
                        context.getString(R.string.wp_infection_control_enter_vaccine_details_button_text), this::onEnterDetailsFromNoData,
                        BannerStyle.INFORMATIONAL);
            }
        }
    }

    /**
     * Every enter-details button ends in listener.onContinue, so the listener must be set before
     * such a banner is clickable.
     */
    private void onEnterDetailsFromRecon(View v) {
        listener.onContinue();
    }

    /**
     * Opens the sheet as a non-success sync result.
     */
    private void onReconLearnMoreClick(View v) {
        showLearnMoreSheet(false, true);
    }

    /**
     * Enter-details from the registry no-data banner continues through the listener.
     */
    private void onEnterDetailsFromQuery(View v) { listener.onContinue(); }

    /**
     * Enter-details from the reconciliation banner without queried organizations.
     */
    private void onEnterDetailsFromNoData(View v) { listener.onContinue(); }

    /**
     * Shows the submitted banner in success style. It then posts a focus request on the banner
     * title to run 500 ms later through the view's message queue.
     */
    private void showSubmittedThenFocus() {
        super.showBanner(
                getContext().getString(R.string.wp_infection_control_vaccine_request_submitted_title),
                getContext().getString(R.string.wp_infection_control_vaccine_request_submitted_message),
                null,
                null,
                BannerStyle.SUCCESS);
        // Move accessibility focus to the banner after a short delay
        infoBannerTitle.postDelayed(this::focusBannerAfterSubmit, 500);
    }

    /**
     * Moves screen reader focus to the banner title.
     */
    private void focusBannerAfterSubmit() {
        infoBannerTitle.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
    }

    /**
     * Learn more appears only for a sync result that lists one or more queried organizations.
     * Registry-only success never has it.
     */
    private void showSuccessBanner(boolean covidSync) {
        boolean learnMore = false;
        if (covidSync) {
            RegistryQueryAndSyncInfo syncInfo = vaccineStatus.getQueryAndSyncInfo();
            if (syncInfo != null) {
                List<QueryAndSyncOrganizationInfo> lastQueriedOrganizations = syncInfo.getLastQueriedOrganizations();
                if (lastQueriedOrganizations != null && lastQueriedOrganizations.size() > 0)
                    learnMore = true;
            }
        }
        if (learnMore) {
            super.showBanner(getContext().getString(R.string.wp_infection_control_success_query_title),
                    getContext().getString(R.string.wp_infection_control_success_query_message),
                    null, null, getContext().getString(R.string.wp_infection_control_learn_more_button),
                    this::onSuccessLearnMoreClick, BannerStyle.SUCCESS);
        } else
            super.showBanner(getContext().getString(R.string.wp_infection_control_success_query_title),
                    getContext().getString(R.string.wp_infection_control_success_query_message),
                    null, null, BannerStyle.SUCCESS);
        // Move accessibility focus to the banner after a short delay
        infoBannerTitle.postDelayed(this::focusBannerAfterSuccess, 500);
    }

    /**
     * The success banner's sheet is opened with sync set to false even when the result came from
     * sync.
     */
    private void onSuccessLearnMoreClick(View v) {
        showLearnMoreSheet(true, false);
    }

    /**
     * Moves screen reader focus to the success banner title.
     */
    private void focusBannerAfterSuccess() {
        infoBannerTitle.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
    }

    /**
     * Returns silently if any prerequisite is missing, so no banner changes. The sync flags come
     * from the stored sync info, and the organization lists from the status. loadingBanner both
     * shows the loading banner and is passed to the service. The response goes to
     * onCovidSyncResponse and errors to onCovidSyncError.
     */
    private void queryAndSyncCovid(boolean loadingBanner) {
        if (getContext() == null || patientContext == null || patientContext.getUser() == null || vaccineStatus == null || vaccineStatus.getQueryAndSyncInfo() == null)
            return;
        if (loadingBanner) showQueryLoadingBanner();
        RegistryQueryAndSyncInfo syncInfo = vaccineStatus.getQueryAndSyncInfo();
        WebService<QueryAndSyncInfoResponse> wsCall = (WebService<QueryAndSyncInfoResponse>) CovidDocumentServiceFactory.getInstance().queryAndSyncVaccines(patientContext, false, syncInfo.getCanSyncH2gVaccines(), syncInfo.getCanQueryRegistry(), loadingBanner, vaccineStatus.getVaccineSyncEnabledOrganizations(), vaccineStatus.getHasVaccineSyncDisabledOrganizations());
        wsCall.setCompleteListener(this::onCovidSyncResponse);
        wsCall.setErrorListener(this::onCovidSyncError);
        wsCall.run();
    }

    /**
     * Increments the shared counter before re-querying without a loading banner, so polling leaves
     * the current banner alone.
     */
    private void retryCovidSync() {
        retryCount++;
        queryAndSyncCovid(false);
    }

    /**
     * A response without sync info is treated like no data and shows the no-data banner variants.
     */
    private void onCovidSyncResponse(QueryAndSyncInfoResponse response) {
        if (response != null && response.getQueryAndSyncInfo() != null)
            handleCovidSyncResult(response.getQueryAndSyncInfo());
        else if (vaccineStatus != null)
            showCovidNoDataBanner();
    }

    /**
     * Any service failure also shows the no-data variants. The exception itself is not examined.
     */
    private void onCovidSyncError(WebServiceFailedException ex) {
        if (vaccineStatus != null)
            showCovidNoDataBanner();
    }

    /**
     * Registry-only counterpart of queryAndSyncCovid. It needs only a context and a user, and
     * sends results to onRegistryResponse or onRegistryError.
     */
    private void queryRegistry(boolean loadingBanner) {
        if (getContext() == null || patientContext == null || patientContext.getUser() == null) return;
        if (loadingBanner) showQueryLoadingBanner();
        WebService<QueryInfoResponse> wsCall = (WebService<QueryInfoResponse>) CovidDocumentServiceFactory.getInstance().queryImmunizationRegistry(patientContext, false);
        wsCall.setCompleteListener(this::onRegistryResponse);
        wsCall.setErrorListener(this::onRegistryError);
        wsCall.run();
    }

    private void retryRegistryQuery() {
        retryCount++;
        queryRegistry(false);
    }

    /**
     * A missing query info in the response falls back to the registry no-data banner.
     */
    private void onRegistryResponse(QueryInfoResponse response) {
        if (response != null && response.getQueryInfo() != null)
            handleRegistryQueryResult(response.getQueryInfo());
        else
            showRegistryNoDataBanner();
    }

    /**
     * A registry failure shows the same no-data banner as an empty response.
     */
    private void onRegistryError(WebServiceFailedException ex) {
        showRegistryNoDataBanner();
    }

    /**
     * focusBanner compares the stored status with the new one before the stored info is replaced,
     * so focus moves only when the state changed. For example, stored InProgress, received
     * InProgress and retryCount 3 schedules another poll in 3000 ms without moving focus. The
     * stored sync info must be non-null.
     */
    private void handleCovidSyncResult(RegistryQueryAndSyncInfo syncInfo) {
        if (syncInfo == null) return;
        boolean focusBanner = vaccineStatus.getQueryAndSyncInfo().getQueryAndSyncStatus() != syncInfo.getQueryAndSyncStatus();
        vaccineStatus.setQueryAndSyncInfo(syncInfo);
        switch (syncInfo.getQueryAndSyncStatus()) {
            // New data is reported through onStatusUpdated(null). The method returns before the
            // focus step, leaving the refresh to the listener.
            case CompleteNewData:
                if (listener != null)
                    listener.onStatusUpdated(null);
                return;
            case InProgress:
                // Poll again until the retry limit is reached
                if (retryCount < 10) {
                    // Polls every 3000 ms. Because the counter rises before each retry, at most 10
                    // re-polls follow the first request.
                    new Handler().postDelayed(this::retryCovidSync, 3000L);
                } else {
                    showCovidNoDataBanner();
                    // When polling stops at the limit, focus is forced even if the status never
                    // changed.
                    focusBanner = true;
                }
                break;
            case CompleteNoData:
            case NotStarted:
                showCovidNoDataBanner();
                break;
            // Any other status shows a default banner built from the new sync info.
            default:
                showDefaultBannerFor(syncInfo);
        }
        if (focusBanner) {
            infoBannerTitle.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
        }
    }

    /**
     * Completion handler for startQueryAndSync's sync call. It ignores the response, hides the
     * banner, and moves focus to the primary text.
     */
    private void onCovidSyncSuccess(QueryAndSyncInfoResponse response) {
        super.hideInfoBanner();
        primaryText.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
    }

    /**
     * On failure, rebuilds a default banner from the stored sync info.
     */
    private void onCovidSyncFailure(WebServiceFailedException ex) {
        if (vaccineStatus != null)
            showDefaultBannerFor(vaccineStatus.getQueryAndSyncInfo());
    }

    /**
     * Registry version of handleCovidSyncResult. It polls every 2000 ms under the same shared
     * limit of 10. The stored query info must be non-null for the focus comparison.
     */
    private void handleRegistryQueryResult(QueryInfo queryInfo) {
        if (queryInfo == null) return;
        boolean focusBanner = vaccineStatus.getQueryInfo().getRegistryQueryStatus() != queryInfo.getRegistryQueryStatus();
        vaccineStatus.setQueryInfo(queryInfo);
        switch (queryInfo.getRegistryQueryStatus()) {
            case CompleteNewData:
                if (listener != null)
                    listener.onStatusUpdated(null);
                return;
            case InProgress:
                // Poll again until the retry limit is reached
                if (retryCount < 10) {
                    new Handler().postDelayed(this::retryRegistryQuery, 2000L);
                } else {
                    showRegistryNoDataBanner();
                    focusBanner = true;
                }
                break;
            case CompleteNoData:
            case NotStarted:
                showRegistryNoDataBanner();
                break;
            default:
                showDefaultSyncBanner();
        }
        if (focusBanner) {
            infoBannerTitle.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
        }
    }

    /**
     * Completion handler for startQueryAndSync's registry call. It hides the banner and focuses
     * the primary text without reading the response.
     */
    private void onRegistrySuccess(QueryInfoResponse response) {
        super.hideInfoBanner();
        primaryText.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
    }

    /**
     * A failed registry start shows the default sync banner again so the user can retry.
     */
    private void onRegistryFailure(WebServiceFailedException ex) {
        showDefaultSyncBanner();
    }

    /**
     * Static, so the click lambda captures only the manager and the sheet. The clicked view is
     * ignored.
     */
    private static void dismissLearnMoreSheet(FragmentManager fragmentManager, LearnMoreBottomSheetFragment learnMoreBottomSheetFragment, View v) {
        // Commits a fragment transaction that removes the bottom sheet.
        fragmentManager.beginTransaction().remove(learnMoreBottomSheetFragment).commit();
    }

    /**
     * Needs stored query info even on the sync path. The sync call passes true, false, false,
     * false, an empty organization list and false. Its completion hides the banner rather than
     * polling.
     */
    private void startQueryAndSync() {
        if (patientContext == null || patientContext.getOrganization() == null || vaccineStatus == null || vaccineStatus.getQueryInfo() == null) return;
        if (patientContext.getOrganization().isFeatureAvailable(SupportedFeature.H2G_COVID_VACCINE_SYNC)) {
            WebService<QueryAndSyncInfoResponse> wsCall = (WebService<QueryAndSyncInfoResponse>) CovidDocumentServiceFactory.getInstance().queryAndSyncVaccines(patientContext, true, false, false, false, new ArrayList<>(), false);
            wsCall.setCompleteListener(this::onCovidSyncSuccess);
            wsCall.setErrorListener(this::onCovidSyncFailure);
            wsCall.run();
        } else {
            WebService<QueryInfoResponse> wsCall = (WebService<QueryInfoResponse>) CovidDocumentServiceFactory.getInstance().queryImmunizationRegistry(patientContext, true);
            wsCall.setCompleteListener(this::onRegistrySuccess);
            wsCall.setErrorListener(this::onRegistryFailure);
            wsCall.run();
        }
    }

    /**
     * Secondary button of the default query banner.
     */
    private void onSyncRetryClick(View v) {
        startQueryAndSync();
    }

    /**
     * Queries and syncs with a loading banner only when the stored sync info allows querying or
     * syncing. Otherwise it shows the no-data variants.
     */
    private void onPrimaryActionClick(View v) {
        if (getContext() != null && patientContext != null && vaccineStatus != null && vaccineStatus.getQueryAndSyncInfo() != null && vaccineStatus.getQueryAndSyncInfo().canQueryOrSyncRegistry())
            queryAndSyncCovid(true);
        else
            showCovidNoDataBanner();
    }

    /**
     * Enter-details from the failed-sync banner.
     */
    private void onFailedSyncEnterDetailsClick(View v) {
        listener.onContinue();
    }

    /**
     * Learn more from the failed-sync banner opens the non-success sync sheet.
     */
    private void onFailedSyncLearnMoreClick(View v) {
        showLearnMoreSheet(false, true);
    }

    /**
     * Learn more from the failed-query banner opens the non-success, non-sync sheet.
     */
    private void onFailedQueryLearnMoreClick(View v) {
        showLearnMoreSheet(false, false);
    }

    /**
     * Enter-details from the failed-query banner.
     */
    private void onFailedQueryEnterDetailsClick(View v) {
        listener.onContinue();
    }

    /**
     * Enter-details from the no-data sync banner.
     */
    private void onNoDataSyncEnterDetailsClick(View v) {
        listener.onContinue();
    }

    /**
     * Learn more from the no-data sync banner opens the sync sheet.
     */
    private void onNoDataSyncLearnMoreClick(View v) {
        showLearnMoreSheet(false, true);
    }

    /**
     * The contact-provider banner's button opens the non-sync sheet.
     */
    private void onNoDataSyncContactClick(View v) {
        showLearnMoreSheet(false, false);
    }

    /**
     * Enter-details from the no-data query banner.
     */
    private void onNoDataQueryEnterDetailsClick(View v) {
        listener.onContinue();
    }

    /**
     * Primary button when the organization has vaccine sync. vaccineStatus is read without a null
     * check. It queries only when the registry can be queried, and otherwise shows the no-data
     * variants.
     */
    private void onCovidSyncClick(View v) {
        if (vaccineStatus.getQueryAndSyncInfo() != null && vaccineStatus.getQueryAndSyncInfo().getCanQueryRegistry())
            queryAndSyncCovid(true);
        else
            showCovidNoDataBanner();
    }

    /**
     * Primary button without vaccine sync. It runs a registry query with a loading banner when
     * allowed, and otherwise shows the registry no-data banner.
     */
    private void onRegistryQueryClick(View v) {
        if (vaccineStatus.getQueryInfo() != null && vaccineStatus.getQueryInfo().getCanQueryRegistry())
            queryRegistry(true);
        else
            showRegistryNoDataBanner();
    }

    /**
     * Secondary button of the default sync banner. It starts the same query as onSyncRetryClick.
     */
    private void onSyncQueryClick(View v) { startQueryAndSync(); }
}
