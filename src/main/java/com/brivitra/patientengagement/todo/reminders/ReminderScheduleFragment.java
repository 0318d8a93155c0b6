package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Groupable;
import com.brivitra.patientengagement.todo.models.MedsBucketDisplayOptions;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.MedsGroupTask;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.TaskGroup;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.brivitra.patientengagement.todo.models.ToDoDataHolder;
import com.brivitra.patientengagement.todo.models.ToDoShared;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.tasks.ToDoTaskHost;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ReminderScheduleFragment extends Fragment implements ManageReminderSettingsFragment.ManageReminderSettingsListener, ManageReminderSettingsFragment.ManageReminderSettingsCallbacks, ManageScheduleDisplayFragment.TimePickerListener, TimePickerFragment.TimePickerCallback {

    /**
     * Weak reference to the host activity, used only to drill into time-zone selection;
     * onGroupNameChanged does nothing once it is gone.
     */
    private WeakReference<IComponentHost> hostRef;
    /**
     * Keys are group numbers written as decimal strings, so group 2 is "2". This matches the
     * Long.toString keys that rows pass to getGroupItems.
     */
    private Map<String, List<MedsBucketDisplayOptions.NotificationItem>> tasksByGroup = new HashMap<>();
    private ManageReminderSettingsFragment dataFragment;
    private ManageScheduleDisplayFragment displayFragment;
    /**
     * The row callback waiting on the currently shown picker; it is replaced by each new request
     * and cleared on dismissal.
     */
    private TimePickerFragment.TimePickerCallback timePickerListener;
    /**
     * Set by onEnabledChanged, onGroupTimeChanged and saveTimeZone as soon as a save is requested,
     * not when it succeeds.
     */
    private boolean settingUpdated = false;

    public static Fragment getInstance(PatientContext pc) {
        Fragment fragment = new ReminderScheduleFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", pc);
        fragment.setArguments(args);
        return fragment;
    }

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {

            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * Looks up each child by tag first so instances restored after recreation are reused instead
     * of duplicated, creates any that are missing, and adds only those not yet added. The
     * transaction is committed only if something was added, and executePendingTransactions runs it
     * immediately rather than later.
     */
    private void setupChildFragments() {

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        dataFragment = (ManageReminderSettingsFragment) fm.findFragmentByTag("ToDo.reminders.ManageScheduleDataFragment");

        if (dataFragment == null) {
            dataFragment = ManageReminderSettingsFragment.newInstance(getPatientContext());
        }

        if (!dataFragment.isAdded()) {
            int containerId = R.id.wp_schedule_fragment_container;
            transaction.add(containerId, dataFragment, "ToDo.reminders.ManageScheduleDataFragment");
        }

        displayFragment = (ManageScheduleDisplayFragment) fm.findFragmentByTag("ToDo.reminders.ManageScheduleDisplayFragment");

        if (displayFragment == null) {
            displayFragment = ManageScheduleDisplayFragment.newInstance(getPatientContext());
        }

        if (!displayFragment.isAdded()) {
            int containerId = R.id.wp_schedule_fragment_container;
            transaction.add(containerId, displayFragment, "ToDo.reminders.ManageScheduleDisplayFragment");
        }

        if (!transaction.isEmpty()) {
            transaction.commit();
            fm.executePendingTransactions();
        }
    }

    /**
     * A TaskInstance is keyed by its bucket number; a MedsBucketTask or MedsGroupTask is keyed by
     * its notification group number. Any other type, or a missing bucket or group, is skipped.
     * Example: two items in bucket 3 end up in the list under "3" in input order. Items are
     * appended to lists already in the map.
     */
    private void indexTasksByGroup(List<MedsBucketDisplayOptions.NotificationItem> notificationItemList) {

        for (MedsBucketDisplayOptions.NotificationItem item : notificationItemList) {
            String identifier = null;

            Groupable tappable = item.getTask();
            if (tappable instanceof TaskInstance) {
                TaskInstance instance = (TaskInstance) tappable;

                if (instance.getBucket() != null) {
                    identifier = String.valueOf(instance.getBucket().getNumber());
                }
            } else if (tappable instanceof MedsBucketTask) {
                TaskGroup task = (MedsBucketTask) tappable;

                if (task.getNotificationGroup() != null) {
                    identifier = String.valueOf(task.getNotificationGroup().getNumber());
                }
            } else if (tappable instanceof MedsGroupTask) {
                TaskGroup task = (MedsGroupTask) tappable;

                if (task.getNotificationGroup() != null) {
                    identifier = String.valueOf(task.getNotificationGroup().getNumber());
                }
            }

            if (StringUtils.isNullOrEmpty(identifier)) {
                continue;
            }

            List<MedsBucketDisplayOptions.NotificationItem> groupList = tasksByGroup.get(identifier);
            if (groupList == null) {
                groupList = new LinkedList<>();
                tasksByGroup.put(identifier, groupList);
            }
            groupList.add(item);

        }

        setDisplayAccessible(true);
    }

    /**
     * False hides the display fragment's whole subtree from accessibility services while another
     * screen is drilled in; true restores the default and moves focus back to it. Both do nothing
     * if the display view does not exist.
     */
    private void setDisplayAccessible(boolean accessible) {
        if (accessible) {
            if (displayFragment != null && displayFragment.getView() != null) {
                displayFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                displayFragment.getView().requestFocus();
            }
        } else {
            if (displayFragment != null && displayFragment.getView() != null) {
                displayFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    /**
     * The picker's callback is this fragment, which forwards to the stored row listener, so only
     * one pending row callback is kept at a time.
     */
    @Override
    public void showTimePicker(int hour, int minute, TimePickerFragment.TimePickerCallback listener) {

        this.timePickerListener = listener;

        TimePickerFragment picker = TimePickerFragment.newInstance(hour, minute, TimePickerFragment.AllowedTimeType.All, null)
                .setAcceptButton(getString(R.string.wp_generic_ok))
                .setRejectButton(getString(R.string.wp_todo_personalize_timepicker_cancel))
                .setCallback(this);
        // Shown through the fragment manager this fragment belongs to, not its child manager.
        picker.show(getFragmentManager(), ".companion.ManageScheduleHostFragment#timePicker");
    }

    @Override
    public void onDataLoaded() {
        displayFragment.refreshAll();
    }

    @Override
    public boolean isSaving() {
        return dataFragment.isSaveInFlight();
    }

    @Override
    public void onLoadFailed() {
        displayFragment.refreshIfViewCreated();
    }

    /**
     * The display fragment reads 0 as loading, 1 as loaded and anything else as failed.
     */
    @Override
    public int getStatus() {

        return dataFragment.getRequestStatus();
    }

    @Override
    public TimeZoneSettings getNotificationSettings() {
        return dataFragment.getSettings();
    }

    @Override
    public List<NotificationGroup> getGroups() {
        return dataFragment.getNotificationGroups();
    }

    /**
     * Builds a new list without hidden items; an unknown key gives an empty list. Example: "2"
     * mapped to three items, one of them hidden, returns two.
     */
    @Override
    public List<MedsBucketDisplayOptions.NotificationItem> getGroupItems(String identifier) {

        List<MedsBucketDisplayOptions.NotificationItem> list = tasksByGroup.get(identifier);
        if (list == null) {
            return Collections.EMPTY_LIST;
        }
        List<MedsBucketDisplayOptions.NotificationItem> filtered = new LinkedList<>();
        for (MedsBucketDisplayOptions.NotificationItem item : list) {
            if (item.isHidden()) {
                continue;
            }
            filtered.add(item);
        }
        return filtered;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.wp_todo_personalize_reminder_schedule_act_title);
    }

    /**
     * The activity must implement IComponentHost, otherwise attach throws RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof IComponentHost) {
            hostRef = new WeakReference<>((IComponentHost) context);
        } else {
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the edit flag so the result reported in onStop stays correct across recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey("ManageScheduleHostFragment_Key_Setting_Updated")) {
            settingUpdated = savedInstanceState.getBoolean("ManageScheduleHostFragment_Key_Setting_Updated");
        }

        if (getPatientContext() != null && getPatientContext().getPatient() != null) {
            MedsBucketDisplayOptions displayOptions = (MedsBucketDisplayOptions) ToDoDataHolder.getData("ToDo.ToDoDataHolder#KEY_TO_DO_TASKS", getPatientContext().getPatient().getIdentifier());

            if (displayOptions != null) {
                indexTasksByGroup(displayOptions.getNotificationItems());
            }
        }

        setupChildFragments();
        // Together with onPrepareOptionsMenu, which clears the menu, this removes all menu items
        // while this screen is shown.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_todo_manage_reminder_schedule_fragment, container, false);

        return rootView;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.wp_todo_personalize_reminder_schedule_act_title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("ManageScheduleHostFragment_Key_Setting_Updated", settingUpdated);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Fragment fragment = getTargetFragment();
        if (fragment != null && fragment instanceof ToDoTaskHost) {
            if (settingUpdated) {
                ((ToDoTaskHost) fragment).onHostResult(ToDoShared.ToDoHostType.MANAGE_REMINDER_SCHEDULE_HOST, ToDoShared.ToDoHostResultType.OK, null);
            } else {
                ((ToDoTaskHost) fragment).onHostResult(ToDoShared.ToDoHostType.MANAGE_REMINDER_SCHEDULE_HOST, ToDoShared.ToDoHostResultType.CANCEL, null);
            }
        }
    }

    /**
     * Returns true whatever the forwarded callback returns; the stored listener is kept until
     * onDismissed.
     */
    @Override
    public boolean onTimeSet(TimePickerFragment fragment, int hour, int minute) {
        if (timePickerListener != null) {
            timePickerListener.onTimeSet(fragment, hour, minute);
        }
        return true;
    }

    /**
     * Clearing the listener after dismissal drops the reference to the row holder.
     */
    @Override
    public void onDismissed(boolean wasDismissButtonClicked) {
        if (timePickerListener != null) {
            timePickerListener.onDismissed(wasDismissButtonClicked);
            timePickerListener = null;
        }
    }

    /**
     * Opens time-zone selection with the current value and this fragment as target. The schedule
     * is hidden from accessibility until showScheduleTitle or saveTimeZone restores it.
     */
    @Override
    public void onGroupNameChanged(String timeZoneId) {
        if (hostRef == null || hostRef.get() == null) {
            return;
        }

        TimeZoneInfo oldValue = new TimeZoneInfo(timeZoneId);
        Fragment fragment = TimeZoneSelectionFragment.newInstance(getPatientContext(), this, oldValue);
        setDisplayAccessible(false);
        fragment.setTargetFragment(this, 0);

        hostRef.get().navigateTo(fragment, NavigationType.DRILLDOWN);
    }

    /**
     * The result comes back through onEnabledSaved or onEnabledSaveFailed.
     */
    @Override
    public void onEnabledChanged(boolean enabled) {
        settingUpdated = true;
        dataFragment.saveGroupEnabled(enabled);
    }

    @Override
    public void onEnabledSaved(boolean enabled) {
        displayFragment.notifyTimeZoneAlertChanged(enabled);
    }

    @Override
    public void onEnabledSaveFailed() {
        displayFragment.notifyTimeItemChanged();
    }
    /**
     * secondsAfterMidnight is already expressed in the notification time zone by the row holder.
     */
    @Override
    public void onGroupTimeChanged(String identifier, int secondsAfterMidnight) {
        settingUpdated = true;
        dataFragment.updateGroupTime(identifier, secondsAfterMidnight);
    }

    @Override
    public void onGroupTimeSaved(String identifier) {
        displayFragment.notifyGroupItemChanged(identifier);
    }

    @Override
    public void onGroupSaved(String identifier) {
        displayFragment.notifyChangedItems();
        displayFragment.notifyTimeZoneChanged(identifier);
    }

    @Override
    public void onGroupSaveFailed(String identifier) {
        displayFragment.refreshGroup(identifier);
    }

    /**
     * Marks the time-zone row as busy; onSaveFailed and onEnabledSaveFailed rebind it fully to end
     * that state.
     */
    @Override
    public void onSaveStarted() {
        displayFragment.notifyTimeZoneChanging();
    }

    @Override
    public void onSaveFailed() {
        displayFragment.notifyTimeItemChanged();
    }

    public void showScheduleTitle() {
        getActivity().setTitle(R.string.wp_todo_personalize_reminder_schedule_act_title);
        setDisplayAccessible(true);
    }

    public void enableDisplayEditing() {
        displayFragment.setEditable(true);
    }

    /**
     * Saves the title as the group name through the data fragment and caches the whole
     * TimeZoneInfo under the patient identifier. It needs a patient context with a patient, since
     * both are dereferenced.
     */
    public void saveTimeZone(TimeZoneInfo timeZone) {
        settingUpdated = true;
        dataFragment.saveGroupName(timeZone.getTitle());
        ToDoDataHolder.putData("ToDo.ToDoDataHolder#KEY_TO_DO_TIMEZONE", timeZone, getPatientContext().getPatient().getIdentifier());
        setDisplayAccessible(true);
    }


}
