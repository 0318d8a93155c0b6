/*
 * Hosts the To Do screen. It creates or re-finds headless data fragments for tasks and progress,
 * plus display fragments for tasks, changes and progress, and a bottom navigation bar with a
 * "more" sheet switches between their containers. Loaded data flows from the data fragment into
 * onTaskSummaryReady and is held as pending data. It is applied to the task list only while the
 * instance state is not saved, and that is also where the time zone check and any deep link run.
 * Call order matters: onAttach captures the component host, onCreate builds the child fragments
 * and the sheet, onCreateView binds views and applies data, and onStart and onStop register and
 * unregister the sheet. Drill-down screens are pushed through the component host with this
 * fragment as target, and their results come back through onHostResult or onActivityResult, which
 * mostly trigger a reload.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IQuestionnairesBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.bottomsheet.ToDoBottomSheetItem;
import com.brivitra.patientengagement.todo.bottomsheet.ToDoBottomSheetManager;
import com.brivitra.patientengagement.todo.changes.ToDoChangesFragment;
import com.brivitra.patientengagement.todo.component.ToDoComponentProvider;
import com.brivitra.patientengagement.todo.models.FrequencyInfo;
import com.brivitra.patientengagement.todo.models.MedsBucketDisplayOptions;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.QuestionnaireSeries;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskList;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.models.ToDoDataHolder;
import com.brivitra.patientengagement.todo.models.ToDoShared;
import com.brivitra.patientengagement.todo.models.service.ChangeList;
import com.brivitra.patientengagement.todo.models.service.PatientCreatedTaskResponse;
import com.brivitra.patientengagement.todo.models.service.ProgressResponse;
import com.brivitra.patientengagement.todo.progress.ToDoProgressFragment;
import com.brivitra.patientengagement.todo.ptcreatedtasks.PatientCreatedTaskFragment;
import com.brivitra.patientengagement.todo.ptcreatedtasks.PatientCreatedTasksFragment;
import com.brivitra.patientengagement.todo.questionnaires.QuestionnaireListFragment;
import com.brivitra.patientengagement.todo.reminders.ManageReminderHostFragment;
import com.brivitra.patientengagement.todo.reminders.ReminderScheduleFragment;
import com.brivitra.patientengagement.todo.progress.ToDoProgressDisplayFragment;
import com.brivitra.patientengagement.todo.shared.BottomNavigationView;
import com.brivitra.patientengagement.todo.shared.TabSelectionListener;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;


/**
 * A fragment that hosts the To Do tabs (tasks, changes and progress) behind a bottom navigation bar.
 */
public class ToDoHostFragment extends Fragment implements ToDoDataFragment.TaskHost, TabSelectionListener, ToDoDataFragment.TaskDataListener, ToDoChangesFragment.HostCallbacks,  ToDoProgressFragment.ProgressDataListener, ToDoProgressFragment.TaskTypeCountProvider, ToDoProgressDisplayFragment.ProgressDataSource, ToDoTaskHost, ToDoBottomSheetManager.ToDoBottomSheetCallback, ToDoDataFragment.TaskListListener, QuestionnaireListFragment.QuestionnaireHost {

    /**
     * Tab identifiers. The int values are the item ids given to the bottom navigation bar and
     * stored in the arguments, not positions in the bar, because the progress tab may be absent.
     */
    public enum TodoTabs{
        UNKNOWN(0), TODO_ACTIVITY(1), TODO_CHANGES_ACTIVITY(2), TODO_PROGRESS_ACTIVITY(3), TODO_MORE_MENU(4);

        private final int value;
        TodoTabs(final int newValue) { value = newValue; }
        public int getValue() { return value; }
        static int toIntValue(TodoTabs tab) { return tab.value; }

        /**
         * Linear lookup over all values. Any int without a match, for example 7, yields UNKNOWN,
         * and onCreateView then treats UNKNOWN as the tasks tab.
         */
        public static TodoTabs fromInt(int value){
            for (TodoTabs tab : TodoTabs.values()){
                if (tab.getValue() == value) return tab;
            }
            return UNKNOWN;
        }
    }

    /**
     * Containers for the three tab fragments. progressContainer is only looked up when progress is
     * enabled and stays null otherwise.
     */
    private FrameLayout tasksContainer, changesContainer, progressContainer;
    private BottomNavigationView bottomNavigation;
    /**
     * Created in onCreate by showMoreMenu, bound to the view in onCreateView, and registered
     * between onStart and onStop. onTabSelected, onTaskListReady and setMoreMenuEnabled use it
     * without a null check.
     */
    private ToDoBottomSheetManager bottomSheet;
    /**
     * Updates the tab badges when the patient alerts are invalidated.
     */
    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBadges();
        }
    };

    // keep track of the currently selected tab
    private TodoTabs currentTab = TodoTabs.UNKNOWN;


    // models
    private ToDoDataFragment dataFragment;
    /**
     * Headless fragment that loads progress ranges. It is created only when the progress feature
     * is available and stays null otherwise, so the progress callbacks below depend on that
     * feature.
     */
    private ToDoProgressFragment progressDataFragment;
    private ToDoTaskFragment taskFragment;
    private ToDoChangesFragment changesFragment;
    private ToDoProgressDisplayFragment progressFragment;

    /**
     * Held weakly so the fragment does not keep the host activity alive. Each navigation checks
     * both the reference and its referent before use.
     */
    private WeakReference<IComponentHost> componentHost;

    /**
     * Read from the organization's feature flags in onCreate; it gates checkTimezoneChange.
     */
    private boolean timezoneCustomizationEnabled = false;

    // these flags are saved with the instance state
    private boolean hasCheckedTimeZone = false;
    /**
     * Makes showBanner one-shot. Because it is saved with the instance state, recreation does not
     * show the banner again.
     */
    private boolean hasShownAdmissionBanner = false;
    /**
     * Kept so that onLoadFailed can dismiss a banner that is still showing before it finishes the
     * activity.
     */
    private WeakReference<AlertDialog> bannerDialog;

    /**
     * Set in onCreate and again in setupFragments. It decides whether the progress fragments, the
     * progress container and the progress tab exist at all.
     */
    private boolean progressEnabled = false;

    /**
     * Makes the deep link in the arguments fire at most once. It is saved with the instance state,
     * so recreation does not reopen the linked task.
     */
    private boolean hasTriggeredDeepLink = false;

    // set when data arrives after the instance state has been saved; applied in onResume
    private boolean pendingDataRefresh = false;

    /**
     * Latest summary and time zone settings waiting for applyPendingData, which clears both after
     * use. A newer delivery replaces any values not yet applied.
     */
    private MedsBucketDisplayOptions pendingData = null;
    private TimeZoneSettings pendingTimezoneData = null;


    /**
     * Syncs the bottom navigation bar with the currently active tab
     */
    private void syncBottomNavigation(){
        bottomNavigation.setSelectedItem(currentTab.getValue());
    }

    /**
     * Builds the sheet's fixed items. Show finished tasks is always present, the create and manage
     * items appear when the patient may manage created tasks, and reminders appear when
     * shouldShowReminders holds. Questionnaire items are added later by onTaskListReady. Without a
     * context no sheet is built.
     */
    private void showMoreMenu(){
        if (getContext() == null) return;

        List<ToDoBottomSheetItem.Identifier> menuItems = new ArrayList<>();
        menuItems.add(ToDoBottomSheetItem.Identifier.SHOW_FINISHED_TASKS);
        if (ToDoUtils.canManagePatientCreatedTasks(getPatientContext())) {
            menuItems.add(ToDoBottomSheetItem.Identifier.CREATE_TASK);
            menuItems.add(ToDoBottomSheetItem.Identifier.MANAGE_CREATED_TASKS);
        }

        if (shouldShowReminders()){
            menuItems.add(ToDoBottomSheetItem.Identifier.MANAGE_REMINDERS);
        }
        this.bottomSheet = new ToDoBottomSheetManager(menuItems, getContext(), getFragmentManager(), this);
        // Selecting the more tab never changes currentTab. When the sheet reports back, the bar is
        // therefore reset to the tab that is still shown.
        this.bottomSheet.setListener(() -> syncBottomNavigation());
    }

    /**
     * Shows a banner if the patient has been admitted or is in the ED.
     * @param text the text value of the banner
     */
    private void showBanner(String text){
        // The flag is set right after the dialog is shown and is saved in onSaveInstanceState, so
        // at most one banner appears for this fragment's state.
        if(hasShownAdmissionBanner)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Only a weak reference is kept, so the dialog is not held here once it is dismissed.
        bannerDialog = new WeakReference<>(builder
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton(R.string.wp_generic_ok, null)
                .show());
        hasShownAdmissionBanner = true;
    }

    /**
     * Shows a dialog telling the patient that the device time zone differs from the saved one.
     * @param message the message to display
     * @param currentZone the current timezone of the device
     * @param serverZone the timezone returned from the server
     * @param secondaryFocus whether to focus on the second button
     */
    private void showTimezoneDialog(String message, TimeZoneInfo currentZone, TimeZoneInfo serverZone, boolean secondaryFocus){
        // Two layouts are possible. When the patient may personalize assigned task times, both
        // buttons carry zone long names, and the positive button sends currentZone to the server
        // through updateTimezone. Otherwise a single dismiss button is shown and nothing is sent.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.wp_todo_alert_timezone_diff_header);
        builder.setMessage(message);
        String posString = String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff_update), currentZone.getLongName());
        String negString = String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff_dismiss), serverZone.getLongName());
        if(ToDoUtils.canPersonalizeAssignedTaskTime(getPatientContext())) {
            builder.setNegativeButton(negString, null);
            builder.setPositiveButton(posString, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateTimezone(currentZone);
                }
            });
            // AlertDialog buttons exist only after show(), so capitalization and focus are set on
            // the dialog that was returned.
            AlertDialog alertDialog = builder.show();
            Button buttonPos = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            buttonPos.setAllCaps(false);
            Button buttonNeg = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            buttonNeg.setAllCaps(false);
            // Proxy callers pass secondaryFocus as true, which focuses the button that keeps the
            // server zone instead of the one that updates it.
            if (!secondaryFocus) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
            } else {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
            }
            // Touching outside does not close the dialog, so the patient has to choose a button.
            alertDialog.setCanceledOnTouchOutside(false);
        }else {
            builder.setNegativeButton(R.string.wp_todo_alert_timezone_diff_dismiss, null);
            AlertDialog alertDialog = builder.show();
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
            alertDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Sets the badges on the tabs correctly
     */
    private void updateBadges(){
        // Each count falls back to zero when its child fragment is missing. The bar is skipped
        // when it does not exist yet, since the alert receiver and other callers can run before
        // the view is created.
        int taskCode = taskFragment != null ? this.taskFragment.getMainTaskCount() : 0;
        int changesCode = changesFragment != null ? this.changesFragment.countIncompleteChanges() : 0;
        if(bottomNavigation != null) {
            bottomNavigation.updateBadgeCount(TodoTabs.TODO_ACTIVITY.getValue(), taskCode);
            bottomNavigation.updateBadgeCount(TodoTabs.TODO_CHANGES_ACTIVITY.getValue(), changesCode);
        }
    }

    private void updateTimezone(final TimeZoneInfo zone){
        // Puts the task list into its loading state, then sends the zone's title to the server.
        taskFragment.showLoading();
        if(getPatientContext() != null && getPatientContext().getPatient() != null) {
            ToDoComponentProvider.getInstance().putTimezone(getPatientContext(), zone.getTitle())
                    .setCompleteListener(new OnWebServiceCompleteListener<PatientCreatedTaskResponse>() {
                @Override
                public void onWebServiceComplete(PatientCreatedTaskResponse response) {
                    // On success the data fragment filters by the new zone and reloads before the
                    // summary is pushed back to the list. On failure or error the unchanged
                    // summary is reapplied and a failure toast is shown.
                    if (response.isSuccess()) {
                        dataFragment.applyFilter(zone);
                        dataFragment.reloadTasks();

                        taskFragment.applyTaskModel(dataFragment.getTaskSummary());

                        String toastMessage = String.format(ToDoHostFragment.this.getContext().getString(R.string.wp_todo_service_puttimezone_notification_succeed), zone.getLongName());
                        ToastUtil.makeText(ToDoHostFragment.this.getContext(), toastMessage, Toast.LENGTH_LONG).show();

                    } else {
                        taskFragment.applyTaskModel(dataFragment.getTaskSummary());
                        ToastUtil.makeText(ToDoHostFragment.this.getContext(), R.string.wp_todo_service_puttimezone_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException error) {
                    taskFragment.applyTaskModel(dataFragment.getTaskSummary());
                    ToastUtil.makeText(ToDoHostFragment.this.getContext(), R.string.wp_todo_service_puttimezone_failed, Toast.LENGTH_LONG).show();
                }
            }).run();
        }
    }

    /**
     * Updates the internal data model and refreshes the UI with the
     * newly supplied data.
     *
     * @param data the data summary
     */
    @Override
    public void onTaskSummaryReady(final MedsBucketDisplayOptions data, final TimeZoneSettings timezoneData){
        // Routed through setPendingData so that data arriving after onSaveInstanceState is not
        // applied to the fragments then; onResume applies it instead.
        setPendingData(data, timezoneData);
    }

    /**
     * Always stores the newest data first. Example: data arrives while the state is saved, so only
     * pendingDataRefresh is set and the method returns; onResume later sees the flag and calls
     * applyPendingData.
     */
    private void setPendingData(MedsBucketDisplayOptions data, TimeZoneSettings info){
        pendingData = data;
        pendingTimezoneData = info;
        if (isStateSaved()){
            pendingDataRefresh = true;
            return;
        }
        pendingDataRefresh = false;
        applyPendingData();

    }

    /**
     * Starts the intent to view the questionnaire
     * associated with the given task id and instant.
     *
     * @param taskId the task id
     * @param instant the scheduled instant
     * @param questionnaireId the questionnaire id
     */
    public void startQuestionnaire(String taskId, String instant, String questionnaireId){
        // The bridging API may not be registered, in which case no questionnaire is started.
        IQuestionnairesBridgingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.QuestionnairesBridging, IQuestionnairesBridgingComponentAPI.class);
        if(api != null){
            Intent questionnaireIntent = api.createQuestionnaireIntent(getPatientContext(), getContext(), questionnaireId, taskId, instant);
            // Request code 1003 is the one onActivityResult answers with a delayed reload of tasks
            // and changes.
            if(questionnaireIntent != null)
                startActivityForResult(questionnaireIntent, 1003);
        }
    }

    /**
     * Saves the given change.
     * @param change the change to save
     */
    public void saveTimezoneChange(final ToDoChange change){
        if(getPatientContext() != null && getPatientContext().getPatient() != null) {
            ToDoComponentProvider.getInstance().saveChange(getPatientContext(), change.getChangeId(), change.getChangeDate(), false)
                    .setCompleteListener(new OnWebServiceCompleteListener<PatientCreatedTaskResponse>() {
                @Override
                public void onWebServiceComplete(PatientCreatedTaskResponse response) {
                    if(response.isSuccess())
                        ToDoUtils.launchMyChartRef(getContext());
                }
            }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException error) {
                }
            }).run();
        }
    }

    @Override
    public void refreshData() {
        // Progress data exists only when the progress feature is enabled, hence the null check.
        if(progressDataFragment != null)
            progressDataFragment.loadData();
    }

    public void openQuestionnaireSeries(QuestionnaireSeries.PersistentQuestionnaireSeriesType type) {
        // Drills into the questionnaire list for one series type. The list gets this fragment as
        // its target so it can call back to it.
        if(componentHost != null && componentHost.get() != null) {
            Fragment fragment = QuestionnaireListFragment.newInstance(getPatientContext(), type);
            fragment.setTargetFragment(this, 0);
            componentHost.get().navigateTo(fragment, NavigationType.DRILLDOWN);
        }
    }

    @Override
    public void openManageReminders(){
        PatientContext context = getPatientContext();
        if(componentHost != null && componentHost.get() != null && context != null) {
            IPEOrganization organization = context.getOrganization();
            IPEPerson person = context.getPatient();
            if(organization != null && person != null) {
                String identifier = person.getIdentifier();
                // Assumes the data fragment and its time zone settings are already loaded.
                ToDoDataHolder.putData("ToDo.ToDoDataHolder#KEY_TO_DO_TASKS", dataFragment.getTaskSummary(), identifier);
                ToDoDataHolder.putData("ToDo.ToDoDataHolder#KEY_TO_DO_TIMEZONE", dataFragment.getTimeZoneSettings().getNotificationTimeZone(), identifier);
                // onHostResult undoes this with setContentAccessible(true) when the drill-down
                // returns.
                setContentAccessible(false);
                Fragment fragment = organization.isFeatureAvailable(SupportedFeature.MYC3_NOTIFICATION_SETTINGS) ? ManageReminderHostFragment.getInstance(context) : ReminderScheduleFragment.getInstance(context);
                fragment.setTargetFragment(this, 0);
                componentHost.get().navigateTo(fragment, NavigationType.DRILLDOWN);
            }
        }
    }

    @Override
    public void openManageCreatedTasks() {
        PatientContext context = getPatientContext();
        if(componentHost != null && componentHost.get() != null && context != null) {
            // Content is hidden from accessibility while the created-tasks list is on top;
            // onHostResult restores it.
            setContentAccessible(false);
            Fragment fragment = PatientCreatedTasksFragment.newInstance(context);
            fragment.setTargetFragment(this, 0);
            componentHost.get().navigateTo(fragment, NavigationType.DRILLDOWN);
        }
    }

    @Override
    public void openCreateTask() {
        PatientContext context = getPatientContext();
        if(componentHost != null && componentHost.get() != null && context != null) {
            // A blank task with one occurrence and a fresh frequency seeds the create screen.
            PatientCreatedTask task = new PatientCreatedTask(new FrequencyInfo());
            task.setOccurrences(1);
            Fragment fragment = PatientCreatedTaskFragment.newInstance(context, task);
            fragment.setTargetFragment(this, 0);
            componentHost.get().navigateTo(fragment, NavigationType.DRILLDOWN);
        }
    }

    public MedsBucketDisplayOptions getTaskData(){
        // Side effect: when no load is running, the current summary is pushed through
        // onTaskSummaryReady again. It is then applied to the task list right away, or on resume
        // if the state is saved.
        if (dataFragment != null && !dataFragment.isLoadTaskRunning()) onTaskSummaryReady(dataFragment.getTaskSummary(), dataFragment.getTimeZoneSettings());
        return dataFragment != null ? dataFragment.getTaskSummary() : null;
    }


    @Override
    public void openQuestionnaire(QuestionnaireSeries.PersistentQuestionnaireSeriesType type) {
        // Example: one GENERAL task opens its questionnaire directly, three open the series list,
        // and zero does nothing.
        int count = dataFragment.getTaskList().getCount(type);
        if (count == 1){
            onTaskSelected(dataFragment.getTaskList().getTasksForType(type).get(0));
        } else if (count > 1){
            openQuestionnaireSeries(type);
        }
    }

    public void refreshAll(){
        // Both children are needed for the reload, and the task content stays hidden until the
        // reloaded data arrives. The launch helper runs even when the children are missing.
        if (dataFragment != null && taskFragment != null) {
            dataFragment.refreshAll();
            taskFragment.hideContent();
        }
        ToDoUtils.launchMyChartRef(getContext());
    }

    public void onTaskStatusUpdated() {
        updateBadges();
    }

    public void refreshTaskData() {
        if (dataFragment != null) dataFragment.refreshAll();
    }


    public void setMoreMenuEnabled(boolean isEnabled) {
       // Only updates the checked state of the show-finished-tasks item. bottomSheet must already
       // exist.
       bottomSheet.setShowFinishedTasksChecked(isEnabled);
    }

    public void updateTaskInstances(List<TaskInstance> instances){
        // Passes the instances to the data fragment, which logs them as viewed.
        dataFragment.logViewedInstances(instances);
    }

    @Override
    public void onHostResult(ToDoShared.ToDoHostType type, ToDoShared.ToDoHostResultType result, Intent data) {
        // The title and accessibility are restored first, so this happens even when taskFragment
        // is missing and the method returns early.
        getActivity().setTitle(ToDoUtils.getToDoTitle(getContext()));
        setContentAccessible(true);
        if (taskFragment == null) return;
        switch (type){
            case MEDS_BUCKET_TASK_HOST:
                if (result == ToDoShared.ToDoHostResultType.OK) {
                    // A returned meds bucket task is swapped into the existing summary and the
                    // list is redrawn, with no server reload.
                    MedsBucketTask task = MedsBucketTaskHostFragment.getTaskFromIntent(data);
                    if (task != null) {
                        if (dataFragment != null && dataFragment.getTaskSummary() != null){
                            dataFragment.getTaskSummary().replaceMedsBucketTask(task);
                            taskFragment.applyTaskModel(dataFragment.getTaskSummary());
                        }
                    }
                }
                break;
            case PATIENT_CREATED_TASK:
            case MANAGE_REMINDER_HOST:
            case MANAGE_REMINDER_SCHEDULE_HOST:
                if (result == ToDoShared.ToDoHostResultType.OK) {
                    // Patient-created tasks and both reminder hosts share this path, and reload
                    // only on an OK result.
                    refreshAll();
                    // refreshAll has already reloaded, so the progress data is told not to
                    // reload again on resume.
                    if (progressDataFragment != null) progressDataFragment.setDataComplete(true);
                }
        }
    }

    @Override
    public void onTaskListReady(TaskList taskList) {
        // Questionnaire entries are added to the more sheet only for the series types present in
        // the loaded list.
        if (taskList.hasType(QuestionnaireSeries.PersistentQuestionnaireSeriesType.GENERAL)){
            bottomSheet.addItem(ToDoBottomSheetItem.Identifier.ANSWER_QUESTIONNAIRE);
        }
        if (taskList.hasType(QuestionnaireSeries.PersistentQuestionnaireSeriesType.SYMPTOM_CHECK_IN)){
            bottomSheet.addItem(ToDoBottomSheetItem.Identifier.RECORD_SYMPTOM);
        }
    }

    /**
     * Call this if loading the changes service fails.
     */
    @Override
    public void onChangesError(WebServiceFailedException error) {
        // Forwards the failure to the changes tab created in setupFragments.
        changesFragment.onChangesError(error);
    }

    @Override
    public void onTaskSelected(Task task) {
        // The task id is also used as the seed for picking the questionnaire id, and the instant
        // is empty.
        String questionnaireID = task.getTaskId();
        startQuestionnaire(questionnaireID, "", task.getTaskInfo().getQuestionnaireSeries().pickQuestionnaireId(questionnaireID, ""));
    }


    /**
     * Call this if the activity to be displayed is changed.
     *
     * @param tabLocation the value of the selected tab
     */
    @Override
    public void onTabSelected(int tabLocation) {
        // The more tab only opens the sheet and moves accessibility focus to it. currentTab and
        // the containers stay unchanged.
        TodoTabs newTab = TodoTabs.fromInt(tabLocation);
        if (newTab == TodoTabs.TODO_MORE_MENU) {
            bottomSheet.show();
            bottomSheet.requestAccessibilityFocus();
        } else {
            // Any other tab closes an open sheet first. Reselecting the tab already shown stops
            // here, so no animation runs.
            if (bottomSheet.isExpanded()) bottomSheet.hide();
            if (currentTab == newTab) return;
            // call the fade out animation on the current,
            if (currentTab == TodoTabs.TODO_ACTIVITY) {
                // The old container fades and becomes INVISIBLE only when its animation ends, so
                // both containers are visible during the switch.
                animateTabView(R.anim.wp_2do_fade_out, tasksContainer, View.INVISIBLE);
            } else if (currentTab == TodoTabs.TODO_CHANGES_ACTIVITY) {
                animateTabView(R.anim.wp_2do_fade_out, changesContainer, View.INVISIBLE);
            } else if (currentTab == TodoTabs.TODO_PROGRESS_ACTIVITY) {
                animateTabView(R.anim.wp_2do_fade_out, progressContainer, View.INVISIBLE);
                // Progress messages are shown only while the progress tab is the visible one.
                progressFragment.setShowMessages(false);
            }

            // then the fade in
            if (newTab == TodoTabs.TODO_ACTIVITY) {
                // The container is made visible before it fades in so that the animation can be
                // seen.
                tasksContainer.setVisibility(View.VISIBLE);
                animateTabView(R.anim.wp_2do_fade_in, tasksContainer, View.VISIBLE);
            } else if (newTab == TodoTabs.TODO_CHANGES_ACTIVITY) {
                changesContainer.setVisibility(View.VISIBLE);
                animateTabView(R.anim.wp_2do_fade_in, changesContainer, View.VISIBLE);
            } else if (newTab == TodoTabs.TODO_PROGRESS_ACTIVITY) {
                progressContainer.setVisibility(View.VISIBLE);
                progressFragment.setShowMessages(true);
                progressFragment.onResume(); // refresh the progress display as it becomes visible
                animateTabView(R.anim.wp_2do_fade_in, progressContainer, View.VISIBLE);
            }
            // currentTab is updated last, because the fade-out above depends on the previous tab.
            currentTab = newTab;
        }
    }


    /**
     * Gets the loaded changes.
     *
     * @return the list of changes
     */
    @Override
    public ChangeList getChangesResult() {
        // Delegates to the data fragment; the same holds for the task list and counts below.
        return dataFragment.getChanges();
    }

    /**
     * Gets the task repository
     *
     * @return a TaskRepository with tasks
     */
    @Override
    public TaskList getTaskRepository() {
        return dataFragment.getTaskList();
    }

    /**
     * Gets the list of task counts by type
     *
     * @return the map of task counts by type
     */
    @Override
    public Hashtable<Task.TaskDocType, Integer> getTypeCounts() {
        return dataFragment.getTaskCountsByType();
    }

    /**
     * @return true if we have progress for all required time ranges, false otherwise
     */
    @Override
    public boolean isDataReady() {
        // This and the following progress getters read progressDataFragment, which exists only
        // when the progress feature is enabled.
        return progressDataFragment.isDataComplete();
    }

    /**
     * Gets the progress for a range.
     *
     * @param startDate the progress range
     */
    @Override
    public ProgressResponse getProgress(ToDoProgressDisplayFragment.ProgressRange startDate) {
        return progressDataFragment.getResult(startDate);
    }

    /**
     * Gets the number of tasks of a given type.
     *
     * @param docType the document type
     * @return the number of tasks
     */
    @Override
    public int getTaskCount(Task.TaskDocType docType) {
        return progressDataFragment.getTypeCount(docType);
    }

    /**
     * @return the error message to display
     */
    @Override
    public String getErrorMessage(ToDoProgressDisplayFragment.ProgressRange range) {
        return progressDataFragment.popErrorMessage(range);
    }


    /**
     * Passes the loaded changes to the changes tab.
     *
     * @param changeList the list of changes
     */
    @Override
    public void onChangesLoaded(ChangeList changeList) {
        // Once changes load, the task list's animation visibility is recomputed from the new
        // overdue state.
        changesFragment.onChangesLoaded(changeList);
        updateChangesVisibility();
    }

    /**
     * Reloads the changes.
     */
    public void reloadTasks() {
        // Only the changes are refreshed here; task data is not reloaded.
        dataFragment.refreshChanges();
    }

    /**
     * Called if the task load fails
     */
    @Override
    public void onLoadFailed() {
        taskFragment.showError();
        if(!ToDoUtils.shouldStayOpenOnLoadFailure(getPatientContext())){
            // Dismissing first keeps the banner from outliving the activity that is about to
            // finish.
            if (bannerDialog != null && bannerDialog.get() != null && bannerDialog.get().isShowing())
                bannerDialog.get().dismiss();
            getActivity().finish();
        }
    }

    @Override
    public void onDataChanged() {
        updateBadges();
    }


    @Override
    public void onRangeError(boolean isCustom, ToDoProgressDisplayFragment.ProgressRange activeFilter) {
        progressFragment.onRangeLoadFailed(isCustom, activeFilter);
    }

    @Override
    public void onRangeLoaded(boolean isCustom, ToDoProgressDisplayFragment.ProgressRange activeFilter) {
        progressFragment.onRangeLoaded(isCustom, activeFilter);
    }

    @Override
    public void markChangeOpened(String questionnaireId, String formId) {
        // The data fragment takes the form id first and the questionnaire id second.
        dataFragment.markChangeRead(formId, questionnaireId);
    }

    /**
     * Sets whether finished tasks are shown.
     *
     * @param show true to show finished tasks
     */
    @Override
    public void setShowFinishedTasks(boolean show){
        // The data fragment's pending-refresh flag holds the show-finished state, so an unchanged
        // value or a missing data fragment returns early. Example: the flag is false and show is
        // true, so the task adapter flag is set first, then the data fragment flag.
        if (dataFragment == null || dataFragment.getPendingRefresh() == show) return; // value hasn't changed
        taskFragment.setAdapterFlag(show);
        dataFragment.setPendingRefresh(show);
    }

    public void updateChangesVisibility(){
        if (this.taskFragment != null) {
            // Animations are shown only when there are tasks and the changes tab reports nothing
            // overdue. A missing changes fragment also hides them.
            boolean hasPreviousAnimations = this.taskFragment.hasTasks() && (this.changesFragment != null && !this.changesFragment.getHasOverdue());
            this.taskFragment.setAnimationsVisible(hasPreviousAnimations);
        }
    }

    /**
     * Determines if finished tasks are shown.
     *
     * @return true if the finished tasks are shown
     */
    @Override
    public boolean isShowFinishedTasks() {
        return (dataFragment != null && dataFragment.getPendingRefresh());
    }

    /**
     * Gets the patient context associated with
     * this host.
     *
     * @return the patient context, or null if there is none
     */
    private PatientContext getPatientContext() {
        // Read from the arguments on each call, so it is null for an instance created without
        // newInstanceWithDeepLink.
        if(getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        } else {
            return null;
        }
    }

    /**
     * Sets up the required fragments for To Do to work.
     */
    private void setupFragments(){
        // remove task list fragments left in the parent fragment manager
        FragmentManager oldManager = getFragmentManager();
        // Fragments tagged as the future or overdue task lists are removed from the parent
        // manager. The back stack is popped once, but only when something was removed.
        if (oldManager != null){
            FragmentTransaction oldTransaction = oldManager.beginTransaction();
            Fragment oldFutureFragment = oldManager.findFragmentByTag("ToDo.tasks.ToDoFutureTaskFragment");
            if (oldFutureFragment != null) oldTransaction.remove(oldFutureFragment);
            Fragment overdueTaskFragment = oldManager.findFragmentByTag("ToDo.tasks.ToDoOverdueTaskFragment");
            if (overdueTaskFragment != null) oldTransaction.remove(overdueTaskFragment);
            if (!oldTransaction.isEmpty()){
                oldTransaction.commit();
                oldManager.popBackStack();
            }
        }
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // tasks
        dataFragment = (ToDoDataFragment) manager.findFragmentByTag("ToDo.tasks.ToDoDataFragment");
        if (dataFragment == null){
            dataFragment = ToDoDataFragment.newInstance(getPatientContext());
        }

        // The data fragment is added without a container, so it only holds data.
        if (!dataFragment.isAdded()) transaction.add(dataFragment, "ToDo.tasks.ToDoDataFragment");

        taskFragment = (ToDoTaskFragment) manager.findFragmentByTag("ToDo.tasks.ToDoTaskFragment");
        if(taskFragment == null) {
            taskFragment = ToDoTaskFragment.newInstance(getPatientContext());
        }
        // The task list goes into the tasks container that onCreateView later looks up under the
        // same id.
        if (!taskFragment.isAdded()) transaction.add(R.id.wp_todo_fragment, taskFragment, "ToDo.tasks.ToDoTaskFragment");

        // changes
        changesFragment = (ToDoChangesFragment) manager.findFragmentByTag("ToDo.tasks.ToDoChangeFragment");
        if(changesFragment == null) {
            changesFragment = ToDoChangesFragment.newInstance(getPatientContext());
        }

        if (!changesFragment.isAdded()) transaction.add(R.id.wp_todo_changes_fragment, changesFragment, "ToDo.tasks.ToDoChangeFragment");

        // progress
        // check if we even need to show progress
        if (getPatientContext() != null && getPatientContext().getOrganization() != null){
            progressEnabled = getPatientContext().getOrganization().isFeatureAvailable(SupportedFeature.TO_DO_PROGRESS);
        }
        if (progressEnabled) {
            progressDataFragment = (ToDoProgressFragment) manager.findFragmentByTag("ToDo.progress.ToDoProgressDataFragment");
            if (progressDataFragment == null) {
                progressDataFragment = ToDoProgressFragment.newInstance(getPatientContext());
            }

            // Like the task data fragment, the progress data fragment has no container.
            if (!progressDataFragment.isAdded())
                transaction.add(progressDataFragment, "ToDo.progress.ToDoProgressDataFragment");


            progressFragment = (ToDoProgressDisplayFragment) manager.findFragmentByTag("ToDo.tasks.ToDoProgressFragment");
            if (progressFragment == null) {
                progressFragment = ToDoProgressDisplayFragment.newInstance(getPatientContext());
            }

            if (!progressFragment.isAdded())
                transaction.add(R.id.wp_todo_progress_fragment, progressFragment, "ToDo.tasks.ToDoProgressFragment");
        }
        // commitNow attaches the children before onCreateView reads the data fragment's summary.
        // An empty transaction is skipped.
        if (!transaction.isEmpty()) transaction.commitNow();
    }

    /**
     * The listener sets the final visibility when the animation ends. clearAnimation first stops
     * any fade still running on the view, for example after a quick second tab switch.
     */
    private void animateTabView(int animResId, final View view, final int endVisibility){
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), animResId);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(endVisibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.clearAnimation();
        view.startAnimation(fadeOut);
    }
    
    private void showPatientStatusBanner(View rootLayout){
        if (rootLayout == null){
            // Nothing to do, layout wasn't loaded correctly.
            return;
        }
        // The ED check comes first, so a patient who is both in the ED and admitted gets the ED
        // text. showBanner limits this to one showing.
        if (getPatientContext() != null && getPatientContext().getPatient() != null && getPatientContext().getPatient().isInED()) {
            showBanner(getContext().getString(R.string.wp_todo_ed_banner));
        }else if(getPatientContext() != null && getPatientContext().getPatient() != null && getPatientContext().getPatient().isAdmitted()){
            showBanner(getContext().getString(R.string.wp_todo_admission_banner));
        }
    }

    private void checkTimezoneChange(TimeZoneSettings settings){
        // Compares the device zone with the server's notification zone at most once per fragment
        // state, and only when the customization feature is on.
        if(timezoneCustomizationEnabled && !hasCheckedTimeZone) { //if feature enabled
            TimeZoneInfo currentZone = findMatchingTimezone(settings.getAvailableTimeZones());
            TimeZoneInfo serverZone = settings.getNotificationTimeZone();
            // Returning here skips setting hasCheckedTimeZone, so a later data apply tries the
            // match again.
            if(currentZone == null){
                // no zone matches the device's time zone
                return;
            }
            // Alerts only when the settings ask for it and the offsets differ. Example: the device
            // matches a zone with offset 3600000 while the server zone has 0, so the patient is
            // prompted.
            if (settings.isAlertWhenTimeZoneDiffers() && currentZone.getOffsetMillis() != serverZone.getOffsetMillis()) {
                // A dialog is used when canCheckTimezone holds and the patient may personalize
                // task times; otherwise a toast only informs. The proxy wording adds the patient's
                // nickname.
                if(canCheckTimezone() && ToDoUtils.canPersonalizeAssignedTaskTime(getPatientContext())){
                    if(!getPatientContext().isPatientProxy()) {
                        String message = String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff), currentZone.getLongName());
                        showTimezoneDialog(message, currentZone, serverZone, false);
                    }else{
                        String message = String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff_subject), currentZone.getLongName(), getPatientContext().getPatient().getNickname());
                        showTimezoneDialog(message, currentZone, serverZone, true);
                    }
                }else {
                    if (!getPatientContext().isPatientProxy()) {
                        String message = String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff_toast), currentZone.getLongName(), serverZone.getLongName());
                        ToastUtil.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }else {
                        String message = String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff_toast_subject), currentZone.getLongName(), getPatientContext().getPatient().getNickname(), serverZone.getLongName());
                        ToastUtil.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Set whether or not a dialog or toast was shown, so the check does not repeat on the
            // next data load.
            hasCheckedTimeZone = true;
        }
    }

    /**
     * Null data hides the bottom bar. Otherwise the bar is shown, the time zone check runs if the
     * summary asks for it, and the summary goes to the task list if that fragment is attached.
     */
    private void applyPendingData(){
        pendingDataRefresh = false;
        if (pendingData != null){
            if (bottomNavigation != null) bottomNavigation.setVisibility(View.VISIBLE);
            if(pendingData.shouldCheckTimezone()) {
                checkTimezoneChange(pendingTimezoneData);
            }
            if (taskFragment != null && taskFragment.isAdded()){
                taskFragment.applyTaskModel(pendingData);

                // open the deep-linked task if present
                if(getArguments() != null && getArguments().containsKey("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskID") && !StringUtils.isBlank(getArguments().getString("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskID"))
                        && getArguments().containsKey("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskInstant") && !StringUtils.isBlank(getArguments().getString("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskInstant"))){
                    // The task deep link needs both id and instant to be non-blank and takes
                    // priority over the overdue key. Either one fires once because of
                    // hasTriggeredDeepLink.
                    if (!hasTriggeredDeepLink) {
                        taskFragment.openTask(getArguments().getString("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskID"), getArguments().getString("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskInstant"));
                        hasTriggeredDeepLink = true;
                    }
                } else if (getArguments() != null && getArguments().containsKey("ToDo.tasks.ToDoComponentHostFragment.deepLinkOverdue")){
                    if (!hasTriggeredDeepLink) {
                        taskFragment.onOverdueTasksRequested(getArguments().getBoolean("ToDo.tasks.ToDoComponentHostFragment.deepLinkOverdue"));
                        hasTriggeredDeepLink = true;
                    }
                }
            }
        } else {
            if (bottomNavigation != null) bottomNavigation.setVisibility(View.GONE);
        }
        // Both values are cleared so that a later onResume has nothing left to reapply.
        pendingData = null;
        pendingTimezoneData = null;
    }


    /**
     * Gets an instance for just the task layout.
     *
     * @param context the patient context
     * @return the constructed fragment
     */
    public static Fragment newInstance(PatientContext context, TodoTabs initialTabKey){
        // Empty strings and false mean no deep link. The overdue key is still stored, so
        // applyPendingData calls onOverdueTasksRequested(false) once.
        return newInstanceWithDeepLink(context, initialTabKey, "", "", false);
    }

    /**
     *
     * @param context the patient context for which To Do tasks will be displayed
     * @param deepLinkTaskId the id of the task
     * @param deepLinkInstant the date string of the task
     * @return the newly instantiated To Do fragment host
     */
    public static Fragment newInstanceWithDeepLink(PatientContext context, TodoTabs initialTabKey, String deepLinkTaskId, String deepLinkInstant, Boolean shouldDisplayOverdue){
        // Everything is passed through the arguments. onCreateView reads the tab int, and
        // applyPendingData reads the deep link keys.
        Fragment fragment = new ToDoHostFragment();
        Bundle argsBundle = new Bundle();
        argsBundle.putParcelable("ToDo_PatientContext", context);
        argsBundle.putInt("ToDo.tasks.ToDoComponentHostFragment.ToDoTabKey", TodoTabs.toIntValue(initialTabKey));
        argsBundle.putString("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskID", deepLinkTaskId);
        argsBundle.putString("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskInstant", deepLinkInstant);
        argsBundle.putBoolean("ToDo.tasks.ToDoComponentHostFragment.deepLinkOverdue", shouldDisplayOverdue);
        fragment.setArguments(argsBundle);

        return fragment;
    }

    /**
     * Creates a fragment on the tasks tab that deep links
     * to the overdue tasks of the patient context.
     *
     * @param context the patient context
     * @return the new fragment with "Overdue" activities
     */
    public static Fragment newOverdueInstance(PatientContext context) {
        // Empty id and instant skip the task branch, so applyPendingData opens the overdue tasks
        // instead.
        return newInstanceWithDeepLink(context, TodoTabs.TODO_ACTIVITY, "", "", true);
    }

    /**
     * Finds a timezone object that matches the device's current timezone.
     * @param timeZoneIds the id strings
     * @return the zone matching the device's current one
     */
    private TimeZoneInfo findMatchingTimezone(List<String> timeZoneIds){
        // A null list returns null, and an empty list finds nothing and also returns null.
        if (timeZoneIds == null) return null;
        List<TimeZoneInfo> infos = new ArrayList<>();
        for (String timeZoneId : timeZoneIds){
            infos.add(new TimeZoneInfo(timeZoneId));
        }
        // Three passes, strictest first: a full equals match, then the same long name, then the
        // same raw offset. Example: no zone equals the device zone and none shares its long name,
        // but two share its offset, so the first of those in list order is returned.
        TimeZoneInfo info = ToDoUtils.localZoneOffset();
        // try with DST included
        for (TimeZoneInfo zone : infos){
            if (zone.equals(info)){
                return zone;
            }
        }
        // try without DST
        for (TimeZoneInfo zone : infos){
            if (zone.getLongName().equals(info.getLongName())){
                return zone;
            }
        }

        for(TimeZoneInfo zone : infos){
            if (zone.getOffsetMillis() == info.getOffsetMillis()){
                return zone;
            }
        }
        return null;
    }


    /**
     * Saves the dialog and deep link flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle){
        // Only these three flags are kept. onCreateView restores each one when its key is present,
        // so the key strings here must match the ones read there exactly.
        super.onSaveInstanceState(outBundle);

        outBundle.putBoolean("ToDo.tasks.ToDoComponentHostFragment.HasCheckedTimeZoneFlag", hasCheckedTimeZone);
        outBundle.putBoolean("ToDo.tasks.ToDoComponentHostFragment.HasDisplayedAdmisisonBAnner", hasShownAdmissionBanner);
        outBundle.putBoolean("ToDo.tasks.ToDoComponentHostFragment.HasDeepLinkTriggered", hasTriggeredDeepLink);

    }

    public boolean canCheckTimezone(){
        // With no data fragment the check is allowed. Otherwise the result follows the data
        // fragment's refresh-requested flag.
        if (dataFragment == null) return true;
        return dataFragment.getRefreshRequested();
    }

    public boolean shouldShowReminders(){
        PatientContext context = getPatientContext();
        boolean showReminders = false;
        if (context != null) {
            IPEOrganization organization = context.getOrganization();
            // All three must hold: the personalization feature, permission to personalize assigned
            // task times, and canCheckTimezone.
            if (organization != null && organization.isFeatureAvailable(SupportedFeature.MYC3_PERSONALIZATION)
                    && ToDoUtils.canPersonalizeAssignedTaskTime(context) && canCheckTimezone()) {
                showReminders = true;
            }
        }
        return showReminders;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement IComponentHost fails here, at attach time, and not at the
        // first navigation.
        if (context instanceof IComponentHost)
            componentHost = new WeakReference<>((IComponentHost) context);
        else
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // check if we even need to show progress
        if (getPatientContext() != null && getPatientContext().getOrganization() != null){

            // Both flags are read before setupFragments, which computes progressEnabled again in
            // the same way.
            progressEnabled = getPatientContext().getOrganization().isFeatureAvailable(SupportedFeature.TO_DO_PROGRESS);
            timezoneCustomizationEnabled = getPatientContext().getOrganization().isFeatureAvailable(SupportedFeature.MYC3_TIMEZONE_CUSTOMIZATION);
        }
        // The children and the sheet are built here so they exist before onCreateView binds the
        // sheet and onStart registers it.
        setupFragments();
        showMoreMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.wp_todo_fragment, container, false);

        // set the tabId if we need to
        if (currentTab == TodoTabs.UNKNOWN) {
            Bundle arguments = getArguments();
            if (arguments != null && arguments.containsKey("ToDo.tasks.ToDoComponentHostFragment.ToDoTabKey")) {
                // The tab is taken from the arguments only while currentTab is UNKNOWN, so a view
                // recreated while this fragment lives keeps the tab the user picked. An unmatched
                // value ends in the default case below.
                currentTab = TodoTabs.fromInt(arguments.getInt("ToDo.tasks.ToDoComponentHostFragment.ToDoTabKey", TodoTabs.toIntValue(TodoTabs.TODO_ACTIVITY)));
            }
        }

        // saved instance state inflation
        if (savedInstanceState != null) {
            // Each saved flag is restored only when its key is present, so a bundle without a key
            // leaves the current value.
            if (savedInstanceState.containsKey("ToDo.tasks.ToDoComponentHostFragment.HasCheckedTimeZoneFlag")) {
                hasCheckedTimeZone = savedInstanceState.getBoolean("ToDo.tasks.ToDoComponentHostFragment.HasCheckedTimeZoneFlag", false);
            }

            if (savedInstanceState.containsKey("ToDo.tasks.ToDoComponentHostFragment.HasDisplayedAdmisisonBAnner")) {
                hasShownAdmissionBanner = savedInstanceState.getBoolean("ToDo.tasks.ToDoComponentHostFragment.HasDisplayedAdmisisonBAnner", false);
            }

            if (savedInstanceState.containsKey("ToDo.tasks.ToDoComponentHostFragment.HasDeepLinkTriggered")) {
                hasTriggeredDeepLink = savedInstanceState.getBoolean("ToDo.tasks.ToDoComponentHostFragment.HasDeepLinkTriggered", false);
            }
        }

        bottomNavigation = rootView.findViewById(R.id.wp_bottom_navigation);

        // The branded tint and background are applied only when a theme is available.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null){
            bottomNavigation.setTintColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            rootView.findViewById(R.id.wp_main).setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        tasksContainer = rootView.findViewById(R.id.wp_todo_fragment);
        changesContainer = rootView.findViewById(R.id.wp_todo_changes_fragment);
        // Without progress the container stays null, and the switch below checks progressEnabled
        // before touching it.
        if (progressEnabled) {
            progressContainer = rootView.findViewById(R.id.wp_todo_progress_fragment);
        }
        // Show the correct view based on which tab is currently selected.
        switch(currentTab) {
            case TODO_CHANGES_ACTIVITY:
                if (progressEnabled) progressContainer.setVisibility(View.INVISIBLE);
                tasksContainer.setVisibility(View.INVISIBLE);
                changesContainer.setVisibility(View.VISIBLE);
                break;
            case TODO_PROGRESS_ACTIVITY:
                if (progressEnabled) {
                    changesContainer.setVisibility(View.INVISIBLE);
                    tasksContainer.setVisibility(View.INVISIBLE);
                    progressContainer.setVisibility(View.VISIBLE);
                    break;
                } // if we don't have progress enabled, then just treat it as the default case and fall through
            default:
                tasksContainer.setVisibility(View.VISIBLE);
                if (progressEnabled) {
                    progressContainer.setVisibility(View.INVISIBLE);
                }
                changesContainer.setVisibility(View.INVISIBLE);
                currentTab = TodoTabs.TODO_ACTIVITY;
                break;
        }
        List<BottomNavigationView.TabItem> tabItems = new ArrayList<>();
        tabItems.add(new BottomNavigationView.TabItem(TodoTabs.TODO_ACTIVITY.getValue(), getContext().getDrawable(R.drawable.wp_icon_general_task), getString(R.string.wp_todo_tasks_title), 0));
        if (progressEnabled) {
            tabItems.add(new BottomNavigationView.TabItem(TodoTabs.TODO_PROGRESS_ACTIVITY.getValue(), getContext().getDrawable(R.drawable.wp_icon_progress_tab_bar), getString(R.string.wp_todo_progress_title), 0));
        }
        tabItems.add(new BottomNavigationView.TabItem(TodoTabs.TODO_CHANGES_ACTIVITY.getValue(), getContext().getDrawable(R.drawable.wp_icon_changes_tab_bar), getString(R.string.wp_todo_changes_title), 0));
        tabItems.add(new BottomNavigationView.TabItem(TodoTabs.TODO_MORE_MENU.getValue(), getContext().getDrawable(R.drawable.wp_icon_more_horizontal), getString(R.string.wp_todo_more_tab_title), 0));

        bottomNavigation.setItems(tabItems, currentTab.getValue());


        // Badges are refreshed whenever patient alerts are invalidated.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(alertReceiver, new IntentFilter("WPAPIAlerts.Patient_Alert_Invalidated"));

        updateBadges();
        bottomNavigation.setListener(this);

        // The banner is skipped if the container view is missing from the layout.
        showPatientStatusBanner(rootView.findViewById(R.id.wp_todo_container));

        // apply the data the data fragment already holds
        setPendingData(this.dataFragment.getTaskSummary(), this.dataFragment.getTimeZoneSettings());

        // The sheet built in onCreate attaches to this view here.
        bottomSheet.bindViews(rootView);

        return  rootView;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // The title is reset for every request code, even when taskFragment is missing.
        getActivity().setTitle(ToDoUtils.getToDoTitle(getContext()));
        if(taskFragment == null)
            return;
        // Request 1 reloads only on RESULT_OK; 2 and 3 reload on anything but cancel; 1001 and
        // 1002 are ignored; 1004 reloads whatever the result; 1005 reloads tasks but not changes.
        switch(requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    if (dataFragment != null) refreshAll();
                }
                break;
            }
            case 2: {
                if (resultCode != Activity.RESULT_CANCELED && dataFragment != null)
                    refreshAll();
                break;
            }
            case 3: {
                if (resultCode != Activity.RESULT_CANCELED && dataFragment != null) {
                    refreshAll();
                }
                break;
            }
            case 1001:
            case 1002:
                break;
            case 1003:{
                if (resultCode != Activity.RESULT_CANCELED) {
                    if (dataFragment != null) {
                        // The reload is delayed by 2000 ms and then runs on the main thread. The
                        // content is hidden right away, so the stale list is not shown in the
                        // meantime.
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    // The fragment may have been detached during the delay, so the
                                    // reload is dropped in that case.
                                    if (!isAdded() || dataFragment == null) return;
                                    dataFragment.refreshAll();
                                    dataFragment.refreshChanges();
                                    ToDoUtils.launchMyChartRef(getContext());
                                });
                            }
                        }, 2000);
                        taskFragment.hideContent();

                        // The confirmation toast appears only when the result flags a persistent
                        // questionnaire.
                        if (data != null && data.getBooleanExtra("RESULT_EXTRA_IS_PERSISTENT_QUESTIONNAIRE", false)) {
                            ToastUtil.makeText(getContext(), R.string.wp_todo_questionnaire_submitted, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }
            case 1004:
                if (dataFragment != null) {
                    dataFragment.refreshAll();
                    dataFragment.refreshChanges();
                    taskFragment.hideContent();
                    ToDoUtils.launchMyChartRef(getContext());
                }
                break;
            case 1005: {
                if (resultCode != Activity.RESULT_CANCELED && dataFragment != null) {
                    dataFragment.refreshAll();
                    taskFragment.hideContent();
                }
                break;
            }
        }

    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Removes the receiver registered in onCreateView.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Applies data that arrived while the state was saved.
        if (pendingDataRefresh){
            applyPendingData();
        }
        // Assumes the data fragment exists. Badges are refreshed only when no task load is
        // running.
        if (!dataFragment.isLoadTaskRunning()) onDataChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so the sheet is registered only while this fragment is
        // started.
        this.bottomSheet.register();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.bottomSheet.unregister();
    }

    /**
     * False hides all four views and their descendants from accessibility services while a
     * drill-down screen is shown; true returns them to automatic handling. Views not inflated yet
     * are skipped.
     */
    public void setContentAccessible(boolean isVisible) {
        if (isVisible) {
            if (tasksContainer != null)
                tasksContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            if (changesContainer != null)
                changesContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            if (progressContainer != null)
                progressContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            if (bottomNavigation != null)
                bottomNavigation.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        } else {
            if (tasksContainer != null)
                tasksContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            if (changesContainer != null)
                changesContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            if (progressContainer != null)
                progressContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            if (bottomNavigation != null)
                bottomNavigation.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }

    }
}
