package com.brivitra.patientengagement.todo.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.MedsBucketDisplayOptions;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.ToDoShared;

import java.util.List;

public class MedsBucketTaskHostFragment extends Fragment implements MedsBucketTaskFragment.MedsBucketTaskHost {

    /**
     * Null until refreshTasks runs; onStop sends a result only when this is set.
     */
    private Intent i_resultIntent;
    /**
     * A child added by tag with no container; it is the source of the task and model that the
     * detail fragment reads.
     */
    private BucketTaskFragment i_retainedFragment;

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    private void setUpChildFragments() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // An existing instance found by tag is reused, so the task bound to it earlier is not
        // bound again from the arguments.
        i_retainedFragment = (BucketTaskFragment)fragmentManager.findFragmentByTag(".todo.MedsBucketRetainedFragment");
        if(i_retainedFragment == null) {
            i_retainedFragment = BucketTaskFragment.newInstance(getPatientContext());
            if (getArguments() != null) {
                MedsBucketTask bucketTask = getArguments().getParcelable("ToDo.tasks.MedsBucketTaskHostFragment.data");
                i_retainedFragment.bindBucket(bucketTask, getContext());
            }
        }

        boolean showFuture = false;
        if (getArguments() != null) {
            // This key must match the one written in newInstance, which differs from the detail
            // fragment's key.
            showFuture = getArguments().getBoolean("ToDo.tasks.MedBucketTaskHostFragment.showFuture");
        }

        // The activity must implement IComponentHost. Without a task, it reports a service error
        // with null and finishes, and this method still goes on to add the children.
        if(i_retainedFragment.getBucketTask() == null) {
            // if there is no task stored, report a service error
            ((IComponentHost)getActivity()).handleServiceError(null);
            getActivity().finish();

        }

        MedsBucketTaskFragment fragment = (MedsBucketTaskFragment)fragmentManager.findFragmentByTag(MedsBucketTaskFragment.getFragmentTag());
        if(fragment == null) {
            fragment = MedsBucketTaskFragment.newInstance(getPatientContext(), showFuture);
        }

        // Each child is added only when it isn't already added, so a restored child is not
        // duplicated. The retained one is added without a container because it has no view.
        if(!fragment.isAdded()) {
            transaction.add(R.id.wp_todo_medbucket_details_fragment, fragment, MedsBucketTaskFragment.getFragmentTag());
        }

        if(!i_retainedFragment.isAdded()) {
            transaction.add(i_retainedFragment, ".todo.MedsBucketRetainedFragment");
        }

        // Commits only when something was added. executePendingTransactions runs the transaction
        // at once, so the children are attached when onCreate returns.
        if(!transaction.isEmpty()) {
            transaction.commit();
            fragmentManager.executePendingTransactions();
        }
    }

    public static Fragment newInstance(PatientContext patientContext, MedsBucketTask medsBucketTask, boolean showFuture) {
        Fragment fragment = new MedsBucketTaskHostFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        args.putParcelable("ToDo.tasks.MedsBucketTaskHostFragment.data", medsBucketTask);
        args.putBoolean("ToDo.tasks.MedBucketTaskHostFragment.showFuture", showFuture);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the task that refreshTasks stores under the same key, and returns null when the extra
     * is absent.
     */
    public static MedsBucketTask getTaskFromIntent(Intent intent) {
        if(intent.hasExtra("ToDo.tasks.MedsBucketTaskHostFragment.data")) {
            return intent.getParcelableExtra("ToDo.tasks.MedsBucketTaskHostFragment.data");
        }

        return null;
    }

    private void ensureRetainedFragment() {
        // The lookup runs only while the field is null; setUpChildFragments normally sets it
        // during onCreate.
        if(i_retainedFragment == null) {
            i_retainedFragment = (BucketTaskFragment)getFragmentManager().findFragmentByTag(".todo.MedsBucketRetainedFragment");
        }
    }

    @Override
    public void recordTaskInstances(List<TaskInstance> instanceList) {
        // Uses the field directly without ensureRetainedFragment, so it relies on
        // setUpChildFragments having run.
        i_retainedFragment.logViewedTasks(instanceList);
    }

    @Override
    public MedsBucketDisplayOptions getDisplayOptions() {
        ensureRetainedFragment();
        if(i_retainedFragment == null) { return null; }
        return i_retainedFragment.getTaskModel();
    }

    @Override
    public void refreshTasks() {
        // Each call replaces the intent with one holding the task as it is at that moment; the
        // result is sent later in onStop.
        i_resultIntent = new Intent();
        i_resultIntent.putExtra("ToDo.tasks.MedsBucketTaskHostFragment.data", getMedsBucketTask());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.wp_todo_medscoach_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the view exists, so both children are in place before this fragment's view
        // is created.
        setUpChildFragments();

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_todo_medsbuckettaskhostfragment, container, false);

        View rootLayout = rootView.findViewById(R.id.wp_root);
        // The organization's branded background is applied only when the context, organization and
        // theme are all present; otherwise the layout's default remains.
        if (getPatientContext() != null && getPatientContext().getOrganization() != null &&
                getPatientContext().getOrganization().getTheme() != null) {
            rootLayout.setBackgroundColor(getPatientContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Removes every menu item, so this screen shows no options.
        menu.clear();
    }

    @Override
    public void onStop() {
        super.onStop();

        if(i_resultIntent != null) {
            Fragment fragment = getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
            if (fragment != null && fragment instanceof ToDoTaskHost) {
                ((ToDoTaskHost) fragment).onHostResult(ToDoShared.ToDoHostType.MEDS_BUCKET_TASK_HOST, ToDoShared.ToDoHostResultType.OK, i_resultIntent);
            }
        }
    }

    @Override
    public MedsBucketTask getMedsBucketTask() {
        ensureRetainedFragment();
        if(i_retainedFragment == null) { return null; }
        return i_retainedFragment.getBucketTask();
    }

}
