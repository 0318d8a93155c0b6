/*
 * Backs the screen that shows the details of one upcoming appointment. It loads the appointment
 * through AppointmentService, builds an ordered list of section view models from the appointment's
 * display configuration, and reports every user action to the view through one-shot event
 * observables. Callers run initialize first and then refresh. The first load uses the encounter ID
 * given at start-up; later loads use the CSN, wait list entry and organization of the appointment
 * already loaded. The nested FutureSectionManager owns the section list and reuses its entries by
 * position. Each section view model it creates gets this view model as its listener, so section
 * callbacks come back here.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.custominterfaces.DeferredAction;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FdiParameter;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.List;

/** View model for the future appointment details screen. */
public class FutureAppointmentsViewModel extends ViewModel
        implements WaitListViewModel.WaitListListener, AppointmentActionsViewModel.AppointmentActionsListener,
            InpatientDetailsViewModel.DetailsListener, ProviderDepartmentViewModel.VideoVisitListener,
            AppointmentGetReadyViewModel.AppointmentGetReadyDelegate, ComponentVisitSectionViewModel.AppointmentListener,
            ArrivalBannerViewModel.ArrivalListener, BannerViewModel.BannerListener {
    /**
     * Holds the ordered section entries; the constructor attaches this view model to it as the
     * owner that receives the callbacks of every section it creates.
     */
    public final FutureAppointmentsViewModel.FutureSectionManager sectionManager = new FutureAppointmentsViewModel.FutureSectionManager();

    /**
     * Hidden on every reset; shown or hidden after a successful load from the appointment's video
     * visit state.
     */
    public final StartVideoButtonViewModel startVideoButton = new StartVideoButtonViewModel();

    /**
     * External-organization banner text; null means no banner. Only updateBanner and resetState
     * write it.
     */
    public final PEChangeObservable<LocalizedText> bannerState = new PEChangeObservable<>(null);
    public final PEChangeObservable<Boolean> isLoading = new PEChangeObservable<>(false);
    /**
     * Set true only for a loaded telemedicine appointment that is neither canceled nor past; every
     * reset clears it.
     */
    public final PEChangeObservable<Boolean> checkInEnabled = new PEChangeObservable<>(false);

    /**
     * One-shot events the view observes to navigate, show dialogs or report errors; none of them
     * keep state after firing.
     */
    public final PEEventObservable telemedicineEvent = new PEEventObservable();
    public final PEEventObservable authRequiredEvent = new PEEventObservable();
    public final PEEventInfoObservable<ServiceError> errorEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<OrganizationInfo> organizationEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> scheduledEvent = new PEEventInfoObservable<>();
    /**
     * Carries a deferred refresh of the GET_READY section that the view runs when location data is
     * ready.
     */
    public final PEEventInfoObservable<DeferredAction> locationReadyEvent = new PEEventInfoObservable<>();

    /**
     * Merged into each loaded appointment and checked on load failure to decide between an auth
     * prompt and an error.
     */
    private JustScheduledDetails justScheduledDetails;
    private Appointment appointment;
    /**
     * ID used only for the first load; later refreshes use the loaded appointment's CSN.
     */
    private String encounterId;

    private boolean forceRefresh = false;
    private OrganizationInfo organizationInfo;
    private WaitListEntry waitListEntry;
    /**
     * Set once the eCheckIn prompt has fired for an appointment, so reloading the same appointment
     * does not prompt again; loading a different CSN clears it.
     */
    private boolean checkInSuppressed = false;
    private boolean isArrivalEnabled = false;
    /**
     * Guards the arrival check-in activity so it starts at most once for the life of this view
     * model, unless initialize sets it back to false.
     */
    private boolean checkInLaunched = false;

    public final PEEventInfoObservable<FutureAppointmentsViewModel.FeatureEntry> customFeatureEvent = new PEEventInfoObservable<>();

    public final PEEventInfoObservable<FutureAppointmentsViewModel.LocationInfo> locationEvent = new PEEventInfoObservable<>();

    public final PEEventInfoObservable<Appointment> addToCalendarEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<String> linkEvent = new PEEventInfoObservable<>();

    public final PEEventInfoObservable<FutureAppointmentsViewModel.StringPair> contactDetailsEvent = new PEEventInfoObservable<>();

    public final PEEventInfoObservable<ServiceError> offerErrorEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<AppointmentListViewModel2.OfferResponseEvent> offerResponseEvent = new PEEventInfoObservable<>();
    public final PEEventObservable waitListOfferPromptEvent = new PEEventObservable();
    public final PEEventInfoObservable<ServiceError> waitListAddErrorEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<ServiceError> waitListRemovalErrorEvent = new PEEventInfoObservable<>();

    public final PEEventInfoObservable<FutureAppointmentsViewModel.OrganizationSelection> organizationSelectEvent = new PEEventInfoObservable<>();

    public final PEEventInfoObservable<WaitListEntry> waitListEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<WaitListEntry> waitListRemovedEvent = new PEEventInfoObservable<>();

    public final PEEventObservable changeAppointmentEvent = new PEEventObservable();
    public final PEEventInfoObservable<Appointment> rescheduleEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> directCancelEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> requestCancelEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> callCancelEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> noCancelEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> arrivalCheckInEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> joinVideoEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<ServiceError> confirmErrorEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> billPaymentEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> copayPopupEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> checkInFlowEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> fallbackEvent = new PEEventInfoObservable<>();
    public final PEEventObservable arrivalSetupEvent = new PEEventObservable();
    public final PEEventInfoObservable<Appointment> questionnairePopupEvent = new PEEventInfoObservable<>();
    public final PEEventObservable dismissEvent = new PEEventObservable();
    public final PEEventInfoObservable<Appointment> videoVisitEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> checkInCompletedEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> openMessagesEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> secondaryEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> participantsEvent = new PEEventInfoObservable<>();


    /**
     * Attaches the owner before any section can be built, so that every created section receives a
     * non-null listener.
     */
    public FutureAppointmentsViewModel() {
        sectionManager.attachOwner(this);
    }

    /**
     * Stores the start-up state that refresh needs; it loads nothing by itself, and refresh
     * returns without loading while encounterId is blank.
     */
    public void initialize(String encounterId, boolean forceRefresh, @Nullable OrganizationInfo organization,
            @Nullable WaitListEntry waitListEntry, @Nullable JustScheduledDetails justScheduledDetails,
            boolean isArrivalEnabled, boolean isCheckInLaunched) {
        this.encounterId = encounterId;
        this.forceRefresh = forceRefresh;
        this.organizationInfo = organization;
        this.justScheduledDetails = justScheduledDetails;
        this.waitListEntry = waitListEntry;
        this.isArrivalEnabled = isArrivalEnabled;
        this.checkInLaunched = isCheckInLaunched;
    }

    public void setJustScheduledDetails(JustScheduledDetails justScheduledDetails) {
        this.justScheduledDetails = justScheduledDetails;
    }

    /**
     * False while no appointment is loaded, including during a reload, because each load first
     * resets the appointment to null.
     */
    public boolean isArrived() {
        return appointment != null && appointment.isArrived();
    }

    public Appointment getAppointment() {
        return appointment;
    }

    public boolean isCheckInLaunched() { return checkInLaunched; }

    /**
     * Does nothing while no appointment is loaded. Reschedule goes straight to the view, and
     * cancel is routed by cancellation type.
     */
    public void changeAppointment(@NonNull AppointmentService.ChangeAppointmentType type) {
        if (appointment == null) { return; }
        switch (type) {
            case RESCHEDULE:
                rescheduleEvent.fire(appointment);
                break;
            case CANCEL:
                cancelAppointment(appointment);
                break;
        }
    }

    /**
     * Before the first successful load this uses the start-up values. After it, it reloads by the
     * current CSN with the appointment's own wait list entry and organization. In both cases it
     * also offers the deferred GET_READY refresh.
     */
    public void refresh(Context context) {
        if (appointment == null) { loadAppointment(context, encounterId, forceRefresh, waitListEntry, organizationInfo); }
        else { loadAppointment(context, appointment.getCsn(), false, appointment.getWaitListEntry(), appointment.getOrganization()); }
        loadGetReadyLocation(context);
    }

    /**
     * Loads another appointment by ID, such as a linked one, with no wait list entry and the
     * current organization.
     */
    public void loadAppointmentById(Context context, String appointmentId, boolean compositeRefresh) {
        loadAppointment(context, appointmentId, compositeRefresh, null, getOrganization());
    }

    /**
     * Returns without firing when the session lacks the appointment links feature or already has
     * the links cache key. When the view later runs the action, it refreshes only the GET_READY
     * section with the current location permission and service state. It does nothing if no
     * sections are built or no appointment is loaded at that moment.
     */
    private void loadGetReadyLocation(Context context) {
        if (!SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.APPOINTMENT_FDI_LINKS)) { return; }
        if (SessionStore.hasCacheKey("keep_appointmentLinksLoaded")) { return; }
        locationReadyEvent.fire( new DeferredAction() {
            @Override
            public void run() {
                if (sectionManager.hasSections() && appointment != null) {
                    sectionManager.updateSections(new ArrayList<FutureDetailsSectionType>() {{
                        add(FutureDetailsSectionType.GET_READY);
                    }}, new AppointmentBinding(appointment, LocationUtil.hasLocationPermission(context), LocationUtil.isLocationEnabled(context)));
                }
            }
        });
    }

    /**
     * Uses a blank Appointment when nothing is loaded yet. Because updateSections only touches
     * entries that already exist, the banner appears only after the section list has been built.
     */
    public void showJustScheduledBanner() {
        Appointment appointmentWithJustScheduled = appointment == null ? new Appointment() : appointment;
        appointmentWithJustScheduled.setJustScheduledDetails(justScheduledDetails);
        sectionManager.updateSections(new ArrayList<FutureDetailsSectionType>() {{
            add(FutureDetailsSectionType.JUST_SCHEDULED_BANNER);
        }}, new AppointmentBinding(appointmentWithJustScheduled, false, false));
    }

    /**
     * Shows the conference-full message on the video visit banner when that section is showing,
     * and always hides the start button.
     */
    public void stopVideoVisit() {
        ViewModelBinder vm = sectionManager.findSectionViewModel(FutureDetailsSectionType.VIDEO_VISIT);
        if (vm instanceof VideoVisitBannerViewModel) {
            ((VideoVisitBannerViewModel)vm).showConferenceFullMessage();
        }
        startVideoButton.hideButton();
    }

    /**
     * Does nothing unless the TIME_AND_WAIT_LIST section is showing and its view model is an
     * AppointmentActionsViewModel.
     */
    public void refreshWaitList() {
        ViewModelBinder section = sectionManager.findSectionViewModel(FutureDetailsSectionType.TIME_AND_WAIT_LIST);
        if (!(section instanceof AppointmentActionsViewModel)) { return; }
        ((AppointmentActionsViewModel) section).refreshSecondaryAction();
    }

    public void acceptWaitListOffer(Context context, WaitListEntry waitListEntry) {
        respondToOffer(context, waitListEntry, true);
    }

    public void declineWaitListOffer(Context context, WaitListEntry waitListEntry) {
        respondToOffer(context, waitListEntry, false);
    }

    /**
     * Requires all of the following: the prompt has not been suppressed, and the appointment is
     * telemedicine, not waived, not external, and blocked from joining only because eCheckIn is
     * incomplete. Any failed check returns false at once.
     */
    private boolean isEcheckInRequired(Appointment appointment) {
        if (checkInSuppressed) { return false; }
        if (!appointment.isTelemedicine()) { return false; }
        if (appointment.isECheckInWaived()) { return false; }
        if (appointment.isExternal()) { return false; }

        Appointment.TelemedicineCannotJoinReason cannotJoinReason = appointment.getTelemedicineCannotJoinReason();
        return cannotJoinReason == Appointment.TelemedicineCannotJoinReason.ECHECK_IN_INCOMPLETE;
    }

    /**
     * For CALL, nothing fires when the appointment has no cancel phone number; every other type
     * fires its own event.
     */
    private void cancelAppointment(Appointment appointment) {
        AppointmentService.AppointmentCancellationType cancellationType = AppointmentService.getCancellationType(appointment);
        switch (cancellationType) {
            case DIRECT:
                directCancelEvent.fire(appointment);
                break;
            case REQUEST:
                requestCancelEvent.fire(appointment);
                break;
            case CALL:
                if (appointment.hasCancelPhoneNumber()) { callCancelEvent.fire(appointment); }
                break;
            case NONE:
                noCancelEvent.fire(appointment);
                break;
        }
    }

    /**
     * Prefers the loaded appointment's organization and falls back to the one given at initialize,
     * so it can be null before the first load.
     */
    private OrganizationInfo getOrganization() {
        OrganizationInfo organization = (appointment != null) ?
                appointment.getOrganization() :
                organizationInfo;
        return organization;
    }

    private void loadAppointment(@NonNull final Context context, String appointmentId, boolean useCache, @Nullable final WaitListEntry waitListEntry,
            @Nullable final OrganizationInfo organization) {
        // A blank ID leaves the current state untouched: nothing resets and no loading indicator
        // shows.
        if (StringUtils.isBlank(appointmentId)) { return; }

        // Compared before resetState clears the appointment. Switching to a different CSN lets the
        // eCheckIn prompt fire again for the new appointment.
        if (appointment != null && !appointmentId.equals(appointment.getCsn())) {
            checkInSuppressed = false;
        }

        // Clears the appointment, sections, banner and video button, so the screen never shows
        // stale data while the request runs.
        resetState();

        // Must follow resetState, which sets isLoading back to false.
        isLoading.setValue(true);

        AppointmentService.getFutureAppointmentDetailsDefaultTimeout(appointmentId, false, organization, new AppointmentService.FutureAppointmentDetailsListener() {
            @Override
            public void onFailure(ServiceError error) {
                // On failure, a just-scheduled appointment asks for authentication instead of
                // showing the error.
                isLoading.setValue(false);
                appointment = null;
                if ((justScheduledDetails != null) && (justScheduledDetails.getJustScheduled())) {
                    authRequiredEvent.fire();
                }
                else {
                    errorEvent.fire(error);
                }
            }

            @Override
            public void onSuccess(Appointment resultAppointment) {
                isLoading.setValue(false);
                // A result with neither a CSN nor an external ID counts as no appointment. The
                // view receives the organization that was requested, and the screen stays cleared.
                if ((StringUtils.isBlank(resultAppointment.getCsn())) && (StringUtils.isBlank(resultAppointment.getExternalId()))) {
                    organizationEvent.fire(organization);
                    appointment = null;
                    resetState();
                }
                else {
                    appointment = resultAppointment;

                    // The merge order matters. The just-scheduled details and any wait list entry
                    // passed in are attached only when the result lacks them, and then the
                    // requested organization replaces the result's. Example: a requested
                    // organization with a blank name and a result whose organization is named
                    // "North" leaves the requested object named "North" and attached to the
                    // appointment.
                    if (justScheduledDetails != null) { resultAppointment.setJustScheduledDetails(justScheduledDetails); }
                    if (appointment.getWaitListEntry() == null) { resultAppointment.setWaitListEntry(waitListEntry); }
                    if (organization != null) {
                        if (StringUtils.isBlank(organization.getOrganizationName()) && resultAppointment.getOrganization() != null) {
                            organization.setOrganizationName(resultAppointment.getOrganization().getOrganizationName());
                        }
                        resultAppointment.setOrganization(organization);
                    }

                    // Builds or refreshes the sections before the banner and button are updated,
                    // with the location flags read at this moment.
                    AppointmentDisplayConfiguration config = AppointmentDisplayConfiguration.displayConfigurationForAppointment(resultAppointment);
                    sectionManager.applyConfiguration(config, new AppointmentBinding(resultAppointment, LocationUtil.hasLocationPermission(context), LocationUtil.isLocationEnabled(context)));

                    updateBanner(resultAppointment);
                    startVideoButton.updateButton(context, resultAppointment);

                    // Stays false for canceled, past or in-person appointments, since resetState
                    // cleared it before the request.
                    if (!resultAppointment.isCanceled() && !resultAppointment.isPast() && resultAppointment.isTelemedicine())  {
                        checkInEnabled.setValue(true);
                    }
                    String csn = resultAppointment.getCsn();
                    // The eCheckIn prompt takes priority over starting the video visit; at most
                    // one of the two events fires per load. Example: a telemedicine visit with
                    // incomplete eCheckIn and a CSN fires scheduledEvent even when a video visit
                    // could start.
                    if (isEcheckInRequired(resultAppointment) && !StringUtils.isBlank(csn)) {
                        scheduledEvent.fire(resultAppointment);
                        checkInSuppressed = true;
                    }
                    else if (resultAppointment.canStartVideoVisit()) {
                        telemedicineEvent.fire();
                    }

                    // Fires null when not checked in, so observers clear any checked-in state left
                    // from an earlier load.
                    if (resultAppointment.isCheckedIn()) {
                        checkInCompletedEvent.fire(resultAppointment);
                    } else {
                        checkInCompletedEvent.fire(null);
                    }

                    // Starts the arrival check-in activity right after the first successful load
                    // when arrival is enabled. The flag is set first, so later reloads never start
                    // it again.
                    if (isArrivalEnabled && !checkInLaunched) {
                        checkInLaunched = true;
                        Intent intent = AppointmentArrivalCheckInActivity.createIntent(
                                context, SessionStore.getPatientContext(), new CheckInData(SessionStore.getCurrentPatientAccess(), resultAppointment));
                        context.startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * A banner shows only when external banners are not hidden, the appointment is external and
     * the organization has a name. Without telehealth it says actions are unavailable; with
     * telehealth it says only some are available, unless a video visit can start, in which case no
     * banner shows. Every other case stores null, which clears any earlier banner.
     */
    private void updateBanner(Appointment appointment) {
        OrganizationInfo organization = getOrganization();
        String organizationName = (organization != null) ? organization.getOrganizationName() : null;

        LocalizedText.FormattedResourceText state = null;
        if (!SessionStore.hidesExternalBanners() && appointment.isExternal() && !StringUtils.isBlank(organizationName)) {
            if (!TelemedicineUtil.isTelehealthEnabled()) {
                state = new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_external_actions_unavailable_banner,
                        organizationName);
            } else if (!appointment.canStartVideoVisit()) {
                state = new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_some_actions_available_external_banner,
                        organizationName);
            }
        }
        bannerState.setValue(state);
    }

    /**
     * Clears the display configuration together with the sections, so the next applyConfiguration
     * always rebuilds the sections.
     */
    private void resetState() {
        appointment = null;
        sectionManager.clearAll();
        startVideoButton.hideButton();
        bannerState.setValue(null);
        isLoading.setValue(false);
        checkInEnabled.setValue(false);
    }

    /**
     * Fires the response event for every successful reply and then decides the follow-up. A
     * successful accept, or a failed reply whose offer was already accepted, reloads the resulting
     * appointment. A failed reply whose offer is still active changes nothing. Any other reply
     * drops the wait list entry from the loaded appointment and refreshes the two wait list
     * sections. Example: a successful decline clears the entry; an accept that failed with an
     * expired offer clears it too.
     */
    private void respondToOffer(@NonNull final Context context, WaitListEntry waitListEntry, final boolean acceptOffer) {
        AppointmentService.respondToWaitListOffer(waitListEntry, acceptOffer, new AppointmentService.RespondToOfferListener() {
            @Override
            public void onFailure(ServiceError serviceError) {
                offerErrorEvent.fire(serviceError);
            }

            @Override
            public void onSuccess(RespondToOfferResponse offerResponse) {
                offerResponseEvent.fire(new AppointmentListViewModel2.OfferResponseEvent(offerResponse, acceptOffer));

                boolean acceptWasSuccessful = acceptOffer &&
                        (offerResponse.getResponseStatus() == RespondToOfferResponse.OfferResponseStatus.Success);
                boolean declineAlreadyAccepted = (offerResponse.getResponseStatus() == RespondToOfferResponse.OfferResponseStatus.Failure) &&
                        (offerResponse.getOfferStatus() == Offer.OfferStatus.Accepted);

                if (acceptWasSuccessful || declineAlreadyAccepted) {
                    Appointment appt = offerResponse.getAppointment();
                    // Passes null when the reply has no appointment, and loadAppointment then
                    // returns at its blank check.
                    String appointmentId = (appt != null) ? appt.getCsn() : null;
                    loadAppointment(context, appointmentId, false, null, getOrganization());
                } else if ((offerResponse.getResponseStatus() != RespondToOfferResponse.OfferResponseStatus.Failure) ||
                        (offerResponse.getOfferStatus() != Offer.OfferStatus.Active)) {
                    if (appointment != null) {
                        appointment.setWaitListEntry(null);
                        sectionManager.updateSections(new ArrayList<FutureDetailsSectionType>() {{
                            add(FutureDetailsSectionType.WAIT_LIST_OFFER);
                            add(FutureDetailsSectionType.TIME_AND_WAIT_LIST);
                        }}, new AppointmentBinding(appointment, LocationUtil.hasLocationPermission(context), LocationUtil.isLocationEnabled(context)));
                    }
                }
            }
        });
    }

    /**
     * Callbacks from the section view models below are forwarded to the events the view observes;
     * none of them change this view model's state.
     */
    @Override
    public void onDocumentSelected(ServiceError error) {
        waitListAddErrorEvent.fire(error);
    }

    @Override
    public void onDocumentOpened(ServiceError error) {
        waitListRemovalErrorEvent.fire(error);
    }

    @Override
    public void onReschedule(Appointment appointment) {
        rescheduleEvent.fire(appointment);
    }

    @Override
    public void onTextClick(String link) {
        linkEvent.fire(link);
    }

    @Override
    public void onContactDetails(String name, String content) {
        // The pair holds the contact content in first and the name in second, and observers read
        // it in that order.
        contactDetailsEvent.fire(new FutureAppointmentsViewModel.StringPair(content, name));
    }

    @Override
    public void onLocationClick(String locationName, LatLng latlng) {
        locationEvent.fire(new FutureAppointmentsViewModel.LocationInfo(locationName, latlng));
    }

    @Override
    public void onOrganizationSelected(String providerName, OrganizationInfo organization) {
        organizationSelectEvent.fire(new FutureAppointmentsViewModel.OrganizationSelection(providerName, organization));
    }

    /**
     * The video visit flow takes priority over linked appointments. With linked appointments, only
     * the first linked appointment that has eCheckIn enabled and not completed opens the check-in
     * flow; if none qualifies, nothing fires.
     */
    @Override
    public void onDetailsOpened(Appointment appt) {
        if (ECheckInHelper.usesVideoVisitFlow(appt)) {
            videoVisitEvent.fire(appt);
        } else if (AppointmentDisplayUtils.hasLinkedAppointments(appt)) {
            for (Appointment subAppt : appt.getLinkedAppointments()) {
                if (AppointmentDisplayUtils.isECheckInEnabled(subAppt) &&
                        subAppt.getECheckInStatus() != Appointment.ECheckInStatus.Completed) {
                    checkInFlowEvent.fire(subAppt);
                    break;
                }
            }
        } else {
            fallbackEvent.fire(appt);
        }
    }

    @Override
    public void onDirectCancel(Appointment appt) {
        directCancelEvent.fire(appt);
    }

    @Override
    public void onRequestCancel(Appointment appt) {
        requestCancelEvent.fire(appt);
    }

    @Override
    public void onCallToCancel(Appointment appt) {
        callCancelEvent.fire(appt);
    }

    @Override
    public void onShowCancelInfo(Appointment appt) {
        noCancelEvent.fire(appt);
    }

    @Override
    public void onCancelReschedule(Appointment appt) {
        changeAppointmentEvent.fire();
    }

    @Override
    public void onCheckIn(Appointment appt) { arrivalCheckInEvent.fire(appt); }

    @Override
    public void onAppointmentEcheckin(Appointment appt) { secondaryEvent.fire(appt); }

    @Override
    public void onAppointmentMessage(Appointment appt) { openMessagesEvent.fire(appt); }

    @Override
    public void onAppointmentReschedule(Appointment appt) { billPaymentEvent.fire(appt); }

    @Override
    public void onAppointmentCopay(Appointment appt) { copayPopupEvent.fire(appt); }

    @Override
    public void onAppointmentDetails(Appointment appt) { checkInFlowEvent.fire(appt); }

    @Override
    public void onAppointmentCancelled(Appointment appt) {
        fallbackEvent.fire(appt);
    }

    @Override
    public void onAppointmentCheckIn(Appointment appt) {
        questionnairePopupEvent.fire(appt);
    }

    @Override
    public void onGetReadyAction(ServiceError error, Appointment appt) {
        confirmErrorEvent.fire(error);
    }

    @Override
    public void onCheckInFlow(Appointment appt) {
        checkInFlowEvent.fire(appt);
    }

    @Override
    public void onPrimaryAction(Appointment appt) {
        checkInFlowEvent.fire(appt);
    }

    @Override
    public void onSecondaryAction(Appointment appt) {
        joinVideoEvent.fire(appt);
    }

    @Override
    public void onAddToCalendar(Appointment appt) {
        addToCalendarEvent.fire(appt);
    }

    @Override
    public void onArrivalStatusChanged(Appointment appt) { arrivalSetupEvent.fire(); }

    @Override
    public void onViewDetails(Appointment appt) { participantsEvent.fire(appt); }

    @Override
    public void onRefreshRequested() {
        waitListOfferPromptEvent.fire();
    }

    @Override
    public void onDismiss() {
        dismissEvent.fire();
    }

    @Override
    public void onFeatureSelected(CustomFeature feature, List<FdiParameter> params) {
        customFeatureEvent.fire(new FutureAppointmentsViewModel.FeatureEntry(feature, params));
    }

    @Override
    public void onAccept(WaitListEntry waitListEntry) {
        waitListEvent.fire(waitListEntry);
    }

    @Override
    public void onDecline(WaitListEntry waitListEntry) {
        waitListRemovedEvent.fire(waitListEntry);
    }

    /**
     * Holds the section view models shown for the current appointment.
     */
    public static class FutureSectionManager {
        /**
         * One position in the ordered section list. A null view model means the section is hidden
         * at this position.
         */
        public static class SectionEntry {
            public final FutureDetailsSectionType sectionType;
            public final ViewModelBinder viewModel;

            private SectionEntry(FutureDetailsSectionType sectionType, ViewModelBinder viewModel) {
                this.sectionType = sectionType;
                this.viewModel = viewModel;
            }
        }

        /**
         * Observed by the view; entries keep the configuration's order, and hidden sections stay
         * in the list.
         */
        @SuppressWarnings("WeakerAccess")
        public final PEListObservable<SectionEntry> sections = new PEListObservable<>(new ArrayList<SectionEntry>());
        private FutureAppointmentsViewModel owner;
        /**
         * The configuration the current entries were built from; null after clearAll.
         */
        private AppointmentDisplayConfiguration displayConfiguration;

        private void attachOwner(FutureAppointmentsViewModel owner) { this.owner = owner; }

        /**
         * Returns the first showing view model of the given type, or null when that section is
         * hidden or not part of the list.
         */
        private ViewModelBinder findSectionViewModel(FutureDetailsSectionType sectionType) {
            for (SectionEntry sectionEntry : sections) {
                if ((sectionEntry.sectionType == sectionType) && (sectionEntry.viewModel != null)) {
                    return sectionEntry.viewModel;
                }
            }
            return null;
        }

        /**
         * Both checks are needed: the list is empty until a configuration is applied, and clearAll
         * resets both.
         */
        private boolean hasSections() {
            return (displayConfiguration != null) && (sections.size() > 0);
        }

        private void clearAll() {
            displayConfiguration = null;
            sections.clear();
        }

        /**
         * Compares the configuration by identity. The same object only updates the existing
         * entries; a different one rebuilds the whole list and replaces it in one setItems call.
         */
        private void applyConfiguration(AppointmentDisplayConfiguration displayConfiguration,
                                        AppointmentBinding binding) {
            if (displayConfiguration == this.displayConfiguration) {
                updateSections(displayConfiguration.getOrderedFutureAppointmentDetailSections(), binding);
                return;
            }
            this.displayConfiguration = displayConfiguration;
            List<SectionEntry> newSections = new ArrayList<>();
            for (FutureDetailsSectionType sectionType : displayConfiguration.getOrderedFutureAppointmentDetailSections()) {
                // Hidden sections keep a placeholder entry so positions match the configuration,
                // and updateSections can fill them in later by index.
                if (!sectionType.shouldDisplaySection(binding)) {
                    newSections.add(new SectionEntry(sectionType, null));
                    continue;
                }
                //instantiate.
                @SuppressWarnings("unchecked") Class<ViewModelBinder> clazz =
                        (Class<ViewModelBinder>) sectionType.getSectionViewModelClass();
                ViewModelBinder sectionViewModel;
                try {
                    // Sections are created by reflection, so each section view model class needs a
                    // no-argument constructor. A failure becomes an Error rather than a checked
                    // exception.
                    sectionViewModel = clazz.newInstance();
                } catch (Exception e) {
                    throw new Error("Each FutureDetailSectionViewModel should implement a constructor with no parameters");
                }
                // The listener is set before the first appointment event, so the section's
                // callbacks reach the owner from its first update on.
                sectionViewModel.setListener(owner);
                sectionViewModel.onAppointmentEvent(binding);
                newSections.add(new SectionEntry(sectionType, sectionViewModel));
            }
            sections.setItems(newSections);
        }

        /**
         * Touches only entries whose type is listed, and works by index. A section that is now
         * hidden becomes a placeholder, a showing one is rebound, and a placeholder that must now
         * show is created. Example: passing WAIT_LIST_OFFER and TIME_AND_WAIT_LIST leaves every
         * other entry unchanged.
         */
        private void updateSections(List<FutureDetailsSectionType> sectionTypes,
                                    AppointmentBinding binding) {
            for (int i = 0; i < sections.size(); i++) {
                SectionEntry entry = sections.get(i);
                // Entries that are not in the list are never added here; only applyConfiguration
                // changes the length or order of the list.
                if (entry == null) { continue; }

                FutureDetailsSectionType sectionType = entry.sectionType;
                ViewModelBinder viewModel = entry.viewModel;
                if (!sectionTypes.contains(sectionType)) { continue; }

                if (!sectionType.shouldDisplaySection(binding)) {
                    sections.set(i, new SectionEntry(sectionType, null));
                }
                else if (viewModel != null) {
                    viewModel.onAppointmentEvent(binding);
                }
                else {
                    //instantiate section and replace in the list of sections.
                    @SuppressWarnings("unchecked") Class<ViewModelBinder> clazz =
                            (Class<ViewModelBinder>) sectionType.getSectionViewModelClass();
                    ViewModelBinder sectionViewModel;
                    try {
                        sectionViewModel = clazz.newInstance();
                    } catch (Exception e) {
                        throw new Error("Each FutureDetailSectionViewModel should implement a constructor with no parameters");
                    }
                    sectionViewModel.setListener(owner);
                    sectionViewModel.onAppointmentEvent(binding);
                    sections.set(i, new SectionEntry(sectionType, sectionViewModel));
                }
            }
        }
    }

    /**
     * Event payload for a location tap: the place name and its coordinates.
     */
    public static class LocationInfo {
        public final String locationName;
        public final LatLng latLng;

        LocationInfo(String name, LatLng latLng) {
            this.locationName = name;
            this.latLng = latLng;
        }
    }

    /**
     * Event payload pairing the provider name with the organization that was chosen.
     */
    public static class OrganizationSelection {
        public final String providerName;
        public final OrganizationInfo organization;

        OrganizationSelection(String providerName, OrganizationInfo organization) {
            this.providerName = providerName;
            this.organization = organization;
        }
    }

    /**
     * Two-string event payload; the order of its values is set by onContactDetails.
     */
    public static class StringPair {
        public final String first;
        public final String second;

        StringPair(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Event payload for launching a custom feature with its parameters.
     */
    public static class FeatureEntry {
        public final CustomFeature feature;
        public final List<FdiParameter> items;

        FeatureEntry(CustomFeature feature, List<FdiParameter> items) {
            this.feature = feature;
            this.items = items;
        }
    }
}
