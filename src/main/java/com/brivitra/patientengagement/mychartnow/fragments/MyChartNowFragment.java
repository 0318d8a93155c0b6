package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.NowContextID;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;
import com.brivitra.patientengagement.mychartnow.utilities.WebSessionRouter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class hosts the other My Chart Now fragments. This fragment is only responsibility for downloading the nowInfo from the component API
 * and passing the appropriate data to the hosted fragments.
 */
public class MyChartNowFragment extends Fragment implements IComponentHost {

    private static final String KEY_PATIENT_CONTEXT = "MyChartNowFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_IS_ANIMATED = "MyChartNowFragment.KEY_IS_ANIMATED";

    private static final String SAVEDINSTANCESTATE_KEY_IS_SHOWING_WELCOME_MESSAGE = ".mychartnow.fragments.MyChartNowFragment._isShowingWelcomeMessage";

    private static final int ACTIVITY_REQUEST_CODE_ENCOUNTER_WELCOME = 1;

    private FragmentTransaction savedTransaction;

    private MyChartNowHeaderFragment headerFragment;
    private boolean isShowingWelcomeMessage;

    private View loadingView;

    private NowInfo nowInfo;

    /**
     * Creates an instance of this fragment.
     * @param patientContext the patient context for this fragment to operate within.
     * @return an instance of this fragment.
     */
    public static Fragment getInstance(PatientContext patientContext) {
        Fragment fragment = new MyChartNowFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    //region Helper methods
    /**
     * Create an instance of the header fragment, attach it to the dashboard, and store it in headerFragment property.
     * @param transaction the transaction to perform on
     */
    private void addHeaderFragment(FragmentTransaction transaction) {
        MyChartNowHeaderFragment fragment = (MyChartNowHeaderFragment) MyChartNowHeaderFragment.getInstance(getPatientContext());
        // The header is placed with the same transaction the caller commits, and the reference is
        // kept so showContent can bind data to it later.
        transaction.replace(R.id.header_fragment_holder, fragment);
        headerFragment = fragment;
    }

    /**
     * Creates an instance of the activity fragment and attach it to the dashboard.
     * @param transaction the transaction to perform on
     * @param patientContext the patient context for this session.
     * @param encounterContext the current encounter for the patient
     * @param activityFeatures an ArrayList of features to display in a list
     */
    private void addActivityFragment(FragmentTransaction transaction, PatientContext patientContext, EncounterContext encounterContext, ArrayList<Feature> activityFeatures) {
        CharSequence activityTitle = null;

        // Without an encounter context id the activity fragment gets a null title.
        if (nowInfo != null && nowInfo.getEncounter() != null && nowInfo.getEncounter().getContextID() != null) {
            activityTitle = nowInfo.getEncounter().getContextID().getActivityHeader(getContext(), patientContext);
        }
        Fragment fragment = MyChartNowActivityFragment.newInstance(patientContext, encounterContext, activityFeatures, activityTitle);
        transaction.replace(R.id.activity_fragment_holder, fragment);
    }

    /**
     * Creates an instance of MyChartNowWidgetFragment and adds it to the activity
     * @param transaction the transaction to use to add the fragment
     * @param patientContext the patient context for this session.
     * @param encounterContext the current encounter for the patient
     * @param feature the feature to display in this widget
     */
    private void addWidgetFragment(FragmentTransaction transaction, PatientContext patientContext, EncounterContext encounterContext, Feature feature) {
        Fragment fragment = MyChartNowWidgetFragment.newInstance(patientContext, encounterContext, feature);
        if (fragment != null) {
            // Widgets are added to a shared container, not replaced, so several can be shown at
            // once; a null fragment from newInstance is skipped.
            transaction.add(R.id.widget_fragments, fragment);
        }
    }

    /**
     * Retrieve the ComponentAPI from the component library, or create a new one if it is not available.
     * @return the ComponentAPI from the component library.
     */
    private MyChartNowComponentAPI getComponentAPI() {
        MyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, MyChartNowComponentAPI.class);
        // A fresh API is returned when the provider has none registered, so in that case state
        // such as the onboarding video id is not shared with other callers.
        return (myChartNowComponentAPI == null) ? new MyChartNowComponentAPI() : myChartNowComponentAPI;
    }

    /**
     * Hide loading views and show error
     * @param error the error that occurred
     */
    private void showError(WebServiceFailedException error) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // The toast is shown only when no host exists or the host did not handle the error, and an activity is attached.
        if ((getComponentHost() == null || !getComponentHost().handleServiceError(error)) && getActivity() != null) {
            Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If this fragment should animate when transitioning between encounters
     * @return boolean indicating if animation is enabled or not
     */
    private boolean isAnimated() {
        // Arguments from getInstance never set this key, so animation is off unless it is added
        // elsewhere.
        return getArguments() != null && getArguments().containsKey(KEY_IS_ANIMATED) && getArguments().getBoolean(KEY_IS_ANIMATED);
    }

    /**
     * Stores a reference to the parameter.
     * @param transaction the transaction to save
     */
    private void saveTransaction(FragmentTransaction transaction) {
        savedTransaction = transaction;
    }

    /**
     * Dismiss the welcome message anytime we show the content for that welcome message
     */
    private void dismissWelcomeMessage() {
        if (getContext() != null && this.nowInfo != null && this.nowInfo.getEncounter() != null && this.nowInfo.getEncounter().getContextID() != null) {
            NowContextID contextID = this.nowInfo.getEncounter().getContextID();
            SharedPreferences myChartNowPreferences = getContext().getSharedPreferences("MyChartNow", 0);
            SharedPreferences.Editor editor = myChartNowPreferences.edit();
            // The dismissal key joins the context id's unique identifier and the encounter
            // identifier, so dismissing the message for one encounter leaves it showing for any
            // other encounter or context. This key must stay identical to the one read in
            // shouldShowWelcomeMessage.
            editor.putBoolean("com.brivitra.patientengagement.mychartnow.welcomeMessageDismissed_" + contextID.uniqueIdentifier() + "_" + this.nowInfo.getEncounter().getIdentifier(), true);
            editor.apply();
        }
    }

    /**
     * Checks to see if the given contextID should show the welcome message or not
     * @param contextID the contextID to check against
     * @return true if the associated welcome message with the contextID has not been dismissed
     */
    private boolean shouldShowWelcomeMessage(NowContextID contextID) {
        // nowInfo's encounter supplies half of the preference key, so without it no dismissal can
        // be looked up.
        if (getContext() == null || contextID == null || this.nowInfo == null || this.nowInfo.getEncounter() == null) {
            // default to showing welcome message if these required values are missing since we can't reliably save
            // that the welcome message was dismissed so the default should be to always show the welcome message when possible
            return true;
        }
        SharedPreferences myChartNowPreferences = getContext().getSharedPreferences("MyChartNow", 0);
        // A missing key reads as false, so a message never dismissed is shown.
        return !myChartNowPreferences.getBoolean("com.brivitra.patientengagement.mychartnow.welcomeMessageDismissed_" + contextID.uniqueIdentifier() + "_" + this.nowInfo.getEncounter().getIdentifier(), false);
    }
    //endregion

    //region Overrides
    @Override
    public boolean handleServiceError(WebServiceFailedException e) {
        return (getComponentHost() != null && getComponentHost().handleServiceError(e));
    }

    @Override
    public void setLoading(boolean loading) {
        // No op
    }

    @Override
    public void showMessage(String message) {
        // No op
    }

    @Override
    public boolean handleError(WebServiceFailedException error) {
        return getComponentHost() != null && getComponentHost().handleError(error);
    }

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType navigationType, Pair<View, String>... sharedElements) {
        if (getComponentHost() != null) {
            getComponentHost().navigateWithTransitions(fragment, navigationType, sharedElements);
        }
    }

    @Override
    public void setTitle(int resourceId) {
        IComponentHost host = getComponentHost();
        if (host != null) {
            host.setTitle(resourceId);
        }
    }

    @Override
    public void setComponentTitle(String title) {
        IComponentHost host = getComponentHost();
        if (host != null) {
            host.setComponentTitle(title);
        }
    }

    @Override
    public void dismissComponent(int fragmentId) {
        Fragment fragment = this.getChildFragmentManager().findFragmentById(fragmentId);
        if (fragment != null && fragment.isAdded()) {
            // Only a fragment that is currently added is removed; an unknown id does nothing.
            this.getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        if (getComponentHost() != null) {
            getComponentHost().navigateTo(fragment, navigationType);
        }
    }

    /**
     * Retrieves the patient context for this fragment
     * @return the patient context
     */
    PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    /**
     * Discards the transaction stored at {@link #savedTransaction}.
     */
    protected void discardSavedTransaction() {
        if (savedTransaction != null) {
            // The transaction is dropped even if commitAllowingStateLoss() is not reached, so a discarded transaction is
            // never reused.
            savedTransaction.commitAllowingStateLoss();
        }
        savedTransaction = null;
    }

    /**
     * Convenience method that attempts to get the host as a fragment first, an activity second, or returns
     * null if neither case is true.
     * @return the host of this fragment or null if no such host.
     */
    IComponentHost getComponentHost() {
        // A parent fragment host wins over the activity, so nested use forwards errors and
        // navigation to the enclosing fragment.
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost)getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost)getContext();
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_REQUEST_CODE_ENCOUNTER_WELCOME) {
            // result codes 1 and 2 both mark the welcome message as dismissed
            if (resultCode == 1 || resultCode == 2) {
                dismissWelcomeMessage();
            }
            // The flag is cleared for any result, including cancel, so the message may show again
            // on the next content refresh unless it was dismissed.
            isShowingWelcomeMessage = false;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //endregion

    //region Lifecycle methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        addHeaderFragment(transaction);

        // The header is committed in onCreate, before the view exists, so headerFragment is set
        // before any content arrives.
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_mychart_now_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(SAVEDINSTANCESTATE_KEY_IS_SHOWING_WELCOME_MESSAGE, isShowingWelcomeMessage);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The flag is restored before the fetch starts, so a popup still open across
            // recreation is not launched twice.
            isShowingWelcomeMessage = savedInstanceState.getBoolean(SAVEDINSTANCESTATE_KEY_IS_SHOWING_WELCOME_MESSAGE);
        }

        final PatientContext patientContext = getPatientContext();

        if (patientContext != null && patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
            view.setBackgroundColor(patientContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        loadingView = view.findViewById(R.id.mychart_now_loading_view);
        // The loading view is shown until showContent or showError hides it.
        loadingView.setVisibility(View.VISIBLE);

        final MyChartNowComponentAPI componentApi = getComponentAPI();
        componentApi.fetchNowInfo(patientContext,
                new OnWebServiceCompleteListener<NowInfo>() {
                    @Override
                    public void onWebServiceComplete(final NowInfo nowInfo) {
                        // The response can arrive after the fragment is detached; with no activity
                        // there is nothing to show and ViewModelProviders.of would have no owner.
                        if (getActivity() == null) {
                            return;
                        }
                        // When the organization lacks how-to videos, content shows at once;
                        // otherwise it waits for the onboarding video id so the id is stored on
                        // the component API before the content is built. getPatientContext() and
                        // its organization are assumed non-null here, unlike in showContent.
                        if (!getPatientContext().getOrganization().isFeatureAvailable(SupportedFeature.HOW_TO_VIDEOS)) {
                            showContent(nowInfo);
                        } else {
                            LiveData<VideoResponse> videoResponseLiveData = ViewModelProviders.of(getActivity()).get(VideoResponseViewModel.class).getVideoResponse(getPatientContext(), "OnboardingVideoBedsideMobile");
                            Observer<VideoResponse> observer = new Observer<VideoResponse>() {
                                @Override
                                public void onChanged(VideoResponse videoResponse) {
                                    // The fetched id is stored only when the API has none, so an
                                    // earlier id is never overwritten; content is shown even when
                                    // the response is null or blank.
                                    if (videoResponse != null && !StringUtils.isBlank(videoResponse.getVideoId())
                                            && StringUtils.isBlank(componentApi.getOnboardingVideoId())) {
                                        componentApi.setOnboardingVideoId(videoResponse.getVideoId());
                                    }
                                    showContent(nowInfo);
                                }
                            };
                            // A video id already held by the component API skips the observer
                            // entirely, so the video request is only observed once per API
                            // instance that has no id yet.
                            if (!StringUtils.isBlank(componentApi.getOnboardingVideoId())) {
                                showContent(nowInfo);
                            } else {
                                // Observing with the view lifecycle owner drops the observer when
                                // the view is destroyed. onChanged can fire again on later
                                // updates, and each call rebuilds the content.
                                videoResponseLiveData.observe(getViewLifecycleOwner(), observer);
                            }
                        }
                    }
                },
                new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException error) {
                        showError(error);
                    }
        });
        // Auto refresh is switched on right after the first fetch is started, whatever its result.
        componentApi.setAutoRefresh(true);
    }
    //endregion

    /**
     * Get the header fragment
     *
     * @return the header fragment
     */
    protected MyChartNowHeaderFragment getHeaderFragment() {
        return headerFragment;
    }

    /**
     * Showing the content of the now fragment for the given encounters
     * @param nowInfo to display
     */
    void showContent(final NowInfo nowInfo) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        PatientContext patientContext = getPatientContext();
        if (patientContext == null) {
            return;
        }
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        NowEncounter nowEncounter = nowInfo.getEncounter();

        ContextProvider contextProvider = ContextProvider.getInstance();
        // The provider is given this single encounter before the bedside context is built from it;
        // a null bedside context stops content from showing, but the loading view is already
        // hidden.
        contextProvider.setEncounters(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), Collections.singletonList(nowEncounter));
        BedsideContext bedsideContext = contextProvider.createBedsideContext(patientContext.getOrganization(),
                patientContext.getUser(), patientContext.getPatient(), nowEncounter);
        if (bedsideContext == null) {
            return;
        }

        IApplicationComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (componentAPI == null) {
            return;
        }
        UserContext userContext = componentAPI.getUserContext();
        if (userContext == null) {
            return;
        }
        // The web session is opened only when a context is available; the rest of the content is
        // still built without it.
        if (getContext() != null && getContext().getApplicationContext() != null) {
            WebSessionRouter.openSession(getContext(), userContext, patientContext, bedsideContext);
        }

        // nowInfo is stored only after every early return has passed, so addActivityFragment and
        // the welcome checks below read the new value, while a failed attempt leaves the previous
        // one in place.
        this.nowInfo = nowInfo;

        ArrayList<Feature> activityFeatures = new ArrayList<>();
        ArrayList<Feature> widgetFeatures = new ArrayList<>();
        ArrayList<Feature> buttonFeatures = new ArrayList<>();

        // Each feature goes to exactly one list: widgets first, then button-plus features for the
        // header, and everything else to the activity list.
        for (Feature feature : nowEncounter.getFeatures()) {
            if (feature.getActivity().isWidget()) {
                widgetFeatures.add(feature);

            } else if (feature.getActivity().isButtonPlus()) {
                buttonFeatures.add(feature);

            } else {
                activityFeatures.add(feature);
            }
        }

        if (headerFragment != null) {
            headerFragment.bindNowInfo(nowInfo, buttonFeatures);
        }

        // Refresh the widgets
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Every existing widget fragment is removed in the same transaction that adds the new
        // ones, so refreshed content never stacks widgets on top of old ones.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof MyChartNowWidgetFragment) {
                transaction.remove(fragment);
            }
        }

        for (Feature feature : widgetFeatures) {
            // Widgets whose feature type has no security for this encounter are left out.
            if (feature.getActivity().hasSecurityForEncounter(bedsideContext)) {
                addWidgetFragment(transaction, patientContext, bedsideContext, feature);
            }
        }

        addActivityFragment(transaction, patientContext, bedsideContext, activityFeatures);

        // With animation enabled the transaction is held rather than committed, and the caller
        // decides when to commit or discard it.
        if (isAnimated()) {
            saveTransaction(transaction);
        } else {
            transaction.commitAllowingStateLoss();
        }

        maybeShowWelcomeMessage();
    }

    /**
     * Show the welcome message if it has not been dismissed, we have a nowInfo and the message is not already being shown
     */
    private void maybeShowWelcomeMessage() {
        // The flag keeps a second popup from opening while one is up; it is saved across
        // recreation and cleared only in onActivityResult for the welcome request code.
        if (!isShowingWelcomeMessage && nowInfo != null && shouldShowWelcomeMessage(nowInfo.getContextID())) {
            isShowingWelcomeMessage = true;
            MyChartNowWelcomeFragment.launchWelcomePopup(this, getPatientContext(), this.nowInfo, ACTIVITY_REQUEST_CODE_ENCOUNTER_WELCOME);
        }
    }
}
