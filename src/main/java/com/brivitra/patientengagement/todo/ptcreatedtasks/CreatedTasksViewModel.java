package com.brivitra.patientengagement.todo.ptcreatedtasks;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.component.ToDoComponentProvider;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.service.ToDoConfigResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds all the currently available patient added tasks
 */
public class CreatedTasksViewModel extends ViewModel {

    public interface TasksLoader {
        /**
         * Provide PatientCreatedTask for the passed in PatientContext
         *
         * @param patientContext PatientContext whose tasks to load
         */
        void requestTasks(PatientContext patientContext,
                          OnWebServiceCompleteListener<ToDoConfigResponse> onComplete,
                          OnWebServiceErrorListener onError);
    }

    private class DefaultTasksLoader implements TasksLoader {

        @Override
        public void requestTasks(PatientContext patientContext,
                                 OnWebServiceCompleteListener<ToDoConfigResponse> onComplete,
                                 OnWebServiceErrorListener onError) {

            ToDoComponentProvider.getInstance().getPatientCreatedTasks(patientContext)
                    .setCompleteListener(onComplete)
                    .setErrorListener(onError)
                    .run();
        }
    }

    /**
     * Either a task list or an error flag, never both. Each constructor sets only one of them.
     */
    public class TasksResult {
        private List<PatientCreatedTask> tasks;
        private boolean hasError;

        /**
         * Constructs a successful result containing the given tasks
         */
        TasksResult(List<PatientCreatedTask> tasks) {
            this.tasks = tasks;
        }

        /**
         * Constructs a failed result
         */
        TasksResult(boolean hasError) {
            this.hasError = hasError;
        }

        public List<PatientCreatedTask> getTasks() {
            return tasks;
        }

        public boolean isError() {
            return hasError;
        }
    }

    /**
     * Created lazily and reused for every load, so observers from the first load get every later
     * result.
     */
    private MutableLiveData<TasksResult> resultLiveData;

    /**
     * Fetches all available tasks for patientContext through the provided loader.  Sorts the
     * results by due time and then title before publishing through the LiveData container.
     */
    private void fetchTasks(PatientContext patientContext, TasksLoader loader) {
        loader.requestTasks(patientContext,
                new OnWebServiceCompleteListener<ToDoConfigResponse>() {
                    @Override
                    public void onWebServiceComplete(ToDoConfigResponse value) {
                        sortAndPublish(value.getPatientCreatedTasks());
                    }
                },
                new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        // Errors go out through the same LiveData, so observers tell them apart by
                        // isError.
                        resultLiveData.setValue(new TasksResult(true));
                    }
                });
    }


    /**
     * Sort by: tasks without frequency info last
     * Then by: due time
     * Then title
     *
     * @param allTasks  List of created ToDoItems to sort and then publish
     */
    private void sortAndPublish(List<PatientCreatedTask> allTasks) {
        if (resultLiveData == null)
            resultLiveData = new MutableLiveData<>();

        // A null task list from the server is treated as no tasks, so observers never receive
        // null.
        if (allTasks == null)
            allTasks = new ArrayList<>();

        Collections.sort(allTasks, new Comparator<PatientCreatedTask>() {
            @Override
            public int compare(PatientCreatedTask o1, PatientCreatedTask o2) {
                // An equal pair returns 0 before the frequency checks, so identical tasks stay
                // stable.
                if (o1.equals(o2))
                    return 0;
                // Tasks without frequency info sort after those that have it. If both lack it,
                // they stay equal.
                if (o1.getFrequencyInfo() == null && o2.getFrequencyInfo() == null)
                    return 0;
                if (o2.getFrequencyInfo() == null)
                    return -1;
                if (o1.getFrequencyInfo() == null)
                    return 1;
                int t1 = o1.getFrequencyInfo().getDueTimeInSeconds();
                int t2 = o2.getFrequencyInfo().getDueTimeInSeconds();

                int result = Integer.compare(t1, t2);

                // Ties on due time fall back to case-insensitive title order. If either title is
                // null, they stay equal.
                if (result == 0 && o1.getTitle() != null && o2.getTitle() != null)
                    return o1.getTitle().compareToIgnoreCase(o2.getTitle());

                return result;
            }
        });

        // Publishes the sorted list in place. It is the same list object the response returned.
        resultLiveData.setValue(new TasksResult(allTasks));
    }

    /**
     * Provide LiveData which contains all available patient tasks that belong to patientContext
     *
     * @param patientContext PatientContext whose tasks to display
     */
    public LiveData<TasksResult> loadTasks(PatientContext patientContext) {
        // Each call starts a new server request. Overlapping calls publish in the order they
        // finish.
        return loadTasksWith(patientContext, new DefaultTasksLoader());
    }

    /**
     * Provide LiveData which contains all available patient tasks that belong to patientContext.
     *
     * @param patientContext PatientContext whose tasks to display
     * @param loader  loader used to request the tasks
     */
    public LiveData<TasksResult> loadTasksWith(PatientContext patientContext, TasksLoader loader) {
        // The LiveData is returned before the fetch completes, so callers can observe it right
        // away.
        if (resultLiveData == null)
            resultLiveData = new MutableLiveData<>();

        fetchTasks(patientContext, loader);

        return resultLiveData;
    }
}
