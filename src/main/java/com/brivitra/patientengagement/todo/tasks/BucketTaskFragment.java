/*
 * Keeps one medication bucket and the display model built from it inside a retained fragment, so
 * both survive activity recreation, and records which task instances have been reported as viewed.
 * newInstance stores the patient context in the arguments. bindBucket fills the lazily created
 * model from the bucket's instances and group tasks, adds a footer warning, then prepares the
 * model. logViewedTasks compares incoming instances against an in-memory set and sends one
 * viewed-action log request for those not seen before. Because the fragment is retained, that set
 * persists for the life of the fragment object rather than the activity.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.ToDoComponentProvider;
import com.brivitra.patientengagement.todo.models.MedsBucketDisplayOptions;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskInstanceLogInfo;
import com.brivitra.patientengagement.todo.models.service.PatientCreatedTaskResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Retained fragment that holds the task model for a medication bucket.
 */
public class BucketTaskFragment extends Fragment {

    /**
     * Set only by bindBucket; getBucketTask returns null until a bucket has been bound.
     */
    private MedsBucketTask bucketTask;
    /**
     * Created on first use by getTaskModel, so other members go through that getter rather than
     * reading the field.
     */
    private MedsBucketDisplayOptions taskModel;

    /**
     * Instances already reported as viewed, matched by TaskInstance equality; entries are added
     * before the request runs, so a failed request is not retried for them.
     */
    private HashSet<TaskInstance> loggedTasks = new HashSet<>();

    /**
     * Returns null when there are no arguments or the key is absent, which logViewedTasks treats
     * as not being in a patient context.
     */
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        } else {
            return null;
        }
    }

    /**
     * The argument key must match the one read back in getPatientContext.
     */
    public static BucketTaskFragment newInstance(PatientContext patientContext) {
        BucketTaskFragment btf = new BucketTaskFragment();
        Bundle args = new Bundle();

        args.putParcelable("ToDo_PatientContext", patientContext);
        btf.setArguments(args);
        return btf;
    }

    /**
     * Duplicates inside one call are logged once: with A already in the set and a list of [A, B,
     * B], only one entry for B is sent, because the first B is added to the set before the second
     * is checked.
     */
    public void logViewedTasks(List<TaskInstance> currentItemViews) {
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            // Not in patient context.
            return;
        }

        // Remove the tasks from currentItemViews that have already been logged.
        List<TaskInstanceLogInfo> logInfoList = new ArrayList<>();
        for (TaskInstance instance : currentItemViews) {
            if (!loggedTasks.contains(instance)) {
                loggedTasks.add(instance);
                logInfoList.add(new TaskInstanceLogInfo(
                        instance,
                        TaskInstanceLogInfo.Action.TASK_INSTANCE_VIEWED));
            }
        }
        // Nothing new to report, so no web service request is made.
        if (logInfoList.size() < 1) {
            return;
        }

        // The result of the logging request is not used
        ToDoComponentProvider.getWebService().logTaskInstances(getPatientContext(), logInfoList)
                .setCompleteListener(new OnWebServiceCompleteListener<PatientCreatedTaskResponse>() {
                    @Override
                    public void onWebServiceComplete(PatientCreatedTaskResponse response) {
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                    }
                })
                .run();
    }

    public MedsBucketDisplayOptions getTaskModel() {
        if (taskModel == null) {
            taskModel = new MedsBucketDisplayOptions();
        }
        return taskModel;
    }

    /**
     * @param bucketTask Bucket to bind to
     * @param context    Context to use.
     */
    public void bindBucket(MedsBucketTask bucketTask, Context context) {
        this.bucketTask = bucketTask;

        // Only the instances and group tasks of the bucket are supplied; the other populate
        // arguments are passed as null.
        getTaskModel().populate(getPatientContext(), null, null, null, null, this.bucketTask.getInstances(), this.bucketTask.getGroupTasks(), null);
        // The footer date comes from the first instance's computed due date, or else from the
        // first group task's due date; if both lists are empty no footer series is added.
        if (this.bucketTask.getInstances().size() >= 1) {
            // Add the footer warning.
            Date thisDate = this.bucketTask.getInstances().get(0).computeDueDate();
            ToDoFooterItem thisSeries = ToDoFooterItem.create(thisDate, context.getString(R.string.wp_todo_medscoach_footer_warning));
            getTaskModel().addSeries(thisDate, thisSeries);
        } else if (this.bucketTask.getGroupTasks().size() >= 1) {
            Date thisDate = this.bucketTask.getGroupTasks().get(0).getDueDate();
            ToDoFooterItem thisSeries = ToDoFooterItem.create(thisDate, context.getString(R.string.wp_todo_medscoach_footer_warning));
            getTaskModel().addSeries(thisDate, thisSeries);
        }
        // Runs last, after populate and any footer series have been added to the model.
        getTaskModel().prepare(context, getPatientContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps bucketTask, taskModel and loggedTasks across configuration
        // changes instead of rebuilding them.
        setRetainInstance(true);
    }

    public MedsBucketTask getBucketTask() {
        return bucketTask;
    }


}
