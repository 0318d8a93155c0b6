/*
 * Shows the patient's appointment list in a RecyclerView whose sections come from the view model's
 * sub-view-models, followed by a footer spacer sized to the floating schedule button. onCreate
 * gets the AppointmentListViewModel2 and passes it any just-scheduled details from the launching
 * intent. onCreateView inflates the views, builds the adapter, binds the sections and view model
 * listeners, starts loading once and registers a local broadcast receiver; onDestroy unregisters
 * it. View model events go to static handlers that take the fragment and open activities or
 * dialogs. Scheduling and cancellation results return through onPostLoginActivityResult, where
 * skipNextResult prevents a second refresh after a broadcast already refreshed.
 */
package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDialogs;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AppointmentRequest;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.appointments.Models.SchedulingType;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.GetVisitGuideResponse;
import epic.mychart.android.library.appointments.ViewModels.AppointmentListViewModel;
import epic.mychart.android.library.appointments.ViewModels.AppointmentListViewModel2;
import epic.mychart.android.library.appointments.ViewModels.RefreshingSectionViewModel;
import epic.mychart.android.library.community.CommunityManager;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customadapters.StickyHeaderSectionAdapter.StickyHeaderSectionAdapter;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.scheduling.ScheduleStartActivity;
import epic.mychart.android.library.sharedcontrol.OrganizationDataSourceDialog;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.ServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fragment that displays the patient's list of appointments.
 */

public final class AppointmentsFragment extends MyChartFragment
        implements VisitGuideDialogFragment.VisitGuideReceivedListener, IRemoteOrganizationSupport {

    /**
     * Request code shared by both web scheduling launches, launchScheduling and
     * onScheduleFromVisit, so onPostLoginActivityResult handles their results the same way.
     */
    private static final int WEB_SCHEDULING_ACTIVITY_REQUEST_CODE = 2;
    /**
     * Request code shared by onCancelVisit and onCancelVisitNoFee; the result is checked for a
     * direct cancel in onPostLoginActivityResult.
     */
    private static final int CANCEL_APPOINTMENT_ACTIVITY_REQUEST_CODE = 4;

    /**
     * Passes the five feature codes in ALLOWED_FILTERS to ServiceLocator.hasAnyAccessAt for the
     * given patient index.
     */
    public static boolean isPatientIndexAllowed(int patientIndex) {
        return ServiceLocator.hasAnyAccessAt(ALLOWED_FILTERS, patientIndex);
    }

    /**
     * With no current patient access this returns false, so makeIntent returns null instead of
     * building an intent.
     */
    public static boolean isCurrentPatientAllowed() {
        PatientAccess access = ServiceLocator.getCurrentPatientAccess();
        if (access == null) return false;

        return isPatientIndexAllowed(access.getPatientIndex());
    }

    //region Members & Properties

    private RecyclerView recyclerView;

    /**
     * Set in onCreateView; setupScheduleButton, hideScheduleButton and updateFooterHeight all
     * assume the view has been inflated.
     */
    private CoreButton scheduleButton;

    /**
     * Set in onCreateView before the receiver is registered, so the receiver's banner cases can
     * use it without a null check.
     */
    private CommunityDataSourceRefreshView refreshBanner;

    /**
     * Takes no arguments; makeIntent hosts the new instance in a ComponentActivity.
     */
    public static AppointmentsFragment newInstance() {
        return new AppointmentsFragment();
    }

    /**
     * Creates the intent that shows this fragment, or null if the current patient has no access.
     * The optional CSN opens the matching appointment's details when the fragment attaches.
     */
    public static Intent makeIntent(Context context) {
        // Delegates with no CSN and no details, so neither extra is put on the intent.
        return makeIntent(context, null, null);
    }

    /**
     * Each extra is added only when present: a blank CSN or null details leaves that key off the
     * intent, and handleLaunchExtras then opens no detail screen.
     */
    public static Intent makeIntent(Context context, String csn, JustScheduledDetails details) {
        if (!isCurrentPatientAllowed()) {
            return null;
        }
        Intent intent = ComponentActivity.createIntent(context, newInstance());
        // The same key is read back in handleLaunchExtras when the fragment attaches.
        if (!StringUtils.isBlank(csn)) {
            intent.putExtra("epic.mychart.android.library.AppointmentsActivity.EXTRAS_CSN", csn);
        }
        if (details != null) {
            intent.putExtra("justScheduledDetails", details);
        }
        return intent;
    }

    //region private Methods
    private void setupScheduleButton() {
        // Called from bindItems only when the view model reports the service enabled; otherwise
        // hideScheduleButton runs.
        scheduleButton.setVisibility(View.VISIBLE);
        scheduleButton.setOnClickListener(this::onScheduleClick);
        scheduleButton.setRecyclerView(recyclerView);

        // Falls back to a zero margin when detached, so the footer spacer then matches the button
        // height exactly.
        final int buttonMargin = getContext() != null ?
                Math.round(getContext().getResources().getDimension(R.dimen.wp_general_margin)) : 0;

        // The listener runs after layout passes, so the footer spacer follows the button's
        // measured height instead of the zero height it has before layout.
        scheduleButton.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> updateFooterHeight(buttonMargin)
        );
    }

    private void onScheduleClick(View view) {
        launchScheduling();
    }

    private void updateFooterHeight(int margin) {
        // The spacer covers the button plus a margin above and below. Example: a 48 px button with
        // a 16 px margin gives 48 + 16 * 2 = 80 px, so the last row can scroll clear of the
        // button.
        footerItem.setSpacerHeight(scheduleButton.getHeight() + margin * 2);
    }

    /**
     * Runs from onAttach and reads the hosting activity's intent, not the fragment's arguments,
     * because makeIntent puts its extras on the activity intent.
     */
    private void handleLaunchExtras() {
        final Activity activity = getActivity();
        if (activity == null) return;

        final Intent intent = activity.getIntent();
        if (intent == null) return;

        final String csn = intent.getStringExtra(
                "epic.mychart.android.library.AppointmentsActivity.EXTRAS_CSN");

        // A missing or blank CSN means the fragment was opened without a target appointment, so
        // only the list is shown.
        if (StringUtils.isBlank(csn)) return;

        // When the detail screen is unavailable the CSN is ignored without any message.
        if (!FutureAppointmentFragment.canShowAppointments()) {
            return;
        }

        // Open the details of the appointment with the given CSN
        final Intent appointmentDetailIntent = FutureAppointmentFragment.getIntentForCsn(activity, csn, false, null, null,
                intent.getParcelableExtra("justScheduledDetails"));

        // The just-scheduled details extra, if any, was passed to the detail intent above along
        // with the CSN.
        startActivity(appointmentDetailIntent);
    }

    /**
     * Native scheduling starts without a result; web scheduling starts for a result so the list
     * refreshes on return. Any other scheduling type makes the button do nothing.
     */
    private void launchScheduling() {
        SchedulingType schedulingType = AppointmentService.getSchedulingType();

        if (schedulingType == SchedulingType.NATIVE) {
            startActivity(ScheduleStartActivity.createStartIntent(getContext(), ScheduleStartActivity.Origin.APPOINTMENTS_ACTIVITY));

        } else if (schedulingType == SchedulingType.WEB)
            startActivityForResult(WebSchedulingActivity.createDefaultIntent(getContext(), WebSchedulingActivity.SchedulingLaunchedFrom.VISITSLIST), WEB_SCHEDULING_ACTIVITY_REQUEST_CODE);
    }
    //endregion

    //endregion

    private AppointmentListViewModel2 viewModel;

    /**
     * Set through refreshRequestedEvent; onDestroy reads it to decide whether patient alerts are
     * refreshed as the fragment goes away.
     */
    private boolean needsRefresh;
    /**
     * Written by onBannerVisibility and read by updateCommunityBanner and by the receiver's
     * banner-update case, which ignores new refresh info while this is false.
     */
    private boolean showRefreshBanner = false;
    /**
     * Set when the future-appointments broadcast has already refreshed the list. The next web
     * scheduling result clears it without refreshing again; other request codes leave it set.
     */
    private boolean skipNextResult = false;

    /**
     * Feature codes checked by isPatientIndexAllowed; wrapped as unmodifiable so the shared static
     * set cannot be changed.
     */
    private static final Set<String> ALLOWED_FILTERS = Collections.unmodifiableSet(
            new HashSet<>(
                    Arrays.asList(
                            "AUTOWAITLIST",
                            "APPTREVIEW",
                            "RECENTAPPTS",
                            "RECENTVISITS",
                            "ADMISSIONS"
                    )
            )
    );

    //region Broadcast Receivers

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        // Registered in onCreateView for exactly the seven actions below; every action string is
        // compared in full in the switch.
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or a blank action is ignored, since the switch needs a non-null action
            // string.
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (StringUtils.isBlank(action)) {
                return;
            }

            // Any action not listed in the cases leaves the switch without doing anything.
            switch (action) {
                case "epic.mychart.android.library.WebSchedulingActivity.Broadcast_refresh_just_scheduled":
                    // The view model can be null only if onCreate has not run; each view model
                    // case guards against it.
                    if (viewModel == null) break;
                    //get the details of the just scheduled appointment
                    JustScheduledDetails justScheduledDetails = intent.getParcelableExtra("justScheduledDetails");
                    // The details from the extra, or null if the extra is absent, replace the
                    // stored ones before the just-scheduled section reloads.
                    viewModel.setJustScheduledDetails(justScheduledDetails);
                    viewModel.refreshJustScheduled();
                    break;
                case "epic.mychart.android.library.CancelAppointmentActivity.Broadcast_clear_just_scheduled":
                    if (viewModel == null) break;

                    // Clearing the details first makes the following refresh drop the
                    // just-scheduled section's data.
                    viewModel.setJustScheduledDetails(null);
                    viewModel.refreshJustScheduled();
                    break;
                // Arrival monitoring updates fall through to the same full refresh as the
                // future-appointments broadcast.
                case "APPOINTMENT_ARRIVAL_MONITORED_APPOINTMENT_UPDATED":
                    // Intentional fall through
                case "epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments":
                    if (viewModel == null) break;

                    viewModel.refreshAppointmentsList();
                    viewModel.refreshAppointmentRequests();
                    // Tells onPostLoginActivityResult that the next web scheduling result doesn't
                    // need to refresh, because these calls already did.
                    skipNextResult = true;

                    if (context != null) {
                        AlertManager.getInstance().refreshPatient(context, ServiceLocator.getCurrentPatientAccess());
                    }
                    break;
                case "epic.mychart.android.library.utilities.SHOULD_REFRESH_H2G_DATA":
                    // Reset the banner and update its visibility
                    refreshBanner.hideBanners();
                    updateCommunityBanner();
                    break;
                case "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE":
                    // Refresh the list when community connection is updated
                    if (viewModel == null) break;

                    // A changed community connection reloads the whole appointment set rather than
                    // single sections.
                    viewModel.reloadAppointments();
                    break;
                case "epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE":

                    // Update the refresh info shown by the banner
                    CommunityDataSourceRefreshView.CommunityDataRefreshInfo refreshInfo =
                            intent.getParcelableExtra("epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY");

                    // While the banner is disabled the refresh info is dropped; it is not stored
                    // for later display.
                    if (showRefreshBanner) {
                        refreshBanner.setRefreshInfo(refreshInfo);
                        refreshBanner.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }; //endregion

    /**
     * Rendering list and optional footer by same adapter.
     */
    private final List<StickyHeaderSectionAdapter.Section> adapterItems = new ArrayList<>();
    /**
     * Starts at zero height and is always appended as the last section in bindItems; its height
     * changes only through updateFooterHeight and hideScheduleButton.
     */
    private final AppointmentListAdapter.FooterSpacerSection footerItem = new AppointmentListAdapter.FooterSpacerSection(0);

    /**
     * Created in setupRecyclerView, which skips creation when the fragment has no context.
     */
    private AppointmentListAdapter adapter;

    /**
     * Collapsing the spacer as well removes the empty gap that would otherwise remain below the
     * last row.
     */
    private void hideScheduleButton() {
        scheduleButton.setVisibility(View.GONE);

        footerItem.setSpacerHeight(0);
    }

    //region Observe View Model Branching
    private void observeNavigation(@NonNull final AppointmentListViewModel2 viewModel) {

        // Launch the selected custom feature
        viewModel.appointmentFilterEvent.addEventListener(this, this::onShowFeature);

        // Launch web scheduling from visit details; the list refreshes when it returns
        viewModel.refreshBannerEvent.addEventListener(this, AppointmentsFragment::onScheduleFromVisit);
    }

    /**
     * Registers the appointment action handlers with this fragment as owner; the static handlers
     * receive the fragment as their first argument instead of capturing it.
     */
    private void observeAppointments(@NonNull final AppointmentListViewModel2 viewModel) {

        // Open the details of the appointment offered for a wait list entry
        viewModel.offerSelectedEvent.addEventListener(this, AppointmentsFragment::onAddToCalendar);

        // Launch after visit summary in web view or native UI
        viewModel.appointmentUpdatedEvent.addEventListener(this, AppointmentsFragment::onViewVisitSummary);

        // Launch visit notes in web view
        viewModel.appointmentRescheduledEvent.addEventListener(this, AppointmentsFragment::onViewVisitAvs);

        // Remember to refresh patient alerts when the fragment is destroyed
        viewModel.refreshRequestedEvent.addEventListener(this, this::markNeedsRefresh);
        // Launch the cancel appointment screen
        viewModel.appointmentCancelledEvent.addEventListener(this, AppointmentsFragment::onCancelVisit);

        // Launch the cancel appointment screen
        viewModel.appointmentCancelRequestEvent.addEventListener(this, AppointmentsFragment::onCancelVisitNoFee);

        // Show the call-to-cancel alert
        viewModel.appointmentCallCancelEvent.addEventListener(this, AppointmentsFragment::onShowDetails);

        // Launch web check in to check in online for the appointment selected by the user
        viewModel.appointmentDetailsEvent.addEventListener(this, AppointmentsFragment::onCheckInOnline);

        // Launch arrival check in for the selected appointment
        viewModel.appointmentCheckInEvent.addEventListener(this, AppointmentsFragment::onArrivalCheckIn);

        // Show or hide the loading dialog
        viewModel.isLoading.subscribeAndNotify(this, AppointmentsFragment::toggleLoading);
    }

    /**
     * The added-entry event shows the accept confirmation and the removed-entry event shows the
     * decline confirmation; the view model is called only after the user confirms.
     */
    private void observeWaitList(@NonNull AppointmentListViewModel2 viewModel) {

        // Confirm, then accept the wait list entry
        viewModel.waitListEntryAddedEvent.addEventListener(this, AppointmentsFragment::onWaitListRemove);

        // Confirm, then decline the wait list entry
        viewModel.waitListEntryRemovedEvent.addEventListener(this, AppointmentsFragment::onWaitListDecline);

        // Show an alert when the request fails
        viewModel.customErrorEvent.addEventListener(this, AppointmentsFragment::onOpenPvg);

        // Show confirmation alert for appointment request declined or accepted response
        viewModel.offerResponseEvent.addEventListener(this, AppointmentsFragment::onShowOffer);
    }
    //endregion

    private void observeSchedulingPrompt(@NonNull AppointmentListViewModel2 viewModel) {

        // Show the visit guide loading dialog
        viewModel.scheduleRefreshedEvent.addEventListener(this, AppointmentsFragment::showPvgLoading);
    }

    /**
     * Must run after refreshBanner is inflated, since setupBanner is called on it directly.
     */
    private void observeBanner(@NonNull AppointmentListViewModel2 viewModel) {

        // Bind the refresh banner to the view model
        refreshBanner.setupBanner(viewModel);

        // Show organization info for the selected appointment
        viewModel.appointmentSelectedEvent.addEventListener(this, AppointmentsFragment::showOrganizationInfo);

        // Show or hide the community refresh banner
        viewModel.shouldShowBanner.addEventListener(this, this::onBannerVisibility);

        // Launch the manage accounts screen when the banner is tapped
        viewModel.refreshBannerTappedEvent.addEventListener(this, AppointmentsFragment::onManageMyAccount);
    }

    //region Event Handlers
    private void onBannerVisibility(@NonNull AppointmentsFragment fragment, @Nullable Boolean shouldShow) {
        // A null value is ignored, so the banner keeps its earlier visibility state.
        if (shouldShow != null) {
            showRefreshBanner = shouldShow;

            // Calls through the owner passed by the event, which is this fragment because
            // observeBanner registered it as owner.
            fragment.updateCommunityBanner();
        }
    }

    private void onShowFeature(@NonNull AppointmentsFragment fragment,
                               @NonNull AppointmentRequest request) {
        // Without a hosting activity the feature cannot be launched, so the event is dropped.
        if (getActivity() == null) {
            return;
        }

        // The custom feature is built from the request's getFdiID value and uses the request name
        // as its subtitle.
        CustomFeature.createWithSubtitle(request.getFdiID(), true, request.getName()).launch(getActivity(), null, null);
    }

    /**
     * Starts web scheduling marked as launched from visit details, the only difference from the
     * button path in launchScheduling.
     */
    private static void onScheduleFromVisit(@NonNull AppointmentsFragment fragment) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }

        Intent intent = WebSchedulingActivity.createIntentFrom(context, WebSchedulingActivity.SchedulingLaunchedFrom.VISITDETAILS);
        // Started through the fragment so the result comes back to onPostLoginActivityResult under
        // the web scheduling request code.
        fragment.startActivityForResult(intent, WEB_SCHEDULING_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Attaches the selected wait list entry to the appointment before the detail intent is built,
     * so the detail screen receives the appointment together with its entry.
     */
    private static void onAddToCalendar(@NonNull AppointmentsFragment fragment, AppointmentListViewModel2.OfferSelection selection) {
        if (fragment.getContext() == null || selection == null) {
            return;
        }

        // used for FutureAppointmentFragment
        final Appointment appointment = selection.appointment;
        // This changes the appointment object held in the selection rather than a copy made here.
        appointment.setWaitListEntry(selection.waitListEntry);

        // If details can't be shown, or no intent can be built for the appointment, nothing opens
        // and no message appears.
        if (FutureAppointmentFragment.canShowAppointments()) {
            Intent appDetails = FutureAppointmentFragment.getIntentForAppointment(fragment.getContext(), appointment);
            if (appDetails == null) {
                return;
            }
            fragment.startActivity(appDetails);
        }
    }

    /**
     * Picks the summary screen in order: the Dxr web view first, then the mobile-optimized web
     * view when a CSN exists, otherwise the native summary built from getDat. Example: a non-Dxr
     * appointment with a MobileOptimized summary but a blank CSN reaches the native screen.
     */
    private static void onViewVisitSummary(@NonNull AppointmentsFragment fragment, Appointment appointment) {
        if (appointment == null) {
            return;
        }

        Intent avsIntent = null;
        if (appointment.isDxrAppointment()) {
            avsIntent = AppointmentAvsWebViewActivity.createDxrVisitsIntent(fragment.getContext(), appointment.getReferenceId(), appointment.getOrganizationInfo());
        } else if (appointment.getAvsType() == Appointment.AvsType.MobileOptimized && !StringUtils.isBlank(appointment.getCsn())) {
            // The admission flag passed here is true only for past admissions, unlike the native
            // branch below, which uses isAdmission.
            avsIntent = AppointmentAvsWebViewActivity.createWebViewIntent(fragment.getContext(), appointment.getCsn(), appointment.getOrganizationInfo(), appointment.getVisitCategory() == Appointment.VisitCategory.PastAdmission, appointment.isClinicalInformationAvailable(), null);
        } else {
            avsIntent = AppointmentAfterVisitSummaryActivity.createAvsIntent(fragment.getContext(), appointment.getDat(), appointment.getOrganizationInfo(), appointment.isAdmission(), appointment.isClinicalInformationAvailable());
        }

        if (avsIntent == null) {
            return;
        }

        fragment.startActivity(avsIntent);
    }

    /**
     * Opens the tabbed notes web view; the first flag is true whenever the summary type is not
     * MobileOptimized, and the second only for past admissions.
     */
    private static void onViewVisitAvs(@NonNull AppointmentsFragment fragment, Appointment appointment) {
        if (appointment == null) {
            return;
        }

        Intent avsIntent = AppointmentAvsWebViewActivity.createNotesIntentWithTabs(fragment.getContext(), appointment.getCsn(), appointment.getOrganizationInfo(), appointment.getAvsType() != Appointment.AvsType.MobileOptimized, appointment.getVisitCategory() == Appointment.VisitCategory.PastAdmission);
        if (avsIntent == null) {
            return;
        }

        fragment.startActivity(avsIntent);
    }

    /**
     * Sets the field on this instance and ignores the fragment argument; onDestroy then refreshes
     * patient alerts once.
     */
    private void markNeedsRefresh(@NonNull AppointmentsFragment fragment) {
        needsRefresh = true;
    }

    /**
     * Passes true to CancelAppointmentActivity.newIntent, whereas onCancelVisitNoFee passes false;
     * otherwise the two handlers match.
     */
    private static void onCancelVisit(@NonNull AppointmentsFragment fragment, Appointment appointment) {
        Context context = fragment.getContext();
        if (context == null || appointment == null) {
            return;
        }
        Intent cancelIntent = CancelAppointmentActivity.newIntent(context, appointment, true);

        fragment.startActivityForResult(cancelIntent, CANCEL_APPOINTMENT_ACTIVITY_REQUEST_CODE);
    }

    private static void onCancelVisitNoFee(@NonNull AppointmentsFragment fragment, Appointment appointment) {
        Context context = fragment.getContext();
        if (context == null || appointment == null) {
            return;
        }
        Intent cancelIntent = CancelAppointmentActivity.newIntent(context, appointment, false);

        fragment.startActivityForResult(cancelIntent, CANCEL_APPOINTMENT_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Despite the handler's name, this only shows the cancel-by-phone alert for the appointment.
     */
    private static void onShowDetails(@NonNull AppointmentsFragment fragment, Appointment appointment) {
        Context context = fragment.getContext();
        if (context == null || appointment == null) {
            return;
        }

        AppointmentDialogs.showCancelByPhoneAlert(context, appointment);
    }

    /**
     * A missing appointment or a blank CSN shows the generic server error toast instead of opening
     * check-in, because the web check-in intent is built from the CSN.
     */
    private static void onCheckInOnline(@NonNull AppointmentsFragment fragment, Appointment appointment) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }

        if (appointment != null && !StringUtils.isBlank(appointment.getCsn())) {
            Intent checkInIntent = WebCheckInOnlineActivity.createIntent(context, appointment.getCsn(), appointment.getOrganizationInfo(), appointment.isAdmission(), false, appointment.hasEVisit());
            fragment.startActivity(checkInIntent);
        } else {
            Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Started from the context rather than the fragment, so no result comes back to
     * onPostLoginActivityResult.
     */
    private static void onArrivalCheckIn(@NonNull AppointmentsFragment fragment, Appointment appointment) {
        Context context = fragment.getContext();
        if (context == null || appointment == null) {
            return;
        }
        final PatientAccess patientAccess = ServiceLocator.getCurrentPatientAccess();
        context.startActivity(AppointmentArrivalCheckInActivity.createIntent(context, ServiceLocator.getPatientContext(), new CheckInData(patientAccess, appointment)));
    }

    /**
     * Only the new value counts: the dialog shows when attached and isLoading is TRUE, and hides
     * for false, null or a detached fragment.
     */
    private static void toggleLoading(@NonNull AppointmentsFragment fragment, Boolean oldIsLoading, Boolean isLoading) {
        if (fragment.getContext() != null && (isLoading != null && isLoading)) {
            fragment.showLoadingDialog(fragment.getContext().getString(R.string.wp_generic_loading_info_message));
        } else {
            fragment.hideLoadingDialog();
        }
    }

    /**
     * Shows the accept-offer alert; accepting is sent to the view model only through the confirm
     * callback.
     */
    private static void onWaitListRemove(@NonNull AppointmentsFragment fragment, @NonNull WaitListEntry entry) {
        if (fragment.getContext() == null || entry == null) {
            return;
        }

        AppointmentDialogs.showAcceptOfferAlert(fragment.getContext(), entry, () -> onWaitListAccept(fragment, entry));
    }

    /**
     * Runs from the dialog callback after the user confirms, when the view model might not be set,
     * hence the null check.
     */
    private static void onWaitListAccept(@NonNull AppointmentsFragment fragment, @NonNull WaitListEntry entry) {
        if (fragment.viewModel != null) {
            fragment.viewModel.respondAccept(entry);
        }
    }

    /**
     * Mirrors onWaitListRemove with the decline alert; the decline is sent only after
     * confirmation.
     */
    private static void onWaitListDecline(@NonNull AppointmentsFragment fragment, @NonNull WaitListEntry entry) {
        if (fragment.getContext() == null || entry == null) {
            return;
        }

        AppointmentDialogs.showDeclineOfferAlert(fragment.getContext(), entry, () -> onWaitListDeclineConfirmed(fragment, entry));
    }

    private static void onWaitListDeclineConfirmed(@NonNull AppointmentsFragment fragment, @NonNull WaitListEntry entry) {
        if (fragment.viewModel != null) {
            fragment.viewModel.respondDecline(entry);
        }
    }

    /**
     * When no manage-accounts intent can be built, the tap does nothing.
     */
    private static void onManageMyAccount(@NonNull AppointmentsFragment fragment) {
        Intent intent = CommunityUtil.createManageAccountsIntent(fragment.getContext(), IH2GManageMyAccountComponentAPI.CommunityUpdateContext.APPOINTMENTS);

        if (intent != null) {
            fragment.startActivity(intent);
        }
    }

    /**
     * Shows a generic scheduling-failed alert regardless of the error's content, then refreshes
     * patient alerts so they match the server state.
     */
    private static void onOpenPvg(@NonNull AppointmentsFragment fragment, ServiceError errorMsg) {
        if (fragment.getContext() == null) {
            return;
        }

        AppointmentDialogs.showSchedulingFailedAlert(fragment.getContext());
        AlertManager.getInstance().refreshPatient(fragment.getContext(), ServiceLocator.getCurrentPatientAccess());
    }

    /**
     * The response and accepted flag from the event choose the result message; patient alerts are
     * refreshed afterwards.
     */
    private static void onShowOffer(@NonNull AppointmentsFragment fragment, @NonNull AppointmentListViewModel2.OfferResponseEvent event) {
        if (fragment.getContext() == null || event == null) {
            return;
        }

        // Show confirmation alert for appointment request declined or accepted response
        AppointmentDialogs.showRespondToOfferResult(fragment.getContext(), event.response, event.accepted);
        AlertManager.getInstance().refreshPatient(fragment.getContext(), ServiceLocator.getCurrentPatientAccess());
    }

    /**
     * The listener is set before the activity check, so onVisitGuideReceived on this fragment
     * receives the loaded guide; with no activity the dialog is never shown.
     */
    private static void showPvgLoading(@NonNull AppointmentsFragment fragment) {
        VisitGuideDialogFragment fragmentLoading = VisitGuideDialogFragment.newInstance();
        fragmentLoading.setVisitGuideReceivedListener(fragment);

        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        fragmentLoading.setRetainInstance(false);

        fragmentLoading.show(activity.getSupportFragmentManager(), "appointments.pvgloading");
    }

    /**
     * A null organization list means there is nothing to show, so the dialog is skipped.
     */
    private static void showOrganizationInfo(@NonNull AppointmentsFragment fragment, @NonNull Appointment appointment) {
        if (fragment.getContext() == null || appointment == null || appointment.getOrganizationInfoList() == null) {
            return;
        }

        Context context = fragment.getContext();
        // Builds the dialog from the appointment's organization list and its type text for this
        // context.
        OrganizationDataSourceDialog fragmentDialogs = OrganizationDataSourceDialog.newInstanceWithDedup(appointment.getOrganizationInfoList(), appointment.getTypeDisplayText(context), true);

        // The fragment's context is cast to FragmentActivity, so the host activity must be one for
        // the dialog to show.
        FragmentActivity activity = (FragmentActivity)context;
        fragmentDialogs.show(activity.getSupportFragmentManager(), "OrganizationInfoPopup");
    }
    //endregion

    private void updateCommunityBanner() {
        // Three outcomes: banner disabled hides it; with async loading it records an update id and
        // asks CommunityManager to refresh, leaving the banner to later broadcasts; otherwise it
        // shows the default banner at once.
        if (showRefreshBanner) {
            if (CommunityUtil.isAsyncLoadingEnabled()) {
                CommunityManager.getInstance().setLastUpdateId("70");
                CommunityManager.refresh(getContext());
            } else { //Show the default banner
                refreshBanner.showDefaultBanner();
                refreshBanner.setVisibility(View.VISIBLE);
            }
        } else {
            refreshBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Runs from onCreateView, so each new view rebuilds the sections and registers the listeners
     * again.
     */
    private void bindItems(AppointmentListViewModel2 viewModel) {
        if (viewModel == null) return;

        // Clears the bindings held for this fragment before the observe methods below register
        // their listeners again.
        PEBindingManager.release(this);

        // Rebuild the adapter items
        adapterItems.clear();

        // One section per sub-view-model, in the view model's order. Example: three view models,
        // one of them a RefreshingSectionViewModel, give two header sections, one refreshing
        // section and then the footer, four in all.
        for (AppointmentListViewModel vm : viewModel.viewModels) {

            AppointmentListAdapter.SectionHeaderSection item;
            if (vm instanceof RefreshingSectionViewModel) {
                item = new AppointmentListAdapter.RefreshingSection();
            } else {
                item = new AppointmentListAdapter.SectionHeaderSection();
            }

            item.setViewModel(vm);
            adapterItems.add(item);
        }

        // The footer goes last so the spacer always sits below every appointment section.
        adapterItems.add(footerItem);

        // The adapter gets the shared adapterItems list, which is cleared and refilled on each
        // bind.
        adapter.setSections(adapterItems);

        // The schedule button and its footer spacing follow the view model's isServiceEnabled
        // flag.
        if (viewModel.isServiceEnabled) {
            setupScheduleButton();
        } else {
            hideScheduleButton();
        }

        observeSchedulingPrompt(viewModel);

        observeNavigation(viewModel);
        observeAppointments(viewModel);
        observeWaitList(viewModel);

        observeBanner(viewModel);
    }

    /**
     * Must run before bindItems, which passes its sections to this adapter; a detached fragment
     * skips creating it.
     */
    private void setupRecyclerView() {
        if (getContext() == null) return;
        adapter = new AppointmentListAdapter(getContext());
        recyclerView.setLayoutManager(new AppointmentListLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    //region Interface Implementations

    @Override
    public void onVisitGuideReceived(GetVisitGuideResponse response) {
        // A null response or a detached fragment drops the guide without any message.
        if (response == null || getContext() == null) return;

        // The guide document is wrapped in a PdfFragment and shown in a ComponentActivity like any
        // other hosted fragment.
        PdfFragment pdfFragment = PdfFragment.newInstance(getContext(), response.getDocument(), null, true);

        Intent launchIntent = ComponentActivity.createIntent(getContext(), pdfFragment);
        startActivity(launchIntent);
    }
    //endregion

    //region Lifecycle Events
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Sets the activity title to the appointments feature name once the activity exists.
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        activity.setTitle(BaseFeatureType.APPOINTMENTS_LIST.getName(activity));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Runs on every attach, so a CSN extra opens the appointment details screen before this
        // fragment's view is built.
        handleLaunchExtras();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it survives
        // configuration changes along with its loaded data.
        super.onCreate(savedInstanceState);
        // Bind to view model
        viewModel = ViewModelProviders.of(this).get(AppointmentListViewModel2.class);

        if (getActivity() != null && getActivity().getIntent() != null) {
            // Get the details of the just scheduled appointment and pass them into the view model
            JustScheduledDetails justScheduledDetails = getActivity().getIntent().getParcelableExtra("justScheduledDetails");
            if (justScheduledDetails != null) {
                viewModel.setJustScheduledDetails(justScheduledDetails);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to the container; the fragment manager adds the returned
        // view.
        View appointmentView = inflater.inflate(R.layout.wp_apt_appointments, container, false);

        recyclerView = appointmentView.findViewById(R.id.appointments_list_recycler_view);
        scheduleButton = appointmentView.findViewById(R.id.wp_appointment_schedule_bottom_button);
        refreshBanner = appointmentView.findViewById(R.id.wp_h2g_refresh_banner);

        // The adapter has to exist before bindItems passes it the sections.
        setupRecyclerView();

        if (viewModel != null) {
            bindItems(viewModel);
            // Loading starts only the first time, so a recreated view reuses data the retained
            // view model already holds.
            if (!viewModel.isStarted()) {
                viewModel.startLoading();
            }
        }

        // Listen for appointment and community updates
        Context context = getContext();
        if (context != null) {
            // These seven actions match the cases handled in refreshReceiver.
            IntentFilter filter = new IntentFilter();
            filter.addAction("APPOINTMENT_ARRIVAL_MONITORED_APPOINTMENT_UPDATED");
            filter.addAction("epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments");
            filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE");
            filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE");
            filter.addAction("epic.mychart.android.library.utilities.SHOULD_REFRESH_H2G_DATA");
            filter.addAction("epic.mychart.android.library.WebSchedulingActivity.Broadcast_refresh_just_scheduled");
            filter.addAction("epic.mychart.android.library.CancelAppointmentActivity.Broadcast_clear_just_scheduled");
            // Registered with LocalBroadcastManager in onCreateView and unregistered only in
            // onDestroy.
            LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, filter);
        }

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            // Applies the current theme's background color when a theme is set; otherwise the
            // layout's own background stays.
            appointmentView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        return appointmentView;
    }

    @Override
    public void onDestroy() {
        Context context = getContext();
        if (context != null) {
            // Stop listening for updates
            LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
            // Refreshes patient alerts once on destroy if the view model asked for a refresh
            // during this fragment's life.
            if (needsRefresh) {
                AlertManager.getInstance().refreshPatient(context, ServiceLocator.getCurrentPatientAccess());
            }
        }

        // Called after the receiver is unregistered, so no broadcast reaches the fragment once it
        // is destroyed.
        super.onDestroy();
    }

    @Override
    public void onStart() {
        // Only calls super.onStart.
        super.onStart();
    }
    //endregion

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent intent) {
        // Web scheduling results refresh the list, the just-scheduled section and the requests,
        // unless a broadcast already did. Example: the future-appointments broadcast arrives first
        // and sets skipNextResult, so this result just clears the flag.
        if (requestCode == WEB_SCHEDULING_ACTIVITY_REQUEST_CODE) {
            if (!skipNextResult) {
                // Refresh unless a broadcast already did
                if (viewModel != null) {
                    viewModel.refreshAppointmentsList();
                    viewModel.refreshJustScheduled();
                    viewModel.refreshAppointmentRequests();
                }
            } else {
                skipNextResult = false;
            }
        } else if (requestCode == CANCEL_APPOINTMENT_ACTIVITY_REQUEST_CODE) {
            //Check if canceled via direct.
            boolean isDirCancel = intent != null && intent.getBooleanExtra("isDirCancel", false);
            // Only a direct cancel, reported by the isDirCancel extra, is handled; a null intent
            // counts as not direct.
            if (isDirCancel) {
                ArrayList<String> canceledAppts = intent.getStringArrayListExtra("extras_canceled_appts");
                // Refreshes only when at least one canceled appointment is listed and the view
                // model exists.
                if (canceledAppts != null && canceledAppts.size() > 0 && viewModel != null) {
                    viewModel.refreshAppointmentsList();
                    viewModel.refreshJustScheduled();
                    viewModel.refreshAppointmentRequests();
                }
                // Resets check-in state for every direct cancel, even when the canceled list is
                // empty.
                AppointmentLocationManager.setCheckInStarted(false);
            }
        }
    }

    @Override
    public boolean supportsRemoteOrganizations() {
        // Always true, so this screen accepts appointments from remote organizations.
        return true;
    }
}
