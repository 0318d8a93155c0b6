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
 * Fragment used to display the list of future tasks
 */

public class ToDoFutureTaskFragment extends Fragment
{
    /**
     * Found in onAttach by tag; it receives visible task reports and gets accessibility back in
     * onStop.
     */
    private ToDoHostFragment hostFragment;
    /**
     * In use only while attached: it is copied from pendingAdapter in onAttach and cleared in
     * onDetach, while pendingAdapter keeps the last value passed to setAdapter so a re-attach can
     * restore it.
     */
    private ToDoRecycleAdapter adapter;
    private ToDoRecycleAdapter pendingAdapter;
    private ConstraintLayout emptyView;
    private GrowableRecyclerView recyclerView;

    // views that might be displayed.
    private View loadingView, futureContainer,
            errorView, activeView;

    /**
     * ready indicates if the view's are actually set up and if
     * the data has finished loading too.
     */
    private boolean ready = false;

    /**
     * Factory method for getting an instance of this fragment for the given patient
     * @param patContext the patient context to filter for
     * @return the new instance of this fragment
     */
    public static ToDoFutureTaskFragment newInstance(PatientContext patContext)
    {
        ToDoFutureTaskFragment fragment = new ToDoFutureTaskFragment();
        Bundle args = new Bundle();
        // The patient context travels in the fragment arguments, which the framework keeps when it
        // recreates the fragment.
        args.putParcelable("ToDoFutureTaskFragment_PatientContext", patContext);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reports to the host all the visible Tasks that were logged.
     */
    private void reportVisibleTasks()
    {
        reportVisibleInstances(recyclerView);
    }

    /**
     * Main logic for finding the currently visible instances in the recycler view and sending
     * them to the host to be counted.
     * @param recyclerView the recycler view to account against
     */
    private void reportVisibleInstances(RecyclerView recyclerView)
    {
        List<TaskInstance> visibleInstances = ToDoUtils.getVisibleTaskInstances(recyclerView);
        // Null or empty results are dropped, so the host is called only with at least one
        // instance.
        if(visibleInstances != null && visibleInstances.size() > 0)
        {
            hostFragment.updateTaskInstances(visibleInstances);
        }
    }

    /**
     * Updates the enable/disable state of views.
     */
    private void updateVisibility()
    {
        // Requires the views found in onCreateView and onViewCreated. Every container is hidden
        // first, then exactly one of the empty view or the list container is shown; a null
        // adapter, as after onDetach, counts as empty.
        if(getActivity() != null)
        {
            getActivity().setTitle(getContext().getString(R.string.wp_todo_future_task_list_header));
        }
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        futureContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        if(adapter == null || adapter.isEmpty())
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            adapter.notifyDataSetChanged();
            activeView = futureContainer;
            activeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If all the items are ready, displays the active view
     */
    private void updateIfReady()
    {
        if(!ready)
        {
            return;
        }
        updateVisibility();
    }

    /**
     * Displays a generic loading view to the user; used
     * while the data is loading.
     */
    public void showLoading()
    {
        // Clearing ready makes the trailing updateIfReady return at once, so the loading view
        // stays up until onReady runs.
        ready = false;
        loadingView.setVisibility(View.VISIBLE);
        futureContainer.setVisibility(View.GONE);
        updateIfReady();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host is looked up in this fragment's own fragment manager by a fixed tag; a missing
        // or wrongly typed host throws, so the host must be added under that tag before this
        // fragment attaches.
        Fragment parent = getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
        if (parent == null || !(parent instanceof ToDoHostFragment))
        {
            throw new IllegalArgumentException(toString() +
                    " is missing " + ToDoHostFragment.class.getName());
        }
        hostFragment = (ToDoHostFragment)parent;
        // Use the adapter that was set before attaching.
        adapter = pendingAdapter;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Re-arms the one-shot layout listener so visible tasks are reported again after the next
        // layout.
        futureContainer.setTag(ToDoTaskFragment.ViewTag.LOG_TASK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.wp_todo_task_fragment, container, false);
        errorView = rootView.findViewById(R.id.wp_error_view);

        rootView.setBackgroundColor(ToDoThemeUtil.getBackgroundColor(getContext(), ToDoThemeUtil.getCurrentTheme()));
        // This is needed for onPrepareOptionsMenu to be called, where the menu is cleared so this
        // screen shows no options.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        adapter = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        menu.clear();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        getActivity().setTitle(getContext().getString(R.string.wp_todo_future_task_list_header));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        hostFragment.setContentAccessible(true);
        // Hands accessibility back to the host's content and restores the general to-do title that
        // onResume replaced.
        getActivity().setTitle(ToDoUtils.getToDoTitle(getContext()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        emptyView = (ConstraintLayout) view.findViewById(R.id.wp_todo_empty_view);
        TextView textView = view.findViewById(R.id.wp_todo_empty_all_set_text_view);
        TextView emptyCreateTaskTextView = view.findViewById(R.id.wp_todo_empty_create_task_text_view);
        TextView noTasksTextView = (TextView) view.findViewById(R.id.wp_todo_empty_no_tasks_text_view);
        ImageView wandIcon = (ImageView) view.findViewById(R.id.wp_todo_empty_wand_icon);

        int color = ToDoThemeUtil.getPrimaryColor(getContext(), ToDoThemeUtil.getCurrentTheme());
        textView.setTextColor(color);
        emptyCreateTaskTextView.setVisibility(View.GONE);
        noTasksTextView.setTextColor(color);
        wandIcon.setVisibility(View.GONE);

        loadingView = view.findViewById(R.id.wp_todo_loadingView);
        futureContainer = view.findViewById(R.id.wp_future_container);
        futureContainer.bringToFront();

        recyclerView = (GrowableRecyclerView) view.findViewById(R.id.wp_todo_future_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Uses the adapter promoted in onAttach; a setAdapter call made after attachment reaches
        // this recycler only after the fragment attaches again.
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                // Only the idle state reports, so a fling gives a single report where it stops.
                if (newState != RecyclerView.SCROLL_STATE_IDLE)
                {
                    return;
                }
                reportVisibleTasks();
            }
        });

        futureContainer.setTag(ToDoTaskFragment.ViewTag.LOG_TASK);
        futureContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The LOG_TASK tag acts as a one-shot flag: the first layout after it is set
                // reports if the container is visible, then the tag becomes EMPTY even when the
                // container is hidden, so a hidden first layout skips the report.
                if (futureContainer.getTag() == ToDoTaskFragment.ViewTag.LOG_TASK)
                {
                    if (futureContainer.getVisibility() == View.VISIBLE)
                    {
                        reportVisibleTasks();
                    }
                    futureContainer.setTag(ToDoTaskFragment.ViewTag.EMPTY);
                }
            }
        });

        // ready is cleared and then set by onReady straight away, so the view state is resolved as
        // soon as the views exist.
        ready = false;
        updateIfReady();

        onReady();
    }

    /**
     * Takes effect only at the next onAttach, which copies it into adapter.
     */
    public void setAdapter(ToDoRecycleAdapter adapter)
    {
        this.pendingAdapter = adapter;
    }

    /**
     * Marks the data as loaded and at once shows either the empty view or the list.
     */
    public void onReady()
    {
        this.ready = true;
        updateVisibility();
    }
}
