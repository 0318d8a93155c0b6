/*
 * Shows the detail screen of a meds bucket: a header with the bucket's group name and start date,
 * a RecyclerView of its task instances, and a bottom button that marks outstanding medication
 * tasks as taken. It needs a parent fragment that implements MedsBucketTaskHost, resolved in
 * onAttach, which supplies the task and display options and receives viewed instances and refresh
 * requests. Instances on screen are reported to the host when scrolling settles and when the list
 * first becomes visible. The adapter calls back through onDataChanged, which asks the host to
 * refresh and then re-evaluates the button.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.MedsBucketDisplayOptions;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.List;

/**
 *   Definition of a MedsBucketTaskFragment - represents the content shown in the details section
 * for a MedsBucketTask.
 */
public class MedsBucketTaskFragment extends Fragment implements ToDoRecycleAdapter.ToDoProgressListener {

    /**
     * The contract the parent fragment must meet; onAttach throws if the parent doesn't implement
     * it.
     */
    interface MedsBucketTaskHost {

        MedsBucketDisplayOptions getDisplayOptions();

        void recordTaskInstances(List<TaskInstance> instanceList);

        void refreshTasks();

        MedsBucketTask getMedsBucketTask();
    }

    /**
     * The host uses this tag to find an existing instance in its child fragment manager instead of
     * adding a second one.
     */
    public static String getFragmentTag() {
        return "ToDo.tasks.MedsBucketTaskFragment";
    }

    private MedsBucketTaskHost i_host;

    private ToDoRecycleAdapter i_adapter;
    private RecyclerView i_recyclerView;

    private BottomButton i_markAllButton;
    /**
     * Completion is delegated to the adapter; i_adapter is assigned in setUpRecyclerView before
     * this listener is attached to the button.
     */
    private View.OnClickListener i_markAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            i_adapter.completeMarTasks();
        }
    };

    /**
     * Returns null when there are no arguments or the key is absent, and callers such as
     * canActOnAssignedTasks receive that null.
     */
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    private void bindHeader(View rootView) {
        TextView titleView = (TextView)rootView.findViewById(R.id.wp_meds_bucket_name);
        TextView subtitleView = (TextView)rootView.findViewById(R.id.wp_meds_bucket_date);

        // The group's display name is inserted into the title template, and the start date,
        // formatted as short month, date and year, is inserted into the subtitle template.
        String title = ToDoUtils.getGroupDisplayName(i_host.getMedsBucketTask().getNotificationGroup(), getContext());
        title = getString(R.string.wp_todo_medscoach_medication_title, title);

        String date = DateUtil.formatDate(i_host.getMedsBucketTask().getStartDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR);
        String subtitle = getString(R.string.wp_todo_medscoach_medication_subtitle_date, date);

        titleView.setText(title);
        subtitleView.setText(subtitle);

        titleView.setTextColor(ToDoThemeUtil.getThemeColor(getContext(), ToDoThemeUtil.getThemeStyle()));
        subtitleView.setTextColor(ToDoThemeUtil.getThemeColor(getContext(), ToDoThemeUtil.getThemeStyle()));
    }


    /**
     * These argument keys must match the ones read in getPatientContext and setUpRecyclerView.
     */
    public static MedsBucketTaskFragment newInstance(PatientContext patientContext, boolean showFuture) {
        MedsBucketTaskFragment fragment = new MedsBucketTaskFragment();

        Bundle b = new Bundle();
        b.putParcelable("ToDo_PatientContext", patientContext);
        b.putBoolean("ToDo.tasks.MedsBucketTaskFragment.showFuture", showFuture);
        fragment.setArguments(b);

        return fragment;
    }

    private void loadTasks(RecyclerView rv) {
        List<TaskInstance> taskInstanceList = ToDoUtils.getVisibleTaskInstances(rv);
        // Only non-empty lists reach the host, so a pass with no visible instances records
        // nothing.
        if (taskInstanceList != null && taskInstanceList.size() > 0) {
            i_host.recordTaskInstances(taskInstanceList);
        }
    }

    private void updateMarkAllButton() {
        // Hidden first, so any failed check leaves it hidden. It is shown only when the patient
        // context permits acting and an unfinished task with an active instance and at least one
        // instance exists.
        i_markAllButton.setVisibility(View.GONE);
        if(ToDoUtils.canActOnAssignedTasks(getPatientContext())) {
            if (i_host != null && i_host.getMedsBucketTask() != null && i_host.getMedsBucketTask().hasActiveInstance() && !i_host.getMedsBucketTask().isFinished() &&
                    i_host.getMedsBucketTask().getInstanceCount() > 0) {
                int count = i_host.getMedsBucketTask().getIncompleteCount(true);

                // With getIncompleteCount(true) returning 2, "2" is inserted into the button
                // label.
                i_markAllButton.setText(getString(R.string.wp_todo_medscoach_marknumtaken_button, String.valueOf(count)));
                i_markAllButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setUpRecyclerView(View rootView) {
        i_recyclerView = (RecyclerView) rootView.findViewById(R.id.wp_meds_bucket_recyclerview);

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        i_recyclerView.setLayoutManager(manager);

        // Defaults to false when the fragment has no arguments.
        boolean showFuture = false;
        if(getArguments() != null) {
            showFuture = getArguments().getBoolean("ToDo.tasks.MedsBucketTaskFragment.showFuture");
        }
        // This fragment is passed both as the second argument and as the progress listener. The
        // flag after it is true only when the bucket is not a future one.
        i_adapter = new ToDoRecycleAdapter(null, this, getPatientContext(),
                true, !i_host.getMedsBucketTask().isFuture(), showFuture, false, false);

        i_adapter.setProgressListener(this);
        i_adapter.setTaskList(i_host.getDisplayOptions());
        i_recyclerView.setAdapter(i_adapter);

        i_markAllButton = (BottomButton) rootView.findViewById(R.id.wp_meds_bucket_markallastaken_button);
        i_markAllButton.setOnClickListener(i_markAllClickListener);
        i_markAllButton.setRecyclerView(i_recyclerView);

        i_recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recycler, int state) {
                super.onScrollStateChanged(recycler, state);
                // Loading only when scrolling stops records the instances on screen at rest, not
                // every intermediate frame.
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    loadTasks(i_recyclerView);
                }
            }

        });


        /**
         *  Scroll listeners aren't triggered when the items don't fill the
         * list, so tasks are also loaded on layout.
         *
         * The tag holds the last seen visibility. It starts as 4 (INVISIBLE),
         * so the first visible layout loads the tasks.
         */
        i_recyclerView.setTag(4);
        // This listener fires on every layout pass, so comparing against the tag limits loading to
        // a transition into VISIBLE, and later layouts while the list stays visible don't record
        // again.
        i_recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(i_recyclerView.getVisibility() == View.VISIBLE && (Integer)i_recyclerView.getTag() != View.VISIBLE)
                    loadTasks(i_recyclerView);
                i_recyclerView.setTag(i_recyclerView.getVisibility());
            }
        });

        // Set after the listener is registered, so the next layout sees VISIBLE against the
        // initial tag of 4 and loads the tasks.
        i_recyclerView.setVisibility(View.VISIBLE);

        updateMarkAllButton();
    }

    @Override
    public void onDataChanged() {
        // A refresh is requested only when a task exists, but the button is re-evaluated in every
        // case.
        if(i_host.getMedsBucketTask() != null) {
            i_host.refreshTasks();
        }
        updateMarkAllButton();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Fragment fragment = this.getParentFragment();
        if(fragment instanceof MedsBucketTaskHost) {
            i_host = (MedsBucketTaskHost)fragment;
        } else {
            // A parent that doesn't implement the host interface fails the attach with
            // ClassCastException.
            throw new ClassCastException(fragment.toString() + " must implement " + MedsBucketTaskHost.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_todo_medsbuckettask_fragment, container, false);
        view.setBackgroundColor(ToDoThemeUtil.getBackgroundColor(getContext(), ToDoThemeUtil.getThemeStyle()));

        // Returning null leaves the fragment without a view. This check guards bindHeader and
        // setUpRecyclerView, which both dereference the host's task and display options.
        if (i_host == null || i_host.getMedsBucketTask() == null || i_host.getDisplayOptions() == null) {
            return null;
        }

        bindHeader(view);

        setUpRecyclerView(view);

        return view;
    }
}
