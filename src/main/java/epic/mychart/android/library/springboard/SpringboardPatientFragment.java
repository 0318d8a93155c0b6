/*
 * Builds one patient's springboard page from child fragments (MyChart Now, goals, care team,
 * activities and campaigns) stacked in a scrolling layout. Loading starts from onResume or
 * setUserVisibleHint once the page is both resumed and visible. If the patient has a Now context
 * ID, activity names are fetched through the MyChart Now component API first; populateSections
 * then asks SpringboardDataCache for goals, care team and campaigns, or adds only the activities
 * section at once. Results come back through listeners that hold the page weakly, and addFragments
 * adds every section in one transaction. Each child is cached in a field and found again by a tag
 * ending in the patient index.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.campaigns.CampaignCard;
import epic.mychart.android.library.campaigns.CampaignListFragment;
import epic.mychart.android.library.campaigns.CampaignsService;
import epic.mychart.android.library.clinical.ClinicalInfoService;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;

public class SpringboardPatientFragment extends MyChartFragment implements CampaignListFragment.OnAllCampaignsDismissedListener {

    /**
     * Argument key for the patient, set by newInstance and read in onCreate.
     */
    private static final String PATIENT_KEY = ".springboard.WPPatientFragment#_patient";

    /**
     * Its patient index is added to the end of every child tag, and its Now context ID decides
     * whether the MyChart Now paths run.
     */
    private PatientAccess patient;
    /**
     * The spinner container. It and linearLayout are switched as a pair by showLoadingIndicator
     * and hideLoadingIndicator.
     */
    private View loadingContainer;
    private CareTeamFragment careTeamFragment;
    private GoalsFragment goalsFragment;
    private PatientActivitiesFragment activitiesFragment;
    private CampaignListFragment campaignsFragment;
    private Fragment myChartNowFragment;
    private ScrollView scrollView;
    /**
     * Holds the section containers. loadContent does nothing while this is null, that is, before
     * onCreateView.
     */
    private LinearLayout linearLayout;
    private ViewGroup rootView;

    public static SpringboardPatientFragment newInstance(PatientAccess patient) {
        SpringboardPatientFragment fragment = new SpringboardPatientFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(PATIENT_KEY, patient);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAllCampaignsDismissed() {
        // Called by the campaign list once every card is dismissed; the list is removed with an
        // asynchronous commit.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(campaignsFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // newInstance always sets the arguments, so they are read without a null check.
        this.patient = args.getParcelable(PATIENT_KEY);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.wp_spr_patient_fragment, container, false);

        linearLayout = rootView.findViewById(R.id.wp_fragment_pt_linearlayout);
        loadingContainer = rootView.findViewById(R.id.Loading_Container);

        scrollView = rootView.findViewById(R.id.wp_fragment_pt_scrollview);
        // Each scroll change marks the campaigns as viewed, through reloadCampaigns.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                reloadCampaigns();
            }
        });

        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        if (currentTheme != null) {
            rootView.setBackgroundColor(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // The content layout starts out visible; the spinner appears only once loading begins.
        hideLoadingIndicator();
        attachRootViewDelayed(container);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when the scroll view scrolls, marks all campaigns viewed
     */
    private void reloadCampaigns() {
        // Does nothing before the campaign list exists or while it isn't added.
        if (campaignsFragment != null && campaignsFragment.isAdded()) {
            campaignsFragment.markCampaignsViewed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Together with setUserVisibleHint, this loads content when the page is both resumed and
        // visible, whichever happens last. Each such event starts a full reload.
        if (getUserVisibleHint()) {
            loadContent();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            loadContent();
        }
    }

    /**
     * Shows the non-production warning banner if the view has one.
     */
    public void showNonPrdWarning() {
        // Returns early before the view exists; the banner also stays hidden when the layout has
        // no banner view.
        if (getView() == null) {
            return;
        }

        View warningView = getView().findViewById(R.id.wp_spr_non_prd_warning);
        if (warningView != null) {
            warningView.setVisibility(View.VISIBLE);

            IPETheme currentTheme = ContextProvider.getCurrentTheme();
            if (currentTheme != null) {
                warningView.setBackgroundColor(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEGATIVE_BACKGROUND_COLOR));
            }
        }
    }

    public void showLoadedContent(List<Goal> goals, List<Provider> careTeamProviders, List<CampaignCard> campaignCards, List<OrganizationInfo> careOrganizations, final List<String> myChartNowActivities, boolean isCommunityManagedAndShortFormat) {
        // Called with the cached data. It hides the spinner and passes a new child transaction to
        // addFragments, which commits it.
        hideLoadingIndicator();
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        addFragments(goals, careTeamProviders, campaignCards, careOrganizations,
                fragmentManager, ft, linearLayout, myChartNowActivities, isCommunityManagedAndShortFormat);
    }

    // region DataLoading
    private void loadContent() {
        if (linearLayout != null) {
            // A blank Now context ID skips the MyChart Now fetch and goes straight to the section
            // data with no activity names.
            if (!StringUtils.isBlank(patient.getNowContextId())) {
                loadMyChartNowContent(linearLayout);
            } else {
                populateSections(linearLayout, null);
            }
        }
    }

    private void loadMyChartNowContent(final LinearLayout linearLayout) {
        IMyChartNowComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        // If the MyChart Now component isn't registered, loading carries on as if there were no
        // activity names.
        if (api == null) {
            populateSections(linearLayout, null);
        } else {
            showLoadingIndicator();

            ActivitiesListener listener = new ActivitiesListener(this);

            // The listener reports back through myChartNowActivitiesLoaded or
            // myChartNowActivitiesError, and both paths end in populateSections.
            api.loadActivities(ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), patient), listener);
        }
    }

    private static class ActivitiesListener implements IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded {
        /**
         * The weak reference stops a pending request from keeping a detached page in memory.
         */
        private final WeakReference<SpringboardPatientFragment> fragmentRef;

        ActivitiesListener(SpringboardPatientFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void myChartNowActivitiesError(int resourceIdOfErrorMessage) {
            SpringboardPatientFragment fragment = fragmentRef.get();
            // Results are dropped once the page is no longer added or its state is saved, because
            // child transactions can't be committed after the state is saved.
            if (fragment != null && fragment.isAdded() && !fragment.isStateSaved()) {
                showActivitiesError(fragment, resourceIdOfErrorMessage);
            }
        }

        @Override
        public void myChartNowActivitiesLoaded(List<String> activities) {
            SpringboardPatientFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded() && !fragment.isStateSaved()) {
                showActivitiesLoaded(fragment, activities);
            }
        }
    }

    /**
     * Same weak-reference pattern as ActivitiesListener. Results that arrive after the page is
     * detached or its state is saved are dropped.
     */
    private static class GoalsLoadCallback implements SpringboardDataCache.DataReadyCallback {
        private final WeakReference<SpringboardPatientFragment> fragmentRef;
        /**
         * Carries the activity names fetched earlier on to showLoadedContent, together with the
         * cached data.
         */
        private final List<String> myChartNowActivityNames;

        GoalsLoadCallback(SpringboardPatientFragment fragment, List<String> myChartNowActivityNames){
            fragmentRef = new WeakReference<>(fragment);
            this.myChartNowActivityNames = myChartNowActivityNames;
        }

        @Override
        public void onDataReady(@Nullable List<Goal> goals, @Nullable List<Provider> careTeamProviders,
                                @Nullable List<CampaignCard> campaignCards, @Nullable List<OrganizationInfo> careTeamOrganizations, boolean isCommunityManagedAndShortFormat) {
            SpringboardPatientFragment fragment = fragmentRef.get();
            // Any of the lists may be null; addFragments skips the sections whose lists are null.
            if (fragment != null && fragment.isAdded() && !fragment.isStateSaved()){
                fragment.showLoadedContent(goals, careTeamProviders, campaignCards, careTeamOrganizations, myChartNowActivityNames, isCommunityManagedAndShortFormat);
            }
        }
    }

    private static void showActivitiesError(SpringboardPatientFragment fragment, int activitiesError) {
        fragment.showErrorAndReload(activitiesError);
    }
    /**
     * On error a toast is shown if a context is available, and the sections still load, only
     * without activity names.
     */
    private void showErrorAndReload(int resourceIdOfErrorMessage) {
        Context context = getContext();
        if (context != null) {
            ToastUtil.makeText(context, resourceIdOfErrorMessage, Toast.LENGTH_SHORT).show();
        }
        populateSections(linearLayout, null);
    }

    private static void showActivitiesLoaded(SpringboardPatientFragment fragment, List<String> activities) {
        fragment.loadActivities(activities);
    }
    private void loadActivities(List<String> activities) {
        populateSections(linearLayout, activities);
    }

    private void populateSections(LinearLayout linearLayout, final List<String> myChartNowActivityNames) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // With neither clinical info nor campaigns available, only the activities section is added
        // and committed at once. Otherwise the spinner stays until GoalsLoadCallback delivers the
        // data.
        if (ClinicalInfoService.isClinicalInfoAvailable() || CampaignsService.isCampaignsAvailable()) {
            // spinner to indicate the springboard data is loading
            showLoadingIndicator();
            SpringboardDataCache.loadData(patient.getPatientIndex(), myChartNowActivityNames, new GoalsLoadCallback(this, myChartNowActivityNames));
        } else {
            hideLoadingIndicator();
            addActivitiesFragment(linearLayout, fragmentManager, ft, myChartNowActivityNames);
            ft.commit();
        }
    }

    private void addFragments(List<Goal> goals, List<Provider> careTeamProviders, List<CampaignCard> campaignCards,
                              List<OrganizationInfo> organizations, FragmentManager fragmentManager,
                              FragmentTransaction fragmentTransaction, LinearLayout linearLayout,
                              List<String> myChartNowActivityNames, boolean isCommunityManagedAndShortFormat) {
        FragmentTransaction ft = fragmentTransaction;
        FragmentManager fm = fragmentManager;
        // The non-production banner is shown whenever the session store flags it.
        if (SessionStore.isShowNonProductionWarning()) {
            showNonPrdWarning();
        }

        // Only show if MyChart Now has a context ID
        if (!StringUtil.isBlank(patient.getNowContextId())) {
            addMyChartNowFragment(fm, ft);
        }

        // Goals and care team are added only when both lists are non-null; if either is null, both
        // sections are skipped.
        if (goals != null && careTeamProviders != null) {
            addGoalsFragment(goals, linearLayout, fm, ft);
            addCareTeamFragment(careTeamProviders, organizations, linearLayout, fm, ft, isCommunityManagedAndShortFormat);
        }

        // The activities section is always added, with or without activity names.
        addActivitiesFragment(linearLayout, fm, ft, myChartNowActivityNames);

        if (campaignCards != null) {
            addCampaignsFragment(campaignCards, linearLayout, fm, ft, isCommunityManagedAndShortFormat);
        }

        // An empty transaction is skipped. commitNow runs this one at once, and
        // executePendingTransactions then runs any other pending child transactions, such as an
        // earlier campaign removal.
        if (!ft.isEmpty()) {
            ft.commitNow();
            fm.executePendingTransactions();
        }
    }

    /*
     * Adds the root view to the container after a short delay if it isn't already attached to it.
     */
    private void attachRootViewDelayed(final ViewGroup container) {
        // Captures the current root view so the delayed task works with the view that existed when
        // it was posted.
        final View root = rootView;
        // After 100 ms the root is added to the container, but only if the container is not null
        // and the root is not already one of its children.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (container != null && container.indexOfChild(root) < 0) {
                    container.addView(root);
                }
            }
        }, 100);
    }

    private void hideLoadingIndicator() {
        // Both views must already have been found in onCreateView; before that these fields are
        // null.
        linearLayout.setVisibility(View.VISIBLE);
        loadingContainer.setVisibility(View.GONE);
    }

    private void showLoadingIndicator() {
        linearLayout.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);
    }

    private void addCareTeamFragment(Collection<Provider> careTeamProviders, List<OrganizationInfo> organizations, LinearLayout linearLayout,
                                     FragmentManager fm, FragmentTransaction ft, boolean isCommunityManagedAndShortFormat){
        // Care Team
        if (careTeamFragment == null) {
            // When the field is empty, for example on a new instance after the child fragments
            // were restored, the existing instance is found by its tag.
            careTeamFragment = (CareTeamFragment) fm.findFragmentByTag(".springboard.WPPatientFragment#_careTeamFragment" + patient.getPatientIndex());
        }

        int providerCount = careTeamProviders.size();
        if (providerCount > 0) {
            // In short format, an existing care team fragment is replaced by a new one built from
            // the new providers and organizations. Otherwise an existing instance is reused and
            // added only if it isn't added yet.
            if (careTeamFragment != null && isCommunityManagedAndShortFormat) {
                // replace the existing care team fragment with one that shows short format (community managed behavior)
                careTeamFragment = CareTeamFragment.newInstance(careTeamProviders, organizations);
                ft.replace(R.id.wp_fragment_pt_careteam, careTeamFragment, ".springboard.WPPatientFragment#_careTeamFragment" + patient.getPatientIndex());
            } else {
                if (careTeamFragment == null) {
                    careTeamFragment = CareTeamFragment.newInstance(careTeamProviders, organizations);
                }

                if (!careTeamFragment.isAdded()) {
                    ft.add(R.id.wp_fragment_pt_careteam, careTeamFragment, ".springboard.WPPatientFragment#_careTeamFragment" + patient.getPatientIndex());
                }
            }
        } else {
            // With no providers, an existing care team section is removed.
            if (careTeamFragment != null) {
                ft.remove(careTeamFragment);
            }
        }
    }
    // endregion DataLoading

    private void addGoalsFragment(Collection<Goal> goals, LinearLayout linearLayout, FragmentManager fm, FragmentTransaction ft) {
        // Goals
        if (goals.size() > 0) {
            // An existing instance, from the field or from the tag lookup, keeps the goals it was
            // created with; the new list is used only for a new instance. With no goals, nothing
            // is added or removed.
            if (goalsFragment == null) {
                goalsFragment = (GoalsFragment) fm.findFragmentByTag(".springboard.WPPatientFragment#_goalsFragment" + patient.getPatientIndex());
            }

            if (goalsFragment == null) {
                goalsFragment = GoalsFragment.newInstance(goals);
            }
            if (!goalsFragment.isAdded()) {
                ft.add(R.id.wp_fragment_pt_goals, goalsFragment, ".springboard.WPPatientFragment#_goalsFragment" + patient.getPatientIndex());
            }
        }
    }

    private void addCampaignsFragment(List<CampaignCard> entities, LinearLayout linearLayout, FragmentManager fm, FragmentTransaction ft, boolean isCommunityManagedAndShortFormat) {
        // Campaigns
        if (entities.isEmpty()) {
            // An empty card list leaves any existing campaign list as it is.
            return;
        }

        String campaignsFragmentTag = ".springboard.WPPatientFragment#_campaignsFragment" + patient.getPatientIndex();

        if (campaignsFragment == null) {
            campaignsFragment = (CampaignListFragment) fm.findFragmentByTag(campaignsFragmentTag);
            if (campaignsFragment != null) {
                // The listener is set again on a found instance so that dismissing all cards still
                // reaches this page.
                campaignsFragment.setListener(this);
            }
        }

        // The short format flag always builds a new campaign list. If the old one is still added,
        // it is removed in the same transaction.
        if (campaignsFragment == null || isCommunityManagedAndShortFormat) {
            if (campaignsFragment != null && campaignsFragment.isAdded()) {
                ft.remove(campaignsFragment);
            }
            campaignsFragment = CampaignListFragment.newInstance(patient, entities);
            campaignsFragment.setListener(this);
        }

        // A new list, or a found one that isn't added, goes into the campaigns container.
        if (!campaignsFragment.isAdded()) {
            ft.add(R.id.wp_fragment_pt_campaigns, campaignsFragment, campaignsFragmentTag);
        }
    }

    private void addActivitiesFragment(LinearLayout linearLayout, FragmentManager fm,
                                       FragmentTransaction ft, List<String> myChartNowActivityNames) {
        // Activities
        if (activitiesFragment == null) {
            activitiesFragment = (PatientActivitiesFragment) fm.findFragmentByTag(".springboard.WPPatientFragment#_activitiesFragment" + patient.getPatientIndex());
        }

        if (activitiesFragment == null) {
            // Activity names reach only a new instance; a reused one keeps the names it was
            // created with.
            activitiesFragment = PatientActivitiesFragment.newInstance(patient, myChartNowActivityNames);
        }

        if (!activitiesFragment.isAdded()) {
            ft.add(R.id.wp_fragment_pt_activities, activitiesFragment, ".springboard.WPPatientFragment#_activitiesFragment" + patient.getPatientIndex());
        }
    }

    private void addMyChartNowFragment(FragmentManager fm, FragmentTransaction ft) {
        // MyChart Now
        if (myChartNowFragment == null) {
            myChartNowFragment = fm.findFragmentByTag(".springboard.WPPatientFragment#_myChartNowFragment" + patient.getPatientIndex());
        }

        if (myChartNowFragment == null) {
            // The Now fragment comes from the component API for this patient's context. If the
            // component isn't registered, nothing is added.
            IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (myChartNowComponentAPI != null) {
                myChartNowFragment = myChartNowComponentAPI.getNowDetailFragment(ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), patient));
            }
        }

        if (myChartNowFragment != null && !myChartNowFragment.isAdded()) {
            ft.add(R.id.wp_fragment_mychart_now, myChartNowFragment, ".springboard.WPPatientFragment#_myChartNowFragment" + patient.getPatientIndex());
        }
    }
}
