package com.brivitra.patientengagement.todo.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.MutableInt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.component.ITrackMyHealthComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.ToDoComponentProvider;
import com.brivitra.patientengagement.todo.models.Appointment;
import com.brivitra.patientengagement.todo.models.HealthAdvisory;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.MedsGroupTask;
import com.brivitra.patientengagement.todo.models.MedsStatusUpdate;
import com.brivitra.patientengagement.todo.models.MedsBucketDisplayOptions;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskTiming;
import com.brivitra.patientengagement.todo.models.ToDoItem;
import com.brivitra.patientengagement.todo.models.service.MedsUpdateResponse;
import com.brivitra.patientengagement.todo.models.service.PatientCreatedTaskResponse;
import com.brivitra.patientengagement.todo.progress.ToDoProgressFragment;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Adapter for ToDo list items
 */

public class ToDoRecycleAdapter extends RecyclerView.Adapter<BaseCellViewHolder> implements TaskCellViewHolder.TaskActionListener {

    //visibility flags for the list sections
    private boolean loadingMore;
    /**
     * These five flags are passed to every taskList query in the fixed order completed, overdue,
     * future, day headers, today. A position only has meaning under the flag values in force when
     * it was computed, so each method that changes a flag refreshes the list and rebinds every
     * row.
     */
    private boolean showCompleted;
    private boolean showOverdue;
    private boolean showFuture;
    private boolean showDayHeaders;
    private boolean showToday;

    //host component
    private final WeakReference<IComponentHost> hostRef;
    private final Fragment hostFragment;
    private final PatientContext patientContext;

    /**
     * Each constant carries the int used as the RecyclerView view type. The link types sit at 100
     * to 102, apart from the 0 to 10 range, and an unmatched value decodes to CELL_UNKNOWN (-1).
     * Lookup goes by value, so declaration order does not matter.
     */
    public enum ToDoViewCellTypes {
        CELL_STATUS_COMPLETED(0),
        CELL_ACTION_ONE(1),
        CELL_ACTION_TWO(2),
        CELL_ACTION_NONE(3),
        CELL_FUTURE(4),
        CELL_HEADER(5),
        CELL_DAY_COMPLETE(6),
        CELL_MEDS_BUCKET(7),
        CELL_FOOTER(8),
        CELL_ACTION_PROGRESS(9),
        CELL_ACTION_PROGRESS_COMPLETED(10),
        CELL_LINK_OVERDUE(101),
        CELL_LINK_FUTURE(102),
        CELL_LINK_CURRENT(100),
        CELL_UNKNOWN(-1);

        private final int _value;
        ToDoViewCellTypes(int val) {
            _value = val;
        }

        /**
         * Linear scan over values(): 101 returns CELL_LINK_OVERDUE, while an unmapped value such
         * as 42 falls through to CELL_UNKNOWN, which onCreateViewHolder rejects with an
         * AssertionError.
         */
        public static ToDoViewCellTypes fromIntegerValue(int val) {
            ToDoViewCellTypes cellType = CELL_UNKNOWN;
            for (ToDoViewCellTypes type : ToDoViewCellTypes.values()) {
                if (type.getIntegerValue() == val) {
                    cellType = type;
                    break;
                }
            }
            return cellType;
        }

        public int getIntegerValue() { return _value; }
    }

    /**
     * Shared between updateTaskStatus and its completion callback. Each call reassigns it before
     * sending, and the callback reads whatever it holds when the response arrives. If the parent
     * fragment or its manager is missing, the previous value, or null, is kept.
     */
    private WeakReference<Fragment> hostFragmentRef;


    /**
     * Called after a local status change or a reversion so the owner can redraw progress.
     */
    interface ToDoProgressListener {
        //callback so progress can be updated
        void onDataChanged();
    }

    /**
     * Supplied through setLinkCallback. The two counts are read when a link cell holder is
     * created, and setCompletedVisible(false) is called before a medication bucket opens. The move
     * methods run when a link row is tapped.
     */
    interface ToDoLinkListener {
        void moveTodayToOverdue();

        void moveTodayToFuture();

        void setCompletedVisible(boolean on);

        int getOverdueCount();

        int getFutureCount();
    }

    /**
     * Source of every row. It is null until setTaskList receives a non-null value, and it cannot
     * be cleared afterwards. Count and lookup methods return 0 or null while it is null.
     */
    private MedsBucketDisplayOptions taskList;

    private ToDoProgressListener progressListener;

    private ToDoLinkListener linkCallback;

    /**
     * Each boolean sets the starting visibility of one part of the list: completed, overdue and
     * future entries, day headers, and today's entries.
     */
    public ToDoRecycleAdapter(IComponentHost host, Fragment hostFrag, PatientContext context, boolean completed, boolean overdue, boolean future, boolean dayHeaders, boolean today) {
        super();
        // The fragment and patient context are held directly; only the host component goes through
        // a WeakReference.
        hostRef = new WeakReference<>(host);
        hostFragment = hostFrag;
        patientContext = context;
        showCompleted = completed;
        showOverdue = overdue;
        showFuture = future;
        showDayHeaders = dayHeaders;
        showToday = today;
    }

    /**
     * Builds the appointment intent from the CSN with an empty fourth argument and starts it from
     * the parent fragment with request code 1001. Does nothing when the appointment component is
     * not registered or returns no intent; unlike checkInAppointment, it does not test the CSN for
     * blankness.
     */
    private void openAppointment(Appointment apt) {
        IAppointmentComponentAPI apptAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
        if(apptAPI != null) {
            Intent intent = apptAPI.createAppointmentIntent(patientContext, hostFragment.getContext(), apt.getCsn(), "");
            if (intent != null) {
                hostFragment.getParentFragment().startActivityForResult(intent, 1001);
            }
        }
    }

    /**
     * Starts the visit flow from a row's second button, reached through onSecondActionClick. A
     * blank CSN, a missing appointment component or a null intent each end without any message.
     */
    private void checkInAppointment(Appointment apt) {
        IAppointmentComponentAPI apptAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
        if(apptAPI != null) {
            if(!StringUtils.isBlank(apt.getCsn())) {
                Intent checkinIntent = apptAPI.createVisitIntent(patientContext, hostFragment.getContext(), apt.getCsn());
                if (checkinIntent != null) {
                    hostFragment.getParentFragment().startActivityForResult(checkinIntent, 3);
                }
            }
        }
    }

    /**
     * An actionType of 1 comes from the first button and opens the advisory details. An actionType
     * of 2 comes from the second button and opens scheduling when canSchedule allows it, else the
     * same details screen. Any other value, a missing reference component or a blank advisory name
     * does nothing.
     */
    private void openAdvisory(HealthAdvisory advisory, int actionType) {
        // The three builders and the MutableInt are handed to fillHealthAdvisoryText to be filled;
        // contactDetail is seeded with the last-done text first. adviceText and contactDetail are
        // read back when the details intent is built.
        StringBuilder adviceText = new StringBuilder();
        StringBuilder contactName = new StringBuilder();
        StringBuilder contactDetail = new StringBuilder(ToDoUtils.getLastDoneText(advisory, hostFragment.getContext()));
        MutableInt headerColor = new MutableInt(R.color.wp_HealthAdvisory_Unknown);
        ToDoUtils.fillHealthAdvisoryText(advisory, hostFragment.getContext(), adviceText, contactName, headerColor, contactDetail);
        IMyChartRefComponentAPI refAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if(refAPI != null && !StringUtils.isBlank(advisory.getName())) {
            if(actionType == 2) {
                if (advisory.canSchedule(patientContext)) {
                    Intent intent = refAPI.createScheduleAdvisoryIntent(patientContext, hostFragment.getContext(), advisory.getTopicId(), advisory.getTopicId(), false);
                    if (intent != null) {
                        hostFragment.getParentFragment().startActivityForResult(intent, 2);
                    }
                } else {
                    Intent intent = refAPI.createAdvisoryDetailsIntent(patientContext, hostFragment.getContext(), advisory.getTopicId(),
                            adviceText.toString(), contactDetail.toString(), advisory.getName());
                    if (intent != null) {
                        hostFragment.getParentFragment().startActivityForResult(intent, 1);
                    }
                }
            } else if (actionType == 1) {
                Intent intent = refAPI.createAdvisoryDetailsIntent(patientContext, hostFragment.getContext(), advisory.getTopicId(),
                        adviceText.toString(), contactDetail.toString(), advisory.getName());
                if (intent != null) {
                    hostFragment.getParentFragment().startActivityForResult(intent, 1);
                }
            }
        }
    }

    /**
     * Reached by tapping an advisory row. The dialog appears only for advisories the patient can
     * request but not schedule, and it tells them to contact the clinic; otherwise the tap is
     * ignored.
     */
    private void showAdvisoryContactDialog(HealthAdvisory advisory) {
        if(!advisory.canSchedule(patientContext) && advisory.canRequest(patientContext)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(hostFragment.getContext());

            builder.setTitle(advisory.getName());

            String clinicForRequestApptStr = hostFragment.getContext().getString(R.string.wp_todo_contact_clinic_for_hm_request_appointment);
            builder.setMessage(clinicForRequestApptStr);

            // A null listener is enough here, because AlertDialog dismisses itself when one of its
            // buttons is pressed.
            builder.setPositiveButton(R.string.wp_generic_ok, null);

            // getButton returns null until the dialog has been created, so the button is styled
            // and focused only after show(). Tapping outside the dialog does not close it.
            AlertDialog alertDialog = builder.show();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(true);
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
            alertDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Opens the screen for a tapped task according to its document type. A task with no info or no
     * doc type is ignored before anything else runs. Types without a case, for example MAR, launch
     * nothing, but the progress refresh at the end still runs for them.
     */
    private void handleTaskAction(TaskInstance task, int position) {
        if(task.getTaskInfo() == null || task.getTaskInfo().getDocType()==null) return;

        switch(task.getTaskInfo().getDocType()) {
            case EDUCATION: {
                IEducationComponentAPI educAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
                if(educAPI != null) {
                    if(task.getEducationData() != null) {
                        MyChartWebViewFragment fragment = educAPI.createEducationWebFragment(patientContext, task.getEducationData(),
                                task.getTaskInfo().getTaskId(), task.getTaskInstant(), task.getTaskInfo().getTitle(), true,
                                MyChartWebViewFragment.ButtonStyle.CLOSE, "");
                        if (fragment != null) {
                            // Unregistering before registering keeps a single registration of the
                            // receiver when several education items are opened in turn.
                            IntentFilter filter = new IntentFilter();
                            filter.addAction("EDUCATION_POINT_STATUS_UPDATE");
                            LocalBroadcastManager.getInstance(hostFragment.getContext()).unregisterReceiver(educationStatusReceiver);
                            LocalBroadcastManager.getInstance(hostFragment.getContext()).registerReceiver(educationStatusReceiver, filter);
                            hostRef.get().navigateTo(fragment, NavigationType.NEW_WORKFLOW);
                        } else {
                            // A null fragment shows the generic server-error toast; a task without
                            // education data falls through with no message.
                            ToastUtil.makeText(hostFragment.getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }
            case QUESTIONNAIRE: {
                IQuestionnairesBridgingComponentAPI questionnairesBridgingCompAPI =
                        ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.QuestionnairesBridging, IQuestionnairesBridgingComponentAPI.class);

                if (questionnairesBridgingCompAPI != null) {
                    // The questionnaire is identified by the task's questionnaire key, task id and
                    // instant, and its result returns to the parent fragment under request code
                    // 1003.
                    Intent questionnareIntent = questionnairesBridgingCompAPI.createQuestionnaireIntent(patientContext,
                            hostFragment.getContext(), task.getQuestionnaireKey(), task.getTaskInfo().getTaskId(), task.getTaskInstant());
                    if (questionnareIntent != null) {
                        hostFragment.getParentFragment().startActivityForResult(questionnareIntent, 1003);
                    }
                }
                break;
            }
            case FLOWSHEET: {
                String flowsheetID = task.getTaskInfo().getFlowsheetId();
                // With a flowsheet id, a deep link to the add-readings feature is built with the
                // id as its "id" filter. It is opened with the SwitchPersonContext option and,
                // when a patient is present, the patient's WPR id. Without an id, the general
                // track-my-health screen opens instead.
                if(flowsheetID != null && !flowsheetID.isEmpty()) {
                    IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
                    if(deepLinkAPI != null) {
                        Map<DeepLinkParam, Object> deepLinkParams = new HashMap<>();
                        if(patientContext.getPatient() != null) {
                            deepLinkParams.put(DeepLinkParam.WprId, patientContext.getPatient().getWPRID());
                        }
                        Set<DeepLinkOption> options = new HashSet<>();
                        options.add(DeepLinkOption.SwitchPersonContext);
                        HashMap<String, String> filterParams = new HashMap<>();
                        filterParams.put("id", flowsheetID);
                        IDeepLink flowsheetDeepLink = deepLinkAPI.createDeepLink(DeepLinkFeatureIdentifier.ADD_FLOWSHEET_READINGS, filterParams);
                        deepLinkAPI.navigateToLink(hostFragment.getContext(), flowsheetDeepLink.getUrl(), deepLinkParams, options);
                    }
                } else {
                    ITrackMyHealthComponentAPI trackMyHealthAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TrackMyHealth, ITrackMyHealthComponentAPI.class);
                    if (trackMyHealthAPI != null) {
                        Intent trackMyHealthIntent = trackMyHealthAPI.createTrackMyHealthIntent(patientContext, hostFragment.getContext());
                        if (trackMyHealthIntent != null) {
                            hostFragment.getParentFragment().startActivityForResult(trackMyHealthIntent, 1004);
                        }
                    }
                }
                break;
            }
            case APPOINTMENT: {
                IAppointmentComponentAPI apptAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
                if(apptAPI == null) break;
                // A non-blank appointment CSN opens that appointment with request code 1001, the
                // same call openAppointment makes.
                if(!StringUtils.isBlank(task.getAppointmentCsn())) {
                    Intent intent = apptAPI.createAppointmentIntent(patientContext, hostFragment.getContext(), task.getAppointmentCsn(), "");
                    if (intent != null) {
                        hostFragment.getParentFragment().startActivityForResult(intent, 1001);
                    }
                } else if (task.getTaskInfo().getApptModality() == Task.ApptModality.VIDEO_VISIT) {
                    if(!StringUtils.isBlank(task.getAppointmentCsn())) {
                        Intent videoIntent = apptAPI.createDetailsIntent(patientContext, hostFragment.getContext(), task.getAppointmentCsn());
                        if(videoIntent != null) {
                            hostFragment.getParentFragment().startActivityForResult(videoIntent, 1005);
                        }
                    }
                }
                break;
            }
            case LINK: {
                IToDoComponentAPI toDoAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
                if(toDoAPI != null && hostFragment.getContext() != null) {
                    // The row position is handed to the web view. linkTaskReceiver later reads a
                    // "position" extra (default 0) from the completed or skipped broadcast and
                    // updates whatever row sits at that index under the flags then in force.
                    MyChartWebViewFragment linkFragment = toDoAPI.getToDoWebView(patientContext, hostFragment.getContext(),
                            task.getTaskInfo().getTaskId(), task.getTaskInstant(), position);
                    if (linkFragment != null) {
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("LINK_TASK_COMPLETED");
                        filter.addAction("LINK_TASK_SKIPPED");
                        // Same unregister-then-register step as for education, but this receiver
                        // also removes itself when its first broadcast arrives.
                        LocalBroadcastManager.getInstance(hostFragment.getContext()).unregisterReceiver(linkTaskReceiver);
                        LocalBroadcastManager.getInstance(hostFragment.getContext()).registerReceiver(linkTaskReceiver, filter);
                        hostRef.get().navigateTo(linkFragment, NavigationType.NEW_WORKFLOW);
                    } else {
                        ToastUtil.makeText(hostFragment.getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            default:
                break;
        }

        //refresh the progress display of the host fragment
        if(hostFragment.getParentFragment() != null && hostFragment.getParentFragment().getFragmentManager() != null) {
            Fragment toDoFrag = hostFragment.getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
            if (toDoFrag != null && toDoFrag instanceof ToDoHostFragment) {
                Fragment progressFrag = ((ToDoHostFragment) toDoFrag).getChildFragmentManager().findFragmentByTag("ToDo.progress.ToDoProgressDataFragment");
                if (progressFrag instanceof ToDoProgressFragment) {
                    ((ToDoProgressFragment) progressFrag).loadData();
                }
            }
        }
    }

    /**
     * Turns the before and after indices from refreshItemStatus into RecyclerView notifications. A
     * section index of -1 means no summary row, so going from -1 to n adds one and going from n to
     * -1 removes one. flipped is the value taskList.updateStatus returned. A vanished timing
     * header is removed before anything else.
     */
    private void notifyChanges(int oldPosition, int oldSectionIndex, int newSectionIndex, boolean flipped, int sectionRemovedPos) {
        boolean sectionAdded = (oldSectionIndex == -1 && newSectionIndex != -1);
        boolean sectionRemoved = (oldSectionIndex != -1 && newSectionIndex == -1);
        if(sectionRemovedPos != -1) {
            notifyItemRemoved(sectionRemovedPos);
        }
        if(flipped) {
            if(sectionAdded) {
                notifyItemChanged(oldPosition);
            } else if(sectionRemoved) {
                notifyItemRemoved(oldSectionIndex);
                notifyItemRemoved(oldPosition);
            } else {
                notifyItemRemoved(oldPosition);
            }
        } else {
            // Example: not flipped, with the summary added at 4 and oldPosition 2:
            // notifyItemInserted(4), then notifyItemChanged(3), so the changed row is addressed
            // one past its old index. When the summary is removed instead, the row one before
            // oldPosition is redrawn.
            if(sectionAdded) {
                notifyItemInserted(newSectionIndex);
                notifyItemChanged(oldPosition + 1);
            } else if(sectionRemoved) {
                notifyItemRemoved(oldSectionIndex);
                notifyItemChanged(oldPosition - 1);
            } else {
                notifyItemChanged(oldPosition);
            }
        }
    }

    /*
    Update the status of the item at the given position and notify the affected rows,
    including a timing header that disappears because of the change
    */
    private void refreshItemStatus(int oldPosition, Task.TaskStatus newStatus) {
        // Every lookup on the old state is done before updateStatus, because the summary index,
        // the row and its timing header position can all change once the status does.
        int oldSectionIndex = taskList.indexOf(showCompleted, showOverdue, showFuture, showDayHeaders, showToday, new TaskSummaryItem());
        ToDoItem changedItem = taskList.getItemAt(showCompleted, showOverdue, showFuture, showDayHeaders, showToday, oldPosition);
        Date oldItemTimingDate = taskList.getTimingDate(showCompleted, showOverdue, showFuture, showDayHeaders, showToday, changedItem);
        int oldItemTimingPosition = taskList.getTimingPosition(showCompleted, showOverdue, showFuture, showDayHeaders, showToday, oldItemTimingDate);
        boolean flipped = taskList.updateStatus(changedItem, showCompleted, newStatus);
        // If the row's old timing date no longer has a header after the update, the header's old
        // position is reported for removal. Example: a header at 3 whose only row sits at 4. After
        // the row moves, getTimingPosition gives -1, so sectionRemovedPos is 3. If the header is
        // still found, the value is -1 and nothing is removed.
        int sectionRemovedPos = taskList.getTimingPosition(showCompleted, showOverdue, showFuture, showDayHeaders, showToday, oldItemTimingDate) == -1 ? oldItemTimingPosition : -1;
        int newSectionIndex = taskList.indexOf(showCompleted, showOverdue, showFuture, showDayHeaders, showToday, new TaskSummaryItem());
        // The progress listener hears of the change before the RecyclerView notifications go out.
        if(progressListener != null) progressListener.onDataChanged();
        notifyChanges(oldPosition, oldSectionIndex, newSectionIndex, flipped, sectionRemovedPos);
    }

    /**
     * Used by linkTaskReceiver. A position whose row is not a TaskInstance, or is null, is
     * ignored.
     */
    private void updateTaskAt(Task.TaskStatus newStatus, int position) {
        Object obj = getItem(position);
        if (obj instanceof TaskInstance) {
            TaskInstance task = (TaskInstance) obj;
            updateTaskStatus(position, task, newStatus, true);
        }
    }

    /**
     * Optimistic update: the local status and rows change at once, then the web service is asked
     * to store the new status as the int of its long value. A result without success, or a service
     * error, restores originalStatus through revertTaskStatus. Nothing at all happens when the
     * context has no patient. Called from the click handlers, the link receiver and
     * completeMarTasks.
     */
    private void updateTaskStatus(int position, final TaskInstance task, Task.TaskStatus newStatus, final boolean allowReversion) {

        if (patientContext != null && patientContext.getPatient() != null) {
            // Captured before refreshItemStatus changes the status, so it holds the value to
            // restore.
            final Task.TaskStatus originalStatus = task.getTaskStatus();

            refreshItemStatus(position, newStatus);
            if(hostFragment.getParentFragment() != null && hostFragment.getParentFragment().getFragmentManager() != null) {
                Fragment toDoFrag = hostFragment.getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
                hostFragmentRef = new WeakReference<>(toDoFrag);
            }

            ToDoComponentProvider.getWebService().updateTaskStatus(patientContext, task.getTaskInfo().getTaskId(), task.getTaskInstant(), (int) newStatus.getLongValue(),
                    0).setCompleteListener(new OnWebServiceCompleteListener<PatientCreatedTaskResponse>() {
                @Override
                public void onWebServiceComplete(PatientCreatedTaskResponse result) {
                    if (!result.isSuccess()) {
                        revertTaskStatus(task, originalStatus, allowReversion);
                        return;
                    }

                    if ((hostFragmentRef != null) && (hostFragmentRef.get() != null)) {
                        final Fragment toDoHostFragment = hostFragmentRef.get();
                        if (toDoHostFragment instanceof ToDoHostFragment) {
                            ToDoUtils.setNeedsRefresh(toDoHostFragment.getContext());
                            ((ToDoHostFragment) toDoHostFragment).onTaskStatusUpdated();
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    ((ToDoHostFragment) toDoHostFragment).reloadTasks();
                                }
                            }, 2000);
                            if (toDoHostFragment.isAdded()) {
                                final Fragment currentFagment = toDoHostFragment.getChildFragmentManager().findFragmentByTag("ToDo.progress.ToDoProgressDataFragment");
                                if (null != currentFagment) {
                                    if (currentFagment instanceof ToDoProgressFragment) {
                                        ((ToDoProgressFragment) currentFagment).loadData();
                                    }
                                }
                            }
                        }
                    }
                    // Clears the task's updating flag. A full rebind follows only when the task is
                    // still one of the rows under the current flags.
                    task.setUpdating(false);

                    if (taskList.indexOf(showCompleted, showOverdue, showFuture, showDayHeaders, showToday, task) != -1) {
                        notifyDataSetChanged();
                    }
                }
            }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException ex) {
                    revertTaskStatus(task, originalStatus, allowReversion);
                }
            }).run();
        }
    }

    public void onEducationStatusUpdate(int status, String taskId, String taskInstant) {
        sendEducationStatus(status, taskId, taskInstant);
        Fragment fragment = null;

        if (hostFragment.getParentFragment() != null && hostFragment.getParentFragment().getFragmentManager() != null) {
            fragment = hostFragment.getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
        }

        if (fragment instanceof ToDoHostFragment) {
            ((ToDoHostFragment) fragment).refreshAll();
        }
    }

    private void sendEducationStatus(int status, String taskId, String taskInstant) {
        IToDoComponentAPI apiToDo = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        if(apiToDo != null) {
            apiToDo.scheduleToDoReminder(patientContext, hostFragment.getContext(), taskId, taskInstant, 1, status);
        }
    }

    /**
     * Puts the pre-request status back in the task object and in taskList, then refreshes and
     * rebinds the whole list rather than single rows. allowReversion only decides whether the
     * failure toast appears; the status is restored either way.
     */
    private void revertTaskStatus(final TaskInstance task, Task.TaskStatus originalStatus, boolean allowReversion) {
        task.setUpdating(false);
        task.setTaskStatus(originalStatus);

        taskList.updateTask(task);
        taskList.refresh();

        notifyDataSetChanged();

        if (allowReversion) {
            ToastUtil.makeText(hostFragment.getContext(), R.string.wp_todo_service_puttask_failed, Toast.LENGTH_SHORT).show();
        }

        //refresh as status has changed
        if(progressListener != null) progressListener.onDataChanged();
    }

    /**
     * Sends one MedsStatusUpdate per instance of the group in a single updateMedsStatus call. Like
     * updateTaskStatus, it changes the row locally first, does nothing without a patient, and
     * restores the saved statuses on a service error.
     */
    private void updateMedsGroupStatus(int position, final MedsGroupTask medsGroup, Task.TaskStatus newStatus, final boolean allowReversion) {
        if (patientContext != null && patientContext.getPatient() != null) {
            List<MedsStatusUpdate> medsList = new ArrayList<>();

            // Every entry carries its instance's task id and instant, and all entries carry the
            // same new status.
            for (TaskInstance task : medsGroup.getInstances()) {
                //build current list of task items
                MedsStatusUpdate med = new MedsStatusUpdate();
                med.setTaskId(task.getTaskInfo().getTaskId());
                med.setInstant(task.getTaskInstant());
                med.setStatus(newStatus.getLongValue());
                medsList.add(med);
            }

            //now store the current task instance status in case reversion is required
            final Task.TaskStatus[] originalStatus = new Task.TaskStatus[medsGroup.getInstances().size()];
            for (int i = 0; i < medsGroup.getInstances().size(); i++) {
                originalStatus[i] = medsGroup.getInstances().get(i).getTaskStatus();
            }

            refreshItemStatus(position, newStatus);

            ToDoComponentProvider.getWebService().updateMedsStatus(patientContext, medsList).setCompleteListener(new OnWebServiceCompleteListener<MedsUpdateResponse>() {
                @Override
                public void onWebServiceComplete(MedsUpdateResponse result) {
                    // This path checks no overall success flag; failures come back per item in
                    // result.getResults().
                    Fragment toDoFrag = null;

                    if ((hostFragment.getParentFragment() != null) && (hostFragment.getParentFragment().getFragmentManager() != null)) {
                        toDoFrag = hostFragment.getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
                    }
                    Fragment progressFrag = null;
                    if ((toDoFrag != null) && (toDoFrag instanceof ToDoHostFragment)) {
                        ToDoHostFragment toDoHost = (ToDoHostFragment) toDoFrag;
                        ToDoUtils.setNeedsRefresh(toDoHost.getContext());
                        toDoHost.onTaskStatusUpdated();
                        progressFrag = toDoFrag.getChildFragmentManager().findFragmentByTag("ToDo.progress.ToDoProgressDataFragment");
                    }

                    if ((progressFrag != null) && (progressFrag instanceof ToDoProgressFragment)) {
                        ((ToDoProgressFragment) progressFrag).loadData();
                    }

                    // Updating flags are cleared for every instance before any per-item failure is
                    // applied.
                    for (TaskInstance task : medsGroup.getInstances()) {
                        task.setUpdating(false);
                    }

                    //apply the returned status of every update that did not succeed
                    for (MedsStatusUpdate errItem : result.getResults()) {
                        if (errItem.isSuccess()) {
                            continue;
                        }
                        // An item is matched on both task id and instant. Example: a group of A@t1
                        // and B@t2 where only B fails: B takes the status the server returned, and
                        // A keeps the new status.
                        for (TaskInstance task : medsGroup.getInstances()) {
                            if (task.getTaskInfo().getTaskId().equals(errItem.getTaskId()) && task.getTaskInstant().equals(errItem.getInstant())) {
                                task.setTaskStatus(Task.TaskStatus.fromLongValue(errItem.getStatus()));
                            }
                        }
                    }

                    // Full rebind only when the group is still a visible row.
                    if (taskList.indexOf(showCompleted, showOverdue, showFuture, showDayHeaders, showToday, medsGroup) != -1) {
                        notifyDataSetChanged();
                    }
                }
            }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException ex) {
                    // Restores each instance by index from the snapshot, then refreshes and
                    // rebinds the whole list; the toast again depends on allowReversion.
                    for (int i = 0; i < medsGroup.getInstances().size(); i++) {
                        medsGroup.getInstances().get(i).setUpdating(false);
                        medsGroup.getInstances().get(i).setTaskStatus(originalStatus[i]);
                    }

                    taskList.refresh();

                    notifyDataSetChanged();

                    if (allowReversion) {
                        ToastUtil.makeText(hostFragment.getContext(), R.string.wp_todo_service_puttask_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }).run();
        }
    }

    /**
     * Both this and getVisibleCount come from taskList and are 0 before a list is set.
     */
    public int getTotalCount() {
        return taskList == null ? 0 : taskList.totalCount();
    }

    public int getVisibleCount() {
        return taskList == null ? 0 : taskList.visibleCount();
    }

    /**
     * loadingMore changes only through these two methods. The guard skips the full rebind when the
     * state is already the requested one, so repeated calls have no effect.
     */
    public void showLoadingMore() {
        if (!loadingMore) {
            loadingMore = true;
            notifyDataSetChanged();
        }
    }

    public void hideLoadingMore() {
        if (loadingMore) {
            loadingMore = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null with no list or an empty one; otherwise the row at pos under the current five
     * flags. Every click handler reads its row through here.
     */
    public Object getItem(int pos) {
        return taskList == null || taskList.isListEmpty() ? null : taskList.getItemAt(showCompleted, showOverdue, showFuture, showDayHeaders, showToday, pos);
    }

    public boolean isEmpty() {
        return taskList == null || taskList.isListEmpty();
    }

    /**
     * Marks as COMPLETED each actionable, incomplete MAR task row, and each incomplete MAR
     * medication group with an active instance, with one web request per row. Only top-level rows
     * visible under the current flags are scanned, and they are collected in a first pass before
     * any update runs.
     */
    void completeMarTasks() {
        //walk the list of tasks and auto complete any outstanding mar tasks found
        int count = getItemCount();
        List<Object> marItems = new ArrayList<>();
        for (int posInList = 0; posInList < count; posInList++) {
            Object pos = getItem(posInList);
            if (pos == null) {
                continue;
            }

            if (pos instanceof TaskInstance) {
                TaskInstance task = (TaskInstance) pos;
                if (task.isActionable() && task.getDocType() == Task.TaskDocType.MAR &&
                        task.getTaskStatus() == Task.TaskStatus.INCOMPLETE) {
                    marItems.add(task);
                }
            } else if (pos instanceof MedsGroupTask) {
                MedsGroupTask medsGroup = (MedsGroupTask) pos;
                if (medsGroup.hasActiveInstance() && medsGroup.getTaskInfo().getDocType() == Task.TaskDocType.MAR &&
                        medsGroup.getStatus() == Task.TaskStatus.INCOMPLETE) {
                    marItems.add(medsGroup);
                }
            }
        }
        // Each position is looked up again just before its update, since earlier updates can remove rows.
        for (Object item : marItems) {
            if (item instanceof TaskInstance) {
                int posInList = taskList.indexOf(showCompleted, showOverdue, showFuture, showDayHeaders, showToday, (TaskInstance) item);
                if (posInList != -1) updateTaskStatus(posInList, (TaskInstance) item, Task.TaskStatus.COMPLETED, true);
            } else {
                int posInList = taskList.indexOf(showCompleted, showOverdue, showFuture, showDayHeaders, showToday, (MedsGroupTask) item);
                if (posInList != -1) updateMedsGroupStatus(posInList, (MedsGroupTask) item, Task.TaskStatus.COMPLETED, true);
            }
        }
    }

    @Override
    public void onBindViewHolder(BaseCellViewHolder holder, int position) {
        // The holder receives the whole taskList along with its row object.
        holder.bind(getItem(position), taskList);
    }

    @Override
    public BaseCellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every type except CELL_DAY_COMPLETE and the link types gets a TaskCellViewHolder with
        // its own layout and this adapter as action listener. CELL_DAY_COMPLETE gets a
        // TaskProgressViewHolder, and the three link types share one LinkTaskViewHolder layout.
        ToDoViewCellTypes cellType = ToDoViewCellTypes.fromIntegerValue(viewType);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        BaseCellViewHolder protoRetval = null;
        switch(cellType) {
            case CELL_STATUS_COMPLETED: {
                View completeCell = inflater.inflate(R.layout.wp_todo_cell_completed, parent, false);
                protoRetval = new TaskCellViewHolder(completeCell, cellType, this, patientContext);
                break;
            }
            case CELL_ACTION_ONE: {
                View oneActionCell = inflater.inflate(R.layout.wp_todo_cell_one_action, parent, false);
                protoRetval = new TaskCellViewHolder(oneActionCell, cellType, this, patientContext);
                break;
            }
            case CELL_ACTION_TWO: {
                View twoActionCell = inflater.inflate(R.layout.wp_todo_cell_two_actions, parent, false);
                protoRetval = new TaskCellViewHolder(twoActionCell, cellType, this, patientContext);
                break;
            }
            case CELL_ACTION_NONE: {
                View noActionCell = inflater.inflate(R.layout.wp_todo_cell_no_action, parent, false);
                protoRetval = new TaskCellViewHolder(noActionCell, cellType, this, patientContext);
                break;
            }
            case CELL_ACTION_PROGRESS: {
                View progressCell = inflater.inflate(R.layout.wp_todo_cell_progress, parent, false);
                protoRetval = new TaskCellViewHolder(progressCell, cellType, this, patientContext);
                break;
            }
            case CELL_ACTION_PROGRESS_COMPLETED: {
                View progressCompletedCell = inflater.inflate(R.layout.wp_todo_cell_progress_completed, parent, false);
                protoRetval = new TaskCellViewHolder(progressCompletedCell, cellType, this, patientContext);
                break;
            }
            case CELL_FUTURE: {
                View futureCell = inflater.inflate(R.layout.wp_todo_cell_future, parent, false);
                protoRetval = new TaskCellViewHolder(futureCell, cellType, this, patientContext);
                break;
            }
            case CELL_MEDS_BUCKET: {
                View medsBucketCell = inflater.inflate(R.layout.wp_todo_cell_medsbucket, parent, false);
                protoRetval = new TaskCellViewHolder(medsBucketCell, cellType, this, patientContext);
                break;
            }
            case CELL_HEADER: {
                View headerCell = inflater.inflate(R.layout.wp_todo_day_header, parent, false);
                protoRetval = new TaskCellViewHolder(headerCell, cellType, this, patientContext);
                break;
            }
            case CELL_DAY_COMPLETE: {
                View completeCell = inflater.inflate(R.layout.wp_todo_day_complete, parent, false);
                protoRetval = new TaskProgressViewHolder(completeCell);
                break;
            }
            case CELL_FOOTER: {
                View footerCell = inflater.inflate(R.layout.wp_todo_day_footer, parent, false);
                protoRetval = new TaskCellViewHolder(footerCell, cellType, this, patientContext);
                break;
            }
            case CELL_LINK_CURRENT:
            case CELL_LINK_OVERDUE:
            case CELL_LINK_FUTURE: {
                View linkCell = inflater.inflate(R.layout.wp_todo_cell_link, parent, false);
                // The overdue and future counts are read from linkCallback once, when the holder
                // is created, and are 0 without a callback.
                protoRetval = new LinkTaskViewHolder(linkCell, this,
                        linkCallback != null ? linkCallback.getOverdueCount() : 0,
                        linkCallback != null ? linkCallback.getFutureCount() : 0);
                break;
            }
            default:
                break;
        }
        // Reached for CELL_UNKNOWN or any value without a case.
        if(protoRetval == null) throw new AssertionError("Unknown cell type!");
        return protoRetval;
    }

    /**
     * Finds the visible row holding the task with this id and instant and handles it as a tap. A
     * match inside a medication bucket, among its loose instances or its groups' instances, taps
     * the bucket row itself. The first match wins, no match does nothing, and tasks in sections
     * hidden by the flags are not found.
     */
    public void openTask(String tId, String tDate) {
        int count = getItemCount();
        for(int i = 0; i < count; i++) {
            Object obj = getItem(i);
            if(obj == null) continue;
            if(obj instanceof TaskInstance) {
                TaskInstance task = (TaskInstance) obj;
                if(task.getTaskInfo().getTaskId().equals(tId) && task.getTaskInstant().equals(tDate)) {
                    onItemClick(i);
                    return;
                }
            } else if(obj instanceof MedsBucketTask) {
                MedsBucketTask bucketTask = (MedsBucketTask) obj;
                List<TaskInstance> tasks = bucketTask.getInstances();
                List<MedsGroupTask> groups = bucketTask.getGroupTasks();
                for(TaskInstance t : tasks) {
                    if(t.getTaskInfo().getTaskId().equals(tId) && t.getTaskInstant().equals(tDate)) {
                        onItemClick(i);
                        return;
                    }
                }
                for(MedsGroupTask group : groups) {
                    for(TaskInstance t : group.getInstances()) {
                        if (t.getTaskInfo().getTaskId().equals(tId) && t.getTaskInstant().equals(tDate)) {
                            onItemClick(i);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws the day-summary row when one is visible, then refreshes taskList; it expects
     * setTaskList to have been called.
     */
    public void refreshCurrentItem() {
        int dividerPos = taskList.indexOf(showCompleted, showOverdue, showFuture, showDayHeaders, showToday, new TaskSummaryItem());
        if(dividerPos != -1) {
            notifyItemChanged(dividerPos);
        }
        taskList.refresh();
    }

    /**
     * A null argument is ignored, so the previous list stays. No notification is issued here, so
     * the caller has to request a rebind.
     */
    public void setTaskList(MedsBucketDisplayOptions options) {
        if(options != null) this.taskList = options;
    }

    public void setLinkCallback(ToDoLinkListener callback) {
        linkCallback = callback;
    }

    /**
     * Restores the default view: every section except today's, under day headers.
     */
    public void showDefault() {
        showFuture = true;
        showOverdue = true;
        showCompleted = true;
        showDayHeaders = true;
        showToday = false;
        // The list is refreshed only when present, but the full rebind is requested either way.
        if(taskList!= null) taskList.refresh();
        notifyDataSetChanged();
    }

    /**
     * Changing a flag shifts later positions, so the list is refreshed and every row rebound
     * rather than single rows updated.
     */
    public void setShowCompleted(boolean showCompleted) {
        this.showCompleted = showCompleted;
        if(taskList!= null) taskList.refresh();
        notifyDataSetChanged();
    }

    /**
     * showCompleted is left as it was; only the timing sections are switched to today-only.
     */
    public void showOnlyToday() {
        showFuture = false;
        showOverdue = false;
        showDayHeaders = false;
        showToday = true;
        if(taskList!= null) taskList.refresh();
        notifyDataSetChanged();
    }

    public void setProgressListener(ToDoProgressListener listener) {
        progressListener = listener;
    }

    /**
     * False until a list is set and that list reports it has loaded.
     */
    public boolean isDataLoaded() {
        return taskList != null && taskList.hasLoaded();
    }

    @Override
    public int getItemCount() {
        // Depends on all five flags, so it changes whenever a show method changes them.
        return taskList == null ? 0 : taskList.countItems(showCompleted, showOverdue, showFuture, showDayHeaders, showToday);
    }

    @Override
    public int getItemViewType(int position) {
        // Classifies the row object by its class and state. For appointments, a completed check-in
        // uses the completed cell. An in-progress or not-started check-in gets one action only
        // when the organization supports mobile-optimized web and e-check-in is enabled; any other
        // appointment gets no action.
        Object item = getItem(position);
        if(item instanceof Appointment) {
            Appointment apt = (Appointment) item;
            if(apt.getCheckInStatus() == Appointment.ECheckInStatus.COMPLETED) return ToDoViewCellTypes.CELL_STATUS_COMPLETED.getIntegerValue();
            if(patientContext != null && patientContext.getOrganization() != null &&
                    patientContext.getOrganization().isFeatureAvailable(SupportedFeature.MOBILE_OPTIMIZED_WEB) &&
                    ToDoUtils.isECheckInEnabled(patientContext) &&
                    (apt.getCheckInStatus() == Appointment.ECheckInStatus.IN_PROGRESS || apt.getCheckInStatus() == Appointment.ECheckInStatus.NOT_STARTED)) {
                return ToDoViewCellTypes.CELL_ACTION_ONE.getIntegerValue();
            }
            return ToDoViewCellTypes.CELL_ACTION_NONE.getIntegerValue();
        } else if(item instanceof HealthAdvisory) {
            HealthAdvisory advisory = (HealthAdvisory) item;
            // Two actions, details and schedule, unless the advisory is PENDING or already
            // addressed, in which case it shows as completed.
            return advisory.getStatus() != HealthAdvisory.Status.PENDING && !advisory.isAddressed()
                    ? ToDoViewCellTypes.CELL_ACTION_TWO.getIntegerValue()
                    : ToDoViewCellTypes.CELL_STATUS_COMPLETED.getIntegerValue();
        } else if(item instanceof TaskInstance) {
            TaskInstance instance = (TaskInstance) item;
            // Education, questionnaire, link and appointment tasks are opened by tapping the row
            // through handleTaskAction, so open ones get the no-action cell and done or skipped
            // ones the completed cell.
            if (instance.getDocType() == Task.TaskDocType.EDUCATION || instance.getDocType() == Task.TaskDocType.QUESTIONNAIRE ||
                    instance.getDocType() == Task.TaskDocType.LINK || instance.getDocType() == Task.TaskDocType.APPOINTMENT) {
                return instance.isCompletedOrSkipped() ?
                        ToDoViewCellTypes.CELL_STATUS_COMPLETED.getIntegerValue() :
                        ToDoViewCellTypes.CELL_ACTION_NONE.getIntegerValue();
            } else if (instance.getTaskInfo().hasProgress()) {
                // For tasks with progress, a done or skipped task gets the progress-completed
                // cell, an actionable one the progress cell, and any other the no-action cell.
                if (instance.isCompletedOrSkipped()) {
                    return ToDoViewCellTypes.CELL_ACTION_PROGRESS_COMPLETED.getIntegerValue();
                } else if (instance.isActionable()) {
                    return ToDoViewCellTypes.CELL_ACTION_PROGRESS.getIntegerValue();
                } else {
                    return ToDoViewCellTypes.CELL_ACTION_NONE.getIntegerValue();
                }
            } else {
                // Remaining tasks get two buttons only when they are actionable and allow both
                // confirming and cancelling.
                if (instance.isCompletedOrSkipped()) {
                    return ToDoViewCellTypes.CELL_STATUS_COMPLETED.getIntegerValue();
                } else if (instance.isActionable()) {
                    if (instance.canConfirm() && instance.canCancel()) {
                        return ToDoViewCellTypes.CELL_ACTION_TWO.getIntegerValue();
                    } else {
                        return ToDoViewCellTypes.CELL_ACTION_NONE.getIntegerValue();
                    }
                } else {
                    return ToDoViewCellTypes.CELL_ACTION_NONE.getIntegerValue();
                }
            }
        } else if(item instanceof TaskTiming) {
            // A timing placeholder uses the future cell; tapping it expands it in onItemClick.
            return ToDoViewCellTypes.CELL_FUTURE.getIntegerValue();
        } else if(item instanceof MedsBucketTask) {
            return ToDoViewCellTypes.CELL_MEDS_BUCKET.getIntegerValue();
        } else if(item instanceof MedsGroupTask) {
            MedsGroupTask mask = (MedsGroupTask) item;
            // A finished group shows as completed; otherwise it gets two buttons, handled by
            // onFirstActionClick and onSecondActionClick.
            return mask.isFinished() ? ToDoViewCellTypes.CELL_STATUS_COMPLETED.getIntegerValue() :
                    ToDoViewCellTypes.CELL_ACTION_TWO.getIntegerValue();
        } else if(item instanceof TaskDateFormatter) {
            return ToDoViewCellTypes.CELL_HEADER.getIntegerValue();
        } else if(item instanceof ToDoFooterItem) {
            return ToDoViewCellTypes.CELL_FOOTER.getIntegerValue();
        } else if(item instanceof TaskSummaryItem) {
            return ToDoViewCellTypes.CELL_DAY_COMPLETE.getIntegerValue();
        } else if(item instanceof ToDoCellLinkItem) {
            // Every link row reports CELL_LINK_CURRENT; CELL_LINK_OVERDUE and CELL_LINK_FUTURE are
            // not returned here.
            return ToDoViewCellTypes.CELL_LINK_CURRENT.getIntegerValue();
        }
        // Any row class not tested above reaches this throw.
        throw new AssertionError("Unsupported data type!" + item.getClass().getSimpleName());
    }

    @Override
    public void onFirstActionClick(int position) {
        // First button: completes a task or medication group, or opens advisory details with
        // actionType 1. Appointments and other rows do nothing here.
        Object item = getItem(position);
        if(item != null) {
            if(item instanceof TaskInstance) {
                updateTaskStatus(position, (TaskInstance) item, Task.TaskStatus.COMPLETED, true);
            } else if (item instanceof MedsGroupTask) {
                updateMedsGroupStatus(position, (MedsGroupTask) item, Task.TaskStatus.COMPLETED, true);
            } else if (item instanceof HealthAdvisory) {
                openAdvisory((HealthAdvisory) item, 1);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Row tap, also used by openTask. Appointments and tasks open their screens, a timing
        // placeholder expands, a medication bucket drills down, link rows move today's items, and
        // an advisory may show the contact dialog.
        Object item = getItem(position);
        if(item != null) {
            if(item instanceof Appointment) {
                openAppointment((Appointment) item);
            } else if (item instanceof TaskInstance) {
                handleTaskAction((TaskInstance) item, position);
            } else if (item instanceof TaskTiming) {
                // expandTiming returns -1 when there is nothing to expand; otherwise the
                // placeholder row is replaced by the rows it adds. Example: a placeholder at 7
                // that yields 3 tasks, so row 7 is removed and rows 7 to 9 are inserted. A result
                // of 0 only removes the row.
                int countAdded = taskList.expandTiming((TaskTiming) item);
                if (countAdded == -1) return;
                notifyItemRemoved(position);
                if (countAdded > 0) {
                    notifyItemRangeInserted(position, countAdded);
                }
            } else if (item instanceof MedsBucketTask) {
                //launch meds fragment
                if(hostRef != null && hostRef.get() != null) {
                    // showFuture is handed to the bucket screen, completed rows are hidden through
                    // linkCallback, and the parent fragment becomes its target fragment before the
                    // drilldown. The progress fragment is then reloaded.
                    Fragment medsFrag = MedsBucketTaskHostFragment.newInstance(patientContext, (MedsBucketTask) item, showFuture);
                    linkCallback.setCompletedVisible(false);
                    medsFrag.setTargetFragment(hostFragment.getParentFragment(), 0);
                    hostRef.get().navigateTo(medsFrag, NavigationType.DRILLDOWN);
                    if (hostFragment.getParentFragment() != null && hostFragment.getParentFragment().getFragmentManager() != null) {
                        Fragment toDoFrag = hostFragment.getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
                        if (null != toDoFrag && toDoFrag instanceof ToDoHostFragment) {
                            Fragment progressFrag = toDoFrag.getChildFragmentManager().findFragmentByTag("ToDo.progress.ToDoProgressDataFragment");
                            if ((progressFrag instanceof ToDoProgressFragment)) {
                                ((ToDoProgressFragment) progressFrag).loadData();
                            }
                        }
                    }
                }
            } else if (item instanceof ToDoCellLinkItem) {
                ToDoCellLinkItem linkItem = (ToDoCellLinkItem) item;
                // Only the two move types act; any other link type is ignored.
                switch (linkItem.getLinkType()) {
                    case TODAY_TO_FUTURE:
                        linkCallback.moveTodayToFuture();
                        break;
                    case TODAY_TO_OVERDUE:
                        linkCallback.moveTodayToOverdue();
                        break;
                    default:
                        break;
                }
            } else if (item instanceof HealthAdvisory) {
                showAdvisoryContactDialog((HealthAdvisory) item);
            }
        }
    }

    @Override
    public void onSecondActionClick(int position) {
        // Second button. For a task it toggles: INCOMPLETE becomes SKIPPED, COMPLETED or SKIPPED
        // goes back to INCOMPLETE, and other statuses are ignored. A finished group goes back to
        // INCOMPLETE, and an unfinished one is skipped. Appointments start check-in, and
        // advisories open with actionType 2.
        Object item = getItem(position);
        if(item != null) {
            if(item instanceof Appointment) {
                checkInAppointment((Appointment) item);
            } else if (item instanceof TaskInstance) {
                TaskInstance instance = (TaskInstance) item;
                Task.TaskStatus oldStatus = instance.getTaskStatus();
                switch(oldStatus) {
                    case INCOMPLETE:
                        updateTaskStatus(position, instance, Task.TaskStatus.SKIPPED, true);
                        break;
                    case COMPLETED:
                    case SKIPPED:
                        updateTaskStatus(position, instance, Task.TaskStatus.INCOMPLETE, true);
                        break;
                    default:
                        break;
                }
            } else if(item instanceof HealthAdvisory) {
                openAdvisory((HealthAdvisory) item, 2);
            } else if(item instanceof MedsGroupTask) {
                MedsGroupTask mask = (MedsGroupTask) item;
                if(mask.isFinished()) {
                    updateMedsGroupStatus(position, mask, Task.TaskStatus.INCOMPLETE, true);
                } else {
                    updateMedsGroupStatus(position, mask, Task.TaskStatus.SKIPPED, true);
                }
            }
        }
    }

    /**
     * Registered when an education screen opens. It passes the broadcast's status (default -1),
     * task id and instant on to onEducationStatusUpdate, and a null action is read as empty and
     * ignored.
     */
    private final BroadcastReceiver educationStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction() == null ? "" : intent.getAction();
            if ("EDUCATION_POINT_STATUS_UPDATE".equals(action)) {
                int status = intent.getIntExtra("status", -1);
                String taskID = intent.getStringExtra("taskID");
                String taskDate = intent.getStringExtra("taskInstant");
                onEducationStatusUpdate(status, taskID, taskDate);
            }
        }
    };

    /**
     * Unregisters itself on the first broadcast it gets, whatever the action, so one link screen
     * produces at most one update. A completed or skipped action updates the row at the
     * broadcast's position, which defaults to 0.
     */
    private final BroadcastReceiver linkTaskReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cmd = intent.getAction() == null ? "" : intent.getAction();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            if("LINK_TASK_COMPLETED".equals(cmd)) {
                int position = intent.getIntExtra("position", 0);
                updateTaskAt(Task.TaskStatus.COMPLETED, position);
            } else if ("LINK_TASK_SKIPPED".equals(cmd)) {
                int position = intent.getIntExtra("position", 0);
                updateTaskAt(Task.TaskStatus.SKIPPED, position);
            }
        }
    };

    /**
     * Returns 0 before a list is set; otherwise whatever taskList reports.
     */
    public int getSectionCount() {
        return taskList == null ? 0 : taskList.sectionCount();
    }
}
