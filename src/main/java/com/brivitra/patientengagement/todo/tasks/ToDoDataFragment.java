/*
 * Keeps the to-do data for a parent fragment across configuration changes and tells that parent
 * when the data changes. On creation it fetches a summary of the event types the patient may see.
 * When that call succeeds, it builds display options from the summary on a background AsyncTask,
 * while the change list and, when allowed, the task lists load separately. Results go back through
 * the three listener interfaces that the parent must implement, and notifyHost signals any data
 * change. The request, taskSummary, changes and taskList fields are the shared state behind the
 * getters, and refreshAll, refreshChanges and the local broadcast receiver start the loads again.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.component.ToDoComponentProvider;
import com.brivitra.patientengagement.todo.models.MedsBucketDisplayOptions;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskInstanceLogInfo;
import com.brivitra.patientengagement.todo.models.TaskList;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.models.ToDoShared;
import com.brivitra.patientengagement.todo.models.service.ChangeList;
import com.brivitra.patientengagement.todo.models.service.PatientCreatedTaskResponse;
import com.brivitra.patientengagement.todo.models.service.TaskListResponse;
import com.brivitra.patientengagement.todo.models.service.ToDoSummary;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Retained fragment that loads the ToDo task data and reports it to its
 * parent fragment.
 */
public class ToDoDataFragment extends Fragment
{
    /**
     * Set only by the summary web service or by the caller of reloadTasks; applyFilter and
     * reloadTasks dereference it, so they must not run before the first summary arrives.
     */
    private ToDoSummary request;
    /**
     * Set from the parent fragment in onAttach and cleared in onDetach, so every use checks for
     * null; results that arrive while detached reach no host.
     */
    private TaskHost host;
    /**
     * Set in onAttach from the same parent as host; applyChanges checks it for null before calling
     * it.
     */
    private TaskListListener taskListListener;
    /**
     * Set in onAttach from the parent; the change load callbacks check it for null before
     * reporting.
     */
    private TaskDataListener dataListener;
    /**
     * Kept here so it survives configuration changes with the retained instance; this class only
     * stores it and returns it.
     */
    private boolean pendingRefresh;
    /**
     * Held so refreshAll and onDestroy can cancel an in-flight load; a cancelled AsyncTask skips
     * onPostExecute, so no callback fires after cancellation.
     */
    private AsyncTask<ToDoSummary, Void, MedsBucketDisplayOptions> loadTask;
    /**
     * Instances already logged as viewed during this fragment's life; it is never cleared, so each
     * instance is logged at most once, by equals/hashCode of TaskInstance.
     */
    private HashSet<TaskInstance> viewedInstances;
    /**
     * Null until the first change load ends, and again while refreshChanges reloads; a failed load
     * stores an empty ChangeList rather than null.
     */
    private ChangeList changes;
    /**
     * Result of the last successful background load; null before the first one and again after
     * refreshAll.
     */
    private MedsBucketDisplayOptions taskSummary = null;
    /**
     * Starts true and is overwritten from each summary request when a load starts.
     */
    private boolean refreshRequested = true;
    /**
     * Final and reused: applyChanges replaces its items in place, so listeners holding this
     * reference see later updates.
     */
    private final TaskList taskList = new TaskList();
    private BroadcastReceiver refreshReceiver;

    /**
     * Implemented by the parent fragment; every update passes the same TaskList object.
     */
    public interface TaskListListener
    {
        void onTaskListReady(TaskList taskList);
    }

    /**
     * Implemented by the parent fragment; each change load that completes calls exactly one of
     * these methods, followed by notifyHost.
     */
    public interface TaskDataListener
    {
        void onChangesLoaded(ChangeList changes);
        void onChangesError(WebServiceFailedException ex);
    }

    /**
     * Package-private callbacks to the parent for the summary load; onDataChanged fires after the
     * summary, the changes or the read flags change.
     */
    interface TaskHost
    {
        /**
         * Receives each non-null background result together with the time zone settings of the
         * stored request.
         */
        void onTaskSummaryReady(MedsBucketDisplayOptions summary, TimeZoneSettings timeZoneSettings);

        /**
         * Fires when the summary web call fails or the background load reports an error.
         */
        void onLoadFailed();

        void onDataChanged();
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so the patient
     * context arrives only through the arguments that newInstance sets.
     */
    public ToDoDataFragment()
    {
        viewedInstances = new HashSet<>();
        // Created in the constructor and registered in onCreate and unregistered in onDestroy, so
        // the same receiver instance must be used for both.
        refreshReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // a received notification may contain new tasks, so refresh everything
                refreshAll();
                refreshChanges();
            }
        };
    }

    /**
     * A response with null items is treated as an empty list, so listeners always receive a
     * non-null item list.
     */
    private void applyChanges(TaskListResponse response)
    {
        // Starts as an empty list so that a response without items still calls setItems, with an
        // empty list, and listeners are still told.
        List taskListItems = new ArrayList<>();
        if (response.getItems() != null)
        {
            taskListItems = response.getItems();
        }

        taskList.setItems(taskListItems);

        if (taskListListener != null)
        {
            taskListListener.onTaskListReady(taskList);
        }
    }

    /**
     * A null summary is ignored, leaving the previous summary and not notifying the host.
     */
    private void applyTaskSummary(MedsBucketDisplayOptions taskSummary)
    {
        if (taskSummary != null)
        {
            this.taskSummary = taskSummary;
            if (host != null)
            {
                // Time zone settings come from the last summary request, or a fresh default when
                // none has loaded yet.
                host.onTaskSummaryReady(taskSummary, getTimeZoneSettings());
            }
        }
    }

    /**
     * Gates the task list load in onCreate and depends only on the patient context in the
     * arguments.
     */
    private boolean isTaskDataEnabled()
    {
        return ToDoUtils.canUsePersistentQuestionnaires(getPatientContext());
    }

    /**
     * Creates a new instance of ToDoDataFragment.
     * @param currentContext The current patient context we're in
     * @return the newly create instance
     */
    public static ToDoDataFragment newInstance(PatientContext currentContext)
    {
        ToDoDataFragment fragment = new ToDoDataFragment();
        Bundle args = new Bundle();
        // The context travels in the arguments bundle under the same key that getPatientContext
        // reads back, so it survives recreation.
        args.putParcelable("ToDo_PatientContext", currentContext);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * kick off the task to load the tasks
     */
    private void startLoading(ToDoSummary request)
    {
        // Without a patient context nothing loads and no host callback fires, so the host may wait
        // for a result that never comes.
        if (getPatientContext() == null)
        {
            return;
        }

        // A new AsyncTask is built on every call because an AsyncTask instance can execute only
        // once; the new reference replaces the one kept for cancellation.
        loadTask = new TaskLoadTask(getPatientContext(), new TaskLoadTask.LoadCallback()
        {
            @Override
            public void onLoadSuccess(MedsBucketDisplayOptions result)
            {
                // On success the summary is stored and reported through onTaskSummaryReady, and a
                // general data change is then signalled as well.
                applyTaskSummary(result);
                notifyHost();
            }

            @Override
            public void onLoadError()
            {
                // notifyHost is only reached when a host exists, since notifyHost itself would do
                // nothing without one.
                if (host != null)
                {
                    host.onLoadFailed();
                    notifyHost();
                }
            }
        });

        // Recorded before execution so getRefreshRequested reflects the request now being loaded.
        this.refreshRequested = request.isRefreshRequested();

        // The shared thread pool is used instead of the default serial executor, so this load does
        // not wait behind other AsyncTasks in the process.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    private void loadTaskTypes()
    {
        // The type list is built only for a known patient; otherwise no summary is requested and
        // the host is not told.
        if (getPatientContext() == null || getPatientContext().getPatient() == null)
        {
            return;
        }

        // Event types are sent as their integer values written as decimal strings; the list can be
        // empty when no permission check passes.
        List<String> types = new ArrayList<>();
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        // Appointment and health reminder types are added only when the home page component is not
        // allowed, so they are not shown in two places.
        boolean showApptHealthInTasks = homePageComponentAPI.checkHomeAccess(getPatientContext()) != ComponentAccessResult.ACCESS_ALLOWED;

        if (showApptHealthInTasks)
        {
            if (ToDoUtils.canViewApptReview(getPatientContext()))
            {
                types.add(Integer.toString(ToDoShared.ToDoEventType.APPOINTMENT.getIntegerValue()));
            }
            if (ToDoUtils.canViewHealthReminders(getPatientContext()))
            {
                types.add(Integer.toString(ToDoShared.ToDoEventType.HEALTHADVISORY.getIntegerValue()));
            }
        }

        // Upcoming orders and tasks are added whatever the home page access is.
        if (ToDoUtils.canViewUpcomingOrders(getPatientContext()))
        {
            types.add(Integer.toString(ToDoShared.ToDoEventType.UPCOMINGORDERS.getIntegerValue()));
        }
        // A single TASKS entry covers both assigned tasks and patient-created tasks.
        if (ToDoUtils.canAccessAssignedTasks(getPatientContext()) || ToDoUtils.canViewPatientCreatedTasks(getPatientContext()))
        {
            types.add(Integer.toString(ToDoShared.ToDoEventType.TASKS.getIntegerValue()));
        }

        // The summary request is the first step; its success stores the request and starts the
        // background load, so loads always use the latest summary.
        ToDoComponentProvider.getInstance().getToDoSummary(getPatientContext(), types)
                .setCompleteListener(new OnWebServiceCompleteListener<ToDoSummary>()
                {
                    @Override
                    public void onWebServiceComplete(ToDoSummary result)
                    {
                        // Stored before the load starts, so reloadTasks, applyFilter and
                        // getTimeZoneSettings work on this latest summary.
                        request = result;
                        startLoading(result);
                    }
                }).setErrorListener(new OnWebServiceErrorListener()
                    {
                        @Override
                        public void onWebServiceError(final WebServiceFailedException ex)
                        {
                            // The host gets first chance to handle the failure; the default error
                            // shows only when it declines or the context is not a component host.
                            if (getContext() instanceof IComponentHost)
                            {
                                if (!((IComponentHost) getContext()).handleServiceError(ex))
                                {
                                    // default error handling if the host didn't handle it
                                    ToDoUtils.showServerErrorToast(getActivity());
                                }
                            }
                            else
                            {
                                // default error handling
                                ToDoUtils.showServerErrorToast(getActivity());
                            }

                            // The host hears about the failure whether or not the component host
                            // handled the error itself.
                            if (host != null)
                            {
                                host.onLoadFailed();
                            }
                        }
                    })
                .run();
    }

    private void loadTaskList()
    {
        // Read once into a local so that the null checks and the web call use the same object.
        final PatientContext patientContext = getPatientContext();
        if (patientContext == null || patientContext.getPatient() == null)
        {
            return;
        }

        // Only success is handled here; a failure leaves the current task list unchanged and
        // listeners are not told.
        ToDoComponentProvider.getInstance().getTaskLists(patientContext).setCompleteListener(taskListResponse -> applyChanges(taskListResponse)).run();
    }

    private void loadChanges()
    {
        if (getPatientContext() == null || getPatientContext().getPatient() == null)
        {
            return;
        }

        // The shown code does not give the meaning of the arguments 5 and 6; they are passed
        // through unchanged.
        ToDoComponentProvider.getInstance().getChanges(getPatientContext(), 5, 6)
                .setCompleteListener(new OnWebServiceCompleteListener<ChangeList>()
                {
                    @Override
                    public void onWebServiceComplete(ChangeList result)
                    {
                        // Each change is prepared before it is stored or handed to listeners, so
                        // consumers only ever see prepared changes.
                        for (ToDoChange change : result.getChanges())
                        {
                            change.resolveActions();
                        }

                        // Stored before the listener call, so getChanges already returns the new
                        // list inside onChangesLoaded.
                        changes = result;
                        if (dataListener != null)
                        {
                            dataListener.onChangesLoaded(result);
                        }
                        notifyHost();
                    }
                }).setErrorListener(new OnWebServiceErrorListener()
                    {
                        @Override
                        public void onWebServiceError(WebServiceFailedException ex)
                        {
                            // Provide an empty set of changes on failure.
                            changes = new ChangeList();
                            if (dataListener != null)
                            {
                                // Listeners get the error while getChanges returns the empty list,
                                // not null.
                                dataListener.onChangesError(ex);
                            }
                            notifyHost();
                        }
                    })
                .run();
    }

    public boolean isLoadTaskRunning()
    {
        if (loadTask == null)
        {
            return false;
        }

        // True while the task is pending or running; a cancelled task that has not finished still
        // counts as running.
        return (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED);
    }

    /**
     * Resets the changes and re-does an api call to get them
     */
    public void refreshChanges()
    {
        // When the feature is off, the old changes are kept and nothing is fetched.
        if (isTaskFeatureEnabled())
        {
            // Cleared first, so getChanges returns null until the new load completes or fails.
            changes = null;
            loadChanges();
        }
    }

    // cal 1st api to get data
    // cancel any already running loads
    public void refreshAll()
    {
        // The summary is cleared before reloading, so getTaskSummary returns null and
        // getTaskCountsByType an empty table in between.
        taskSummary = null;
        if (loadTask != null)
        {
            loadTask.cancel(true);
        }
        // Restarts from the summary web call; the stored request is replaced only when that call
        // succeeds.
        loadTaskTypes();
    }

    // has summary data
    public void reloadTasks()
    {
        // Reuses the stored summary without a new web call; with a null request startLoading
        // throws when reading its refresh flag.
        startLoading(request);
    }

    /**
     * Applies the given filter to the loaded request.
     * You must call reloadTasks to get changes to show up in the task page.
     */
    public void applyFilter(TimeZoneInfo timeZoneInfo)
    {
        // Changes the stored request object in place; the current summary and the host are
        // untouched until the next load.
        request.applyNotificationTimeZone(timeZoneInfo);
    }

    /**
     * Logs only instances that are not yet in viewedInstances. For example, with A already logged
     * and input [A, B, B], only B is sent, in one call. Instances are marked before the web call
     * and both callbacks are empty, so an instance whose log call fails is not sent again.
     */
    public void logViewedInstances(List<TaskInstance> instances)
    {
        // If there is no active user, don't' log
        if (getPatientContext() == null || getPatientContext().getPatient() == null)
        {
            return;
        }

        // For every instance that was rendered, check if it was
        // not already logged.
        List<TaskInstanceLogInfo> logInfos = new ArrayList<>();
        // Duplicates in the list are logged once, since the first occurrence is added to the set
        // before the next is checked.
        for (TaskInstance instance : instances)
        {
            if (!viewedInstances.contains(instance))
            {
                viewedInstances.add(instance);
                logInfos.add(new TaskInstanceLogInfo(instance, TaskInstanceLogInfo.Action.TASK_INSTANCE_VIEWED));
            }
        }

        // If there wasn't anything to update, don't call the web service.
        if (logInfos.size() < 1)
        {
            return;
        }

        // Send to the web service and log quietly on success or failure.
        ToDoComponentProvider.getInstance().logTaskInstances(getPatientContext(), logInfos)
                .setCompleteListener(new OnWebServiceCompleteListener<PatientCreatedTaskResponse>()
                {
                    @Override
                    public void onWebServiceComplete(PatientCreatedTaskResponse response)
                    {
                    }
                }).setErrorListener(new OnWebServiceErrorListener()
                    {
                        @Override
                        public void onWebServiceError(WebServiceFailedException ex)
                        {
                        }
                    })
                .run();
    }

    /**
     * Set by the parent; read back through getPendingRefresh.
     */
    public void setPendingRefresh(boolean pendingRefresh)
    {
        this.pendingRefresh = pendingRefresh;
    }

    /**
     * Gates change loading in onCreate and refreshChanges; it requires a patient context and
     * access to assigned tasks.
     */
    protected boolean isTaskFeatureEnabled()
    {
        return getPatientContext() != null && ToDoUtils.canAccessAssignedTasks(getPatientContext());
    }

    /**
     * Sets the viewed flag in place on the ChangeList that was handed to onChangesLoaded, so
     * listeners holding that object see the flag without a new callback.
     */
    public void markChangeRead(String path, String timestamp)
    {
        // Blank path or timestamp matches nothing, yet the host is still notified.
        if (changes != null && !StringUtils.isBlank(path) && !StringUtils.isBlank(timestamp))
        {
            // A change matches when its change id equals path and its change date equals
            // timestamp, each compared with equals.
            for (int index = 0; index < changes.getChanges().size(); index++)
            {
                // Every change matching both path and timestamp is marked read, not just the
                // first.
                if (changes.getChanges().get(index).getChangeId().equals(path) && changes.getChanges().get(index).getChangeDate().equals(timestamp))
                {
                    changes.getChanges().get(index).setViewedByUser(true);
                }
            }
        }
        notifyHost();
    }

    protected PatientContext getPatientContext()
    {
        // Returns null if the fragment was not built with newInstance, which makes every load
        // method return early.
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext"))
        {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    public TaskList getTaskList()
    {
        return taskList;
    }

    /**
     * Counts come from the last loaded summary, so they fall back to empty whenever taskSummary is
     * null.
     */
    public Hashtable<Task.TaskDocType, Integer> getTaskCountsByType()
    {
        if (taskSummary != null)
        {
            return taskSummary.getTaskCountsByType();
        }
        // A new empty table each time, so callers may modify the result without affecting this
        // fragment.
        return new Hashtable<>();
    }

    /**
     * Public so that the parent can trigger an update as well; it does nothing while detached.
     */
    public void notifyHost()
    {
        if (host != null)
        {
            host.onDataChanged();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The parent fragment is used, not the activity, so this fragment must be added through
        // the child fragment manager of a fragment that implements the interfaces.
        Fragment parent = getParentFragment();
        // The parent fragment must implement all three interfaces; a null parent makes this line
        // throw a NullPointerException from toString.
        if (!(parent instanceof TaskHost))
        {
            throw new IllegalArgumentException(parent.toString() +
                    " must implement " + TaskHost.class.getName());
        }
        // Each field is set right after its own check, so a parent that fails a later check still
        // leaves the earlier fields set before the exception.
        host = (TaskHost)parent;
        if(!(parent instanceof TaskDataListener))
        {
            throw new IllegalArgumentException(parent.toString() +
                    " must implement " + TaskDataListener.class.getName());
        }
        dataListener = (TaskDataListener)parent;

        if (!(parent instanceof TaskListListener))
        {
            throw new IllegalArgumentException(parent.toString() +
                    " must implement " + TaskListListener.class.getName());
        }
        taskListListener = (TaskListListener) parent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Loads start here, not in onAttach, and retained instance means onCreate runs once across
        // configuration changes.
        super.onCreate(savedInstanceState);

        // Keep the instance so the configuration changes don't cause us to re-load
        setRetainInstance(true);

        // load the task types for the patient.  Once that's loaded, start loading their tasks
        loadTaskTypes();
        // Change loading is independent of the summary chain, so the two may finish in either
        // order and each calls notifyHost.
        if (isTaskFeatureEnabled())
        {
            loadChanges();
        }

        // Load the task lists when that feature is available
        if (isTaskDataEnabled())
        {
            loadTaskList();
        }

        // Registration needs a context, so it happens after attach; the receiver refreshes both
        // the summary and the changes.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, new IntentFilter("CustomFcmListenerService.RECEIVED_COMPANION_NOTIFICATION"));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Cancelling stops a pending background result from reaching callbacks after the fragment
        // is destroyed.
        if (loadTask != null)
        {
            loadTask.cancel(true);
        }

        // Unregistered with the same receiver object registered in onCreate.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Only host is cleared; dataListener and taskListListener keep the old parent until the
        // next attach replaces them.
        host = null;
    }

    /**
     * Holds the refresh flag of the request most recently started, or true before any load has
     * started.
     */
    public boolean getRefreshRequested()
    {
        return refreshRequested;
    }
    /**
     * Null before the first load finishes and between refreshAll and the next success.
     */
    public MedsBucketDisplayOptions getTaskSummary()
    {
        return taskSummary;
    }

    /**
     * Before a summary arrives, each call returns a new default object, so changes made to it are
     * not kept.
     */
    public TimeZoneSettings getTimeZoneSettings()
    {
        if (request != null)
        {
            return request.getTimeZoneSettings();
        }
        return new TimeZoneSettings();
    }

    public boolean getPendingRefresh()
    {
        return pendingRefresh;
    }

    /**
     * Null before the first load ends and while refreshChanges reloads; empty after a failed load.
     */
    public ChangeList getChanges()
    {
        return changes;
    }

    /**
     * Static, so the background work holds no implicit reference to the fragment; results come
     * back only through the callback.
     */
    private static class TaskLoadTask extends AsyncTask<ToDoSummary, Void, MedsBucketDisplayOptions>
    {
        private PatientContext patientContext;
        private LoadCallback callback;

        interface LoadCallback
        {
            void onLoadSuccess(MedsBucketDisplayOptions result);
            void onLoadError();
        }

        public TaskLoadTask(PatientContext patContext, LoadCallback callback)
        {
            patientContext = patContext;
            this.callback = callback;
        }

        @Override
        protected MedsBucketDisplayOptions doInBackground(ToDoSummary... requests)
        {
            // Only the first request is read; startLoading always passes exactly one.
            ToDoSummary req = requests[0];
            MedsBucketDisplayOptions todoSumOpts = new MedsBucketDisplayOptions();

            // Filled from the summary's appointments, health advisories, pending items, tasks and
            // time zone settings on the background thread.
            todoSumOpts.populate(patientContext,
                    req.getAppointments(),
                    req.getHealthAdvisories(),
                    req.getPendingItems(),
                    req.getTasks(),
                    null,
                    null,
                    req.getTimeZoneSettings());

            // A today-to-overdue link is added only when there are overdue items and today is part
            // of the summary, keyed at the current time.
            if (todoSumOpts.getOverdueCount() > 0 && todoSumOpts.isTodayIncluded())
            {
                // Each link gets its own new Date, so the two link entries may be keyed a few
                // milliseconds apart.
                Date nowDate = new Date();
                MedsBucketDisplayOptions.LinkEntry todayToOverdue = new MedsBucketDisplayOptions.LinkEntry(ToDoCellLinkItem.LinkType.TODAY_TO_OVERDUE);
                todoSumOpts.addLinkEntry(nowDate, todayToOverdue);
            }
            // Both links can be added; with 2 overdue items, 3 future items and today included,
            // TODAY_TO_OVERDUE is added first and then TODAY_TO_FUTURE.
            if (todoSumOpts.getFutureCount() > 0 && todoSumOpts.isTodayIncluded())
            {
                Date nowDate = new Date();
                MedsBucketDisplayOptions.LinkEntry todayToFuture = new MedsBucketDisplayOptions.LinkEntry(ToDoCellLinkItem.LinkType.TODAY_TO_FUTURE);
                todoSumOpts.addLinkEntry(nowDate, todayToFuture);
            }

            return todoSumOpts;
        }

        /**
         * Runs on the main thread, so the callbacks can update fragment fields and notify the
         * parent directly.
         */
        @Override
        protected void onPostExecute(MedsBucketDisplayOptions summary)
        {
            // doInBackground always returns a new object, so the error branch is reached only if
            // that changes.
            if (summary == null)
            {
                callback.onLoadError();
            }
            else
            {
                callback.onLoadSuccess(summary);
            }
        }

    }
}
