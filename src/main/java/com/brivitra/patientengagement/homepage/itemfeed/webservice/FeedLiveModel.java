/*
 * Keeps one home-page feed as LiveData, loads it through a FeedDataSource and re-sorts it for the
 * person being viewed. observeFeed registers a local broadcast receiver for
 * "FeedLiveModel.Feed_Invalidated" and returns the lazily created FeedLiveData. Each load clears
 * the feed, builds FeedRequestParams from the optional component APIs, and sends the response or
 * an error feed through setFeedSections. If an invalidation arrives while nothing observes the
 * feed, the reload is recorded in needsReload and run later from onRefreshRequested, when
 * FeedLiveData becomes active. Removing an item notifies the FeedObservers held weakly by
 * FeedLiveData and can trigger a server-side or component action.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore.ExploreMoreAuditor;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore.ExploreMoreGroup;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore.ExploreMoreItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ErrorFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.NotificationPreferencesFeedItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 *  Class for observing the feed of items for a given user.
 **/
public class FeedLiveModel extends LiveModel implements FeedLiveData.FeedRefreshListener {

    //Data source for getting feed data.
    public interface FeedDataSource {
        /**
         * In DefaultFeedDataSource the organizations listener runs before onCompleteListener, so
         * the organization comparison and the hasMoreItems reset happen before the new sections
         * are set.
         */
        void loadFeed(UserContext appEpicContext, FeedRequestParams requestParams, OnWebServiceCompleteListener<FeedResponse> onCompleteListener, OnWebServiceErrorListener onErrorListener, OrganizationsListener organizationsListener);
        void performItemAction(IPEPerson person, String urlSuffix, OnWebServiceCompleteListener<AccountLinks> onCompleteListener, OnWebServiceErrorListener onErrorListener);
    }

    /**
     *  Interface that can be applied to a Observer to listen for Items being removed from the feed.
     **/
    public interface FeedObserver<T, I> extends Observer<T> {
        /**
         * Called by removeFeedItem with the whole feed as it stands after the item was taken out,
         * and with that item; only observers added through FeedLiveData.observe are reached.
         */
        void onItemRemoved(T feed, I item);
    }

    /**
     * Set only by setHasMoreItems, and reset to false when a load reports a changed set of
     * organizations.
     */
    private boolean hasMoreItems = false;

    /**
     * Created on first need by getFeedLiveData or setFeedSections, with this model as its refresh
     * listener.
     */
    private FeedLiveData<List<FeedSection>> feedLiveData;

    /**
     * Both stay null until updatePerson runs; while either is null, sortFeedByPerson leaves the
     * section order untouched.
     */
    private List<IPEPerson> persons;
    private IPEPerson person;

    /**
     * needsReload, lastUserContext and appContext together hold a reload that the receiver
     * deferred because the feed had no active observers; loadFeed clears all three.
     */
    private boolean needsReload;
    private UserContext lastUserContext;
    private Context appContext;
    /**
     * Registered once by observeFeed and unregistered in onCleared.
     */
    private BroadcastReceiver receiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The organizations reported by the most recent load, kept for comparison on the next load.
     */
    private List<PEOrganizationInfo> organizations;
    /**
     * Plain flag that this model only stores and returns.
     */
    private boolean h2gErrorDismissed;

    /**
     * Topic ids 15, 43 and 701 are handled locally through the component API under
     * ComponentAPIKey.MyChartRef and do nothing when that API is absent; every other topic goes to
     * the data source.
     */
    private void dispatchItemAction(IPEPerson person, FeedItem feedItem, String urlSuffix, FeedDataSource dataSource) {
        switch (feedItem.getTopicId()) {
            case 15:
                IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
                if (myChartRefAPI != null) {
                    if (feedItem instanceof NotificationPreferencesFeedItem) {
                        // Only this exact suffix on a NotificationPreferencesFeedItem starts the
                        // silent login with the item's email and phone.
                        if (urlSuffix.equals("epichttp://notificationPreferences/confirmAction")) {
                            NotificationPreferencesFeedItem notifPrefFeedItem = (NotificationPreferencesFeedItem) feedItem;
                            myChartRefAPI.startSilentLogin(notifPrefFeedItem.getEmail(), notifPrefFeedItem.getPhone());
                        }
                    }
                }
                break;
            case 43:
                IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
                if (myChartRefComponentAPI != null) {
                    myChartRefComponentAPI.setSecondaryLoginEnabled(true);
                }
                break;
            case 701:
                IMyChartRefComponentAPI myChartReferenceAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
                if (myChartReferenceAPI != null) {
                    myChartReferenceAPI.resetLoginState();
                }
                break;
            default:
                // The action's result and any error are both ignored; the item is already gone
                // from the feed when this runs.
                dataSource.performItemAction(person, urlSuffix, new OnWebServiceCompleteListener<AccountLinks>() {
                    @Override
                    public void onWebServiceComplete(AccountLinks result) {
                    }
                }, new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException ex) {
                    }
                });
        }

    }

    /**
     * Collects device and component state for the feed request. Each value keeps its default
     * (false, "" or null) when its component API is not registered. For example, now-item names
     * ["A", "B"] are joined to "A,B", and an empty list gives "".
     */
    private FeedRequestParams buildRequestParams(Context context, UserContext user) {

        boolean hasPasscode = false;
        boolean hasBiometric = false;
        String installableMyChartAppName = "";
        String hamburgerText = null;
        boolean hasPendingLogin = false;
        boolean messagingRestricted = false;
        String noAccountsMessage = "";

        //If this is a MyChart environment, get the secondary login methods
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null) {
            // The returned list must be non-null, since contains is called on it directly.
            List<IMyChartRefComponentAPI.SecondaryLoginMethod> methods = myChartRefComponentAPI.getAvailableSecondaryLoginMethods(context);
            hasPasscode = methods.contains(IMyChartRefComponentAPI.SecondaryLoginMethod.PASSCODE);
            hasBiometric = methods.contains(IMyChartRefComponentAPI.SecondaryLoginMethod.BIOMETRIC);
            hamburgerText = myChartRefComponentAPI.getWelcomeText(context);
            hasPendingLogin = myChartRefComponentAPI.hasPendingLogin();
            noAccountsMessage = myChartRefComponentAPI.getLoginMessage(context);
        }
        IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if (myChartNowComponentAPI != null) {
            List<String> installableMyChartNowAppNames = myChartNowComponentAPI.getNowItemNames();
            installableMyChartAppName = TextUtils.join(",", installableMyChartNowAppNames);
        }
        // Stays "" when there is no user or organization.
        String organizationID = "";
        if (user != null && user.getOrganization() != null) {
            organizationID = user.getOrganization().getWebsiteName();
        }

        //Determine whether messaging access is restricted for the first patient
        IMessagingComponentAPI messagingComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
        // Only the first patient is checked; any access result other than ACCESS_ALLOWED marks
        // messaging as restricted.
        if (user != null && user.getPatients() != null && user.getPatients().size() > 0) {
            IPEPatient patient = user.getPatients().get(0);
            PatientContext patientContext = ContextProvider.getInstance().createPatientContext(user.getOrganization(), user.getUser(), patient);
            if (messagingComponentAPI != null && patientContext != null && messagingComponentAPI.getMessagingAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
                messagingRestricted = true;
            }
        }
        return new FeedRequestParams(context, hasPasscode, hasBiometric, installableMyChartAppName, organizationID, hamburgerText, hasPendingLogin, messagingRestricted, noAccountsMessage);
    }

    /**
     * Only a status of LOADING blocks a new load, so a load that was canceled or finished can be
     * started again.
     */
    private void loadFeed(Context context, UserContext user, FeedDataSource dataSource) {

        //Ignore if already loading
        if (_loadingStatus == LoadingStatus.LOADING) {
            return;
        }

        //Clear any pending reload request.
        needsReload = false;
        lastUserContext = null;
        appContext = null;

        _loadingStatus = LoadingStatus.LOADING;
        // Observers get an empty feed while the request is in flight.
        feedLiveData.setValue(new LinkedList<FeedSection>());
        FeedRequestParams feedRequestParams = buildRequestParams(context, user);


        dataSource.loadFeed(user, feedRequestParams,
            new OnWebServiceCompleteListener<FeedResponse>() {
                @Override
                public void onWebServiceComplete(FeedResponse result) {
                    // Once cancelLoading has set CANCELED, late results from this request are
                    // dropped so they do not replace the error feed.
                    if (_loadingStatus == LoadingStatus.CANCELED) {
                        return;
                    }
                    _loadingStatus = LoadingStatus.SUCCESS;

                    List<FeedSection> sortedAccountFeeds = result.getSections();

                    if (sortedAccountFeeds != null) {
                        // Walks backward so each removal does not shift entries still to be
                        // visited. For sections [A, null, B], index 2 keeps B, index 1 removes the
                        // null, index 0 keeps A. Null items inside each kept section are removed
                        // the same way, which needs getFeedItems to be non-null.
                        for (int index = sortedAccountFeeds.size() - 1; index >= 0; index--) {
                            if (sortedAccountFeeds.get(index) == null) {
                                sortedAccountFeeds.remove(index);
                            } else {
                                for (int i = sortedAccountFeeds.get(index).getFeedItems().size() - 1; i >= 0; i--) {
                                    if (sortedAccountFeeds.get(index).getFeedItems().get(i) == null) {
                                        sortedAccountFeeds.get(index).getFeedItems().remove(i);
                                    }
                                }
                            }
                        }
                    } else {
                        // A response without sections becomes an empty list, so setFeedSections
                        // always gets a list.
                        sortedAccountFeeds = new ArrayList<>();
                    }

                    setFeedSections(sortedAccountFeeds);
                }
            },
            new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException ex) {
                    if (_loadingStatus == LoadingStatus.CANCELED) {
                        return;
                    }
                    // A failure, including the null exception sent when the home page feature is
                    // unavailable, replaces the feed with the single error section.
                    _loadingStatus = LoadingStatus.FAILURE;
                    if (ex != null && ex.getInnerThrowable() != null) {
                        ex.getInnerThrowable().printStackTrace();
                    }
                    showErrorFeed();
                }
            },
            new OrganizationsListener() {
                @Override
                public void onOrganizationsLoaded(List<PEOrganizationInfo> organizationInfos) {
                    if (_loadingStatus == LoadingStatus.CANCELED) {
                        return;
                    }
                    // Counts as changed when either list is null, or when any new organization ID
                    // is missing from the previous list. Only additions are detected: previous {A,
                    // B} with new {A} is unchanged, while new {A, C} is changed.
                    boolean organizationsChanged=(organizationInfos==null||FeedLiveModel.this.organizations==null);
                    if(!organizationsChanged) {
                        for (PEOrganizationInfo info : organizationInfos) {
                            boolean foundItem = false;
                            for (PEOrganizationInfo prevInfo : FeedLiveModel.this.organizations) {
                                if (prevInfo.getOrganizationID().equals(info.getOrganizationID())) {
                                    foundItem=true;
                                }
                            }
                            if(!foundItem){
                                organizationsChanged=true;
                                break;
                            }
                        }
                    }
                    // A changed organization set invalidates the stored "more items" state.
                    if(organizationsChanged){
                        hasMoreItems=false;
                    }
                    // Stored whether or not it changed, so the next load compares against this
                    // list.
                    FeedLiveModel.this.organizations = organizationInfos;
                }
            }
        );

    }

    /**
     * Sorts the given List of FeedSections by the given person
     * @param person The IPEPerson currently being viewed
     * @param persons A List of the user's IPEPersons
     * @param sortedAccountFeeds The List of FeedSections to be sorted
     * @return A List of sorted FeedSections
     */
    public static List<FeedSection> sortFeedByPerson(IPEPerson person, List<IPEPerson> persons, List<FeedSection> sortedAccountFeeds){
        // With no person or no person list, the input is returned as is. Otherwise the first
        // section matching each person, by case-insensitive account ID, is moved out of the input
        // in the persons' order; leftover sections, including those with no account ID, follow,
        // and the current person's section goes first. Persons [P1, P2], sections [S(P2), S(X),
        // S(P1)] and current person P2 give [S(P1), S(P2), S(X)], then [S(P2), S(P1), S(X)]. The
        // input list is modified.
        if (person != null && persons != null) {

            List<FeedSection> accountFeeds = new ArrayList<>();


            for(IPEPerson person1 : persons){
                for(FeedSection feed : sortedAccountFeeds){
                    if(feed.getAccountId() != null && feed.getAccountId().equalsIgnoreCase(person1.getIdentifier())){
                        accountFeeds.add(feed);
                        sortedAccountFeeds.remove(feed);
                        // The break leaves the loop right after the removal, so the modified list
                        // is never iterated again.
                        break;
                    }
                }
            }

            if(sortedAccountFeeds.size() > 0){
                accountFeeds.addAll(sortedAccountFeeds);
            }

            int currentPersonIndex = -1;
            for(int i = 0; i < accountFeeds.size(); i++){
                if(accountFeeds.get(i).getAccountId() != null && accountFeeds.get(i).getAccountId().equalsIgnoreCase(person.getIdentifier())){
                    currentPersonIndex = i;
                    break;
                }
            }

            // Index 0 is already first, and -1 means no section belongs to the current person, so
            // the order is kept.
            if(currentPersonIndex > 0){
                FeedSection array = accountFeeds.get(currentPersonIndex);
                accountFeeds.remove(currentPersonIndex);
                accountFeeds.add(0, array);
            }

            sortedAccountFeeds = accountFeeds;
        }

        return sortedAccountFeeds;
    }

    /**
     * The error feed is one section with a null account ID holding one ErrorFeedItem. It goes
     * through setFeedSections, where the explore-more audit is skipped because the status is then
     * FAILURE or CANCELED.
     */
    private void showErrorFeed(){
        List<FeedItem> items = new ArrayList<>();
        ErrorFeedItem errorFeedItem = new ErrorFeedItem();
        items.add(errorFeedItem);
        FeedSection feedSection = new FeedSection(null,items);
        List<FeedSection> feedSections = new ArrayList<>();
        feedSections.add(feedSection);
        setFeedSections(feedSections);
    }

    /**
     * Callback from the {@link FeedLiveData} instance when a refresh (as a result of observation) is requested
     */
    @Override
    public void onRefreshRequested() {
        //triggers only when Live Data goes from inactive to active (start of lifecycle)
        if(needsReload) {
            // Uses the context and user saved by the receiver; does nothing unless an invalidation
            // was deferred.
            loadFeed(appContext, lastUserContext, new DefaultFeedDataSource());
        }
    }

    /**
     * Callback to indicate that the FeedLiveModel's loading is canceled
     */
    public void cancelLoading(){
        // Setting CANCELED first makes every callback of the in-flight request return early.
        _loadingStatus = LoadingStatus.CANCELED;
        showErrorFeed();
    }

    /**
     * Getter for the hasMoreItems boolean
     * @return True if there are more items after the current list
     */
    public boolean isHasMoreItems() {
        return hasMoreItems;
    }

    public List<PEOrganizationInfo> getOrganizations() {
        return organizations;
    }

    public boolean isH2GErrorDismissed() {
        return h2gErrorDismissed;
    }

    public void setH2GErrorDismissed(boolean h2gErrorDismissed) {
        this.h2gErrorDismissed = h2gErrorDismissed;
    }

    /**
     * Provider for the LiveData object that tracks this FeedLiveModel.
     * @return The feed LiveData
     */
    public LiveData<List<FeedSection>> observeFeed(Context context, UserContext user){
        //Reload the feed when it is invalidated
        if (receiver==null) {
            // Captures the user from the first observeFeed call; later calls do not replace the
            // receiver or its user.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // With an active observer the reload runs now; otherwise it is deferred until
                    // FeedLiveData becomes active again.
                    if (FeedLiveModel.this.feedLiveData != null && FeedLiveModel.this.feedLiveData.hasActiveObservers()) {
                        loadFeed(context, user, new DefaultFeedDataSource());
                    } else {
                        FeedLiveModel.this.needsReload = true;
                        lastUserContext = user;
                        appContext = context;
                    }
                }
            };
            broadcastManager=LocalBroadcastManager.getInstance(context);
            broadcastManager.registerReceiver(receiver, new IntentFilter("FeedLiveModel.Feed_Invalidated"));
        }
        // Calls after the first return the existing LiveData without starting a reload.
        return getFeedLiveData(context, user, new DefaultFeedDataSource());
    }

    public LiveData<List<FeedSection>> getFeedLiveData(Context context, UserContext user, FeedDataSource dataSource) {
        // Only the first call creates the LiveData and starts a load; the context, user and data
        // source of later calls are not used.
        if (feedLiveData == null) {
            feedLiveData = new FeedLiveData<>(FeedLiveModel.this);
            loadFeed(context, user, dataSource);
        }
        return feedLiveData;
    }

    /**
     * Getter for the Person currently being viewed
     * @return The Person currently being viewed
     */
    public IPEPerson getPerson() {
        return person;
    }

    @Override
    protected void onCleared(){
        super.onCleared();
        // Unregisters the receiver so invalidation broadcasts no longer reach a cleared model.
        if(receiver!=null && broadcastManager!=null){
            broadcastManager.unregisterReceiver(receiver);
            receiver=null;
            broadcastManager=null;
        }
    }

    /**
     * Removes the given FeedItem from the first FeedSection in the feed that contains it.
     * @param item The FeedItem to be removed
     * @param url String representation of the URL that the FeedItem needs to perform its actions on
     */
    public void removeFeedItem(FeedItem item, String url) {
        // Uses List.remove, so the item is matched by equals, and only the first section that
        // holds it is changed.
        if (item == null || feedLiveData == null || feedLiveData.getValue() == null) {
            return;
        }

        //Remove the item from the section that contains it
        for (FeedSection section : feedLiveData.getValue()) {
            if (section.getFeedItems() != null && section.getFeedItems().remove(item)) {
                //Notify observers of the removal
                for (WeakReference<FeedObserver> ref : feedLiveData.getObservers()) {
                    FeedObserver feedObserver = ref.get();
                    if (feedObserver != null) {
                        feedObserver.onItemRemoved(feedLiveData.getValue(), item);
                    }
                }

                // With a non-blank URL the action runs for the section's person, resolved against
                // a user context built from the organization's first user.
                if(!StringUtils.isBlank(url)){
                    OrganizationContext orgContext = ContextProvider.getInstance().createOrganizationContext();
                    IPEUser user=ContextProvider.getInstance().createOrganizationContext().getUsers().get(0);
                    UserContext appEpicContext = ContextProvider.getInstance().createUserContext(orgContext.getOrganization(),user);
                    IPEPerson feedPerson=section.getPersonForAccount(appEpicContext);

                    dispatchItemAction(feedPerson, item, url, new DefaultFeedDataSource());
                }

                return;
            }
        }
    }

    /**
     * Setter for the hasMoreItems boolean
     * @param hasMoreItems boolean for whether or not there are more items after the current list
     */
    public void setHasMoreItems(boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
    }

    /**
     * Sets the Feed sections that the FeedFragment should display to the user.
     * @param feedSections List of sections to display.
     */
    public void setFeedSections(List<FeedSection> feedSections) {
        // Creating the LiveData here does not start a load, unlike getFeedLiveData.
        if (feedLiveData == null) {
            feedLiveData = new FeedLiveData<>(FeedLiveModel.this);
        }
        List<FeedSection> sorted = sortFeedByPerson(person, persons, feedSections);
        feedLiveData.setValue(sorted);

        // The explore-more audit runs only after a successful load with at least one section, and
        // audits the first section's group.
        if(feedLiveData.getValue().size() > 0 && _loadingStatus == LoadingStatus.SUCCESS)
            new DefaultFeedDataSource().auditExploreMore(person, feedLiveData.getValue().get(0).getExploreMoreGroup());
    }

    /**
     * Updates the IPEPerson for sorting the feed.
     * If the feedLiveData has a value, the current feed is re-sorted for the new person.
     * @param person Person to be set
     * @param persons List of IPEPersons for the current user
     */
    public void updatePerson(IPEPerson person, List<IPEPerson> persons) {
        //Don't re-sort the feed if the person wasn't actually changed
        if (this.person != null && person != null && this.person.getIdentifier() == person.getIdentifier()) {
            return;
        }
        this.person = person;
        this.persons = persons;

        // Re-sorts the current value for the new person; with no feed loaded yet, the new person
        // only affects the next load.
        if (this.feedLiveData != null && this.feedLiveData.getValue() != null) {
            List<FeedSection> feedSections = this.feedLiveData.getValue();
            //Only re-sort if there's a current feed
            setFeedSections(feedSections);
        }
    }

    /**
     * Runs the feed, action and audit requests through FeedWebServiceProvider and
     * ExploreMoreAuditor, building any needed context from ContextProvider.
     */
    private class DefaultFeedDataSource implements FeedDataSource {
        @Override
        public void loadFeed(UserContext user, final FeedRequestParams feedRequestParams,
                             final OnWebServiceCompleteListener<FeedResponse> onCompleteListener,
                             final OnWebServiceErrorListener onErrorListener,
                             final OrganizationsListener displayOrganizationsListener) {

            // The user must be non-null here. A missing organization or home page feature reports
            // an error with a null exception and sends no request.
            if (user.getOrganization() == null || !user.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
                onErrorListener.onWebServiceError(null);
                return;
            }

            final WebService webService = (WebService) FeedWebServiceProvider.getInstance().getFeed(user, feedRequestParams);

            // The unlinked community links are read from the finished web service and passed on
            // before the feed response.
            webService.setCompleteListener(new OnWebServiceCompleteListener<FeedResponse>() {
                @Override
                public void onWebServiceComplete(FeedResponse feedResponse) {
                    List<PEOrganizationInfo> organizationInfos = webService.getUnlinkedCommunityLinks();
                    displayOrganizationsListener.onOrganizationsLoaded(organizationInfos);

                    onCompleteListener.onWebServiceComplete(feedResponse);
                }
            }).setErrorListener(onErrorListener).run();
        }

        /**
         * Builds a patient context when the person is an IPEPatient, and otherwise uses the user
         * context of the organization's first user; nothing is sent when the home page feature is
         * unavailable.
         */
        @Override
        public void performItemAction(IPEPerson person, String urlSuffix,
                                      final OnWebServiceCompleteListener<AccountLinks> onCompleteListener,
                                      final OnWebServiceErrorListener onErrorListener) {

            OrganizationContext orgContext = ContextProvider.getInstance().createOrganizationContext();
            IPEUser user=ContextProvider.getInstance().createOrganizationContext().getUsers().get(0);
            UserContext appEpicContext = ContextProvider.getInstance().createUserContext(orgContext.getOrganization(),user);

            if (appEpicContext.getOrganization() == null || !appEpicContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
                return;
            }

            UserContext userContext;

            if(person instanceof IPEPatient){
                userContext = ContextProvider.getInstance().createPatientContext(
                        appEpicContext.getOrganization(), appEpicContext.getUser(), (IPEPatient)person);
            } else {
                userContext = appEpicContext;
            }

            String url = urlSuffix.startsWith("epichttp://") ? urlSuffix.substring("epichttp://".length()) : "";
            WebService webService = (WebService) FeedWebServiceProvider.getInstance().getActionItem(userContext, url);
            webService.setCompleteListener(onCompleteListener).setErrorListener(onErrorListener).run();
        }
        /**
         * Audits the encrypted ids of the explore-more items that are not blank. An IPEUser is
         * audited as a user; any other person is cast to IPEPatient and audited with a patient
         * context. The audit is skipped without a person, a group, an organization with users, or
         * the EXPLORE_MORE_AUDITING feature.
         */
        public void auditExploreMore(IPEPerson person, ExploreMoreGroup exploreMoreGroup) {

            if(person == null || exploreMoreGroup == null) {
                return;
            }

            OrganizationContext orgContext = ContextProvider.getInstance().createOrganizationContext();
            if(orgContext == null || orgContext.getOrganization() == null || orgContext.getUsers() == null || orgContext.getUsers().size() <= 0){
                return;
            }

            UserContext userContext = ContextProvider.getInstance().createUserContext(orgContext.getOrganization(),
                    ContextProvider.getInstance().createOrganizationContext().getUsers().get(0));
            if(userContext == null || userContext.getOrganization() == null || !userContext.getOrganization().isFeatureAvailable(SupportedFeature.EXPLORE_MORE_AUDITING)){
                return;
            }

            ArrayList<String> cct_ids = new ArrayList<>();
            for(ExploreMoreItem item : exploreMoreGroup.getItems()) {
                if(!StringUtils.isBlank(item.getEncryptedCctId())) {
                    cct_ids.add(item.getEncryptedCctId());
                }
            }

            ExploreMoreAuditData exploreMoreAuditData = new ExploreMoreAuditData(cct_ids);
            if(person instanceof IPEUser) {
                ExploreMoreAuditor.getInstance().auditUser(userContext, exploreMoreAuditData).run();
            }
            else {
                IPEPatient IPEPatient = (IPEPatient) person;
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(ContextProvider.getInstance().createOrganizationContext().getOrganization(), userContext.getUser(), IPEPatient);
                ExploreMoreAuditor.getInstance().auditPatient(patientContext, exploreMoreAuditData).run();
            }
        }
    }

    /**
     * Gets the organizations reported with a feed response; FeedLiveModel uses them to decide
     * whether hasMoreItems must be reset.
     */
    public interface OrganizationsListener{
        void onOrganizationsLoaded(List<PEOrganizationInfo> organizationInfos);
    }

}
