/*
 * Fills the overdue list from an adapter given through setPendingAdapter, which takes effect only
 * on attach. onViewCreated wires the list, its scroll listener and a one-shot layout listener,
 * then requestUpdate picks which state view is shown. Visible rows reach the host after the first
 * layout, after each configuration change and whenever scrolling stops. While shown, the fragment
 * clears the options menu and sets the overdue title; on stop it gives the title and content
 * accessibility back to the host.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.shared.GrowableRecyclerView;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.List;

/**
 * Shows the overdue task list in one recycler view and reports the rows on screen to the host
 * fragment.
 */
public class ToDoOverdueTaskFragment extends Fragment {

    /**
     * Looked up by tag in onAttach and never cleared; reporting and onStop use it without a null
     * check.
     */
    private ToDoHostFragment hostFragment = null;
    /**
     * Held only until the next onAttach copies it into adapter.
     */
    private ToDoRecycleAdapter pendingAdapter;
    private ToDoRecycleAdapter adapter;
    private View loadingView;
    private View errorView;
    private View overdueContainer;
    /**
     * Set once to overdueContainer on the first non-empty update and reused after that.
     */
    private View visibleContentView;

    private ConstraintLayout emptyView;

    private GrowableRecyclerView overdueRecyclerView;

    /**
     * Set by requestUpdate and cleared by onViewCreated and showLoading; updateIfPending redraws
     * only while it is true.
     */
    private boolean pendingUpdate = false;

    public static ToDoOverdueTaskFragment newInstance(PatientContext patientContext) {
        ToDoOverdueTaskFragment fragment = new ToDoOverdueTaskFragment();
        Bundle args = new Bundle();
        // The patient context goes into the arguments so that it survives recreation of the
        // fragment.
        args.putParcelable("ToDoOverdueTaskFragment_PatientContext", patientContext);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must already be registered under this tag in the same fragment manager.
        // Attaching without it throws.
        Fragment fragment = getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
        if (fragment == null || !(fragment instanceof ToDoHostFragment)) {
            throw new IllegalArgumentException(this.toString() + " is missing " + ToDoHostFragment.class.getName());
        }
        hostFragment = (ToDoHostFragment) fragment;
        // The adapter passed to setPendingAdapter only takes effect here, so it must be set before
        // attach. After detach the adapter is null and updates show the empty view.
        adapter = pendingAdapter;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops updates from using the adapter after detach; the recycler view keeps its own
        // reference until it is set again.
        adapter = null;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-arms the one-shot tag so the next layout reports visible tasks again, because a
        // configuration change can change which rows fit on screen.
        overdueContainer.setTag(ToDoTaskFragment.ViewTag.LOG_TASK);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the shared task fragment layout; onViewCreated then hides the parts this list does
        // not use.
        View view = inflater.inflate(R.layout.wp_todo_task_fragment, container, false);
        errorView = view.findViewById(R.id.wp_error_view);
        view.setBackgroundColor(ToDoThemeUtil.getBackgroundColor(getContext(), ToDoThemeUtil.getCurrentTheme()));
        // Lets onPrepareOptionsMenu run, so it can clear menu items added by other fragments while
        // this list is shown.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on resume as well as in updateViews, so the title comes back after returning from
        // another screen.
        getActivity().setTitle(getContext().getString(R.string.wp_todo_overdue_task_list_header));
    }

    private void reportTasks() {
        sendTasksToHost(overdueRecyclerView);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.wp_todo_empty_view);
        TextView allSetTextView = view.findViewById(R.id.wp_todo_empty_all_set_text_view);
        TextView createTaskTextView = view.findViewById(R.id.wp_todo_empty_create_task_text_view);
        TextView noTasksTextView = view.findViewById(R.id.wp_todo_empty_no_tasks_text_view);
        ImageView wandIcon = view.findViewById(R.id.wp_todo_empty_wand_icon);
        int textColor = ToDoThemeUtil.getTextColor(getContext(), ToDoThemeUtil.getCurrentTheme());
        allSetTextView.setTextColor(textColor);
        noTasksTextView.setTextColor(textColor);
        // The create-task text and the wand icon are hidden, so the empty state shows only the
        // all-set and no-tasks messages.
        createTaskTextView.setVisibility(View.GONE);
        wandIcon.setVisibility(View.GONE);

        loadingView = view.findViewById(R.id.wp_todo_loadingView);
        overdueContainer = view.findViewById(R.id.wp_overdue_container);
        // Brought to the front so that it draws above its sibling views in the shared layout.
        overdueContainer.bringToFront();

        overdueRecyclerView = view.findViewById(R.id.wp_todo_overdue_recycler_view);
        overdueRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Uses the adapter set at attach, which may be null; a later setPendingAdapter call does
        // not reach the list until the next attach.
        overdueRecyclerView.setAdapter(adapter);
        overdueRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Tasks are reported only after scrolling stops, not on every scroll step.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                reportTasks();
            }
        });

        // The tag is a one-shot flag. The first layout that sees LOG_TASK reports the tasks if the
        // list is visible, then sets EMPTY so later layouts do not report again.
        overdueContainer.setTag(ToDoTaskFragment.ViewTag.LOG_TASK);
        overdueContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (overdueContainer.getTag() == ToDoTaskFragment.ViewTag.LOG_TASK) {
                    // Report the visible tasks
                    if (overdueContainer.getVisibility() == View.VISIBLE) {
                        reportTasks();
                    }
                    overdueContainer.setTag(ToDoTaskFragment.ViewTag.EMPTY);
                }
            }
        });

        // Views now exist, so requestUpdate renders straight away. It leaves pendingUpdate true.
        pendingUpdate = false;
        updateIfPending();
        requestUpdate();
    }

    /**
     * Only stored here; onAttach applies it.
     */
    public void setPendingAdapter(ToDoRecycleAdapter adapter) {
        pendingAdapter = adapter;
    }

    /**
     * Requires onViewCreated to have run, because updateViews uses the views without null checks.
     */
    public void requestUpdate() {
        pendingUpdate = true;
        updateViews();
    }

    private void updateViews() {


        // An update can arrive when no activity is attached, so the title is set only when there
        // is one.
        if (getActivity() != null) {
            getActivity().setTitle(getContext().getString(R.string.wp_todo_overdue_task_list_header));
        }

        // Every state view is hidden first so that exactly one ends up visible.
        loadingView.setVisibility(View.GONE);

        errorView.setVisibility(View.GONE);

        overdueContainer.setVisibility(View.GONE);

        emptyView.setVisibility(View.GONE);

        // A null adapter, as before attach or after detach, counts as empty.
        if (adapter == null || adapter.isEmpty()) {
            // No adapter or nothing to show, show empty view
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // All rows are rebound before the list is shown, so it shows the adapter's current
            // items.
            adapter.notifyDataSetChanged();
            // The first non-empty update picks the overdue container, and later updates reuse that
            // view.
            if (visibleContentView == null) {
                visibleContentView = overdueContainer;
            }
            visibleContentView.setVisibility(View.VISIBLE);

        }
    }

    private void updateIfPending() {
        if (pendingUpdate) {
            updateViews();
        }
    }

    private void sendTasksToHost(RecyclerView recyclerView) {
        // Only rows currently on screen are sent. A null or empty list leaves the host unchanged.
        List<TaskInstance> taskInstances = ToDoUtils.getVisibleTaskInstances(recyclerView);

        // Only send results if there's something to send.
        if (taskInstances == null || taskInstances.size() <= 0) {
            return;
        }

        // No record of sent rows is kept here, so the same rows may be sent again after every
        // scroll; the host receives them each time.
        hostFragment.updateTaskInstances(taskInstances);
    }

    public void showLoading() {
        // Clearing the flag makes the updateIfPending call below do nothing, so the loading view
        // stays up.
        pendingUpdate = false;

        // Only the loading view and the list change; the empty and error views keep their current
        // visibility.
        loadingView.setVisibility(View.VISIBLE);
        overdueContainer.setVisibility(View.GONE);
        updateIfPending();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Makes the host's content accessible again and puts back the general to-do title that
        // replaced this list's title.
        hostFragment.setContentAccessible(true);
        // Replaces the overdue header set in onResume and updateViews with the general to-do
        // title.
        getActivity().setTitle(ToDoUtils.getToDoTitle(getContext()));
    }

}
