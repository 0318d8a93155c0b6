/*
 * Shows the reminder notification groups in a list and switches between a loading spinner, the
 * list, and an explanatory message. Its data comes from the parent fragment, which onAttach
 * requires to implement both the settings-listener interface and TimePickerListener. onCreateView
 * builds the adapter from the parent and the patient context, and onViewCreated attaches it and
 * picks the first state from the parent's status. After loads and saves, the parent calls the
 * public refresh and notify methods, which rebind single rows by adapter position. The time-zone
 * row is always the adapter's last position and often gets a partial-update payload.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

public class ManageScheduleDisplayFragment extends Fragment {

    /**
     * Implemented by the parent fragment. A row calls it to open a picker seeded with hour and
     * minute, and the chosen time comes back through the callback the row passes in.
     */
    interface TimePickerListener {
        void showTimePicker(int hour, int minute, TimePickerFragment.TimePickerCallback callback);
    }

    private View loadingView;
    private View groupsContainer;
    private RecyclerView groupsList;
    private TextView emptyView;

    private ManageReminderSettingsFragment.ManageReminderSettingsListener dataProvider;
    private TimePickerListener timePickerListener;
    private ManageScheduleRecyclerListAdapter adapter;
    /**
     * True only between onViewCreated and onDestroyView; refreshAll and refreshIfViewCreated check
     * it so they do nothing while no view exists.
     */
    private boolean isViewCreated = false;
    /**
     * Set in onCreateView from the patient context and used only to choose which empty-list
     * message is shown.
     */
    private boolean hasAccess = false;

    public ManageScheduleDisplayFragment() {

    }

    /**
     * Returns early while loadingView is still null, i.e. before onViewCreated has looked up the
     * views. Status 1 shows either the list or an empty message; every other status shows the
     * load-failure text. Example: status 1, an empty group list and hasAccess false give the
     * no-access message.
     */
    private void updateViewState()
    {
        if (loadingView == null) {
            return;
        }

        loadingView.setVisibility(View.GONE);

        if (dataProvider.getStatus() == 1) {

            if (dataProvider.getGroups() == null || dataProvider.getGroups().isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                groupsContainer.setVisibility(View.GONE);
                if (hasAccess) {
                    emptyView.setText(R.string.wp_todo_manage_notification_groups_empty);
                } else {
                    emptyView.setText(R.string.wp_todo_manage_notification_groups_no_access);
                }
            } else {
                groupsContainer.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

        } else {
            groupsContainer.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.wp_todo_personalize_onoff_unable_to_load_settings);
        }

    }

    /**
     * Yields null when there are no arguments or the key is absent, for instance when the public
     * no-argument constructor was used without newInstance; callers receive that null as is.
     */
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * Puts the patient context under the key getPatientContext reads; because fragment arguments
     * are restored on recreation, the context survives it.
     */
    public static ManageScheduleDisplayFragment newInstance(PatientContext pc) {
        ManageScheduleDisplayFragment fragment = new ManageScheduleDisplayFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable("ToDo_PatientContext", pc);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Hides the list and the message so that only the spinner shows; used by onViewCreated while
     * the status is 0.
     */
    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        groupsContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    private void loadAccessFlag() {
        hasAccess = ToDoUtils.canViewAssignedTasks(getPatientContext());
    }

    public void refreshIfViewCreated() {
        if (!isViewCreated) {
            return;
        }
        updateViewState();
    }

    public void refreshGroup(String identifier) {
        notifyGroupItemChanged(identifier);
    }

    /**
     * Rebinds only the positions the adapter reports in getPositionList rather than the whole data
     * set.
     */
    public void notifyChangedItems() {

        for (int changedPosition : adapter.getPositionList()) {
            adapter.notifyItemChanged(changedPosition);
        }
    }

    /**
     * A negative position means the group is not in the list, so nothing is notified.
     */
    public void notifyGroupItemChanged(String groupId) {
        int position = adapter.findPositionForGroup(groupId);
        if (position >= 0) {
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Fully rebinds the last row, which holds the time-zone settings.
     */
    public void notifyTimeItemChanged() {
        int position = adapter.getLastPosition();
        if (position >= 0) {
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Passes a payload so the adapter can update only the alert part of the last row instead of
     * rebinding it fully.
     */
    public void notifyTimeZoneAlertChanged(boolean newValue) {
        int position = adapter.getLastPosition();
        if (position >= 0) {
            ManageScheduleRecyclerListAdapter.PartialUpdate update = adapter.createPartialUpdate(ManageScheduleRecyclerListAdapter.PartialUpdateType.AlertWhenTimeZoneDifferDidChange, newValue);
            adapter.notifyItemChanged(position, update);
        }
    }

    public void notifyTimeZoneChanged(String newTimeZoneName) {
        int position = adapter.getLastPosition();
        if (position >= 0) {
            ManageScheduleRecyclerListAdapter.PartialUpdate update = adapter.createPartialUpdate(ManageScheduleRecyclerListAdapter.PartialUpdateType.NotificationTimeZoneDidChange, newTimeZoneName);
            adapter.notifyItemChanged(position, update);
        }
    }

    /**
     * Both interface references are stored here, before onCreateView hands them to the adapter; a
     * parent that lacks either interface makes attach throw IllegalArgumentException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Fragment caller = getParentFragment();

        if (caller instanceof ManageReminderSettingsFragment.ManageReminderSettingsListener) {
            dataProvider = (ManageReminderSettingsFragment.ManageReminderSettingsListener) caller;
        } else {
            throw new IllegalArgumentException(caller.toString() + " must implement " + ManageReminderSettingsFragment.ManageReminderSettingsListener.class.getName());
        }

        if (caller instanceof TimePickerListener) {
            timePickerListener = (TimePickerListener) caller;
        } else {
            throw new IllegalArgumentException(caller.toString() + " must implement " + TimePickerListener.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_cpn_manage_reminders_fragment, container, false);

        // The branded background is applied only when the organization context, organization and
        // theme all exist; otherwise the layout's own background stays.
        if(ContextProvider.getInstance().createOrganizationContext() != null &&
                ContextProvider.getInstance().createOrganizationContext().getOrganization() != null &&
                ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme() != null){
            IPEOrganization organization = ContextProvider.getInstance().createOrganizationContext().getOrganization();
            view.setBackgroundColor(organization.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        loadAccessFlag();

        // A new adapter is built on each onCreateView and is attached to the RecyclerView in
        // onViewCreated; the notify methods use whichever adapter was built last.
        adapter = new ManageScheduleRecyclerListAdapter(getPatientContext(), this);
        adapter.setScheduleData(dataProvider);
        adapter.setListener(timePickerListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From here on, refresh requests from the parent are ignored until a new view is created.
        isViewCreated = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These lookups must come before showLoading or updateViewState, which dereference the
        // views.
        loadingView = view.findViewById(R.id.wp_notificationgroups_loading);
        emptyView = (TextView) view.findViewById(R.id.wp_notificationgroups_emptyView);


        groupsContainer = view.findViewById(R.id.wp_notificationGroupsContainer);


        groupsList = (RecyclerView) view.findViewById(R.id.wp_notificationgroups_list);
        if(ContextProvider.getInstance().createOrganizationContext() != null &&
                ContextProvider.getInstance().createOrganizationContext().getOrganization() != null &&
                ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme() != null){
            IPEOrganization organization = ContextProvider.getInstance().createOrganizationContext().getOrganization();
            groupsList.setBackgroundColor(organization.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        groupsList.setLayoutManager(new LinearLayoutManager(getContext()));
        groupsList.setAdapter(adapter);

        // Set before the initial state is chosen so later refreshAll calls from the parent take
        // effect.
        isViewCreated = true;

        // Status 0 means the data fragment is still loading.
        if (dataProvider.getStatus() == 0) {
            showLoading();
        } else {
            updateViewState();
        }
    }

    /**
     * Writes the flag straight into the adapter field and notifies no row, so it shows only when
     * rows are next bound.
     */
    public void setEditable(boolean editable) {
        adapter.alertWhenTimeZoneDiffers = editable;
    }

    /**
     * A payload with a null value marks the time-zone row as busy while a save is in progress.
     */
    public void notifyTimeZoneChanging() {
        int position = adapter.getLastPosition();

        if (position >= 0) {

            ManageScheduleRecyclerListAdapter.PartialUpdate update = adapter.createPartialUpdate(ManageScheduleRecyclerListAdapter.PartialUpdateType.NotificationTimeZoneIsChanging, null);
            adapter.notifyItemChanged(position, update);
        }
    }

    /**
     * Rebinds every row and then recomputes which of spinner, list or message is visible; does
     * nothing without a view.
     */
    public void refreshAll() {
        if (!isViewCreated) {
            return;
        }

        adapter.notifyDataSetChanged();
        updateViewState();
    }



}
