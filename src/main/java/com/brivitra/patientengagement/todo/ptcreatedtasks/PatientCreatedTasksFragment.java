/*
 * Lists a patient's own tasks and lets the user open, create and delete them. The patient context
 * comes from the argument bundle; onCreate asks the view model to load tasks and observes the
 * result, and onChanged either fills the adapter or shows an error and pops the back stack. Row
 * taps arrive from the adapter as onTaskSelected and onTaskDeleteRequested; editing or creating
 * opens an editor fragment through the host with this fragment as its target, and an OK result
 * from it reloads the list. hasChanges records edits and deletes so onStop can report OK or CANCEL
 * to this fragment's own target, and isViewReady gates every visibility change.
 */
package com.brivitra.patientengagement.todo.ptcreatedtasks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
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
import com.brivitra.patientengagement.todo.models.FrequencyInfo;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.ToDoShared;
import com.brivitra.patientengagement.todo.models.service.PatientCreatedTaskResponse;
import com.brivitra.patientengagement.todo.tasks.ToDoTaskHost;

import java.lang.ref.WeakReference;

/**
 * Fragment that displays patient's task list.
 */
public class PatientCreatedTasksFragment extends Fragment implements Observer<CreatedTasksViewModel.TasksResult>, View.OnClickListener, CreatedTasksAdapter.TaskActionListener, ToDoTaskHost {
    /**
     * Weak reference to the attached activity; if it has been cleared, openEditor navigates
     * nowhere.
     */
    private WeakReference<IComponentHost> hostRef;
    private CreatedTasksAdapter adapter;
    /**
     * Once hasChanges is set, onStop reports OK instead of CANCEL.
     */
    private boolean hasChanges, isViewReady;
    private View recyclerContainer, loadingView, createButton;
    private TextView emptyView;
    private CreatedTasksViewModel viewModel;

    /**
     * @return the patient's context from the arguments, or null if none was passed in.
     */
    private PatientContext getPatientContext() {
        // The key must match the one written in newInstance.
        return (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) ?
                getArguments().<PatientContext>getParcelable("ToDo_PatientContext") :
                null;
    }

    /**
     * Remove task at @i from our local data, notify delete, and then send the delete request.
     * If delete succeeds a confirmation is shown (we already removed the task locally), otherwise
     * present an error and reload our data from the server.
     * @param i  index at which to delete
     * @param task  task we're trying to delete
     */
    private void deleteTask(int i, final PatientCreatedTask task) {
        // The row is removed first so the list updates at once; showTasksOrEmpty then switches to
        // the empty view if that was the last task, before the request is even sent.
        adapter.removeTask(i);
        hasChanges = true;
        showTasksOrEmpty();

        // The patient context is not null here, because onTaskDeleteRequested checks it before
        // offering the delete.
        ToDoComponentProvider.getInstance().deletePatientCreatedTask(getPatientContext(), task)
                .setCompleteListener(new OnWebServiceCompleteListener<PatientCreatedTaskResponse>() {
                    @Override
                    public void onWebServiceComplete(PatientCreatedTaskResponse value) {
                        // A response that reports failure is handled the same way as a transport
                        // error.
                        if (!value.isSuccess()) {
                            handleDeleteFailure();
                        } else if (getActivity() != null) {
                            ToastUtil.makeText(getActivity(), R.string.wp_todo_patientcreatedtask_delete_success, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                handleDeleteFailure();
            }
        }).run();
    }

    /**
     * Determine if our adapter has content. If yes, display our tasks. If not, display an empty view.
     */
    private void showTasksOrEmpty() {
        // Results can arrive while no view exists; the view fields would then point at views
        // already destroyed.
        if (!isViewReady) return;
        loadingView.setVisibility(View.GONE);
        createButton.setVisibility(View.VISIBLE);

        // For example, deleting the only task drops the count from 1 to 0, so the empty view
        // replaces the list.
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerContainer.setVisibility(View.GONE);
        } else {
            recyclerContainer.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Hide all content and show loading view instead.
     */
    private void showLoading() {
        if (!isViewReady) return;
        recyclerContainer.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        createButton.setVisibility(View.GONE);
    }


    /**
     * Alert the user that a task delete request failed and attempt to reload our task list from
     * the server to ensure the patient sees the latest saved state.
     */
    private void handleDeleteFailure() {
        if (getActivity() != null) {
            ToastUtil.makeText(getActivity(), R.string.wp_todo_patientcreatedtask_delete_fail, Toast.LENGTH_LONG).show();
        }
        // The reload publishes through the LiveData observed in onCreate, so onChanged replaces
        // the adapter list with the server's copy and the removed row comes back if it was not
        // deleted.
        viewModel.loadTasks(getPatientContext());
    }

    /**
     * Create a PatientCreatedTasksFragment for the given PatientContext
     */
    public static PatientCreatedTasksFragment newInstance(PatientContext context) {
        PatientCreatedTasksFragment fragment = new PatientCreatedTasksFragment();
        Bundle args = new Bundle();
        // Read back by getPatientContext under the same key.
        args.putParcelable("ToDo_PatientContext", context);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Open a PatientCreatedTaskFragment for the provided PatientCreatedTask
     */
    private void openEditor(PatientCreatedTask task) {
        // Hides this list from accessibility services while the editor is on top; onResume sets it
        // back to AUTO.
        getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        Fragment editor = PatientCreatedTaskFragment.newInstance(getPatientContext(), task);

        // Makes this fragment the editor's target, so the editor can reach it through
        // getTargetFragment.
        editor.setTargetFragment(this, 0);

        if (hostRef != null && hostRef.get() != null)
            hostRef.get().navigateTo(editor, NavigationType.DRILLDOWN);
    }

    @Override
    public void onHostResult(ToDoShared.ToDoHostType hostType, ToDoShared.ToDoHostResultType resultType, Intent resultData) {
        // Only an OK from a patient-created-task editor triggers a reload; all other results are
        // ignored.
        if (hostType == ToDoShared.ToDoHostType.PATIENT_CREATED_TASK && resultType == ToDoShared.ToDoHostResultType.OK) {
            // The loading view stays up until onChanged delivers the new list and calls
            // showTasksOrEmpty.
            showLoading();
            viewModel.loadTasks(getPatientContext());
            hasChanges = true;
        }
    }

    @Override
    public void onTaskSelected(int i) {
        PatientCreatedTask task = adapter.getTask(i);
        // The editor gets a clone rather than the instance the adapter is displaying.
        if (task != null)
            openEditor(task.clone());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null)
            getActivity().setTitle(R.string.wp_todo_patientcreatedtasks);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is required for navigation, so any other context fails at attach time.
        if (context instanceof IComponentHost) {
            hostRef = new WeakReference<>((IComponentHost) context);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IComponentHost");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wp_pct_create_button) {
            // A new task starts with an empty FrequencyInfo and frequency type 1 before the editor
            // opens.
            PatientCreatedTask newTask = new PatientCreatedTask(new FrequencyInfo());
            newTask.setFrequencyType(1);
            openEditor(newTask);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model is scoped to this fragment, and each onCreate starts a new fetch into its
        // shared LiveData.
        viewModel = ViewModelProviders.of(this).get(CreatedTasksViewModel.class);
        if (getPatientContext() != null) {
            // Without a patient context nothing is loaded and the loading view stays up.
            viewModel.loadTasks(getPatientContext()).observe(this, this);
        }
        // An observer owned by this fragment only receives values once the fragment is started, so
        // the adapter exists before onChanged uses it.
        adapter = new CreatedTasksAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_pct_fragment, container, false);

        recyclerContainer = view.findViewById(R.id.wp_pct_recycler_view_container);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.wp_pct_recycler_view);
        createButton = view.findViewById(R.id.wp_pct_create_button);
        loadingView = view.findViewById(R.id.wp_pct_loadingView);
        emptyView = (TextView) view.findViewById(R.id.wp_pct_emptyView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter outlives the view, so a rebuilt view shows the tasks it already holds.
        recyclerView.setAdapter(adapter);

        // This must be set before showTasksOrEmpty or showLoading below, or they return early.
        isViewReady = true;

        // Brand colours are applied only when the organization context, its organization and its
        // theme are all present.
        if (ContextProvider.getInstance().createOrganizationContext() != null
                && ContextProvider.getInstance().createOrganizationContext().getOrganization() != null
                && ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme() != null) {
            IPEOrganization org = ContextProvider.getInstance().createOrganizationContext().getOrganization();
            view.setBackgroundColor(org.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            emptyView.setTextColor(org.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        // When tasks are already loaded, for example after the view is rebuilt on returning from
        // the editor, they are shown at once; otherwise the loading view waits for onChanged.
        if (adapter.hasTasks()) {
            showTasksOrEmpty();
        } else {
            showLoading();
        }

        createButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isViewReady = false;  //views are destroyed here, so references are stale
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getActivity().setTitle(R.string.wp_todo_patientcreatedtasks);
            // Undoes the accessibility hiding that openEditor set.
            getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This is the fragment that opened this one, told the outcome when this fragment stops.
        Fragment target = getTargetFragment();

        if (target != null && target instanceof ToDoTaskHost) {
            if (hasChanges)
                ((ToDoTaskHost) target).onHostResult(ToDoShared.ToDoHostType.PATIENT_CREATED_TASK,
                        ToDoShared.ToDoHostResultType.OK, null);
            else
                ((ToDoTaskHost) target).onHostResult(ToDoShared.ToDoHostType.PATIENT_CREATED_TASK,
                        ToDoShared.ToDoHostResultType.CANCEL, null);
        }
    }

    @Override
    public void onTaskDeleteRequested(final int i) {
        // An index of -1 from a recycled cell gives a null task, so no dialog opens.
        final PatientCreatedTask task = adapter.getTask(i);
        if (task != null && getPatientContext() != null) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.wp_todo_patientcreatedtask_delete_title)
                    .setMessage(getContext().getString(R.string.wp_todo_patientcreatedtask_delete_body, task.getTitle()))
                    .setCancelable(true)
                    .setPositiveButton(R.string.wp_todo_patientcreatedtask_delete_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the confirm button deletes; the cancel button has no listener
                            // and just dismisses the dialog.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deleteTask(i, task);
                            }
                        }
                    })
                    .setNegativeButton(R.string.wp_todo_patientcreatedtask_delete_cancel, null)
                    .show();
        }

    }

    @Override
    public void onChanged(@Nullable CreatedTasksViewModel.TasksResult tasksResult) {
        // A null result is ignored and the current view state is kept.
        if (tasksResult != null) {
            if (tasksResult.isError()) {
                if (getActivity() != null) {
                    ToastUtil.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
                }
                // On a load error the screen closes itself instead of showing an empty list.
                getFragmentManager().popBackStack();
            } else {
                // These tasks are already sorted by the view model.
                adapter.setTasks(tasksResult.getTasks());
                showTasksOrEmpty();
            }
        }
    }
}
