/*
 * Runs the first step of booking an appointment: the user picks a reason for visit, then a
 * provider and location, then moves on to the slot search. Loading is a chain of requests, each
 * started from the previous one's success callback: reasons (loadData), then visit types for the
 * chosen reason (loadVisitTypes), then providers and centers (loadProviders). The server responses
 * and the chosen provider live in a retained ScheduleState. The reason index, provider id and
 * center id live in fields that are saved to the instance bundle, and the last choices are stored
 * per user in PreferenceStore to be restored later. The same activity also receives a completion
 * intent, which sends the user back according to Origin and finishes.
 */
package epic.mychart.android.library.scheduling;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.interfaces.IWPProvider;
import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customadapters.ReasonListAdapter;
import epic.mychart.android.library.customadapters.SectionedListAdapter;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.images.ProviderPhotoFeature;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.ResponseCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * An Activity that starts scheduling: choosing the reason for visit and the provider and location.
 */
public class ScheduleStartActivity extends TitledMyChartActivity {

    /**
     * Where scheduling was started from. It is passed on to SlotsViewActivity and read back by
     * handleIntent on completion; MESSAGE_BODY has no case there, so completion just finishes.
     */
    public enum Origin {APPOINTMENTS_ACTIVITY, MAIN_ACTIVITY, MESSAGE_BODY, LIBRARY}

    /**
     * Set from the intent extra on every intent, defaulting to MAIN_ACTIVITY when the extra is
     * absent.
     */
    private Origin origin;

    private CustomButton findTimesButton;

    /**
     * onFindAvailableTimes checks this flag, not the view, to decide whether to proceed or show a
     * prompt; it is also saved in the bundle.
     */
    private boolean buttonEnabled;
    private View providerContainer;

    private TextView reasonText;
    private View reasonLoading;

    private TextView providerNameText;
    private TextView locationText;
    private ProviderImageView providerImage;
    private View providerLoading;
    /**
     * True once restoreProviderSelection has run for the current providers; until then, taps on
     * the provider section are ignored. resetProviderViews clears it.
     */
    private boolean providerReady;

    /**
     * Set by loadReasonForVisit once the reasons list can be shown; it gates onReasonForVisit.
     */
    private boolean reasonReady;
    /**
     * Both dialogs are built once and reused; locationDialog is set to null when the reason
     * changes so it gets rebuilt.
     */
    private AlertDialog reasonDialog;
    private AlertDialog locationDialog;

    /**
     * Centers in CategoryComparator order, each mapped to its providers. The provider dialog lays
     * out one header row plus one row per provider for each key in this order, and both the click
     * handler and computeSelectedPosition depend on that layout.
     */
    private final TreeMap<Category, ArrayList<Provider>> providersByCategory = new TreeMap<>(new CategoryComparator());

    /**
     * Handed to the base class through getRetainedState and taken back in handleRetainedState, so
     * loaded responses can outlive the activity instance.
     */
    private ScheduleState state = new ScheduleState();

    /**
     * An empty string means no provider or center is chosen; findMatchingProviders treats blank
     * ids as a request to pick a default.
     */
    private String providerId = "";
    private String categoryId = "";
    /**
     * -1 means no reason is chosen yet. The value indexes both state.reasons and schedulingInfo's
     * reasons list, which hold the same items in the same order because the first is filled from
     * the second.
     */
    private int reasonIndex = -1;
    private ListView providerList;
    private SectionedListAdapter providerAdapter;

    @Override
    protected boolean hasData() {
        // True only when all three responses have arrived and at least one reason exists.
        return (state != null && state.isLoaded());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_sch_schedule_start;
    }

    @Override
    protected void initialize() {
        setTitle(BaseFeatureType.SCHEDULE_APPOINTMENT.getName(this));

        TextView header = (TextView) findViewById(R.id.ScheduleStart_Header);
        header.setText(CustomStrings.getString(this, CustomStrings.StringType.SCHEDULE_HEADER));

        reasonText = (TextView) findViewById(R.id.ScheduleStart_ReasonForVisitValue);
        providerNameText = (TextView) findViewById(R.id.ScheduleStart_LocationProviderValue);
        locationText = (TextView) findViewById(R.id.ScheduleStart_LocationProviderLocation);

        findTimesButton = (CustomButton) findViewById(R.id.ScheduleStart_FindAvailableTimes);
        findTimesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFindAvailableTimes(v);
            }
        });

        reasonLoading = findViewById(R.id.ScheduleStart_ReasonForVisitLoading);
        providerImage = (ProviderImageView) findViewById(R.id.ScheduleStart_LocationProviderImage);
        providerLoading = findViewById(R.id.ScheduleStart_LocationProviderImageLoading);
        providerContainer = findViewById(R.id.ScheduleStart_LocationProviderContainer);

        // A loading placeholder stays until loadReasonForVisit writes the reason name.
        reasonText.setText(R.string.wp_loadingdialog_general);
        reasonLoading.setVisibility(View.VISIBLE);

        IPETheme theme = ContextProvider.getCurrentTheme();
        // With no current theme, the layout's own colors are kept.
        if (theme != null) {
            View content = findViewById(R.id.ScheduleStart_Content);
            content.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));

            TextView textView = (TextView) findViewById(R.id.ScheduleStart_ReasonForVisitHeader);
            textView.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));

            textView = (TextView) findViewById(R.id.ScheduleStart_LocationProviderHeader);
            textView.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));

            header.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        }

        // Starts the provider section in its loading state, with no selected provider and the
        // find-times button off.
        resetProviderViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both launch and later intents go through handleIntent; a completion intent makes the
        // activity finish right away.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @SuppressLint("InflateParams")
    @SuppressWarnings("UnusedParameters")
    public void onReasonForVisit(View view) {
        // Does nothing until reasons are loaded. The dialog is created on first use and then only
        // shown again.
        if (reasonReady) {
            if (reasonDialog == null) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setCancelable(true);
                dialog.setTitle(R.string.wp_reasonforvisit_title);

                reasonDialog = dialog.create();

                View content = reasonDialog.getLayoutInflater().inflate(R.layout.wp_sch_reason_for_visit, null);

                TextView text = (TextView) content.findViewById(R.id.ReasonForVisit_Instructions);
                text.setText(CustomStrings.getString(this, CustomStrings.StringType.SCHEDULE_REASON_FOR_VISIT_NOTE));

                // Backed by state.reasons itself, so a list position is directly a reasonIndex.
                ReasonListAdapter<Category> reasons = new ReasonListAdapter<>(this, state.reasons);
                ListView listView = (ListView) content.findViewById(R.id.ReasonForVisit_Reasons);
                listView.setAdapter(reasons);

                // reasonReady implies loadReasonForVisit has set reasonIndex to 0 or more, so the
                // current reason is checked.
                listView.setItemChecked(reasonIndex, true);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A different reason drops the provider dialog and forces visit types and
                        // providers to reload. Picking the current reason again keeps everything
                        // that is loaded.
                        if (position != reasonIndex){
                            locationDialog = null;
                            reasonIndex = position;
                            if(loadReasonForVisit()){
                                loadVisitTypes(true);
                            }
                        }
                        // After a different reason, loadVisitTypes(true) has already cleared
                        // selectedProvider through resetProviderViews, so the button comes back
                        // only for a reason whose reload never started.
                        if (state.selectedProvider != null) {
                            setButtonEnabled(true);
                        }
                        reasonDialog.dismiss();
                    }
                });

                reasonDialog.setView(content);
                reasonDialog.setOwnerActivity(this);
            }
            reasonDialog.show();
        }
    }

    @SuppressLint("InflateParams")
    public void onProviderLocation(View view) {
        if (providerReady) {
            // Rebuilds providersByCategory from the loaded data and gets the flat row of the
            // current selection, or -1 when it is not in the list.
            final int position = populateProviderMap(providersByCategory);

            if (locationDialog == null) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                View content = getLayoutInflater().inflate(R.layout.wp_sch_location_and_provider, null);

                dialog.setCancelable(true);

                providerAdapter = new SectionedListAdapter(this);
                providerList = (ListView) content.findViewById(R.id.LocationAndProvider_List);
                providerList.setAdapter(providerAdapter);
                providerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions count the header rows, the same layout that
                        // providersByCategory defines.
                        state.selectedProvider = (Provider) providerAdapter.getItem(position);

                        providerId = state.selectedProvider.getId();

                        // Each category takes one header row plus its providers
                        int rows = 0;
                        // Adds up each category's header plus providers until the running total
                        // passes the clicked row. Example: A has 2 providers (rows 0–2) and B has
                        // 1 (rows 3–4); for row 4 the total is 3 after A (not above 4) and 5 after
                        // B, so categoryId becomes B.
                        for (Category category : providersByCategory.keySet()) {
                            rows += providersByCategory.get(category).size() + 1;
                            if (rows > position) {
                                categoryId = category.getId();
                                break;
                            }
                        }

                        // selectedProvider is already set, so updateProviderSection only renders
                        // it and enables the button without searching preferences.
                        updateProviderSection();

                        locationDialog.dismiss();
                    }
                });

                dialog.setView(content);
                locationDialog = dialog.create();
            }

            // The sections are rebuilt on every open because populateProviderMap has just
            // recomputed their contents.
            providerAdapter.clearSections();
            for (Category category : providersByCategory.keySet()) {
                providerAdapter.addSection(category.getName(), new ProviderListAdapter(this, providersByCategory.get(category)));
            }
            providerAdapter.notifyDataSetChanged();

            locationDialog.show();

            // Checks the selected row and scrolls it to 80 pixels below the top of the list; with
            // no selection, choices are cleared and the list starts at the top.
            if (position >= 0) {
                providerList.setItemChecked(position, true);
                providerList.setSelectionFromTop(position, 80);
            }
            else {
                providerList.clearChoices();
                providerList.setSelectionFromTop(0, 0);
            }
        }
    }

    public void onFindAvailableTimes(@SuppressWarnings("UnusedParameters") View view) {
        if (buttonEnabled) {

            // Stores the reason and provider before leaving, so the next visit restores them.
            this.saveSchedulingPreferences();

            HashMap<String, ArrayList<String>> departmentProviders = new HashMap<>(1);

            // The map holds only the selected provider's departments that lie in the chosen center
            // (categoryId). Department ids of the provider that are missing from the departments
            // list are skipped.
            departmentProviders.put(state.selectedProvider.getId(), new ArrayList<String>(state.selectedProvider.getDepartmentIds().size()));
            List<Department> departments = state.providersInfo.getSchedulingDepartments().getList();
            for (String did : state.selectedProvider.getDepartmentIds()) {
                // Finds the department by equality with a Department built from only the id.
                int index = departments.indexOf(new Department(did));
                if (index < 0) {
                    continue;
                }
                Department dept = departments.get(index);
                if (categoryId.equals(dept.getCenter().getId())) {
                    departmentProviders.get(state.selectedProvider.getId()).add(did);
                }
            }

            // The reason id is parsed as a long, so a non-numeric id makes Long.parseLong throw
            // NumberFormatException. The date range comes from the visit-types response.
            Intent intent = SlotsViewActivity.createIntent(
                    this,
                    departmentProviders,
                    state.visitTypesInfo.getVisitTypes().getStartDate(),
                    state.visitTypesInfo.getVisitTypes().getEndDate(),
                    Long.parseLong(state.schedulingInfo.getReasons().getList().get(reasonIndex).getId()),
                    state.selectedProvider,
                    origin
            );

            // If a SlotsViewActivity is already at the top of the task, it is reused rather than a
            // new one being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            // Reached when no provider is selected or the button was reset while loading.
            showMessage(R.string.wp_locationandprovider_selectprovider);
        }
    }

    @Override
    protected void saveState(Bundle outState) {
        // The keys here must match those read in restoreState.
        outState.putBoolean("is_button_enabled", buttonEnabled);
        outState.putInt("reason_for_visit_index", reasonIndex);
        outState.putString("ser_id", providerId);
        outState.putString("center_id", categoryId);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        buttonEnabled = savedInstanceState.getBoolean("is_button_enabled");
        reasonIndex = savedInstanceState.getInt("reason_for_visit_index");
        providerId = savedInstanceState.getString("ser_id");
        categoryId = savedInstanceState.getString("center_id");
    }

    @Override
    protected Object getRetainedState() {
        return state;
    }

    @Override
    protected boolean handleRetainedState(Object data) {
        // With no retained object, the fresh ScheduleState made at construction is kept.
        if (data != null) {
            state = (ScheduleState) data;
        }
        return false;
    }

    @Override
    protected void loadData() {
        // The first load fetches the reasons. After that, the reason text is re-rendered and visit
        // types are refreshed without forcing, which reuses cached responses.
        if (state.schedulingInfo == null) {
            CustomAsyncTask<ReasonsForVisitParser> task = new CustomAsyncTask<>(this, new ResponseCallback<ReasonsForVisitParser>() {
                @Override
                public void onError(ServiceError error) {
                    handleServiceError(error, true);
                }

                @Override
                public void onSuccess(ReasonsForVisitParser deserializedObject) {
                    state.schedulingInfo = deserializedObject;
                    // The list object is cleared and refilled rather than replaced because it is
                    // final, and an existing reason dialog adapter holds this same list.
                    state.reasons.clear();
                    state.reasons.addAll(state.schedulingInfo.getReasons().getList());

                    // New reasons mean any cached visit types and providers are stale, so the
                    // reload is forced.
                    if(loadReasonForVisit()){
                        loadVisitTypes(true);
                    }
                }
            });
            // No blocking progress dialog; the inline loading views are shown instead.
            task.setShowDialog(false);
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            task.getObject("scheduling/information", null, ReasonsForVisitParser.class, "SchedulingInformation");
        } else if (loadReasonForVisit()) {
            refreshVisitTypes();
        }
    }

    @Override
    protected void showUnavailable() {
    }

    @Override
    protected void showContent() {
        // Re-renders the reason and provider from state that is already loaded, without new
        // requests.
        loadReasonForVisit();

        updateProviderSection();
    }

    /**
     * Sets whether the find available times button is enabled.
     *
     * @param enabled The new value for buttonEnabled.
     */
    private void setButtonEnabled(boolean enabled) {
        buttonEnabled = enabled;
        findTimesButton.setPseudoEnabled(enabled);
    }

    /**
     * Clears the map, seeds every center with an empty list, places each provider under the
     * centers of its departments, then sorts, drops empty centers and returns the selected row.
     */
    private int populateProviderMap(TreeMap<Category, ArrayList<Provider>> providerDepartments) {
        providerDepartments.clear();
        List<Department> departments = state.providersInfo.getSchedulingDepartments().getList();

        // Resolves a department's center id to the Category key stored in the tree map.
        HashMap<String, Category> map = new HashMap<>();
        initCategoryMaps(map, providerDepartments);
        assignProvidersToCategories(departments, map, providerDepartments);

        return computeSelectedPosition(providerDepartments);
    }

    /**
     * Returns the flat dialog row of providerId within categoryId, counting one header per
     * non-empty category. Example: A=[p1,p2], B=[p3,p4] with p4 chosen in B gives 3 for A plus 1+1
     * for p4's offset in B, so 5, which matches rows A,p1,p2,B,p3,p4.
     */
    private int computeSelectedPosition(TreeMap<Category, ArrayList<Provider>> providerDepartments) {
        boolean found = false;
        int rows = 0;

        ArrayList<Category> toRemove = new ArrayList<>();
        for (Category category : providerDepartments.keySet()) {
            if (providerDepartments.get(category).size() == 0) {
                toRemove.add(category);
                continue;
            }

            // Sorted by the providers' natural order, so these lists match the order the dialog
            // shows.
            Collections.sort(providerDepartments.get(category));

            if (categoryId.equals(category.getId())) {
                int row = 0;
                for (Provider provider : providerDepartments.get(category)) {
                    if (providerId.equals(provider.getId())) {
                        rows += row + 1;
                        found = true;
                        break;
                    }
                    ++row;
                }
            }

            // Once the provider is found, later categories add nothing, so rows stops at the
            // selected row.
            if (!found) {
                rows += providerDepartments.get(category).size() + 1;
            }
        }

        // Empty centers are removed after the loop, because removing keys while iterating the key
        // set would throw ConcurrentModificationException.
        for (Category category : toRemove) {
            providerDepartments.remove(category);
        }

        return found ? rows : -1;
    }

    /**
     * Iterates across the providers looking for a match, if only the category was provided or if
     * only the provider was provided it searches for the only matching provider.
     *
     * @return The list of matching providers
     */
    private ArrayList<Provider> findMatchingProviders() {
        // Not reset per provider: departments from every provider that passes the filter
        // accumulate here.
        ArrayList<Department> departments = new ArrayList<>();
        ArrayList<Provider> providers = new ArrayList<>(1);

        boolean emptyProviderId = StringUtils.isBlank(providerId);
        boolean emptyCenterId = StringUtils.isBlank(categoryId);
        Category lastCenter = null;

        for (Provider provider : state.providersInfo.getSchedulingProviders().getList()) {

            // With a blank provider id, only PCP providers are considered; otherwise only the
            // provider whose id matches.
            if( !(emptyProviderId && provider.isPcp()) && !providerId.equals(provider.getId())) {
                continue;
            }

            // In this mode providerId can only have become non-blank at a previous PCP that had
            // departments. A second PCP means there is no single default, so both ids are cleared
            // and null is returned.
            if(emptyProviderId && !StringUtils.isBlank(providerId)) {
                providerId = "";
                categoryId = "";
                return null;
            }

            for (Department department : state.providersInfo.getSchedulingDepartments().getList()) {
                if (provider.getDepartmentIds().indexOf(department.getId()) >= 0) {
                    Category center = department.getCenter();

                    // With no center given, every matched department must share one center,
                    // tracked by lastCenter across providers. The first center found becomes
                    // categoryId, and a different one aborts with null and cleared ids.
                    if (emptyCenterId) {
                        if (lastCenter == null || lastCenter.equals(center)) {
                            categoryId = center.getId();
                            departments.add(department);

                            lastCenter = center;
                        } else {
                            categoryId = "";
                            providerId = "";
                            return null;
                        }
                    } else if (center.getId().equals(categoryId)) {
                        departments.add(department);
                    }
                }
            }

            // A PCP is adopted only if some department has been matched so far, which sets
            // providerId for the check above.
            if (emptyProviderId) {
                if (departments.size() > 0) {
                    providerId = provider.getId();
                    providers.add(provider);
                }
            } else {
                // A specific provider id yields at most one provider, and only if it has a
                // department in the chosen center.
                if (departments.size() > 0) {
                    providers.add(provider);
                }
                break;
            }
        }

        return providers;
    }

    private void bindProviderImage(Provider provider, ProviderImageView image, View loading) {
        // The spinner is always hidden; the photo is shown only when the provider photo feature is
        // on.
        loading.setVisibility(View.GONE);
        if (ProviderPhotoFeature.isEnabled()) {
            image.setVisibility(View.VISIBLE);
            image.loadImage(provider, provider.getName());
        } else {
            image.setVisibility(View.GONE);
        }
    }

    private void handleIntent(Intent intent){
        origin = (Origin) intent.getSerializableExtra("epic.mychart.android.library.scheduling.library.EXTRA_ORIGIN");
        if (origin == null) {
            origin = Origin.MAIN_ACTIVITY;
        }
        String action = intent.getAction();
        // Only the completion action acts here; start intents just set origin.
        if (action != null) {
            if (action.equals("epic.mychart.android.library.scheduling.library.ACTION_COMPLETE")) {
                switch (origin) {
                    case APPOINTMENTS_ACTIVITY:
                        // Reopens appointments for the booked csn when the current patient may see
                        // them; makeIntent can return null, and then nothing is launched.
                        if(AppointmentsFragment.isCurrentPatientAllowed()){
                            String csn = intent.getStringExtra("epic.mychart.android.library.scheduling.library.EXTRA_CSN");
                            Intent completeIntent = AppointmentsFragment.makeIntent(this, csn, null);
                            if (completeIntent != null) {
                                completeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(completeIntent);
                            }
                        }
                        break;
                    case MAIN_ACTIVITY:
                        Intent mainIntent = MyChartManager.getMainActivityIntentInternal(this);
                        // CLEAR_TOP removes activities above an existing main activity rather than
                        // stacking a new copy.
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                        break;
                    case LIBRARY:
                        setResult(RESULT_OK);
                        break;
                    default:
                        break;
                }

                // Every completion intent finishes this activity, whatever the origin.
                finish();
            }
        }
    }

    private void assignProvidersToCategories(List<Department> departments, HashMap<String, Category> map, TreeMap<Category, ArrayList<Provider>> providerDepartments) {
        for (Provider provider : state.providersInfo.getSchedulingProviders().getList()) {
            for (String did : provider.getDepartmentIds()) {
                // Provider department ids that are missing from the departments list are skipped.
                int index = departments.indexOf(new Department(did));
                if (index < 0) {
                    continue;
                }

                ArrayList<Provider> providers = providerDepartments.get(map.get(departments.get(index).getCenter().getId()));
                // The contains check stops a provider from being listed twice under one center
                // when several of its departments share it.
                if (providers != null && !providers.contains(provider)) {
                    providers.add(provider);
                }
            }
        }
    }

    private void initCategoryMaps(HashMap<String, Category> map, TreeMap<Category, ArrayList<Provider>> providerDepartments) {
        for (Category category : state.providersInfo.getCenters().getList()) {
            // Every center gets a list even with no providers; computeSelectedPosition later
            // removes the empty ones.
            providerDepartments.put(category, new ArrayList<Provider>());
            map.put(category.getId(), category);
        }
    }

    protected void loadProviders(final boolean force) {
        // With no reason chosen, only the current provider data is re-rendered. Providers are
        // fetched only when visit types exist and say the reason is schedulable. Missing visit
        // types also fall to the cannot-schedule message.
        if (reasonIndex < 0) {
            updateProviderSection();
        }
        else if (state.visitTypesInfo != null && state.visitTypesInfo.getVisitTypes().isSchedulable()) {
            // Cached providers are reused unless there are none or a reload is forced.
            if (state.providersInfo == null || force) {
                resetProviderViews();
                CustomAsyncTask<SchedulingResponseParser> task = new CustomAsyncTask<>(this, new ResponseCallback<SchedulingResponseParser>() {
                    @Override
                    public void onError(ServiceError error) {
                        handleServiceError(error, false);
                    }

                    @Override
                    public void onSuccess(SchedulingResponseParser deserializedObject) {
                        state.providersInfo = deserializedObject;
                        updateProviderSection();
                    }
                });
                task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
                task.setShowDialog(false);

                // The request is keyed by the chosen reason's id.
                task.getObject("scheduling/providers", new String[] {state.schedulingInfo.getReasons().getList().get(reasonIndex).getId()}, SchedulingResponseParser.class, "SchedulingProvidersInformation");
            }
            else {
                updateProviderSection();
            }
        }
        else {
            providerLoading.setVisibility(View.GONE);
            showMessage(R.string.wp_locationandprovider_cannotscheduleforreason);
        }
    }

    protected boolean loadReasonForVisit() {
        // Needs scheduling to be allowed and at least one reason; otherwise an error is shown and
        // false tells callers not to load visit types.
        if (state.schedulingInfo.getAllowed() && state.reasons.size() != 0) {
            if (reasonIndex < 0) {
                // Restores the user's saved reason id by matching a Category that carries only
                // that id. Example: a saved id no longer in the list gives indexOf -1, so
                // reasonIndex falls back to 0.
                String reason = PreferenceStore.getString(PreferenceStore.buildUserKey() + "Preference_Scheduling_Reason", "");
                if (reason.length() > 0) {
                    Category tempReason = new Category();
                    tempReason.setId(reason);
                    reasonIndex = state.reasons.indexOf(tempReason);
                }
                if (reasonIndex < 0) {
                    reasonIndex = 0;
                }
            }
            String reasonName = state.reasons.get(reasonIndex).toString();

            reasonText.setText(reasonName);
            reasonLoading.setVisibility(View.GONE);
            reasonReady = true;
            return true;
        } else {
            showErrorMessage(R.string.wp_reasonforvisit_empty);
        }
        return false;
    }

    protected void loadVisitTypes(final boolean force) {
        // Fetches when a reason is chosen and visit types are missing or forced; success calls
        // loadProviders with the same force flag, so a forced visit-type reload also forces
        // providers. Otherwise it goes straight to loadProviders(false).
        if (reasonIndex >= 0 && (state.visitTypesInfo == null || force)) {
            resetProviderViews();
            CustomAsyncTask<VisitTypeInformation> task = new CustomAsyncTask<>(this, new ResponseCallback<VisitTypeInformation>() {
                @Override
                public void onError(ServiceError error) {
                    handleServiceError(error, false);
                }

                @Override
                public void onSuccess(VisitTypeInformation deserializedObject) {
                    state.visitTypesInfo = deserializedObject;
                    loadProviders(force);
                }
            });
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            task.setShowDialog(false);
            task.getObject("scheduling/visitTypes", new String[] {state.schedulingInfo.getReasons().getList().get(reasonIndex).getId()}, VisitTypeInformation.class, "VisitTypeInformation");
        } else {
            refreshProviders();
        }
    }

    private void refreshProviders() {
        loadProviders(false);
    }

    private void refreshVisitTypes() {
        loadVisitTypes(false);
    }

    protected void updateProviderSection() {
        providerLoading.setVisibility(View.GONE);
        // The provider section is clickable only when the response lists at least one provider.
        if (state.providersInfo != null && state.providersInfo.getSchedulingProviders().getList().size() != 0) {
            restoreProviderSelection();

            providerContainer.setFocusable(true);
            providerContainer.setClickable(true);
        }
        else {
            providerNameText.setText(R.string.wp_locationandprovider_cannotscheduleforreason);
            locationText.setText("");

            providerContainer.setFocusable(false);
            providerContainer.setClickable(false);
        }
    }

    private void resetProviderViews() {
        // Clearing selectedProvider makes the next restoreProviderSelection search again instead
        // of reusing the old choice.
        state.selectedProvider = null;
        providerNameText.setText(R.string.wp_loadingdialog_general);
        locationText.setText("");
        providerLoading.setVisibility(View.VISIBLE);
        providerImage.setVisibility(View.GONE);
        providerReady = false;
        setButtonEnabled(false);
    }

    private void restoreProviderSelection(){
        // A provider chosen in the dialog or earlier is kept; otherwise it is recovered from
        // preferences or picked as a default.
        if(state.selectedProvider == null) {
            // Saved value has the form "<categoryId>|<providerId>^"
            String providerRecoverPrefGroupKey = PreferenceStore.buildUserKey() + reasonIndex + "^";
            String previouslySelectedProviderDepartment = PreferenceStore.getString(providerRecoverPrefGroupKey + "Preference_Scheduling_Provider", "");
            if (previouslySelectedProviderDepartment.length() > 0) {
                // Example: "C1|P9^" gives categoryId "C1" (before the bar) and providerId "P9"
                // (between the bar and the caret).
                categoryId = previouslySelectedProviderDepartment.substring(0, previouslySelectedProviderDepartment.indexOf("|"));
                providerId = previouslySelectedProviderDepartment.substring(previouslySelectedProviderDepartment.indexOf("|") + 1, previouslySelectedProviderDepartment.indexOf("^"));
                if (providerId.length() > 0 && categoryId.length() > 0) {
                    ArrayList<Provider> providers = findMatchingProviders();
                    if (providers != null && providers.size() > 0) {
                        state.selectedProvider = providers.get(0);
                    }
                }
            }
            // Fallback with both ids blank: findMatchingProviders picks the single PCP whose
            // departments lie in one center, if there is exactly one.
            if(state.selectedProvider == null){
                providerId = "";
                categoryId = "";
                ArrayList<Provider> providers = findMatchingProviders();
                if ( providers != null && providers.size() > 0) {
                    state.selectedProvider = providers.get(0);
                }
            }
        }
        if (state.selectedProvider != null) {
            providerNameText.setText(state.selectedProvider.getName());
            // Labels the location with the name of the center whose id equals categoryId.
            for (Category category : state.providersInfo.getCenters().getList()) {
                if (categoryId.equals(category.getId())) {
                    locationText.setText(category.getName());
                }
            }
            bindProviderImage(state.selectedProvider, providerImage, providerLoading);
            // The button needs both a provider and a chosen reason.
            if(reasonIndex >= 0){
                setButtonEnabled(true);
            }
        } else {
            providerId = "";
            categoryId = "";
            providerLoading.setVisibility(View.GONE);
            providerImage.setVisibility(View.GONE);
            providerNameText.setText(R.string.wp_locationandprovider_selectprovider);
            locationText.setText("");
            setButtonEnabled(false);
        }
        // Set in both branches, so the dialog can open even when nothing is selected.
        providerReady = true;
    }

    private void saveSchedulingPreferences() {
        // Expects reasonIndex to be valid and a provider to be selected, which buttonEnabled
        // ensures for the caller.
        Category reason = state.reasons.get(reasonIndex);
        PreferenceStore.putString(PreferenceStore.buildUserKey() + "Preference_Scheduling_Reason", reason.getId());
        String providerRecoverPrefGroupKey = PreferenceStore.buildUserKey() + reasonIndex + "^";
        String providerId = state.selectedProvider.getId();
        // Written in the "<categoryId>|<providerId>^" form that restoreProviderSelection parses.
        String providerDepartment = categoryId + "|" + providerId + "^";
        PreferenceStore.putString(providerRecoverPrefGroupKey + "Preference_Scheduling_Provider", providerDepartment);
    }

    /**
     * Creates an intent for this activity indicating the scheduling process was complete.
     *
     * @param context A context to create the intent from.
     * @param csn     The csn for the appointment that was scheduled.
     * @param origin  The origin for this intent.
     * @return The intent that can be sent to ScheduleStart indicating it should return to a certain
     *         activity.
     */
    public static Intent createCompleteIntent(Context context, String csn, Origin origin) {
        Intent intent = new Intent(context, ScheduleStartActivity.class);
        // handleIntent recognizes this action, routes by origin and then finishes the activity.
        intent.setAction("epic.mychart.android.library.scheduling.library.ACTION_COMPLETE");
        intent.putExtra("epic.mychart.android.library.scheduling.library.EXTRA_CSN", csn);
        intent.putExtra("epic.mychart.android.library.scheduling.library.EXTRA_ORIGIN", origin);
        return intent;
    }

    /**
     * Creates an intent for this activity.
     *
     * @param context A context to create the intent from.
     * @param origin  The origin for this intent.
     * @return The intent that can be sent to ScheduleStart to begin the scheduling process.
     */
    public static Intent createStartIntent(Context context, Origin origin) {
        return createStartIntentWithProvider(context, origin, null);
    }

    /**
     * Creates an intent for this activity. The provider is not added to the intent.
     *
     * @param context  A context to create the intent from.
     * @param origin   The origin for this intent.
     * @param provider A provider for scheduling; currently unused.
     * @return The intent that can be sent to ScheduleStart to begin the scheduling process.
     */
    public static Intent createStartIntentWithProvider(Context context, Origin origin, IWPProvider provider) {
        Intent intent = new Intent(context, ScheduleStartActivity.class);
        // handleIntent only reads origin from this action; scheduling then proceeds through
        // loadData.
        intent.setAction("epic.mychart.android.library.scheduling.library.ACTION_START");
        intent.putExtra("epic.mychart.android.library.scheduling.library.EXTRA_ORIGIN", origin);
        return intent;
    }

    /**
     * Holds the three server responses plus the current selection; reasons mirrors
     * schedulingInfo's reasons list.
     */
    private class ScheduleState {
        SchedulingResponseParser providersInfo;
        VisitTypeInformation visitTypesInfo;
        ReasonsForVisitParser schedulingInfo;
        public Provider selectedProvider;
        public final ArrayList<Category> reasons = new ArrayList<>();

        public boolean isLoaded() {
            return providersInfo != null && visitTypesInfo != null && schedulingInfo != null && reasons.size() > 0;
        }
    }
}
