/*
 * Coordinates the sections of an appointments list screen. It creates one section view model per
 * type in orderedSections, makes itself their delegate and loads their data through
 * AppointmentService. startLoading starts four independent loads: the just-scheduled banner,
 * appointment requests, the future list with wait-list offers, and past appointments. Each
 * callback pushes its results into the matching sections by index. Past appointments load either
 * page by page with a token or through per-organization loading trackers, depending on a session
 * feature. Section callbacks are turned into observable events for the screen to listen to.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventObservable;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AppointmentRequest;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentRequestsResponse;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.AppointmentsResponse;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionStore;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every section view model reports through this one object, so each delegate method below maps a
 * section action to an event fire.
 */
public class AppointmentListViewModel2 extends ViewModel implements VisitGuideSectionViewModel.VisitGuideDelegate,
        AppointmentRequestsViewModel.AppointmentRequestsListener, OffersSectionViewModel.OffersSectionListener,
        UpcomingAppointmentsViewModel.UpcomingAppointmentsDelegate, FutureSectionViewModel.FutureSectionListener,
        PastAppointmentsViewModel.PastAppointmentsDelegate, CommunityDataSourceRefreshView.IOnRefreshBannerTappedDelegate {
    /**
     * The list is filled in orderedSections order, so each position must equal that type's index()
     * for getSectionViewModel and the index-based loops to find the right section. Inside this
     * initializer, this refers to the list itself.
     */
    public final List<AppointmentListViewModel> viewModels = new ArrayList<AppointmentListViewModel>() {{
        //Call the view models constructor for each section type in the order defined
        List<AppointmentListSectionType> orderedSectionTypes = AppointmentListSectionType.orderedSections();
        for (AppointmentListSectionType sectionType: orderedSectionTypes) {
            Class<? extends AppointmentListViewModel> clazz = sectionType.getViewModelClass();
            try {
                // Every section class needs a public no-argument constructor; any reflection
                // failure becomes an Error and aborts creation of this view model.
                Constructor<? extends AppointmentListViewModel> constructor = clazz.getConstructor();
                AppointmentListViewModel instance = constructor.newInstance();
                this.add(instance);
            } catch (Exception e) {
                throw new Error("View model manager class does not implement the required constructor with no parameters");
            }
        }
    }};
    /**
     * Read once when the view model is created and not updated afterwards.
     */
    public final boolean isServiceEnabled = AppointmentService.isSchedulingAvailable();

    public final PEEventInfoObservable<WaitListEntry> waitListEntryAddedEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<WaitListEntry> waitListEntryRemovedEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<ServiceError> customErrorEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<OfferResponseEvent> offerResponseEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<OfferSelection> offerSelectedEvent = new PEEventInfoObservable<>();

    public final PEEventInfoObservable<Appointment> appointmentUpdatedEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> appointmentRescheduledEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> appointmentDetailsEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> appointmentCancelledEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> appointmentCancelRequestEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> appointmentCallCancelEvent = new PEEventInfoObservable<>();

    public final PEEventObservable refreshRequestedEvent = new PEEventObservable();
    public final PEEventInfoObservable<Appointment> appointmentCheckInEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> appointmentSelectedEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Boolean> shouldShowBanner = new PEEventInfoObservable<>();
    public final PEEventObservable refreshBannerTappedEvent = new PEEventObservable();
    public final PEEventObservable scheduleRefreshedEvent = new PEEventObservable();
    public final PEEventInfoObservable<AppointmentRequest> appointmentFilterEvent = new PEEventInfoObservable<>();
    public final PEEventObservable refreshBannerEvent = new PEEventObservable();
    public final PEChangeObservable<Boolean> isLoading = new PEChangeObservable<>(false);
    private JustScheduledDetails justScheduledDetails;
    /**
     * Set by startLoading and never cleared here; isStarted reports it.
     */
    private boolean started = false;
    // becomes true once all appointments have finished loading
    private boolean hasLoadedAll = false;
    // the list used to store the incremental loading trackers
    private final List<IncrementalLoadingTracker> incrementalLoadingTrackers = new ArrayList<>();
    // used to keep track of the next page when not using incremental loading, "-1" for the first page
    private String nextPageToken = String.valueOf(-1);
    /**
     * These sections are filled from the future-appointments response. loadSections clears them
     * before the request, and resetSections restores them on failure.
     */
    private final List<AppointmentListSectionType> pvgSections = new ArrayList<AppointmentListSectionType>() {{
            add(AppointmentListSectionType.PVG);
            add(AppointmentListSectionType.OFFERS);
            add(AppointmentListSectionType.UPCOMING);
            add(AppointmentListSectionType.FUTURE);
            add(AppointmentListSectionType.INPROGRESS);
    }};
    private final List<AppointmentListSectionType> pastSections = new ArrayList<AppointmentListSectionType>() {{add(AppointmentListSectionType.PAST);}};
    private final List<AppointmentListSectionType> requestsSections = new ArrayList<AppointmentListSectionType>() {{add(AppointmentListSectionType.APPOINTMENT_REQUESTS);}};
    /**
     * Becomes true after the first requests response that carries any requests or a positive
     * count. Nothing here sets it back to false, so every later requests load clears that section
     * first.
     */
    private boolean requestsRefreshPending = false;


    /**
     * Payload for offerSelectedEvent; the entry is null when the offers section has no matching
     * entry.
     */
    public static class OfferSelection {
        public Appointment appointment;
        public WaitListEntry waitListEntry;

        OfferSelection(@NonNull Appointment appointment, @Nullable WaitListEntry waitListEntry) {
            this.appointment = appointment;
            this.waitListEntry = waitListEntry;
        }
    }

    /**
     * Payload for offerResponseEvent, holding the service response and whether the offer was
     * accepted.
     */
    public static class OfferResponseEvent {
        public RespondToOfferResponse response;
        public boolean accepted;

        OfferResponseEvent(@NonNull RespondToOfferResponse response, boolean accepted) {
            this.response = response;
            this.accepted = accepted;
        }
    }

    /**
     * The field initializer has already filled viewModels when this body runs, so every section
     * gets this as its delegate before any load starts.
     */
    public AppointmentListViewModel2() {
        for (AppointmentListViewModel viewModel: viewModels) {
            viewModel.setDelegate(this);
        }
    }

    /**
     * The four loads do not wait on each other, so their callbacks can update sections in any
     * order.
     */
    public void startLoading() {
        started = true;

        refreshJustScheduledBanner();
        loadAppointmentRequests();
        loadAppointmentsList();
        loadAppointments(true);
    }

    //Fully reloads the past appointments section
    public void reloadAppointments() {
        loadAppointments(true);
    }

    //Triggers the appointment (future) section to load
    public void refreshAppointmentsList() {
        loadAppointmentsList();
    }

    //Triggers the just scheduled section to refresh its view model
    public void refreshJustScheduled() {
        refreshJustScheduledBanner();
    }

    //Triggers the appointment request section to load
    public void refreshAppointmentRequests() {
        loadAppointmentRequests();
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * A true argument starts a full reload: it clears the past sections, hides the banner, and
     * resets the page token or trackers. False continues from the stored token or trackers without
     * clearing. When recent appointments are turned off, the only effect is hiding the banner.
     */
    private void loadAppointments(boolean allowIncremental) {
        if (!AppointmentService.isRecentAppointmentsEnabled()) {
            shouldShowBanner.fire(false);
            return;
        }
        if (allowIncremental) {
            loadSections(pastSections);
            shouldShowBanner.fire(false);
        }
        if (SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            loadIncrementalAppointments(allowIncremental);
        } else {
            loadAppointmentsPage(allowIncremental);
        }
    }

    /**
     * The wait-list entry is looked up only when the offers section exists and is an
     * OffersSectionViewModel; otherwise null is sent.
     */
    private void notifyOfferSelected(@NonNull Appointment appointment) {
        //Look up the wait list entry for the appointment in the offers section
        AppointmentListViewModel offersSection = getSectionViewModel(AppointmentListSectionType.OFFERS);
        WaitListEntry waitListEntry = offersSection instanceof OffersSectionViewModel ? ((OffersSectionViewModel) offersSection).findWaitListEntry(appointment) : null;
        offerSelectedEvent.fire(new OfferSelection(appointment, waitListEntry));
    }

    /**
     * On success the response event fires first, then only the future list reloads, leaving the
     * past and requests sections alone. Failures go to customErrorEvent.
     */
    private void respondToOffer(@NonNull WaitListEntry entry, final boolean accepted) {
        AppointmentService.respondToWaitListOffer(entry, accepted, new AppointmentService.RespondToOfferListener() {
            @Override
            public void onSuccess(@NonNull RespondToOfferResponse response) {
                offerResponseEvent.fire(new OfferResponseEvent(response, accepted));
                //Only refresh the appointment list
                refreshAppointmentsList();
            }

            @Override
            public void onFailure(ServiceError error) {
                customErrorEvent.fire(error);
            }
        });
    }

    /**
     * Only touches past sections that exist, are enabled and are UpcomingListViewModel instances.
     * A null organization list is replaced by an empty one, so sections never receive null. The
     * allowIncremental flag chooses the animated apply over the plain one.
     */
    private void updateSections(@Nullable List<Appointment> pastAppointments, List<OrganizationInfo> newOrgInfo, boolean allowIncremental, boolean hasNextPage) {
        if (newOrgInfo == null) {
            newOrgInfo = new ArrayList<>();
        }
        int count = viewModels.size();
        for (AppointmentListSectionType sectionType: pastSections) {
            if (sectionType.index() >= count) continue;
            AppointmentListViewModel viewModel = getSectionViewModel(sectionType);
            if (viewModel == null || !viewModel.isEnabled() || !(viewModel instanceof AppointmentListViewModel.UpcomingListViewModel)) continue;
            if (allowIncremental) {
                ((AppointmentListViewModel.UpcomingListViewModel) viewModel).applyListsAnimated(pastAppointments, hasNextPage, newOrgInfo);
            } else {
                ((AppointmentListViewModel.UpcomingListViewModel) viewModel).applyLists(pastAppointments, hasNextPage, newOrgInfo);
            }
        }
    }
    /**
     * An empty tracker list counts as complete.
     */
    private boolean areAllTrackersComplete(List<IncrementalLoadingTracker> incrementalLoadingTrackers) {
        for (IncrementalLoadingTracker tracker : incrementalLoadingTrackers) {
            if (!tracker.isDone()) {
                return false;
            }
        }
        return true;
    }

    private boolean isNonBlank(String string) {
        return !StringUtils.isBlank(string);
    }

    /**
     * Returns the organizations that do not yet have a finished tracker. For example, orgs A, B
     * and C with tracker A done and tracker B not done give B and C. A null or empty input gives a
     * new empty list.
     */
    private List<OrganizationInfo> filterNewOrganizations(List<OrganizationInfo> organizationInfos, List<IncrementalLoadingTracker> incrementalLoadingTrackers) {
        List<OrganizationInfo> newOrgInfos = new ArrayList<>();
        List<String> doneOrgIds = new ArrayList<>();

        if (organizationInfos == null || organizationInfos.size() == 0) {
            return newOrgInfos;
        }

        // With no trackers nothing has finished, so the input list itself is returned unfiltered.
        if (incrementalLoadingTrackers.size() == 0) {
            return organizationInfos;
        }

        for (IncrementalLoadingTracker tracker : incrementalLoadingTrackers) {
            if (tracker.isDone()) {
                doneOrgIds.add(tracker.getOrganization().getOrganizationId());
            }
        }

        for (OrganizationInfo orgInfo : organizationInfos) {
            if (!doneOrgIds.contains(orgInfo.getOrganizationId())) {
                newOrgInfos.add(orgInfo);
            }
        }

        return newOrgInfos;

    }

    /**
     * Returns null when the type's index lies beyond the list.
     */
    private @Nullable AppointmentListViewModel getSectionViewModel(@NonNull AppointmentListSectionType sectionType) {
        int index = sectionType.index();
        return index >= viewModels.size() ? null : viewModels.get(index);
    }

    /**
     * Unlike getSectionViewModel, this method and loadSections index the list directly, so each
     * type passed must have an index inside the list. Disabled sections are skipped.
     */
    private void resetSections(List<AppointmentListSectionType> sectionTypes) {
        for (AppointmentListSectionType sectionType: sectionTypes) {
            AppointmentListViewModel viewModel = viewModels.get(sectionType.index());
            if (viewModel.isEnabled()) {
                viewModel.resetItems();
            }
        }
    }

    private void loadSections(List<AppointmentListSectionType> sectionTypes) {
        for (AppointmentListSectionType sectionType: sectionTypes) {
            AppointmentListViewModel viewModel = viewModels.get(sectionType.index());
            if (viewModel.isEnabled()) {
                viewModel.clearItems();
            }
        }
    }
    /**
     * The optional clear runs before the section is looked up and checked. The callback calls
     * setRequests with every response, even an empty one. Only a response with a non-null request
     * list and either a positive count or at least one request sets the pending flag.
     */
    private void loadAppointmentRequests() {
        if (requestsRefreshPending) {
            //On triggered refreshes, reset to the loading section.
            loadSections(requestsSections);
        }

        final AppointmentRequestsViewModel requestsViewModel = (AppointmentRequestsViewModel)getSectionViewModel(AppointmentListSectionType.APPOINTMENT_REQUESTS);
        if (requestsViewModel == null || !requestsViewModel.isEnabled()) {
            return;
        }
        AppointmentService.loadAppointmentList(new OnWebServiceCompleteListener<AppointmentRequestsResponse>() {
            @Override
            public void onWebServiceComplete(AppointmentRequestsResponse appointmentRequestsResponse) {
                requestsViewModel.setRequests(appointmentRequestsResponse.getRequests(), appointmentRequestsResponse.getCount());
                if (appointmentRequestsResponse.getRequests() != null
                        && (appointmentRequestsResponse.getCount() > 0
                                || appointmentRequestsResponse.getRequests().size() > 0)) {
                    requestsRefreshPending = true;
                }
            }
        });
    }

    /**
     * Runs only when auto wait list is enabled. On success the appointments are split into future,
     * past and in-progress lists. Every enabled FullAppointmentListViewModel among the PVG
     * sections then receives all three lists plus the wait-list entries. On failure the PVG
     * sections are reset.
     */
    private void loadAppointmentsList() {
        if (!AppointmentService.isAutoWaitListEnabled()) return;
        loadSections(pvgSections);
        AppointmentService.getFutureAppointments(new AppointmentService.FutureAppointmentsListener() {
            @Override
            public void onSuccess(@NonNull AppointmentsResponse response, List<OrganizationInfo> newOrgInfo) {
                AppointmentPartition partition = new AppointmentPartition(response.getAppointments());
                List<Appointment> futureAppointments = partition.getFutureAppointments();
                List<Appointment> pastAppointments = partition.getPastAppointments();
                List<Appointment> inProgressAppointments = partition.getInProgressAppointments();

                AppointmentListViewModel viewModel;
                for (AppointmentListSectionType sectionType : pvgSections) {
                    viewModel = getSectionViewModel(sectionType);
                    if (viewModel == null || !viewModel.isEnabled() || !(viewModel instanceof AppointmentListViewModel.FullAppointmentListViewModel)) continue;
                    ((AppointmentListViewModel.FullAppointmentListViewModel) viewModel).applyAllLists(
                            pastAppointments,
                            futureAppointments,
                            response.getWaitListEntries(),
                            newOrgInfo,
                            inProgressAppointments);
                }
                // getWaitListEntries is used without a null check, so the response must supply a
                // list. Any offers returned are marked as viewed after the sections are updated.
                if (!response.getWaitListEntries().isEmpty()) {
                    AppointmentService.markWaitListOffersAsViewed(response.getWaitListEntries());
                }
            }

            @Override
            public void onFailure(ServiceError error) {
                resetSections(pvgSections);
            }
        });
    }

    /**
     * Always wraps the current details in a new Appointment, even when the details are null.
     * setJustScheduledDetails alone does not update the banner; refreshJustScheduled must be
     * called after it.
     */
    private void refreshJustScheduledBanner() {
        JustScheduledSectionViewModel viewModel = (JustScheduledSectionViewModel) getSectionViewModel(AppointmentListSectionType.JUST_SCHEDULED_BANNER);
        if (viewModel == null || !viewModel.isEnabled()) {
            return;
        }

        Appointment appointment = new Appointment();
        appointment.setJustScheduledDetails(justScheduledDetails);

        viewModel.setAppointment(appointment);
    }

    public void setJustScheduledDetails(@Nullable JustScheduledDetails justScheduledDetails) {
        this.justScheduledDetails = justScheduledDetails;
    }

    /**
     * A full reload resets the token to -1 for the first page; otherwise the token stored from the
     * previous page is sent. The token the service returns replaces it, and a blank one means
     * there is no next page.
     */
    private void loadAppointmentsPage(final boolean allowIncremental) {
        if (allowIncremental) {
            nextPageToken = String.valueOf(-1);
        }

        AppointmentService.getPastAppointmentsPage(nextPageToken, new AppointmentService.AppointmentsPageListener() {
            @Override
            public void onSuccess(List<Appointment> result, String nextPageToken) {
                AppointmentListViewModel2.this.nextPageToken = nextPageToken;
                boolean hasNext = isNonBlank(AppointmentListViewModel2.this.nextPageToken);
                updateSections(result, null, allowIncremental, hasNext);
            }

            @Override
            public void onFailure(ServiceError error) {
                resetSections(pastSections);
            }
        });
    }

    /**
     * A full reload clears the trackers and the loaded-all flag, while a continuation sends the
     * current trackers to the service. The returned trackers replace the stored ones, and only
     * organizations without a finished tracker are passed to the sections.
     */
    private void loadIncrementalAppointments(final boolean allowIncremental) {
        if (allowIncremental) {
            incrementalLoadingTrackers.clear();
            hasLoadedAll = false;
        }

        AppointmentService.getPastAppointmentsWithTrackers(incrementalLoadingTrackers, new AppointmentService.PastAppointmentsListener() {
            @Override
            public void onSuccess(List<Appointment> pastAppointments, List<IncrementalLoadingTracker> incrementalLoadingTrackers, List<OrganizationInfo> orgsToDisplay, boolean hasLoadedAllAppointments) {
                AppointmentListViewModel2.this.incrementalLoadingTrackers.clear();
                AppointmentListViewModel2.this.incrementalLoadingTrackers.addAll(incrementalLoadingTrackers);

                boolean allTrackersComplete = areAllTrackersComplete(AppointmentListViewModel2.this.incrementalLoadingTrackers);
                List<OrganizationInfo> filteredOrgsToDisplay = filterNewOrganizations(orgsToDisplay, AppointmentListViewModel2.this.incrementalLoadingTrackers);
                // In tracker mode, the fourth argument is whether every tracker reports done, not
                // a page-token check.
                updateSections(pastAppointments, filteredOrgsToDisplay, allowIncremental, allTrackersComplete);

                // The banner shows only once per full reload. The first response that reports
                // everything loaded sets hasLoadedAll, and later responses return early until a
                // full reload clears it.
                if (hasLoadedAll || !hasLoadedAllAppointments) { return; }
                hasLoadedAll = true;
                AppointmentListViewModel2.this.shouldShowBanner.fire(true);
            }

            @Override
            public void onFailure(ServiceError error) {
                resetSections(pastSections);
            }
        });
    }

    /**
     * onCancelOptions and onOfferSelected both lead to the same offer lookup.
     */
    @Override
    public void onCancelOptions(@NonNull Appointment appointment) {
        notifyOfferSelected(appointment);
    }

    /**
     * Detail, cancel and onDetailsAction all fire appointmentSelectedEvent, which carries only the
     * appointment.
     */
    @Override
    public void onAppointmentDetail(@NonNull Appointment appointment) {
        appointmentSelectedEvent.fire(appointment);
    }

    @Override
    public void onAppointmentCancel(@NonNull Appointment appointment) {
        appointmentSelectedEvent.fire(appointment);
    }

    /**
     * The past section calls this; it loads the next portion with allowIncremental false, so
     * existing items stay.
     */
    @Override
    public void onPastAppointmentsEmpty() {
        loadAppointments(false);
    }

    @Override
    public void onOfferSelected(@NonNull Appointment appointment) {
        notifyOfferSelected(appointment);
    }

    @Override
    public void onWaitListAdded(@NonNull WaitListEntry waitListEntry) {
        waitListEntryAddedEvent.fire(waitListEntry);
    }

    @Override
    public void onWaitListRemoved(@NonNull WaitListEntry waitListEntry) {
        waitListEntryRemovedEvent.fire(waitListEntry);
    }

    @Override
    public void onRequestSelected(@NonNull AppointmentRequest appointmentRequest) {
        appointmentFilterEvent.fire(appointmentRequest);
    }


    @Override
    public void onCheckIn(@NonNull Appointment appointment) {
        appointmentCheckInEvent.fire(appointment);
    }

    /**
     * Fires appointmentRescheduledEvent; it is onReschedule below that fires
     * appointmentDetailsEvent.
     */
    @Override
    public void onDetails(@NonNull Appointment appointment) {
        appointmentRescheduledEvent.fire(appointment);
    }

    /**
     * DIRECT and REQUEST fire their own events. CALL fires only when the appointment has a
     * department or provider name; otherwise nothing happens.
     */
    @Override
    public void onCancel(@NonNull Appointment appointment, AppointmentService.AppointmentCancellationType type) {
        switch(type) {
            case DIRECT:
                appointmentCancelledEvent.fire(appointment);
                break;
            case REQUEST:
                appointmentCancelRequestEvent.fire(appointment);
                break;
            case CALL:
                if(appointment.hasDepartmentOrProviderName()) {
                    appointmentCallCancelEvent.fire(appointment);
                }
                break;
        }
    }

    @Override
    public void onVisitGuideSelected() {
        refreshBannerEvent.fire();
    }

    @Override
    public void onRefreshRequested() {
        refreshRequestedEvent.fire();
    }

    @Override
    public void onSchedule() {
        scheduleRefreshedEvent.fire();
    }

    /**
     * Checks in-progress first, so an e-visit or on-demand appointment lands there whatever its
     * date. Remaining appointments dated after the scheduling window end go to future and the rest
     * to past, so those need a non-null adjusted date.
     */
    private class AppointmentPartition {
        private List<Appointment> futureAppointments = new ArrayList<>();
        private List<Appointment> pastAppointments = new ArrayList<>();
        private List<Appointment> inProgressAppointments = new ArrayList<>();

        AppointmentPartition(List<Appointment> appointments) {
            // A null or empty input leaves all three lists empty but never null.
            if (appointments == null || appointments.size() == 0) return;
            Date schedulingWindowEnd = AppointmentService.getSchedulingWindowEnd();
            for (int i = 0; i < appointments.size(); i++) {
                Appointment appointment = appointments.get(i);
                Date appointmentDate = appointment.getAdjustedDateTime();
                if (isInProgress(appointment)) {
                    inProgressAppointments.add(appointment);
                } else if (appointmentDate.after(schedulingWindowEnd)) {
                    futureAppointments.add(appointment);
                } else {
                    pastAppointments.add(appointment);
                }
            }
        }

        List<Appointment> getFutureAppointments() {
            return futureAppointments;
        }

        List<Appointment> getInProgressAppointments() {
            return inProgressAppointments;
        }

        List<Appointment> getPastAppointments() {
            return pastAppointments;
        }

        Boolean isInProgress(Appointment appointment) {
            if (appointment.hasEVisit()) return true;
            if (appointment.isOnDemand()) return true;
            if (appointment.isInProgress()) return true;
            return false;
        }
    }

    @Override
    public void onBannerTapped() {
        refreshBannerTappedEvent.fire();
    }

    @Override
    public void onAppointmentTapped(Appointment appointment) {
        appointmentUpdatedEvent.fire(appointment);
    }

    /**
     * With component appointments, fires details for the first component that has eCheckIn enabled
     * and is not completed, and fires nothing if none qualifies. An appointment without components
     * fires for itself.
     */
    @Override
    public void onReschedule(Appointment appointment) {
        if (appointment.hasComponentAppointments()) {
            for (Appointment component : appointment.getComponentAppointments()) {
                if (AppointmentDisplayUtils.isECheckInEnabled(component) && component.getECheckInStatus() != Appointment.ECheckInStatus.Completed) {
                    appointmentDetailsEvent.fire(component);
                    return;
                }
            }
        } else {
            appointmentDetailsEvent.fire(appointment);
        }
    }

    @Override
    public void onDetailsAction(Appointment appointment) {
        appointmentSelectedEvent.fire(appointment);
    }

    /**
     * Both public entry points share respondToOffer and differ only in the accepted flag.
     */
    public void respondAccept(
            @NonNull WaitListEntry waitListEntry) {
        respondToOffer(waitListEntry, true);
    }

    public void respondDecline(
            @NonNull WaitListEntry waitListEntry) {
        respondToOffer(waitListEntry, false);
    }
}
