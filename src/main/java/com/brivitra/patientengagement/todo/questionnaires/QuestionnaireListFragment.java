/*
 * Shows the questionnaire tasks of one persistent series type as a tappable list and hands the
 * chosen task to a host fragment. On attach the host is found by tag. onCreate then reads the
 * patient context and series type from the arguments, asks the host's task repository for matching
 * tasks and builds the adapter from their titles. onCreateView wires that adapter into the
 * recycler view, shows the empty message when there are no tasks and applies the organization's
 * theme colors. A tap passes the task at that position to the host and pops this fragment off the
 * back stack.
 */
package com.brivitra.patientengagement.todo.questionnaires;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.QuestionnaireSeries;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskList;
import com.brivitra.patientengagement.todo.tasks.ToDoHostFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a list of Questionnaire tasks and handles calling the host when a task is selected.
 */
public class QuestionnaireListFragment extends Fragment implements QuestionnaireListAdapter.ItemClickListener {

    public interface QuestionnaireHost {
        void onTaskSelected(Task task);

        TaskList getTaskRepository();
    }

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PATIENT_CONTEXT = "ARG_PATIENT_CONTEXT";
    private static final String ARG_PERSISTENT_QUESTIONNAIRE_TYPE = "ARG_PERSISTENT_QUESTIONNAIRE_TYPE";

    private QuestionnaireListAdapter adapter;

    // list of questionnaires
    private List<Task> tasks;

    private QuestionnaireSeries.PersistentQuestionnaireSeriesType questionnaireType;

    private PatientContext patientContext;

    /**
     * Set in onAttach and used by onCreate and onItemClick; it stays null if no fragment manager
     * was available at attach time.
     */
    private QuestionnaireHost host;

    /**
     * @param patientContext The patient context
     * @param questionnaireType Determines what type of questionnaires to list
     */
    public static QuestionnaireListFragment newInstance(PatientContext patientContext,
                                           QuestionnaireSeries.PersistentQuestionnaireSeriesType questionnaireType)
    {
        // Values travel in the arguments bundle, the patient context as a Parcelable and the type
        // as a Serializable, so they come back when the system recreates the fragment.
        QuestionnaireListFragment fragment = new QuestionnaireListFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_PATIENT_CONTEXT, patientContext);
        args.putSerializable(ARG_PERSISTENT_QUESTIONNAIRE_TYPE, questionnaireType);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onItemClick(int position) {
        // Titles were built in the same order as tasks, so the adapter position indexes straight
        // into tasks; the host is told before this list leaves the back stack.
        host.onTaskSelected(tasks.get(position));

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set our activity title
        Activity activity = getActivity();
        Context context = getContext();

        if (activity != null && context != null) {
            activity.setTitle(context.getString(R.string.wp_todo_questionnaires_list_activity_title));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            // The fragment under this tag must implement QuestionnaireHost; a fragment of any
            // other type, or no fragment, raises IllegalArgumentException.
            Fragment fragment = manager.findFragmentByTag("ToDo.tasks.ToDoHostFragment");
            if (fragment instanceof QuestionnaireHost) {
                host = (QuestionnaireHost) fragment;
            } else {
                throw new IllegalArgumentException(ToDoHostFragment.class.getName() + " must implement " + QuestionnaireHost.class.getName());
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Grab our arguments off our bundle
        if (getArguments() != null) {
            patientContext = getArguments().getParcelable(ARG_PATIENT_CONTEXT);
            questionnaireType = (QuestionnaireSeries.PersistentQuestionnaireSeriesType) getArguments().getSerializable(ARG_PERSISTENT_QUESTIONNAIRE_TYPE);
        }

        // Relies on onAttach having set host, which the fragment lifecycle runs before onCreate.
        // The tasks are fetched only once, here; without arguments the series type passed is null.
        tasks = host.getTaskRepository().getTasksForType(questionnaireType);

        // Titles mirror tasks index for index, which is what lets onItemClick map a position back
        // to its task.
        List<String> titles = new ArrayList<String>();
        for (Task task: tasks) {
            titles.add(task.getTitle());
        }

        adapter = new QuestionnaireListAdapter(titles, this);
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate and set our content view and layout manager

        View view = inflater.inflate(R.layout.wp_todo_questionnaires_list_fragment, container, false);

        final Context context = getContext();

        RecyclerView recyclerView = view.findViewById(R.id.wp_todo_questionnaires_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        if (context != null) {
            recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        }

        TextView emptyText = view.findViewById(R.id.wp_todo_questionnaires_list_empty_text);

        // The empty message is only ever switched to visible here, because the task list does not
        // change after onCreate.
        if (tasks.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        }

        // Theme colors apply only when the patient context has an organization; otherwise the
        // layout's own colors stay.
        if (patientContext.getOrganization() != null) {
            IPETheme theme = patientContext.getOrganization().getTheme();
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            emptyText.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        return view;
    }
}
