package com.brivitra.patientengagement.testresults.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.testresults.R;
import com.brivitra.patientengagement.testresults.TestResultsServiceFactory;
import com.brivitra.patientengagement.testresults.interfaces.TestResultsListener;
import com.brivitra.patientengagement.testresults.models.IncrementalLoadingTracker;
import com.brivitra.patientengagement.testresults.models.TestResult;
import com.brivitra.patientengagement.testresults.models.TestResultListResponse;
import com.brivitra.patientengagement.testresults.viewadapters.TestResultsAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment that provides a list of Test Results
 */
@SuppressWarnings("FieldCanBeLocal")
public class TestResultsFragment extends Fragment implements IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener, TestResultsListener, IRemoteOrganizationSupport {
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.testresults.fragments.TestResultsFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ACTIVITY_TITLE = "com.brivitra.patientengagement.testresults.fragments.TestResultsFragment.KEY_ACTIVITY_TITLE";
    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.testresults.fragments.TestResultsFragment.KEY_ENCOUNTER_CONTEXT";

    private static final String TAG_FRAGMENT_TEST_RESULTS_H2G_ERROR_ALERT = ".testresults.H2GErrorPopupFragment#TAG_FRAGMENT_TEST_RESULTS_H2G_ERROR_ALERT";
    private static final String TAG_FRAGMENT_TEST_RESULTS_H2G_ORG_ALERT = ".testresults.H2GErrorPopupFragment#TAG_FRAGMENT_TEST_RESULTS_H2G_ORG_ALERT";

    private static final String COMMUNITY_CONNECTION_UPDATE = "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE";
    private static final String COMMUNITY_REFRESH_BANNER_NEED_UPDATE = "epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE";
    private static final String SHOULD_REFRESH_H2G_DATA = "epic.mychart.android.library.utilities.SHOULD_REFRESH_H2G_DATA";
    private static final String COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY = "epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY";

    private PatientContext patientContext;
    private EncounterContext encounterContext;
    private TestResultsAdapter resultsAdapter;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private View loadingView;
    private View switcherContainer;
    private IMyChartNowComponentAPI.IMyChartNowSwitcher myChartNowSwitcher;
    private View h2gErrorBanner;
    private CommunityDataSourceRefreshView refreshBanner;

    //True when the results shown are for an encounter rather than for the whole patient
    private boolean isEncounterMode;

    //Text displayed before/ after the list of results
    private String preText;
    private String postText;

    //True if we are expecting a dxrlink to return results.
    private boolean hasCommunityUpdate;

    //Title shown for the activity
    private String activityTitle;

    //Results loaded so far
    private List<TestResult> testResults = new ArrayList<>();

    //Track the loading status of the Test Results for incremental Loading Purposes.
    private LoadStatus loadStatus = LoadStatus.NOT_LOADED;
    private List<IncrementalLoadingTracker> loadingTrackers = new ArrayList<>();
    private String continuationToken;
    private int requestCounter = 1;

    //Whether or not Happy Together is enabled for the active organization
    private boolean happyTogetherEnabled;

    //Component host this fragment is attached to, if any
    private IComponentHost componentHost;

    /**
     * Receives community connection and refresh broadcasts and updates the list or the refresh banner
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or a null action becomes "", which matches no case and does nothing.
            String action = intent != null && intent.getAction() != null ? intent.getAction() : "";
            switch (action) {
                case COMMUNITY_CONNECTION_UPDATE: {
                    reload();
                    break;
                }
                case COMMUNITY_REFRESH_BANNER_NEED_UPDATE: {
                    CommunityDataSourceRefreshView.CommunityDataRefreshInfo refreshInfo = intent.getParcelableExtra(COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY);
                    // Refresh information is shown only while a community update is expected.
                    // Broadcasts that arrive at other times are ignored.
                    if(hasCommunityUpdate){
                        refreshBanner.setRefreshInfo(refreshInfo);
                        refreshBanner.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case SHOULD_REFRESH_H2G_DATA: {
                    // The banner is reset first, so updateRefreshBanner can show it again from the
                    // current hasCommunityUpdate state.
                    refreshBanner.hideBanners();
                    updateRefreshBanner();
                    break;
                }
            }
        }
    };

    //Launches the Manage my Account Activity if it's available.
    private void launchManageAccount(IH2GManageMyAccountComponentAPI manageAccountAPI) {
        if (manageAccountAPI != null) {
            Intent intent = manageAccountAPI.createUpdateIntent(getActivePatientContext(), getContext(), IH2GManageMyAccountComponentAPI.CommunityUpdateContext.TESTRESULT);
            if (intent != null)
                startActivity(intent);
        }
    }

    //Requests results for an incremental Loading Refresh; true for new Results
    private void refreshResults(boolean isNewResults) {
        requestResults(isNewResults, false);
    }

    /**
     * Requests the Next Incremental Response
     *
     * @param isNewResults Whether Results need to be reset
     */
    private void requestResults(boolean isNewResults, boolean isFromContextSwitch) {
        final int requestId;

        // A new load clears the trackers, the token and the status before the guard below. A
        // reload therefore always sends a request, even while an older one is in flight. The older
        // response is then discarded by the request id check.
        if (isNewResults) {
            resetLoadState();

            //Ensure Empty View Is Invisible
            emptyView.setVisibility(View.GONE);

            //Hide the Community Data Refresh Banner
            if (!isFromContextSwitch) {
                hasCommunityUpdate = false;
                updateRefreshBanner();
            } else {
                if (isEncounterMode) {
                    hasCommunityUpdate = false;
                    updateRefreshBanner();
                } else {
                    updateRefreshBanner();
                }
            }
        }

        // New loads get past this guard because resetLoadState has already set NOT_LOADED. A
        // load-more call made while a request is running or after everything is loaded returns
        // here. After ERROR or PARTIALLY_DONE, loading is allowed again.
        if (loadStatus == LoadStatus.IN_PROGRESS || loadStatus == LoadStatus.DONE) {
            //The list is loading/ done loading; don't reload.
            return;
        }

        //Notify the Loading Listener that we have started loading some more data
        loadStatus = LoadStatus.IN_PROGRESS;

        //Show the Loading View if the Adapter Has No Data
        if (isListEmpty()) {
            showLoadingIndicator();
        }

        //Track the Request Id for any incremental Loading purposes
        requestId = ++requestCounter;

        if (happyTogetherEnabled) {
            //Checking if we are dealing with encounter test results.  If we are, proceed with encounter test
            //results fetching, otherwise proceed with patient test results fetching.
            if (isEncounterMode) {
                // Encounter and Happy Together patient fetches pass a copy of the current
                // trackers, so the server can continue each organization's results where it
                // stopped.
                fetchEncounterResults(encounterContext, loadingTrackers.toArray(new IncrementalLoadingTracker[loadingTrackers.size()]), new OnWebServiceCompleteListener<TestResultListResponse>() {
                    @Override
                    public void onWebServiceComplete(TestResultListResponse listResponse) {
                        handleResponse(listResponse, requestId);
                    }
                }, new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        showLoadError();
                    }
                });
            } else {
                fetchPatientResults(getActivePatientContext(), loadingTrackers.toArray(new IncrementalLoadingTracker[loadingTrackers.size()]), new OnWebServiceCompleteListener<TestResultListResponse>() {
                    @Override
                    public void onWebServiceComplete(TestResultListResponse listResponse) {
                        handleResponse(listResponse, requestId);
                    }
                }, new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        showLoadError();
                    }
                });
            }
        } else {
            if (isEncounterMode) {
                fetchEncounterResults(encounterContext, loadingTrackers.toArray(new IncrementalLoadingTracker[loadingTrackers.size()]), new OnWebServiceCompleteListener<TestResultListResponse>() {
                    @Override
                    public void onWebServiceComplete(TestResultListResponse listResponse) {
                        handleResponse(listResponse, requestId);
                    }
                }, new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        showLoadError();
                    }
                });
            } else {
                // Without Happy Together, patient results are paged with a single continuation
                // token instead of trackers.
                fetchResultsForLink(getActivePatientContext(), continuationToken, new OnWebServiceCompleteListener<TestResultListResponse>() {
                    @Override
                    public void onWebServiceComplete(TestResultListResponse listResponse) {
                        handleResponse(listResponse, requestId);
                    }
                }, new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        showLoadError();
                    }
                });
            }
        }
    }

    /**
     * Whether there are more results left to load
     *
     * @return true if there are more results to load
     */
    private boolean hasMoreResults() {

        //With no loadingTrackers we assume we have results to load
        if (loadingTrackers.size() == 0) {
            // No trackers means nothing has been loaded yet, or the server returned none. Both
            // cases are treated as "more to load".
            return true;
        }
        //With a single loading tracker, an empty loading token means we are done
        if (loadingTrackers.size() == 1) {
            // A single tracker is judged by its loading token and not by isComplete. For example,
            // a token of "" means DONE, and any other value means PARTIALLY_DONE.
            return !loadingTrackers.get(0).getNextItemId().equals("");
        }

        //Iterate Through the loading Trackers
        for (IncrementalLoadingTracker loadingTracker : loadingTrackers) {
            // With several trackers, the list counts as finished only after every tracker reports
            // complete.
            if (!loadingTracker.isDone()) {

                //Any tracker that is not complete indicates that we have more results to load.
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a new instance of the fragment for an encounter.
     *
     * @param encounterContext Encounter Context
     * @return A Newly created Fragment
     */
    public static TestResultsFragment newEncounterInstance(EncounterContext encounterContext, String activityTitle) {
        TestResultsFragment fragment = new TestResultsFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Creates a new instance of the fragment.
     *
     * @param patientContext Active patient context
     * @return A Newly created Fragment
     */
    @SuppressWarnings("unused")
    public static TestResultsFragment newPatientInstance(PatientContext patientContext, String activityTitle) {
        TestResultsFragment fragment = new TestResultsFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Clears the loaded results and loads them again
     */
    private void reload() {
        testResults = new ArrayList<>();
        updateAdapter();
        refreshResults(true);
    }

    /**
     * Update the adapter with the new description, and list of items.
     */
    private void updateAdapter() {
        recyclerView.setVisibility(View.VISIBLE);
        String finalDxrWebServiceUrl;
        // The URL comes from the encounter in encounter mode and from the patient otherwise. It
        // falls back to "" when neither is available.
        if (isEncounterMode && encounterContext.getEncounter() != null) {
            finalDxrWebServiceUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
        } else if (!isEncounterMode && ((getActivePatientContext().getPatient() != null))) {
            finalDxrWebServiceUrl = getActivePatientContext().getPatient().getWebServiceUrl(UrlType.Interconnect);
        } else {
            finalDxrWebServiceUrl = "";
        }
        if (resultsAdapter != null) {
            // The post text is shown only once loading is DONE. The loading footer is shown while
            // a request is running or more pages remain.
            resultsAdapter.setItems(preText, loadStatus != LoadStatus.DONE ? null : postText, testResults, loadStatus == LoadStatus.IN_PROGRESS || loadStatus == LoadStatus.PARTIALLY_DONE, finalDxrWebServiceUrl, isEncounterMode);
        }

    }

    /**
     * Updates the visibility/ 'gone'ness of the H2g Error Banner
     *
     * @param organizations List of Organizations that had errors
     */
    private void showH2GErrorBanner(final List<PEOrganizationInfo> organizations) {
        // Only organizations whose trackers are not yet complete are shown. If every organization
        // finished, or there are no trackers, the banner stays hidden.
        List<PEOrganizationInfo> pendingOrganizations = filterPendingOrganizations(organizations);
        if (pendingOrganizations.size() == 0) {
            return;
        }

        //Show the Error Banner
        h2gErrorBanner.setVisibility(View.VISIBLE);
        TextView h2gErrorBannerTextView = h2gErrorBanner.findViewById(R.id.wp_testresults_h2g_error_banner);
        h2gErrorBannerTextView.setText(getString(R.string.wp_test_results_h2g_error));
        //Add a onClick Listener to pass the info along to a H2GErrorPopup
        h2gErrorBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IH2GOrgPopupComponentAPI orgPopupAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappyTogetherOrgPopup, IH2GOrgPopupComponentAPI.class);
                DialogFragment fragment = orgPopupAPI.createOrgSelectionPopup(organizations, getString(R.string.wp_test_results_h2g_error_popup_title));
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    fragment.show(fm, TAG_FRAGMENT_TEST_RESULTS_H2G_ERROR_ALERT);
                }
            }
        });
        // In right-to-left layouts, the text is aligned to the end edge to follow the view's
        // gravity.
        if (getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            h2gErrorBannerTextView.setGravity(Gravity.END);
            h2gErrorBannerTextView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }
    }

    /**
     * Setup the RecycleView and bind it to an adapter
     *
     * @param theme Theme to apply to the view
     */
    private void setupRecyclerView(IPETheme theme) {

        // If the context or patient is missing, no adapter is created. updateAdapter checks for a
        // null adapter, so this case is tolerated.
        if (getContext() != null && getActivePatientContext() != null) {
            //Keep the Recycle view the same size
            recyclerView.setHasFixedSize(true);

            //Set a Linear layout manager to the recycler view
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            String dxrWebServiceUrl;

            // In encounter mode, the adapter starts with the encounter's URL. updateAdapter later
            // supplies the URL for either mode.
            if (isEncounterMode && encounterContext.getEncounter() != null) {
                dxrWebServiceUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
            } else {
                dxrWebServiceUrl = "";
            }
            // Whether the patient has the LABDETAILS security point
            boolean isHnoEnabled = getActivePatientContext().getPatient() != null
                    && getActivePatientContext().getPatient().hasSecurityPoint("LABDETAILS");

            //Bind the adapter to the recycler view
            resultsAdapter = new TestResultsAdapter(getActivePatientContext(), encounterContext, new ArrayList<>(), dxrWebServiceUrl, isHnoEnabled, activityTitle, isEncounterMode);
            recyclerView.setAdapter(resultsAdapter);

            //Add dividers between the items
            recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.HORIZONTAL));

            // set the adapter's results clicked listener to our results clicked listener
            resultsAdapter.setListener(this);

            // Apply styles to the recyclerview
            if (theme != null)
                recyclerView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    /**
     * Shows the Loading Indicator
     */
    private void showLoadingIndicator() {
        recyclerView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Updates the Title for the activity this fragment is running in
     */
    private void updateTitle() {
        // A component host shows the title as a message. Otherwise the activity title is set
        // directly.
        if (componentHost != null) {
            componentHost.showMessage(activityTitle);
        } else if (getActivity() != null) {
            getActivity().setTitle(activityTitle);
        }
    }

    /**
     * Shows or hides the refresh banner depending on whether or not there is a pending community update
     */
    private void updateRefreshBanner() {
        IH2GManageMyAccountComponentAPI manageAccountAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappyTogether, IH2GManageMyAccountComponentAPI.class);
        // The banner's click action is set up only once. Later calls just change its visibility.
        if (!refreshBanner.isInitialized()) {
            refreshBanner.setupBanner(() -> launchManageAccount(manageAccountAPI));
        }

        // A pending update either opens Manage my Account or shows the default banner. If the API
        // is missing, the banner is left unchanged.
        if (hasCommunityUpdate) {
            if (manageAccountAPI != null) {
                // Show the banner when Manage my Accounts is enabled; tapping it opens the account screen
                if (manageAccountAPI.isManageAccountEnabled()) {
                    refreshBanner.showDefaultBanner();
                    refreshBanner.setVisibility(View.VISIBLE);
                }
                // Otherwise show banner without a link
                else {
                    refreshBanner.showDefaultBanner();
                    refreshBanner.setVisibility(View.VISIBLE);
                }
            }
        } else {
            refreshBanner.setVisibility(View.GONE);
        }
    }

    //Determines the Organizations that are still pending based off of the organizations provided from the incremental Loading Tokens
    private List<PEOrganizationInfo> filterPendingOrganizations(List<PEOrganizationInfo> organizations) {
        List<PEOrganizationInfo> pendingOrganizations = new ArrayList<>();
        if (organizations == null || organizations.size() == 0) {
            return pendingOrganizations;
        }

        // Without trackers, no organization can be matched, so nothing is reported as pending.
        if (loadingTrackers.size() == 0) {
            return pendingOrganizations;
        }
        //Collect the organizations whose loading trackers are complete
        Set<String> orgsThatHaveNoMoreResults = new HashSet<>();

        for (IncrementalLoadingTracker loadingTracker : loadingTrackers) {
            if (loadingTracker.isDone()) {
                // Organizations are compared by ID, so duplicate entries for the same organization
                // are treated as one.
                orgsThatHaveNoMoreResults.add(loadingTracker.getOrganization().getOrganizationID());
            }
        }

        for (PEOrganizationInfo organization : organizations) {
            if (!orgsThatHaveNoMoreResults.contains(organization.getOrganizationID())) {
                pendingOrganizations.add(organization);
            }
        }
        return pendingOrganizations;
    }

    /**
     * Hides the  Loading Indicator and shows the main body content view
     */
    private void hideLoadingIndicator() {
        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Add the switcher fragment to this fragment.
     */
    private void attachSwitcherFragment() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.wp_testresults_parent_fragment_switcher_layout, myChartNowSwitcher.getFragment());
        transaction.commit();
    }

    /**
     * Reset the LoadStatus, continuation token and loadingTrackers for a fresh load
     */
    private void resetLoadState() {
        // Resetting to NOT_LOADED is what lets requestResults get past its guard for a fresh load.
        loadStatus = LoadStatus.NOT_LOADED;
        continuationToken = "";
        loadingTrackers = new ArrayList<>();
        h2gErrorBanner.setVisibility(View.GONE);
    }

    /**
     * If the fragment is detached, the status stays IN_PROGRESS, which blocks further load-more
     * requests until a new load resets it.
     */
    private void showLoadError() {
        //Loading failed
        if (getContext() == null)
            return;

        hideLoadingIndicator();
        loadStatus = LoadStatus.ERROR;
        ToastUtil.makeErrorToast(getContext(), Toast.LENGTH_LONG).show();
    }

    /**
     * Gets the currently active PatientContext this fragment should be using to get/ display data
     *
     * @return active patient context depending on provided bundle data.
     */
    @SuppressWarnings("ConstantConditions")
    private PatientContext getActivePatientContext() {
        // The fields are filled lazily from the arguments on first use, so this method works
        // before onCreate and again after the fragment is recreated. An encounter context also
        // acts as the patient context, and it takes priority when both are present.
        if (encounterContext == null && getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        if (patientContext == null && getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        // EncounterContext can be assigned here, so it is a PatientContext. Code that needs a
        // patient can use it directly.
        if (patientContext == null && encounterContext != null) {
            patientContext = encounterContext;
        }

        if (encounterContext != null) {
            return encounterContext;
        } else {
            return patientContext;
        }
    }

    /**
     * Fetches Results by encounter
     *
     * @param encounterContext   Encounter Context
     * @param loadingTrackers    Loading Trackers, if any
     * @param completeListener   Complete Listener
     * @param onWebServiceError Error Listener
     */
    private void fetchEncounterResults(EncounterContext encounterContext, IncrementalLoadingTracker[] loadingTrackers, final OnWebServiceCompleteListener<TestResultListResponse> completeListener, OnWebServiceErrorListener onWebServiceError) {
        String csn = null;
        String uci = null;
        IPEEncounter encounter = encounterContext.getEncounter();
        if (encounter != null) {
            csn = encounter.getIdentifier();
            uci = encounter.getUci();
        }

        final WebService webService = (WebService) TestResultsServiceFactory.getInstance().getEncounterTestResults(encounterContext, loadingTrackers, true, csn, uci, true);
        webService.addParameter("NowEncounterCSN", csn);
        webService.addParameter("NowEncounterUCI", uci);
        webService.addParameter("nextLabMaps", loadingTrackers);
        webService.addParameter("showExternal", true);
        webService.setCompleteListener(new OnWebServiceCompleteListener<TestResultListResponse>() {
            @Override
            public void onWebServiceComplete(TestResultListResponse listResponse) {
                // The unlinked community organizations from the service are attached to the
                // response before it reaches handleResponse. That is where the error banner reads
                // them.
                listResponse.setOrganizations(webService.getUnlinkedCommunityLinks());
                completeListener.onWebServiceComplete(listResponse);
            }
        }).setErrorListener(onWebServiceError).run();
    }

    /**
     * Incremental loading trackers are used for encounter results and when happy together is enabled
     *
     * @return boolean telling whether to consider organization results or not
     */
    private boolean shouldTrackOrganizations() {
        return happyTogetherEnabled || isEncounterMode;
    }

    /**
     * Fetches patient results using the loading trackers
     *
     * @param patientContext Active patient context
     * @param loadingTrackers   Loading Trackers, if any
     * @param completeListener   Complete Listener
     * @param onWebServiceError Error Listener
     */
    private void fetchPatientResults(PatientContext patientContext, IncrementalLoadingTracker[] loadingTrackers, final OnWebServiceCompleteListener<TestResultListResponse> completeListener, OnWebServiceErrorListener onWebServiceError) {
        final WebService webService = (WebService) TestResultsServiceFactory.getInstance().getTestResults(patientContext, loadingTrackers, true, true);
        webService.addParameter("nextLabMaps", loadingTrackers);
        webService.addParameter("showExternal", true);
        webService.setCompleteListener(new OnWebServiceCompleteListener<TestResultListResponse>() {
            @Override
            public void onWebServiceComplete(TestResultListResponse listResponse) {
                listResponse.setOrganizations(webService.getUnlinkedCommunityLinks());
                // Only the patient fetch sets the loading flag from getHasDxrLink. handleResponse
                // uses this flag to decide whether to show the community refresh banner.
                listResponse.setLoading(webService.getHasDxrLink());
                completeListener.onWebServiceComplete(listResponse);
            }
        }).setErrorListener(onWebServiceError).run();
    }

    /**
     * Fetches results for the specified nextLinkValue
     *
     * @param patientContext Active patient context
     * @param nextLinkValue      continuation token
     * @param completeListener   Complete Listener
     * @param onWebServiceError Error Listener
     */
    private void fetchResultsForLink(PatientContext patientContext, String nextLinkValue, final OnWebServiceCompleteListener<TestResultListResponse> completeListener, OnWebServiceErrorListener onWebServiceError) {
        IWebService<TestResultListResponse> webService = TestResultsServiceFactory.getInstance().getTestResultsByLink(patientContext).setCompleteListener(completeListener).setErrorListener(onWebServiceError);
        if (webService instanceof WebService)
            webService.setUrl(((WebService) webService).getUrl() + (StringUtils.isBlank(nextLinkValue) ? "(null)" : nextLinkValue));
        webService.run();
    }

    /**
     * Handles a successful provided listResponse
     *
     * @param listResponse response to listResponse
     * @param requestId    Current Request Id at the time
     */
    private void handleResponse(TestResultListResponse listResponse, int requestId) {
        //Ignore responses to outdated requests
        if (requestId != requestCounter || getContext() == null) {
            return;
        }

        hideLoadingIndicator();

        //Check for Incremental Loading Tokens
        if (shouldTrackOrganizations()) {
            // In tracked mode, hasMoreResults decides completion from the trackers returned by the
            // server. The continuation token is stored but not used to decide DONE.
            continuationToken  = listResponse.getNextLabLinkValue();
            // The fixed-size list from Arrays.asList replaces the trackers. It is never modified
            // in place, and resetLoadState swaps in a fresh ArrayList before the next load.
            loadingTrackers = Arrays.asList(listResponse.getIncrementalLoadingTrackers());
            // With no trackers in the response, hasMoreResults returns true, so the list stays
            // PARTIALLY_DONE rather than DONE.
            loadStatus = !hasMoreResults() ? LoadStatus.DONE : LoadStatus.PARTIALLY_DONE;
        } else {
            continuationToken  = listResponse.getNextLabLinkValue();
            loadingTrackers = new ArrayList<>();
            // In untracked mode, an empty next-link value is the only signal that no more results
            // remain. Any non-empty value leaves the list PARTIALLY_DONE, so onLoadMore will fetch
            // again.
            loadStatus = continuationToken.equals("") ? LoadStatus.DONE : LoadStatus.PARTIALLY_DONE;
        }

        List<TestResult> results = Arrays.asList(listResponse.getTestResults());

        //Check for a Community Update Request
        if (!isEncounterMode && !hasCommunityUpdate) {
            if(listResponse.isLoading()) {
                hasCommunityUpdate = true;
                updateRefreshBanner();
            }
        }

        //Append Results
        testResults.addAll(results);

        //Display the Empty view if we have no test results
        if(testResults.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            //Update the adapter
            updateAdapter();
        }

        //Show the H2G Error Banner if Applicable
        showH2GErrorBanner(listResponse.getOrganizations());
    }

    /**
     * Whether or not our Internal List is empty of any Test results
     *
     * @return True if no test results are found
     */
    private boolean isListEmpty() {
        return testResults.size() == 0;
    }


    /**
     * Called when the MyChart Now switcher changes its context.
     */
    @Override
    public void onContextSwitched(IMyChartNowComponentAPI.MyChartNowSwitcherContext switcherContext) {
        //Switch between encounter and patient results
        isEncounterMode = switcherContext == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter;
        // The list is cleared before the adapter is updated. Otherwise rows from the previous mode
        // would stay visible while the new mode loads.
        testResults = new ArrayList<>();
        updateAdapter();
        requestResults(true, true);
    }

    /**
     * Called with the test result that was clicked
     *
     * @param testResult clicked test result
     */
    @Override
    public void onResultClicked(TestResult testResult) {
        List<PEOrganizationInfo> organizations = new ArrayList<>();
        // The popup describes only the organization that produced the clicked result.
        organizations.add(testResult.getOrganization().toPEOrganizationInfo());
        DialogFragment fragment = H2GDataSourceFragment.newInstance(organizations, testResult.getName(), true);
        FragmentManager fm = getFragmentManager();
        if (fm != null)
            fragment.show(fm, TAG_FRAGMENT_TEST_RESULTS_H2G_ORG_ALERT);
    }

    /**
     * Called when we reach the bottom of the current list
     */
    @Override
    public void onLoadMore() {
        refreshResults(false);
    }

    /**
     * Called when the user clicks on selectable text
     *
     * @param text the text that was clicked
     */
    @Override
    public void onTextSelected(String text) {
        AlertUtil.AlertDialogFragment fragment = AlertUtil.newAlertDialogForOrganization(getContext(), ContextProvider.getInstance().createOrganizationContext(), null, text,true);
        fragment.setOkButton(getContext(), null);

        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fragment.show(fm, null);
        }
    }

    /**
     * Fragment Lifecycle
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Do nothing if the patient  context is null
        PatientContext patientContext = getActivePatientContext();
        // Without a patient context, the fragment skips mode, title and feature setup and does not
        // register for broadcasts.
        if (patientContext == null) {
            return;
        }

        //Check for Encounter Based Context
        isEncounterMode = patientContext instanceof EncounterContext;

        //Restore Information Passed Through Arguments
        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVITY_TITLE)) {
            activityTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
        }

        //Determine whether Happy Together is enabled for this activity
        IPEOrganization organization = patientContext.getOrganization();
        if (organization != null) {
            happyTogetherEnabled = organization.isFeatureAvailable(SupportedFeature.HAPPY_TOGETHER);
        }

        //Register broadcast receiver(s) on the local broadcast manager.
        if (getContext() != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(COMMUNITY_CONNECTION_UPDATE);
            intentFilter.addAction(COMMUNITY_REFRESH_BANNER_NEED_UPDATE);
            intentFilter.addAction(SHOULD_REFRESH_H2G_DATA);
            // The receiver is registered in onCreate and unregistered in onDestroy. Broadcasts can
            // therefore arrive while no view exists, and they then touch the view fields.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateReceiver, intentFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.wp_testresults_list_fragment, container, false);

        //Track the theme related properties on this view
        IPETheme theme = null;

        // Is the organization themed?
        if (getActivePatientContext() != null && getActivePatientContext().getOrganization() != null) {
            theme = getActivePatientContext().getOrganization().getTheme();
            contentView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        //Track all related Views
        recyclerView = contentView.findViewById(R.id.wp_testreults_recyclerview);
        recyclerView.setVisibility(View.GONE);

        //Setup the Recyclerview
        setupRecyclerView(theme);

        //Track the Empty View
        emptyView = contentView.findViewById(R.id.wp_testresults_empty_view);
        emptyView.setText(R.string.wp_test_results_no_data);
        emptyView.setVisibility(View.GONE);

        //Track the Loading view
        loadingView = contentView.findViewById(R.id.wp_testresults_loading);

        //Track the Switcher Layout
        switcherContainer = contentView.findViewById(R.id.wp_testresults_parent_fragment_switcher_layout);

        //Show Community Data Refresh Banner if needed.
        refreshBanner = contentView.findViewById(R.id.wp_h2g_refresh_banner);
        updateRefreshBanner();


        //Track the H2g components of this view
        h2gErrorBanner = contentView.findViewById(R.id.wp_testresults_h2g_error_banner_container);
        h2gErrorBanner.setVisibility(View.GONE);

        //Gather any Customized text we may need from our Organization (if any) before Results or after Results
        PatientContext activePatientContext = getActivePatientContext();
        // This assumes an active patient context. If it is null, this call throws.
        IPEOrganization org = activePatientContext.getOrganization();
        if (org != null) {
            preText = org.getCustomString(getActivity(), IPEOrganization.OrganizationCustomString.TEST_RESULTS_PRE_TEXT);
            postText = org.getCustomString(getActivity(), IPEOrganization.OrganizationCustomString.TEST_RESULTS_POST_TEXT);

            // In patient mode, the organization's title replaces any title passed in. Encounter
            // mode keeps the title from the arguments.
            if (!isEncounterMode) {
                activityTitle = org.getCustomString(getActivity(), IPEOrganization.OrganizationCustomString.TEST_RESULTS);
            }
        }

        //Apply a Default Activity Title
        if (StringUtils.isBlank(activityTitle)) {
            activityTitle = getString(R.string.wp_test_results_activity_title);
        }
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Context context = getContext();
        // Unregistering only happens if the context is still available here.
        if (context != null) {
            //Unregister broadcast receiver(s) on the local broadcast manager.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
        // Refreshing the adapter on resume reapplies the current list and status after the
        // fragment returns to the foreground.
        updateAdapter();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // When a switcher exists, onContextSwitched already starts a new load. The refreshResults
        // call below then starts another one, and only the later request's response is kept.
        if (encounterContext != null) {
            IMyChartNowComponentAPI myChartNowAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (myChartNowAPI != null) {
                myChartNowSwitcher = myChartNowAPI.getNowSwitcher(encounterContext, "WB_RESULTS");

                //If the switcher was built, add it to the fragment and configure it, otherwise leave it as is.
                if (myChartNowSwitcher != null) {
                    attachSwitcherFragment();

                    //Set the current state of the switcher to this fragment
                    onContextSwitched(myChartNowSwitcher.getSwitcherContext());
                }
            }
        } else {
            switcherContainer.setVisibility(View.GONE);
        }
        // This is the initial load. It runs after the views exist, because it touches the empty
        // view, the banners and the loading view.
        refreshResults(true);
    }

    /**
     * Load Status determines whether we are actively loading, done loading  or partially loaded.
     */
    private enum LoadStatus {
        NOT_LOADED, ERROR, IN_PROGRESS, DONE, PARTIALLY_DONE
    }

    @Override
    public boolean supportsRemoteOrganizations() {
        return true;
    }
}
