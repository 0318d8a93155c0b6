/*
 * Headless retained fragment that fetches task progress for three ranges and passes the outcome to
 * its parent fragment. loadData sends the three web requests together. Each success or failure
 * stores a response for its range, counts the answer and notifies the parent's
 * ProgressDataListener, and the third answer is flagged as final. dataComplete is set when the
 * third answer is a success and no error message is stored; while it is set, later loadData calls
 * send no requests. The parent must also implement TaskTypeCountProvider, whose counts are padded
 * with zeros so getTypeCount can read any task type.
 */
package com.brivitra.patientengagement.todo.progress;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.ToDoComponentProvider;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.service.ProgressResponse;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.Date;
import java.util.Hashtable;

public class ToDoProgressFragment extends Fragment {
    /**
     * Answers received since the last reset, successes and failures alike; 3 marks the round as
     * finished.
     */
    private int completedRequests;
    /**
     * Result per range; a failed range still gets an empty ProgressResponse, so a present entry
     * does not mean success.
     */
    private Hashtable<ToDoProgressDisplayFragment.ProgressRange, ProgressResponse> rangeResults;
    /**
     * Messages for failed ranges, kept until popErrorMessage takes them; while any entry remains,
     * a successful third answer does not set dataComplete.
     */
    private Hashtable<ToDoProgressDisplayFragment.ProgressRange, String> rangeErrorMessages;
    private ProgressDataListener listener;
    private boolean dataComplete;
    private Hashtable<Task.TaskDocType, Integer> taskTypeCounts;
    private TaskTypeCountProvider countProvider;

    public interface ProgressDataListener {
        void onRangeError(boolean isFinalRange, ToDoProgressDisplayFragment.ProgressRange range);
        void onRangeLoaded(boolean isFinalRange, ToDoProgressDisplayFragment.ProgressRange range);
    }

    public interface TaskTypeCountProvider {
        Hashtable<Task.TaskDocType, Integer> getTypeCounts();
    }

    /**
     * Creates a new instance of this fragment type.
     */
    public static ToDoProgressFragment newInstance(PatientContext patientContext) {
        ToDoProgressFragment fragment = new ToDoProgressFragment();

        Bundle args = new Bundle();
        // The patient context travels in the arguments bundle, so the framework can recreate the
        // fragment with it.
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Initiates web service call to fetch the progress data for a range
     */
    private void requestProgress(final ToDoProgressDisplayFragment.ProgressRange range) {
        final PatientContext patientContext = getPatientContext();
        // No request is sent unless the patient may see assigned or patient-created tasks; in that
        // case the range gets no answer and completedRequests does not advance.
        if (ToDoUtils.canAccessAssignedTasks(patientContext) || ToDoUtils.canViewPatientCreatedTasks(patientContext)) {
            // Today's date in server format is sent with the range's day count, so the window is
            // measured from the device's current date.
            String today = DateUtil.formatDate(new Date(), DateUtil.DateFormatStyle.SERVER_DATE);
            ToDoComponentProvider.getApi().getTaskProgress(patientContext, range.getDaysForProgressRange(), today)
                    .setCompleteListener(new OnWebServiceCompleteListener<ProgressResponse>() {
                @Override
                public void onWebServiceComplete(ProgressResponse result) {
                    // Answers that arrive after the fragment has left its parent are dropped
                    // before they touch the tables, which are null after onDestroy.
                    if (isFragmentGone()) {
                        return;
                    }

                    rangeResults.put(range, result);
                    completedRequests += 1;
                    // Only the third answer, of either kind, is reported as final. E.g. success,
                    // error, success: the last success reports final = true, but dataComplete
                    // stays false because an error message is stored.
                    boolean isFinishedWithAllRequests = completedRequests == 3;

                    if (isFinishedWithAllRequests && rangeErrorMessages.isEmpty()) {
                        dataComplete = true; //Used to ensure we don't spam the server repeatedly.
                    }
                    if (null != listener) {
                        listener.onRangeLoaded(isFinishedWithAllRequests, range);
                    }
                }
            }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException error) {
                    if (isFragmentGone()) {
                        return;
                    }

                    // An empty response is stored so getResult still returns an object for this
                    // range.
                    rangeResults.put(range, new ProgressResponse());
                    rangeErrorMessages.put(range, getString(R.string.wp_todo_progress_error_loading_task_data));
                    // A failure clears dataComplete, so the next loadData after the round ends
                    // requests all three ranges again.
                    dataComplete = false;
                    completedRequests += 1;
                    boolean isFinishedWithAllRequests = completedRequests == 3;
                    if (null != listener) {
                        listener.onRangeError(isFinishedWithAllRequests, range);
                    }
                }
            }).run();
        }
    }

    private void loadTaskTypeCounts() {
        // Takes the provider's table and writes a 0 entry into it for each missing task type, so
        // after this getTypeCount never unboxes null for any TaskDocType.
        taskTypeCounts = countProvider.getTypeCounts();
        for (Task.TaskDocType docType : Task.TaskDocType.values()) {
           if (!taskTypeCounts.containsKey(docType)) {
               taskTypeCounts.put(docType, 0);
           }
        }
    }

    private boolean isFragmentGone() {
        return isRemoving() || isDetached() || !isAdded();
    }

    //region Public Data Accessors
    public ProgressResponse getResult(ToDoProgressDisplayFragment.ProgressRange range) {
        // Null for a range that has not answered in the current round.
        return rangeResults.containsKey(range) ? rangeResults.get(range) : null;
    }

    /**
     * Load data for all ranges, and also the counts by task type.
     */
    public void loadData() {
        // && binds tighter than ||, so requests go out when nothing is stored yet, or when a full
        // round has ended without dataComplete. E.g. three answers with one failure leave results
        // non-empty, dataComplete false and the count at 3, so the round repeats; a round with at
        // least one stored answer and a count below 3 is not re-sent.
        if (rangeResults.isEmpty() || !dataComplete && completedRequests >= 3) {
            // Clearing the results and the counter starts a new round; error messages are not
            // cleared here, only by popErrorMessage.
            rangeResults.clear();
            completedRequests = 0;
            requestProgress(ToDoProgressDisplayFragment.ProgressRange.LAST_WEEK);
            requestProgress(ToDoProgressDisplayFragment.ProgressRange.LAST_MONTH);
            requestProgress(ToDoProgressDisplayFragment.ProgressRange.LAST_THREE_MONTHS);
        }

        // Type counts are refreshed on every call, even when no requests go out.
        loadTaskTypeCounts();
    }

    protected PatientContext getPatientContext() {
        // Null when the arguments lack the patient context, e.g. when the fragment was not built
        // through newInstance.
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    public boolean isDataComplete() {
        return dataComplete;
    }
    //endregion

    //region Lifecycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //These fragments use a headless pattern, and instead communicate information to their parent fragment
        // via a listener interface.
        Fragment fragment = getParentFragment();
        // Both interfaces are checked at attach time, so a fragment with the wrong host fails at
        // once with a message naming the missing interface.
        if (fragment instanceof ProgressDataListener) {
            listener = (ProgressDataListener)fragment;
        } else {
            throw new IllegalArgumentException(fragment.toString() + " must implement " + ProgressDataListener.class.getName());
        }

        if (fragment instanceof TaskTypeCountProvider) {
            countProvider = (TaskTypeCountProvider)fragment;
        } else {
            throw new IllegalArgumentException(fragment.toString() + " must implement "+ TaskTypeCountProvider.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is kept, stored results and counters survive a rotation and a
        // finished round is not fetched again.
        setRetainInstance(true); // retain the fragment across configuration changes
        rangeErrorMessages = new Hashtable<ToDoProgressDisplayFragment.ProgressRange, String>();
        rangeResults = new Hashtable<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tables are nulled after clearing; the isFragmentGone checks in the callbacks keep
        // late answers from reaching them.
        rangeErrorMessages.clear();
        rangeErrorMessages = null;
        rangeResults.clear();
        rangeResults = null;
    }

    /**
     * Reads and removes in one call, so each message is handed out once; returns null when none is
     * stored for the range.
     */
    public String popErrorMessage(ToDoProgressDisplayFragment.ProgressRange range) {
        String rangeErrorMessage = null;
        if (rangeErrorMessages.containsKey(range)) {
            rangeErrorMessage = rangeErrorMessages.get(range);
            rangeErrorMessages.remove(range);
        }

        return rangeErrorMessage;
    }

    public int getTypeCount(Task.TaskDocType type) {
        return taskTypeCounts.get(type);
    }
    //endregion

    public void setDataComplete(boolean dataComplete) {
        // Lets the parent overwrite the flag; setting it to false makes the next loadData after a
        // finished round fetch again.
        this.dataComplete = dataComplete;
    }
}
