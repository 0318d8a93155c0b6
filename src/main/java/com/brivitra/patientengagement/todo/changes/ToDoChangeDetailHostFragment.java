package com.brivitra.patientengagement.todo.changes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.tasks.ToDoHostFragment;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

public class ToDoChangeDetailHostFragment extends Fragment {

    /**
     * Taken from the child fragment manager by tag when one is already there, so recreation does
     * not add a second copy.
     */
    private ToDoChangeDetailFragment detailFragment;
    private boolean viewedByUser;
    private ToDoChange change;

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        } else {
            return null;
        }
    }

    /**
     * Must run after change and viewedByUser are set, because a new child is built from those
     * values.
     */
    private void showDetailFragment() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        detailFragment = (ToDoChangeDetailFragment) fm.findFragmentByTag("ToDo.changes.ToDoChangeDetailFragment");
        if (detailFragment == null) {
            detailFragment = ToDoChangeDetailFragment.newInstance(getPatientContext(), change, viewedByUser);
        }
        if (!detailFragment.isAdded()) {
            transaction.add(R.id.wp_todo_change_details_fragment_layout, detailFragment, "ToDo.changes.ToDoChangeDetailFragment");
        }
        // Commits only when the child needed adding, and executes the transaction at once so the
        // child is attached before this method returns.
        if (!transaction.isEmpty()) {
            transaction.commit();
            fm.executePendingTransactions();
        }
    }

    /**
     * Uses argument keys of its own, separate from the child's; showDetailFragment builds the
     * child's arguments from the values read here.
     */
    public static Fragment newInstance(PatientContext patientContext, ToDoChange toDoChange, boolean isViewedByUser) {
        ToDoChangeDetailHostFragment f = new ToDoChangeDetailHostFragment();

        Bundle args = new Bundle();
        args.putParcelable("ToDo.changes.ToDoChangeDetailHostFragment.ToDoChange", toDoChange);
        args.putParcelable("ToDo_PatientContext", patientContext);
        args.putBoolean("ToDo.changes.ToDoChangeDetailHostFragment.ViewedByUser", isViewedByUser);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getResources().getString(R.string.wp_todo_changes_activity));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read only while change is still null, so a later onCreate on the same
        // instance keeps the values it already holds.
        if (change == null) {
            Bundle args = getArguments();
            if (args != null) {
                this.change = args.getParcelable("ToDo.changes.ToDoChangeDetailHostFragment.ToDoChange");
                this.viewedByUser = args.getBoolean("ToDo.changes.ToDoChangeDetailHostFragment.ViewedByUser");
            }
        }

        showDetailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.wp_todo_change_details_fragment, container, false);

        // The background is tinted only when the patient context has an organization with a theme;
        // otherwise the layout's own background stays.
        if (getPatientContext() != null && getPatientContext().getOrganization() != null && getPatientContext().getOrganization().getTheme() != null) {
            int color = getPatientContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR);
            viewRoot.findViewById(R.id.wp_root).setBackgroundColor(color);
        }
        return viewRoot;
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().setTitle(ToDoUtils.getToDoTitle(getContext()));
        // Finds the To Do host in the parent fragment manager by its tag; the type check keeps the
        // cast from failing if another fragment holds that tag.
        Fragment fragment =  getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
        if (fragment != null && fragment instanceof ToDoHostFragment) {
            ((ToDoHostFragment)fragment).setContentAccessible(true);
        }
    }
}
