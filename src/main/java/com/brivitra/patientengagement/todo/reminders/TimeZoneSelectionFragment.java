/*
 * Shows a searchable list of the time zones that a web service offers, keeping only IDs the
 * device's TimeZone knows. Once the view is created, refreshList loads the zones once.
 * processZones then flags the zone that matches the device as favorite and the opening zone as
 * selected, and sorts the list, which TimeZoneAdapter shows. The search box narrows the list as
 * the user types. Picking a row calls onZoneSelected, which closes the fragment and asks the
 * target ReminderScheduleFragment to save the zone if it differs from the initial one.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.ToDoComponentProvider;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.models.service.TaskFilterResponse;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 *
 * Creates and shows a time zone list.
 */
public class TimeZoneSelectionFragment extends Fragment {

    private View listContainer;
    private View progressBar;
    private EditText searchBox;
    private RecyclerView zoneRecyclerView;
    private TextView emptyView;

    /**
     * Created with the fragment itself and reused whenever the view is recreated; it calls
     * getInitialTimeZone and getSelectedTimeZone while binding.
     */
    private TimeZoneAdapter adapter = new TimeZoneAdapter(this);
    private TimeZoneInfo initialTimeZone;
    private TimeZoneInfo selectedTimeZone;
    /**
     * Set by whichever matching pass in processZones first finds a zone for the device; later
     * passes are skipped once it is true.
     */
    private boolean selectedTimeZoneSet = false;
    private View fragmentView;
    /**
     * The full, unfiltered list that processZones fills; filterZones rebuilds from it when the
     * query stops getting longer.
     */
    private ArrayList<TimeZoneInfo> timeZones = new ArrayList<>();
    /**
     * Compared with each new query to decide whether to narrow the shown list or rebuild from the
     * full list.
     */
    private String lastSearch = "";
    /**
     * Set after the request finishes, whether it succeeded or failed, so refreshList won't request
     * again and showZoneList leaves the loading state.
     */
    private boolean loaded = false;
    /**
     * Key under which the initial zone's title is stored in the arguments; getInitialTimeZone
     * reads it back when the field is null.
     */
    private static String SELECTED_TIME_ZONE_TITLE_KEY = "ToDo.reminders.TimeZoneSelectionHostFragment.selectedTimeZoneTitle";

    /**
     * Calls showLoadingState first, so this needs onViewCreated to have found the views; without a
     * patient it returns with the spinner still showing.
     */
    private void loadZones() {
        showLoadingState();
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }
        ToDoComponentProvider.getInstance().getTaskFilters(getPatientContext()).setCompleteListener(new OnWebServiceCompleteListener<TaskFilterResponse>() {
            @Override
            public void onWebServiceComplete(TaskFilterResponse response) {
                // Fills and sorts timeZones, then shows that list in the adapter and ends the
                // loading state.
                processZones(response.getFilters());
                setAdapterZones(timeZones);
                loaded = true;
                showZoneList();
            }
        }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException wsf) {
                // On failure nothing is added to timeZones, so showZoneList shows the empty-list
                // text under the error toast.
                ToastUtil.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
                loaded = true;
                showZoneList();
            }
        }).run();
    }

    /**
     * Stores the initial zone both as a field and as its title in the arguments.
     */
    public static TimeZoneSelectionFragment newInstance(PatientContext patientContext, Fragment enableEditWatcher, TimeZoneInfo selectedTimeZone) {
        TimeZoneSelectionFragment fragment = createWithArguments(patientContext, selectedTimeZone.getTitle());
        fragment.setInitialTimeZone(selectedTimeZone);
        return fragment;
    }

    private static TimeZoneSelectionFragment createWithArguments(PatientContext patientContext, String selectedTimeZoneTitle) {
        TimeZoneSelectionFragment fragment = new TimeZoneSelectionFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        args.putString(SELECTED_TIME_ZONE_TITLE_KEY, selectedTimeZoneTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        activity.setTitle(R.string.wp_todo_title_notificationtimezone);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.wp_cpn_time_zone_selection_fragment, container, false);
        // Add branding if there is one.
        if (ContextProvider.getInstance().createOrganizationContext() != null
                && ContextProvider.getInstance().createOrganizationContext().getOrganization() != null
                && ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.getInstance().createOrganizationContext().getOrganization();
            fragmentView.setBackgroundColor(organization.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.wp_todo_title_notificationtimezone);
    }

    /**
     * Restores the schedule title on the target fragment, then hides this view from accessibility
     * services while it is not shown.
     */
    @Override
    public void onStop() {
        super.onStop();
        Fragment returnFragment = getTargetFragment();
        if (returnFragment instanceof ReminderScheduleFragment) {
            ReminderScheduleFragment fragment = (ReminderScheduleFragment) returnFragment;
            fragment.showScheduleTitle();
        }
        setAccessibilityVisible(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.wp_time_zone_list_loading);
        emptyView = view.findViewById(R.id.wp_time_zone_emptyView);
        searchBox = view.findViewById(R.id.wp_time_zone_searchbox);
        // Each text change filters right away; the other two watcher callbacks do nothing.
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterZones(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        listContainer = view.findViewById(R.id.wp_time_zone_list_container);
        zoneRecyclerView = view.findViewById(R.id.wp_time_zone_list);
        zoneRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        zoneRecyclerView.setAdapter(adapter);
        // Requests the zones only on the first view; after loaded is set, it just shows the list
        // the adapter already has.
        refreshList();
        setAccessibilityVisible(true);
    }

    private void showLoadingState() {
        progressBar.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * When visible, the root view becomes important for accessibility again and requests focus;
     * otherwise it and its children are hidden from accessibility. Does nothing before the view
     * exists.
     */
    private void setAccessibilityVisible(boolean isAccessibilityVisible) {
        if (isAccessibilityVisible && fragmentView != null) {
            fragmentView.setImportantForAccessibility(ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            fragmentView.requestFocus();
        } else if (fragmentView != null) {
            fragmentView.setImportantForAccessibility(ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    private void refreshList() {
        if (loaded) {
            showZoneList();
        } else {
            loadZones();
        }
    }

    private void setAdapterZones(ArrayList<TimeZoneInfo> items) {
        adapter.setZones(items);
        adapter.notifyDataSetChanged();
    }

    private ArrayList<TimeZoneInfo> getAdapterZones() {
        return adapter.getZones();
    }

    /**
     * Matches the device zone in up to three passes: equal zone, then same short name, then same
     * offset in milliseconds. Example: if no zone equals the device zone but one has the same
     * short name, that one becomes the favorite and the offset pass is skipped.
     */
    private void processZones(ArrayList<TimeZoneInfo> zones) {
        TimeZoneInfo curent = ToDoUtils.localZoneOffset();
        List<String> tickInfo = Arrays.asList(TimeZone.getAvailableIDs());

        // We only want to display the time zones that the system knows about.
        for (TimeZoneInfo zone : zones) {
            // Zones whose title is not a TimeZone ID on this device are dropped entirely.
            if (tickInfo.contains(zone.getTitle())) {
                timeZones.add(zone);
                // This first pass has no break, so every zone equal to the device zone is flagged
                // and the last one becomes selectedTimeZone.
                if (zone.equals(curent)) {
                    zone.setFavorite(true);
                    selectedTimeZone = zone;
                    selectedTimeZoneSet = true;
                }
                // The selected flag marks the zone the screen opened with, separately from the
                // device match.
                if (zone.equals(getInitialTimeZone())) {
                    zone.setSelected(true);
                }
            }
        }

        // Decides whether to attempt to get the device's time zone or not.
        if (!selectedTimeZoneSet) {
            // In the fallback passes the first match wins because of break.
            for (TimeZoneInfo zone : timeZones) {
                if (zone.getShortName().equals(curent.getShortName())) {
                    zone.setFavorite(true);
                    selectedTimeZoneSet = true;
                    selectedTimeZone = zone;
                    break;
                }
            }
        }

        if (!selectedTimeZoneSet) {
            for (TimeZoneInfo zone : timeZones) {
                if (zone.getOffsetMillis() == curent.getOffsetMillis()) {
                    zone.setFavorite(true);
                    selectedTimeZoneSet = true;
                    selectedTimeZone = zone;
                    break;
                }
            }
        }

        // Sorts by TimeZoneInfo's own ordering after the flags are set.
        Collections.sort(timeZones);
    }

    private void setInitialTimeZone(TimeZoneInfo selectedTimeZone) {
        this.initialTimeZone = selectedTimeZone;
    }

    /**
     * Does nothing until loaded is set. Then it shows either the list or the empty text, depending
     * on what the adapter holds now.
     */
    private void showZoneList() {
        if (!loaded) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        if (getAdapterZones().isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
            emptyView.setText(R.string.wp_todo_timezonelist_empty);
        } else {
            listContainer.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when the target is a ReminderScheduleFragment. It hides the keyboard, enables
     * editing on the target and pops this fragment. It saves only a zone that differs from the
     * initial one, so picking the same zone leaves the setting as it is.
     */
    public void onZoneSelected(TimeZoneInfo selectedTimeZone) {
        Fragment returnFragment = getTargetFragment();
        if (returnFragment instanceof ReminderScheduleFragment) {
            ReminderScheduleFragment fragment = (ReminderScheduleFragment) returnFragment;
            InputMethodManager inputManager = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            fragment.enableDisplayEditing();
            getFragmentManager().popBackStack();
            if (!selectedTimeZone.equals(getInitialTimeZone())) {
                fragment.saveTimeZone(selectedTimeZone);
            }
        }
    }

    /**
     * Returns null without arguments or without the context key; loadZones then stops before its
     * request.
     */
    public PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * Matching is a case-insensitive substring test on the short, city and long names. Favorite
     * and selected zones always stay, so the device and initial zones remain on screen.
     */
    public void filterZones(String query) {
        // A longer query filters the list already shown; a shorter or equal one starts again from
        // every zone. Example: going from "ne" to "new" narrows the shown rows, while deleting
        // back to "ne" filters the full list again.
        ArrayList<TimeZoneInfo> source = query.length() > lastSearch.length() ?
                adapter.getZones() : timeZones;
        lastSearch = query;
        ArrayList<TimeZoneInfo> results = new ArrayList<>();
        for (TimeZoneInfo zone : source) {
            String shortName = zone.getShortName().toLowerCase();
            String cityName = zone.getCityName().toLowerCase();
            String longName = zone.getLongName().toLowerCase();
            if (shortName.contains(query.toLowerCase()) ||
                    cityName.contains(query.toLowerCase()) ||
                    longName.contains(query.toLowerCase())
                    ||
                    zone.isFavorite() || zone.isSelected()) {
                results.add(zone);
            }
        }

        setAdapterZones(results);
    }

    public TimeZoneInfo getSelectedTimeZone() {
        if (selectedTimeZone != null) {
            return selectedTimeZone;
        }
        return ToDoUtils.localZoneOffset();
    }

    /**
     * Uses the field set by newInstance. When it is null, the title stored in the arguments is
     * used, or "GMT" if that is missing too.
     */
    public TimeZoneInfo getInitialTimeZone() {
        if (initialTimeZone != null) {
            return initialTimeZone;
        }
        String zoneTitle = "GMT";
        if (getArguments() != null && getArguments().containsKey(SELECTED_TIME_ZONE_TITLE_KEY)) {
            zoneTitle = getArguments().getString(SELECTED_TIME_ZONE_TITLE_KEY);
        }
        return new TimeZoneInfo(zoneTitle);
    }
}
