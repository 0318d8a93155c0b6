/*
 * Embeds the to-do feature's inner host fragment and starts it in a chosen mode. The static
 * factories pack the patient context into the arguments bundle, together with one of three start
 * modes: the changes tab, the overdue list, or a deep link to a task instance. onActivityCreated
 * reads these back, reuses or builds the inner host under a fixed tag, adds it to the component
 * frame, and then applies the organization's theme. The key strings written in createInstance must
 * match the ones read later, or the defaults are used without any error.
 */
package com.brivitra.patientengagement.todo.component;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.tasks.ToDoHostFragment;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;

public class ToDoComponentHostFragment extends Fragment {

    /**
     * Returns the patient context that createInstance put in the arguments, or null when there are
     * no arguments or the key is absent.
     */
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * Changes and overdue stay false, so onActivityCreated falls through to its last branch and
     * passes this task id and instant to the inner host.
     */
    public static Fragment newDeepLinkInstance(PatientContext patientContext, String taskid, String instant){
        return createInstance(patientContext, false, taskid, instant, false);
    }

    /**
     * When showChangesActivity is false, this behaves like a deep link with empty task id and
     * instant, because overdue is also false.
     */
    public static Fragment newChangesInstance(PatientContext patientContext, boolean showChangesActivity){
        return createInstance(patientContext, showChangesActivity, "", "", false);
    }

    /**
     * Every factory funnels through here, so each instance carries all four option keys. The reads
     * in onActivityCreated still fall back to defaults if a key is missing.
     */
    private static Fragment createInstance(PatientContext patientContext, boolean showChanges,
                                           String deepLinkTaskID, String deepLinkTaskInstant,
                                           boolean showOverdue) {
        Fragment fragment = new ToDoComponentHostFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ToDo_PatientContext",patientContext);
        bundle.putBoolean("ToDo.tasks.ToDoComponentHostFragment.showToDoChange", showChanges);
        bundle.putString("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskID", deepLinkTaskID);
        bundle.putString("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskInstant", deepLinkTaskInstant);
        bundle.putBoolean("ToDo.tasks.ToDoComponentHostFragment.deepLinkOverdue", showOverdue);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static Fragment newOverdueInstance(PatientContext patientContext){
        return createInstance(patientContext, false, "", "", true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment rootFragment;

        // These defaults apply when there are no arguments or when a single key is absent.
        boolean showChanges = false;
        String deepLinkTaskID = "";
        String deepLinkTaskInstant = "";
        boolean showOverdueTasks = false;

        if (getArguments() != null) {
            showChanges = getArguments().containsKey("ToDo.tasks.ToDoComponentHostFragment.showToDoChange") ?
                    getArguments().getBoolean("ToDo.tasks.ToDoComponentHostFragment.showToDoChange") : false;
            deepLinkTaskID = getArguments().containsKey("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskID") ?
                    getArguments().getString("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskID") : "";
            deepLinkTaskInstant = getArguments().containsKey("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskInstant") ?
                    getArguments().getString("ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskInstant") : "";
            showOverdueTasks = getArguments().containsKey("ToDo.tasks.ToDoComponentHostFragment.deepLinkOverdue") ?
                    getArguments().getBoolean("ToDo.tasks.ToDoComponentHostFragment.deepLinkOverdue") : false;
        }

        if (getFragmentManager() != null) {
            rootFragment = (ToDoHostFragment) getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
            if (rootFragment == null) {
                // Changes wins over overdue, and overdue wins over deep link. For example, with
                // both showChanges and showOverdue true, the changes tab is opened.
                if (showChanges) {
                    rootFragment = ToDoHostFragment.newInstance(getPatientContext(), ToDoHostFragment.TodoTabs.TODO_CHANGES_ACTIVITY);
                } else if (showOverdueTasks) {
                    rootFragment = ToDoHostFragment.newOverdueInstance(getPatientContext());
                } else {
                    rootFragment = ToDoHostFragment.newInstanceWithDeepLink(getPatientContext(), ToDoHostFragment.TodoTabs.TODO_ACTIVITY, deepLinkTaskID, deepLinkTaskInstant, false);
                }
            }

            // A reused fragment may already be added; adding it again under the same manager would
            // fail, so only an unattached fragment is committed.
            if (!rootFragment.isAdded()) {
                // The inner host goes into the manager this fragment is attached to, not its child
                // manager, so the component frame must be a container that manager can reach.
                getFragmentManager()
                        .beginTransaction()
                        .add(R.id.wp_component_frame, rootFragment, "ToDo.tasks.ToDoHostFragment")
                        .commit();
            }
        }

        // The theme is applied only when a patient context with an organization was passed;
        // otherwise the current theme is left as it is.
        if(getPatientContext() != null && getPatientContext().getOrganization() != null) {
            ToDoThemeUtil.applyTheme(getContext(), getPatientContext().getOrganization().getTheme());
        }
    }
}
