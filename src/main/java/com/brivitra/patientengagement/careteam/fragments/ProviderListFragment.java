/*
 * Shows a patient's care team as a list of providers, loaded through an activity-scoped
 * CareTeamViewModel either for the whole patient or for one encounter, and lets the user filter
 * inactive or hidden providers and change the sort order. Data flows from bindProviderList, which
 * picks the LiveData source, into onChanged, which pushes the list into the adapter and then
 * re-renders the empty view, the options menu, the inline filter controls and the error banner.
 * Filter and sort handlers change the shared CareTeamProviderList in place and then call onChanged
 * themselves. The layout decides which filter UI is used: a menu container gets checkboxes and a
 * spinner, and without one the same choices appear in an options-menu submenu. A switcher child
 * fragment can flip between encounter and patient mode, which rebuilds the adapter, the title and
 * the data binding.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.CareTeamProviderList;
import com.brivitra.patientengagement.careteam.models.CareTeamViewModel;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider2018;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.careteam.models.IListableProvider;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.careteam.viewadapters.CareTeamAdapter;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI.IMyChartNowSwitcher;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI.MyChartNowSwitcherContext;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.H2GErrorBannerView;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment which displays the patient's list of providers.
 */
public class ProviderListFragment extends Fragment implements Observer<CareTeamProviderList>, CareTeamViewModel.CareTeamFailureCallback
        , IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener, View.OnClickListener, H2GErrorBannerView.IH2GErrorBannerListener, AdapterView.OnItemSelectedListener
        , OutpatientProviderDetailFragment.DetailListener, IRemoteOrganizationSupport {

    /**
     * Argument keys written by newInstance and read back in onCreate. onCreate reads them only
     * when all three are present, so a bundle missing any one leaves the patient context null, the
     * mode patient-wide and the title null.
     */
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_IS_ENCOUNTER_SPECIFIC = "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment.KEY_IS_ENCOUNTER_SPECIFIC";
    private static final String KEY_ACTIVITY_TITLE = "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment.KEY_ACTIVITY_TITLE";

    /**
     * Toggled by bindProviderList, onChanged and onFailure. It becomes visible when a load fails
     * or the list has no providers.
     */
    private View emptyListView;
    private View loadingView;

    private PatientContext patientContext;
    /**
     * Source of the current provider list. bindProviderList replaces it on every bind and detaches
     * this fragment from the old one first, and every filter and sort handler reads and changes
     * its current value in place.
     */
    private LiveData<CareTeamProviderList> providerLiveData;
    /**
     * Created in onCreateView and recreated in onContextSwitched. It stays null when onCreateView
     * returns early without a patient context, and onChanged then skips the item update.
     */
    private CareTeamAdapter adapter;
    private CareTeamViewModel viewModel;
    private RecyclerView recyclerView;
    private View switcherContainerView;
    /**
     * Null when the layout has no inline filter container; onCreateOptionsMenu uses that to choose
     * between the inline controls and the options submenu.
     */
    private View menuContainerView;

    private PETutorialUIModel tutorialModel;
    /**
     * Starts from the arguments and flips in onContextSwitched. It picks the data source in
     * bindProviderList and the title in updateTitle, and when it is true the error banner is
     * hidden.
     */
    private boolean encounterSpecific;
    private String activityTitle;
    private H2GErrorBannerView errorBanner;
    /**
     * Resolved once in onCreate, which throws if none is found.
     */
    private IComponentHost componentHost;

    /**
     * These four are looked up inside menuContainerView and stay null when the container or the
     * views are missing; each method that uses them checks for null first.
     */
    private CheckBox inactiveMembersCheckBox;
    private CheckBox hiddenProvidersCheckBox;
    private AppCompatSpinner sortSpinner;
    private TextView sortSpinnerLabel;

    /**
     * Create a new instance of this fragment for a given patient
     */
    public static ProviderListFragment newInstance(PatientContext patientContext, boolean isEncounterSpecific, String activityTitle) {
        // The inputs go into the arguments bundle so they are restored when the framework
        // recreates the fragment.
        ProviderListFragment fragment = new ProviderListFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putBoolean(KEY_IS_ENCOUNTER_SPECIFIC, isEncounterSpecific);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Find the component host among the parent fragment and the context
     */
    private IComponentHost findComponentHost(){
        // The parent fragment is checked before the context, so a hosting fragment wins over a
        // hosting activity when both implement the interface; null when neither does.
        if (this.getParentFragment() instanceof IComponentHost){
            return (IComponentHost)this.getParentFragment();
        }
        if (this.getContext() instanceof IComponentHost){
            return (IComponentHost)this.getContext();
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT) && getArguments().containsKey(KEY_IS_ENCOUNTER_SPECIFIC) && getArguments().containsKey(KEY_ACTIVITY_TITLE)) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            encounterSpecific = getArguments().getBoolean(KEY_IS_ENCOUNTER_SPECIFIC);
            activityTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
        }

        // With no host the fragment throws during creation, before any view is built.
        IComponentHost componentHost = findComponentHost();
        if(componentHost == null){
            throw new IllegalStateException("ProviderListFragment requires a component host");
        }
        this.componentHost = componentHost;

        // Required for the framework to call onCreateOptionsMenu and onOptionsItemSelected on this
        // fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_careteam_providerlist_fragment, container, false);
        loadingView = rootView.findViewById(R.id.wp_careteam_providerlist_loadingview);
        emptyListView = rootView.findViewById(R.id.wp_careteam_providerlist_emptylist_textview);
        errorBanner = rootView.findViewById(R.id.wp_careteam_h2g_banner);
        switcherContainerView = rootView.findViewById(R.id.wp_careteam_providerlist_switchercontainerview);
        menuContainerView = rootView.findViewById(R.id.wp_careteam_providerlist_menucontainerview);
        // On a first creation providerLiveData is still null, so this call only captures the four
        // filter views and returns; having them early lets bindProviderList dim them before any
        // data arrives.
        bindFilterControls();

        errorBanner.setBannerText(getResources().getString(R.string.wp_careteam_retrieval_error_banner_text));
        errorBanner.setVisibility(View.GONE);
        errorBanner.setListener(this);

        // Without a patient context or a context, no recycler or adapter is set up, but the
        // tutorial model is still loaded so onResume and onPause have something to pass to the
        // controller.
        if(patientContext == null || getContext() == null){
            tutorialModel = PETutorialController.loadFromResource(getContext(), R.raw.care_team_tutorial, patientContext);
            return rootView;
        }

        recyclerView = rootView.findViewById(R.id.wp_careteam_providerlist_recyclerview);
        // Tells RecyclerView that adapter changes do not change its own size, so it need not
        // re-measure itself on each update.
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // The fragment itself is handed to the adapter; onClick treats any clicked view other than
        // the two checkboxes as a provider item view.
        adapter = new CareTeamAdapter(patientContext, this, layoutManager, getContext());
        recyclerView.setAdapter(adapter);

        // The column count is adjusted only when the layout supplies a GridLayoutManager; any
        // other manager keeps its own arrangement.
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int newWidth = right - left;
                    int oldWidth = oldRight - oldLeft;
                    // Layout callbacks also fire for height-only changes and plain re-layouts;
                    // comparing widths skips the item inflation and measurement below when the
                    // width is the same.
                    if (newWidth == oldWidth) {
                        return;
                    }
                    // Fit as many provider items per row as the new width allows
                    View itemView = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.wp_careteam_providerlist_item, recyclerView, false);
                    // Measuring with UNSPECIFIED specs gives the item's natural width, free of any
                    // limit from the parent.
                    itemView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int realItemWidth = itemView.getMeasuredWidth();
                    float margins = ProviderListFragment.this.getResources().getDimension(R.dimen.wp_general_margin) * 2;
                    // Two general margins come off the total width, and each column takes the item
                    // width plus two general margins and two half margins. With a width of 1080,
                    // margins of 16 and 8 and an item 300 wide: (1080 - 32) / (300 + 32 + 16) =
                    // 3.01, truncated to 3 columns. Math.max keeps one column when the width is
                    // below one item.
                    int spanCount = Math.max(1, (int) (((double) newWidth - margins) / ((double) realItemWidth + ProviderListFragment.this.getResources().getDimension(R.dimen.wp_general_margin) * 2 + ProviderListFragment.this.getResources().getDimension(R.dimen.wp_general_margin_half) * 2)));
                    // Only a changed count updates the grid and rebinds all items.
                    if (spanCount != gridLayoutManager.getSpanCount()) {
                        gridLayoutManager.setSpanCount(spanCount);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        // The organization's branded background colour goes on both the root and the recycler;
        // without an organization the layout's own backgrounds remain.
        if(patientContext.getOrganization() != null){
            int backgroundColor = patientContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR);
            rootView.setBackgroundColor(backgroundColor);
            recyclerView.setBackgroundColor(backgroundColor);
        }

        tutorialModel = PETutorialController.loadFromResource(getContext(), R.raw.care_team_tutorial, patientContext);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // The switcher is loaded first because it may flip encounterSpecific through
        // onContextSwitched, which binds for the new mode. bindProviderList detaches the previous
        // observer, so the second bind here does not leave two observers.
        loadSwitcherFragment();
        bindProviderList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with PETutorialController.show in onResume, so the tutorial is dismissed whenever
        // the fragment pauses.
        PETutorialController.dismiss(tutorialModel);

        if(getContext() != null) {
            // A local broadcast with a fixed action goes out on every pause while the fragment is
            // attached; this fragment registers no receiver for it.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("epic.mychart.android.library.utilities.CARE_TEAM_WIDGET_NEED_RELOADED"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so the host title matches encounterSpecific each time the fragment
        // returns to the foreground.
        updateTitle();

        this.setHasOptionsMenu(true);

        PETutorialController.show(tutorialModel, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(menuContainerView != null){
            // The layout shows the filter controls itself, so no filter menu is needed
            return;
        }

        // The filter item is inflated only when the menu does not already hold it, so repeated
        // menu creation never adds a second filter item.
        MenuItem filterMenuItem = menu.findItem(R.id.wp_careteam_providerlist_filter_menu);
        if(filterMenuItem == null){
            inflater.inflate(R.menu.wp_careteam_providerlist_filter_menu, menu);
            filterMenuItem = menu.findItem(R.id.wp_careteam_providerlist_filter_menu);
        }
        // onChanged invalidates the options menu, so this submenu is rebuilt from the current list
        // whenever the data or a filter changes.
        populateFilterMenu(filterMenuItem);

        IPETheme theme = ContextProvider.getCurrentTheme();
        UiUtil.tintMenuIcons(getContext(), menu, theme);

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void populateFilterMenu(MenuItem filterMenuItem){
        if(filterMenuItem == null){
            return;
        }
        // Disabled first so the item stays greyed out while there is no data; the last line of
        // this method enables it only when at least one section is shown.
        filterMenuItem.setEnabled(false);

        if(providerLiveData == null){
            return;
        }

        CareTeamProviderList list = providerLiveData.getValue();
        if(list == null){
            return;
        }

        boolean hiddenOrInactiveSectionShown = false;
        boolean sortSectionShown = false;

        if(providerLiveData == null){
            return;
        }
        SubMenu menu = filterMenuItem.getSubMenu();

        MenuItem showInactiveItem = menu.findItem(R.id.wp_careteam_providerlist_filter_menu_showinactive_item);
        // Show-inactive is checked from isFilterEnabled and show-hidden from isIncludeOutpatient;
        // onOptionsItemSelected writes back through the same pair of setters.
        if(list.hasInactiveProviders()){
            showInactiveItem.setVisible(true);
            showInactiveItem.setChecked(list.isFilterEnabled());
            hiddenOrInactiveSectionShown = true;
        } else {
            showInactiveItem.setVisible(false);
        }

        MenuItem showHiddenItem = menu.findItem(R.id.wp_careteam_providerlist_filter_menu_showhidden_item);
        if(list.hasHiddenProviders()){
            showHiddenItem.setVisible(true);
            showHiddenItem.setChecked(list.isIncludeOutpatient());
            hiddenOrInactiveSectionShown = true;
        } else {
            showHiddenItem.setVisible(false);
        }

        ArrayList<CareTeamProviderList.ProviderSortOption> sortOptions = null;
        if(getContext() != null){
            sortOptions = list.loadSortOptions(getContext());
        }

        MenuItem sortByMenuItem = menu.findItem(R.id.wp_careteam_providerlist_filter_menu_sortby_item);
        SpannableString sortByMenuItemTitle = new SpannableString(sortByMenuItem.getTitle().toString());
        // The sort-by heading is tinted with the subtle text colour over its whole title, so it
        // reads as a label above the selectable sort options.
        sortByMenuItemTitle.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.wp_SubtleTextColor)), 0, sortByMenuItemTitle.length(), 0);
        sortByMenuItem.setTitle(sortByMenuItemTitle);

        // The sort group is cleared before the options are added again, because this method runs
        // on every menu invalidation and would otherwise pile up duplicate entries.
        menu.removeGroup(R.id.wp_careteam_providerlist_filter_menu_sortby_group);
        if(sortOptions != null && !sortOptions.isEmpty()) {
            sortSectionShown = true;
            sortByMenuItem.setVisible(true);

            // Read before the unavailable option is dropped; the current sort is matched by id, so
            // only the option with the same id gets checked.
            CareTeamProviderList.ProviderSortOption currentSort = list.getSortOption();
            // Most-recently-visited is left out when unavailable; any option after it in the list
            // is still added to the menu.
            removeUnavailableSortOption(list, sortOptions);
            for (CareTeamProviderList.ProviderSortOption option : sortOptions) {
                MenuItem item = menu.add(R.id.wp_careteam_providerlist_filter_menu_sortby_group, option.getId(), 0, option.getLabel());
                if(option.getId() == currentSort.getId()){
                    item.setChecked(true);
                }
            }
            // An exclusive checkable group makes the sort entries behave as radio items, with one
            // checked at a time.
            menu.setGroupCheckable(R.id.wp_careteam_providerlist_filter_menu_sortby_group, true, true);
        } else {
            sortByMenuItem.setVisible(false);
        }

        // Enabled when either section has content; a list with neither inactive nor hidden
        // providers and no sort options leaves the filter item disabled.
        filterMenuItem.setEnabled(hiddenOrInactiveSectionShown || sortSectionShown);
    }

    private void bindFilterControls(){
        if(menuContainerView == null || getContext() == null){
            return;
        }

        sortSpinner = menuContainerView.findViewById(R.id.wp_careteam_filter_spinner);
        sortSpinnerLabel = menuContainerView.findViewById(R.id.wp_careteam_filter_spinner_label);
        inactiveMembersCheckBox = menuContainerView.findViewById(R.id.wp_careteam_inactive_members_checkbox);
        hiddenProvidersCheckBox = menuContainerView.findViewById(R.id.wp_careteam_hidden_providers_checkbox);

        // If any of the four controls is missing, the inline binding stops here and none of them
        // is updated.
        if (sortSpinner == null || sortSpinnerLabel == null || inactiveMembersCheckBox == null || hiddenProvidersCheckBox == null) {
            return;
        }

        if(providerLiveData == null){
            return;
        }

        CareTeamProviderList list = providerLiveData.getValue();
        if(list == null){
            return;
        }

        boolean optionsVisible = false;
        if(list.hasInactiveProviders()){
            // Guarded because this method runs on every onChanged; the listener is attached once,
            // and onClick routes the click by view id.
            if(!inactiveMembersCheckBox.hasOnClickListeners()){
                inactiveMembersCheckBox.setOnClickListener(this);
            }
            // The checked state is reloaded from the list on each bind, so the box reflects the
            // list after every filter change or refresh.
            inactiveMembersCheckBox.setChecked(list.isFilterEnabled());
            inactiveMembersCheckBox.setVisibility(View.VISIBLE);
            inactiveMembersCheckBox.setEnabled(true);
            inactiveMembersCheckBox.setAlpha(1.0f);
            // Only right-to-left layouts force the text direction; otherwise the checkbox keeps
            // its default direction.
            if (getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)) {
                inactiveMembersCheckBox.setTextDirection(View.TEXT_DIRECTION_RTL);
            }

            optionsVisible = true;
        } else {
            // INVISIBLE rather than GONE, so the checkbox keeps its space in the layout.
            inactiveMembersCheckBox.setVisibility(View.INVISIBLE);
        }

        if(list.hasHiddenProviders()){
            if (!hiddenProvidersCheckBox.hasOnClickListeners()) {
                hiddenProvidersCheckBox.setOnClickListener(this);
            }
            hiddenProvidersCheckBox.setChecked(list.isIncludeOutpatient());
            hiddenProvidersCheckBox.setVisibility(View.VISIBLE);
            hiddenProvidersCheckBox.setEnabled(true);
            hiddenProvidersCheckBox.setAlpha(1.0f);
            if (getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)) {
                hiddenProvidersCheckBox.setTextDirection(View.TEXT_DIRECTION_RTL);
            }

            optionsVisible = true;
        } else {
            hiddenProvidersCheckBox.setVisibility(View.INVISIBLE);
        }

        ArrayList<CareTeamProviderList.ProviderSortOption> sortOptions = list.loadSortOptions(getContext());
        if(!sortOptions.isEmpty()) {
            // Spinner entries come from getSortOptionNames while position lookups use
            // loadSortOptions, so both must list the options in the same order for positions to
            // line up.
            ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.wp_careteam_spinner_item, list.getSortOptionNames(getContext()));
            adapter.setDropDownViewResource(R.layout.wp_careteam_spinner_dropdown_item);

            CareTeamProviderList.ProviderSortOption currentSort = list.getSortOption();
            // The unavailable option is dropped from both the option list and the adapter (by
            // label), keeping spinner positions in step. Example: with [A, most recently visited,
            // B] and no recent-visit sorting possible, both become [A, B], so B sits at position
            // 1.
            CareTeamProviderList.ProviderSortOption removedOption = removeUnavailableSortOption(list, sortOptions);
            if (removedOption != null) {
                adapter.remove(removedOption.getLabel());
            }

            // The adapter and listener are attached only on the first bind; later binds keep that
            // adapter and refresh only the selection and visibility.
            if(sortSpinner.getOnItemSelectedListener() == null){
                sortSpinner.setAdapter(adapter);
                sortSpinner.setOnItemSelectedListener(this);
            }

            // Selects the index whose id matches the current sort; onItemSelected ignores a
            // selection equal to the current sort, so this does not start another onChanged.
            for (int i = 0; i < sortOptions.size(); i++){
                if(sortOptions.get(i).getId() == currentSort.getId()){
                    sortSpinner.setSelection(i);
                }
            }

            sortSpinner.setVisibility(View.VISIBLE);
            sortSpinner.setEnabled(true);
            sortSpinner.setAlpha(1.0f);
            sortSpinnerLabel.setAlpha(1.0f);
            menuContainerView.findViewById(R.id.wp_careteam_filter_spinner_label).setVisibility(View.VISIBLE);

            optionsVisible = true;
        } else {
            sortSpinner.setVisibility(View.GONE);
            menuContainerView.findViewById(R.id.wp_careteam_filter_spinner_label).setVisibility(View.GONE);
        }

        // The whole container is hidden when neither checkbox nor the sort control applies.
        if(!optionsVisible) {
            menuContainerView.setVisibility(View.GONE);
        } else {
            menuContainerView.setVisibility(View.VISIBLE);
        }

        // Descriptions are rebuilt after each bind so they follow the new checked states and
        // selection.
        updateFilterAccessibility();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // With no data, every item is reported as handled, including items this fragment does not
        // own.
        if(providerLiveData == null){
            return true;
        }

        CareTeamProviderList list = providerLiveData.getValue();
        if(list == null || getContext() == null){
            return true;
        }

        if(item.getItemId() == R.id.wp_careteam_providerlist_filter_menu_showinactive_item){
            // Android menu items do not toggle their own checked state, so the flip happens here
            // before the comparison with the list.
            item.setChecked(!item.isChecked());
            // The list is changed, announced and re-rendered only when the new state differs from
            // what it already holds.
            if(list.isFilterEnabled() != item.isChecked()){
                list.setFilterEnabled(item.isChecked());
                if (getView() != null) {
                    String announcement = getString(R.string.wp_care_team_sorting_filter_inactive_changed_accessibility, getString(item.isChecked() ? R.string.wp_care_team_checkbox_checked_accessibility : R.string.wp_care_team_checkbox_not_checked_accessibility));
                    getView().announceForAccessibility(announcement);
                }
                // The list was changed in place, which LiveData does not report to observers, so
                // onChanged is called directly to refresh adapter, menu and controls.
                onChanged(list);
            }
            return true;
        }

        if(item.getItemId() == R.id.wp_careteam_providerlist_filter_menu_showhidden_item){
            item.setChecked(!item.isChecked());
            if(list.isIncludeOutpatient() != item.isChecked()){
                list.setIncludeOutpatient(item.isChecked());
                if (getView() != null) {
                    String announcement = getString(R.string.wp_care_team_sorting_filter_hidden_changed_accessibility, getString(item.isChecked() ? R.string.wp_care_team_checkbox_checked_accessibility : R.string.wp_care_team_checkbox_not_checked_accessibility));
                    getView().announceForAccessibility(announcement);
                }
                onChanged(list);
            }
            return true;
        }

        // The full option list is searched, so an item id matches even for an option that the menu
        // leaves out.
        ArrayList<CareTeamProviderList.ProviderSortOption> sortOptions = list.loadSortOptions(getContext());
        for (CareTeamProviderList.ProviderSortOption option : sortOptions){
            if(item.getItemId() == option.getId()){
                item.setChecked(true);
                if(list.getSortOption().getId() != option.getId()){
                    list.setSortOption(option);
                    if (getView() != null) {
                        // The chosen label is announced only when the sort actually changes.
                        String announcement = getString(R.string.wp_care_team_sorting_sort_by_change_confirmation_accessibility, option.getLabel());
                        getView().announceForAccessibility(announcement);
                    }

                    onChanged(list);
                }
                return true;
            }
        }


        // Items that match no filter or sort id fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void loadSwitcherFragment() {
        // Only encounter contexts get a switcher; for a plain patient context the container is
        // hidden.
        if(!(patientContext instanceof EncounterContext)){
            switcherContainerView.setVisibility(View.GONE);
            return;
        }

        EncounterContext encounterContext = (EncounterContext) patientContext;
        // The switcher comes from the component registry; when that API or its switcher is
        // unavailable, the container is hidden and the fragment keeps the mode from its arguments.
        final IMyChartNowComponentAPI myChartNowAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if (myChartNowAPI == null) {
            switcherContainerView.setVisibility(View.GONE);
            return;
        }


        IMyChartNowSwitcher switcher = myChartNowAPI.getNowSwitcher(encounterContext, "WB_CARETEAM");
        if (switcher == null) {
            switcherContainerView.setVisibility(View.GONE);
            return;
        }

        final MyChartNowSwitcherContext currContext = switcher.getSwitcherContext();
        final boolean isEncounterSpecific = currContext == MyChartNowSwitcherContext.Encounter;
        // When the switcher's current mode differs from the argument, the fragment adopts it
        // through onContextSwitched, which rebinds the list for that mode.
        if (isEncounterSpecific != this.encounterSpecific) {
            onContextSwitched(switcher.getSwitcherContext());
        }

        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        // replace swaps in the switcher's fragment rather than stacking a second one when this
        // runs again for a new view.
        trans.replace(R.id.wp_careteam_providerlist_switchercontainerview, switcher.getFragment());
        trans.commit();
    }

    private void bindProviderList() {
        // Needs an activity for the activity-scoped view model and a patient context to query;
        // without them nothing is loaded.
        if(getActivity() == null || getContext() == null || patientContext == null){
            return;
        }

        if(emptyListView != null) {
            emptyListView.setVisibility(View.GONE);
        }
        if(loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        // Until the new list arrives the sort controls are dimmed and disabled and the checkboxes
        // hidden; bindFilterControls restores them from the data.
        if(menuContainerView != null) {
            if(sortSpinner != null && sortSpinnerLabel != null) {
                sortSpinner.setEnabled(false);
                sortSpinner.setAlpha(0.5f);
                sortSpinnerLabel.setAlpha(0.5f);
            }
            if(inactiveMembersCheckBox != null){
                inactiveMembersCheckBox.setVisibility(View.INVISIBLE);
            }
            if(hiddenProvidersCheckBox != null){
                hiddenProvidersCheckBox.setVisibility(View.INVISIBLE);
            }
        }

        // Scoped to the activity, so the view model and the lists it caches are shared with other
        // fragments of that activity and outlive this fragment's view.
        viewModel = ViewModelProviders.of(getActivity()).get(CareTeamViewModel.class);
        if(providerLiveData != null){
            // Detaching first keeps a single observer when the list is rebound, for example after
            // a context switch.
            providerLiveData.removeObserver(this);
        }
        // The encounter list is used only when both the mode flag and the context type allow it;
        // otherwise the patient-wide list is loaded. The fragment is passed as the failure
        // callback, so load errors reach onFailure.
        if(encounterSpecific && patientContext instanceof EncounterContext){
            providerLiveData = viewModel.getEncounterCareTeam(getContext(), (EncounterContext)patientContext, this);
        } else {
            providerLiveData = viewModel.getPatientCareTeam(getContext(), patientContext, this);
        }

        // A value already cached in the view model is rendered at once instead of waiting for the
        // observer.
        CareTeamProviderList list = providerLiveData.getValue();
        if(list != null){
            onChanged(list);
        }
        // Observing with the view lifecycle owner removes the observer when the view is destroyed.
        providerLiveData.observe(getViewLifecycleOwner(), this);
    }

    private void updateTitle() {
        String title;
        // Encounter mode uses the title from the arguments; patient mode uses the fixed care-team
        // title.
        if(encounterSpecific){
            title = activityTitle;
        } else {
            title = getString(R.string.wp_care_team_activity_title);
        }
        // The host receives the title when present; otherwise the activity title is set.
        if(componentHost != null){
            componentHost.setComponentTitle(title);
        } else if(getActivity() != null){
            getActivity().setTitle(title);
        }
    }

    @Override
    public void onContextSwitched(MyChartNowSwitcherContext context) {
        final boolean isEncounterSpecific = context == MyChartNowSwitcherContext.Encounter;
        // Nothing is rebuilt when the switcher reports the mode already in use; only the banner
        // below is re-evaluated.
        if (isEncounterSpecific != encounterSpecific) {
            this.encounterSpecific = isEncounterSpecific;

            if(patientContext != null && recyclerView != null && getContext() != null) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // A fresh adapter replaces the old one so items from the previous mode are not
                // shown while the new list loads.
                adapter = new CareTeamAdapter(patientContext, this, layoutManager, getContext());
                recyclerView.setAdapter(adapter);
            }

            updateTitle();

            bindProviderList();
        }

        // Encounter mode always hides the error banner; patient mode shows it only when the view
        // model holds organizations, and otherwise leaves its visibility as it was.
        if(encounterSpecific){
            errorBanner.setVisibility(View.GONE);
        } else {
            if (viewModel.getOrganizations() != null && viewModel.getOrganizations().size() > 0) {
                errorBanner.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The checkboxes share this listener with the provider items, so they are matched by id
        // first.
        if(view.getId() == R.id.wp_careteam_inactive_members_checkbox){
            updateInactiveMembersFilter((CheckBox) view);
            return;
        } else if (view.getId() == R.id.wp_careteam_hidden_providers_checkbox){
            updateHiddenProvidersFilter((CheckBox) view);
            return;
        }
        if (recyclerView == null || adapter == null || componentHost == null) {
            return;
        }
        // getChildAdapterPosition returns a negative value for a view that is not a bound child,
        // which the bounds check below filters out.
        int itemPosition = recyclerView.getChildAdapterPosition(view);
        List<Object> list = adapter.getItems();
        if (itemPosition >= 0 && itemPosition < list.size()) {
            Object listItem = list.get(itemPosition);
            if (listItem instanceof IListableProvider) {
                IListableProvider listableProvider = (IListableProvider) listItem;
                // Encounter providers open a bio screen by drill-down, which requires an
                // EncounterContext.
                if (listableProvider instanceof EncounterSpecificListableProvider
                        && patientContext instanceof EncounterContext) {
                    EncounterSpecificListableProvider encounterSpecificListableProvider = (EncounterSpecificListableProvider) listableProvider;
                    ProviderBioFragment bioFragment;
                    // The 2018 variant carries enough data to build the bio details here; other
                    // encounter providers pass only their id, name and featured flag.
                    if (listableProvider instanceof EncounterSpecificListableProvider2018) {
                        EncounterSpecificProviderBioDetails bioDetailsModel = new EncounterSpecificProviderBioDetails((EncounterSpecificListableProvider2018) encounterSpecificListableProvider);
                        bioFragment = ProviderBioFragment.newInstance((EncounterContext) patientContext, bioDetailsModel, encounterSpecificListableProvider.isFeatured());
                    } else {
                        bioFragment = ProviderBioFragment.newInstanceForId((EncounterContext) patientContext,
                                encounterSpecificListableProvider.getProviderID(),
                                encounterSpecificListableProvider.getName(),
                                encounterSpecificListableProvider.isFeatured());
                    }
                    componentHost.navigateTo(bioFragment, NavigationType.DRILLDOWN);
                } else if(listableProvider instanceof OutpatientProvider && patientContext != null && getFragmentManager() != null){
                    boolean showHidden = false;
                    if(providerLiveData != null && providerLiveData.getValue() != null){
                        showHidden = providerLiveData.getValue().hasHiddenProviders();
                    }
                    // showHidden passes whether the list has any hidden providers, not the current
                    // state of the hidden filter.
                    OutpatientProviderDetailFragment detailFragment = OutpatientProviderDetailFragment.newInstanceWithHost(patientContext, (OutpatientProvider) listableProvider, showHidden, componentHost);
                    // The target fragment lets the dialog report back through DetailListener,
                    // landing in onUpdated or onUpdateFailed.
                    detailFragment.setTargetFragment(ProviderListFragment.this, 0);
                    detailFragment.show(getFragmentManager(), "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment#providerDetailFragment");
                }
            }
        }
    }

    @Override
    public void onBannerClicked() {
        // The popup lists the organizations held by the view model under a fixed title, and is
        // shown only when a fragment manager is available.
        DialogFragment h2gPopupDialog = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappyTogetherOrgPopup, IH2GOrgPopupComponentAPI.class).createOrgSelectionPopup(viewModel.getOrganizations(),
                getString(R.string.wp_careteam_retrieval_error_popup_title));
        if (getFragmentManager() != null) {
            h2gPopupDialog.show(getFragmentManager(), "h2g_popup");
        }
    }

    /**
     * Central render step, called by the observer and by every filter or sort change: items, empty
     * view, options menu, inline controls, loading view and then banner, in that order.
     */
    @Override
    public void onChanged(CareTeamProviderList list) {
        if (adapter != null) {
            adapter.updateItems(list);
        }

        if (emptyListView != null) {
            // A null list or one without providers shows the empty view.
            emptyListView.setVisibility(list == null || !list.hasAnyProviders() ? View.VISIBLE : View.GONE);
        }

        if(getActivity() != null) {
            // Invalidating makes the framework call onCreateOptionsMenu again, so the filter
            // submenu follows the new list.
            getActivity().invalidateOptionsMenu();
        }

        bindFilterControls();

        if(loadingView != null){
            loadingView.setVisibility(View.GONE);
        }

        // The banner is shown only in patient mode with at least one organization in the view
        // model, and hidden otherwise.
        if(viewModel.getOrganizations() != null && viewModel.getOrganizations().size() > 0 && !encounterSpecific){
            errorBanner.setVisibility(View.VISIBLE);
        } else{
            errorBanner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUpdated() {
        if(providerLiveData == null){
            return;
        }

        CareTeamProviderList list = providerLiveData.getValue();
        if(list == null){
            return;
        }
        // After a provider status update from the detail dialog, the current list is refreshed,
        // re-rendered and confirmed with a toast.
        list.refresh();
        onChanged(list);
        Toast.makeText(getContext(), R.string.wp_care_team_success_update_provider_status, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(WebServiceFailedException error) {
        if(emptyListView != null) {
            emptyListView.setVisibility(View.VISIBLE);
        }
        if(loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // The host gets the first chance to handle the error; the generic toast appears only when
        // there is no host or it declines, and only while the fragment is attached.
        if((componentHost == null || !componentHost.handleServiceError(error)) && getContext() != null){
            Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onUpdateFailed() {
        if(getContext() == null){
            return;
        }

        ToastUtil.makeText(getContext(), R.string.wp_care_team_error_update_provider_status, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDismissClicked() {
        // Hides the banner until the next onChanged or context switch decides again.
        errorBanner.setVisibility(View.GONE);
    }

    private void updateInactiveMembersFilter(CheckBox checkBox){
        if(providerLiveData == null){
            return;
        }

        CareTeamProviderList list = providerLiveData.getValue();
        if(list == null || getContext() == null){
            return;
        }

        // Only a real change updates the list and re-renders, which also reloads the checkbox
        // state in bindFilterControls.
        if(list.isFilterEnabled() != checkBox.isChecked()){
            list.setFilterEnabled(checkBox.isChecked());
            onChanged(list);
        }
    }

    private void updateHiddenProvidersFilter(CheckBox checkBox){
        if(providerLiveData == null){
            return;
        }

        CareTeamProviderList list = providerLiveData.getValue();
        if(list == null || getContext() == null){
            return;
        }

        // The content description is set to the checkbox's own text on each tap.
        checkBox.setContentDescription(checkBox.getText());

        if(list.isIncludeOutpatient() != checkBox.isChecked()){
            list.setIncludeOutpatient(checkBox.isChecked());
            onChanged(list);
        }
    }

    private void updateFilterAccessibility(){
        if(menuContainerView == null || getContext() == null || sortSpinner == null || sortSpinnerLabel == null || inactiveMembersCheckBox == null || hiddenProvidersCheckBox == null){
            return;
        }

        // The delegate reports the inactive checkbox as not checkable and moves its state into the
        // description, so a screen reader reads one combined sentence. It rebuilds that sentence
        // each time the node info is built, so it follows the current checked state.
        ViewCompat.setAccessibilityDelegate(inactiveMembersCheckBox,
                new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        info.setCheckable(false);

                        String accessibleDescriptionTemplate = getContext().getResources().getString(R.string.wp_care_team_sorting_filter_inactive_changed_accessibility, getContext().getResources().getString(inactiveMembersCheckBox.isChecked() ? R.string.wp_care_team_checkbox_checked_accessibility : R.string.wp_care_team_checkbox_not_checked_accessibility));
                        info.setContentDescription(accessibleDescriptionTemplate);
                    }
                });

        // The description is also set directly for the state at bind time.
        String accessibleDescriptionTemplate = getContext().getResources().getString(R.string.wp_care_team_sorting_filter_inactive_changed_accessibility, getContext().getResources().getString(inactiveMembersCheckBox.isChecked() ? R.string.wp_care_team_checkbox_checked_accessibility : R.string.wp_care_team_checkbox_not_checked_accessibility));
        inactiveMembersCheckBox.setContentDescription(accessibleDescriptionTemplate);

        String sortOptionLabel = getContext().getResources().getString(R.string.wp_care_team_sorting_sort_by_label);
        // The spinner description joins the sort-by label and the selected entry with a space.
        sortSpinner.setContentDescription(sortOptionLabel + " " + sortSpinner.getSelectedItem());
    }

    /**
     * Removes most-recently-visited from the sort options when the list cannot sort by it, so the
     * menu, the spinner and its selection all use the same options.
     * @return The removed option, or null when none was removed.
     */
    private static CareTeamProviderList.ProviderSortOption removeUnavailableSortOption(CareTeamProviderList list, List<CareTeamProviderList.ProviderSortOption> sortOptions) {
        // Returning right after the removal ends the loop before the iterator advances again, and
        // at most one option is removed.
        for (CareTeamProviderList.ProviderSortOption option : sortOptions) {
            if (option.getId() == R.id.wp_careteam_providerlist_filter_menu_sortby_most_recently_visited_item && !list.canSortByMostRecentlyVisited()) {
                sortOptions.remove(option);
                return option;
            }
        }
        return null;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        if(providerLiveData == null || getContext() == null){
            return;
        }

        CareTeamProviderList list = providerLiveData.getValue();
        if(list == null){
            return;
        }

        // Rebuilds the same filtered option list as bindFilterControls, so a spinner position maps
        // to the option shown at that position.
        ArrayList<CareTeamProviderList.ProviderSortOption> sortOptions = list.loadSortOptions(getContext());
        removeUnavailableSortOption(list, sortOptions);
        // Positions beyond the filtered list are ignored.
        if(position < sortOptions.size()){
            CareTeamProviderList.ProviderSortOption option = sortOptions.get(position);
            // Selecting the current sort does nothing, which keeps the programmatic setSelection
            // in bindFilterControls from re-rendering again.
            if(list.getSortOption().getId() != option.getId()){
                list.setSortOption(option);
                onChanged(list);
            }
        }
    }

    /**
     * An empty selection leaves the current sort unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public boolean supportsRemoteOrganizations() {
        // Always reports that remote organizations are supported.
        return true;
    }
}
