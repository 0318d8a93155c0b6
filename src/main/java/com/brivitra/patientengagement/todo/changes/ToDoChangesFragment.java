/*
 * Shows a patient's to-do changes in a RecyclerView and opens a change's details when one is
 * tapped. The parent fragment must implement HostCallbacks: it supplies the cached ChangeList and
 * is told when a change is opened. The fragment also acts as a TaskDataListener, so load success
 * or failure arrives through onChangesLoaded and onChangesError. onAttach binds the host, onCreate
 * builds the adapter, and onCreateView binds whatever result the host already holds. Each bind
 * with a non-null list also recomputes the overdue flag.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.models.service.ChangeList;
import com.brivitra.patientengagement.todo.tasks.ToDoHostFragment;
import com.brivitra.patientengagement.todo.tasks.ToDoDataFragment;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.List;

public class ToDoChangesFragment extends Fragment implements ToDoDataFragment.TaskDataListener, ToDoChangesAdapter.ToDoChangeClickListener {

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the
     * patient context arrives through the arguments set in newInstance.
     */
    public ToDoChangesFragment(){
    }

    private RecyclerView changesRecycler;
    private ToDoChangesAdapter changesAdapter;
    /**
     * These views stay null until onCreateView runs, which is why bindChanges and onChangesError
     * check each one before using it.
     */
    private View loadingView, emptyView, errorView;
    private HostCallbacks host;
    /**
     * Keeps the result of the last bind with a non-null list; it stays false until such a bind
     * happens.
     */
    private boolean hasOverdue;

    /**
     * Reads the bundle again on every call, so onChangeClicked can call it several times; returns
     * null when there are no arguments or the key is absent.
     */
    private PatientContext getPatientContext() {
        if(getArguments() != null && getArguments().containsKey("ToDo_PatientContext")){
            return getArguments().getParcelable("ToDo_PatientContext");
        }else{
            return null;
        }
    }

    public static ToDoChangesFragment newInstance(PatientContext context){
        ToDoChangesFragment fragment = new ToDoChangesFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", context);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null list means the data has not loaded yet: only the loading view is shown, and the
     * adapter and hasOverdue are left unchanged. A non-null list goes to the adapter, shows the
     * empty view when its list is null or empty, hides loading and recomputes hasOverdue.
     */
    private void bindChanges(ChangeList changes){
        if(changes == null){
            if(loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }
        else {
            changesAdapter.setChanges(getContext(), changes);
            if(emptyView != null) {
                if (changes.getChanges() == null || changes.getChanges().size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
            if(loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            hasOverdue = hasOverdueChange(changes.getChanges());
        }
    }

    @Override
    public void onChangesLoaded(ChangeList changes){
        ToDoHostFragment host = (ToDoHostFragment)getParentFragment();
        if(host != null && host.getContext() != null) {
            ToDoUtils.launchMyChartRef(host.getContext());
        }
        // Binding happens even when the parent or its context is missing.
        bindChanges(changes);
    }

    @Override
    public void onChangesError(WebServiceFailedException ex){
        // On failure, loading is hidden and the error view is shown; the empty view keeps its
        // current state.
        if(loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if(errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }

        // A component host gets the first chance to handle the error; the generic toast appears
        // only if the host returns false or the context is not a host.
        if(getContext() instanceof IComponentHost){
            if(!((IComponentHost)getContext()).handleServiceError(ex)){
                ToDoUtils.showServerErrorToast(getActivity());
            }
        }else {
            ToDoUtils.showServerErrorToast(getActivity());
        }
    }

    @Override
    public void onChangeClicked(ToDoChange change) {
        ToDoHostFragment parentFragment = (ToDoHostFragment)getParentFragment();
        if(parentFragment != null){
            parentFragment.setContentAccessible(false);
            Fragment fragment = null;
            // The native detail screen is used when the organization lacks either
            // MOBILE_OPTIMIZED_WEB or MO_TO_DO_CHANGE_DETAILS. For example, MOBILE_OPTIMIZED_WEB
            // on but change details off gives the native screen. A null patient context or
            // organization falls through to the web branch.
            if(getPatientContext() != null && getPatientContext().getOrganization() != null &&
                    (!getPatientContext().getOrganization().isFeatureAvailable(SupportedFeature.MOBILE_OPTIMIZED_WEB) || !getPatientContext().getOrganization().isFeatureAvailable(SupportedFeature.MO_TO_DO_CHANGE_DETAILS))){
                fragment = ToDoChangeDetailHostFragment.newInstance(getPatientContext(), change, change.isViewedByUser());
            }
            else{
                IToDoComponentAPI toDoAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
                if(toDoAPI != null && getContext() != null) {
                    fragment = toDoAPI.getToDoWebFragment(getPatientContext(),
                                                        getContext(),
                                                        change.getChangeId(),
                                                        change.getChangeDate());
                }
            }

            // The detail is added to the parent's fragment manager in wp_component_frame and put
            // on the back stack, so Back returns to this list.
            FragmentManager fm = parentFragment.getFragmentManager();
            if(fragment != null && fm != null){
                fm.beginTransaction()
                        .add(R.id.wp_component_frame, fragment)
                        .addToBackStack(null)
                        .commit();
                // Only changes not yet viewed are passed to the host fragment found by its tag.
                if(!change.isViewedByUser()) {
                    Fragment hostFrag = fm.findFragmentByTag("ToDo.tasks.ToDoHostFragment");
                    if(hostFrag instanceof ToDoHostFragment){
                        ((ToDoHostFragment)hostFrag).saveTimezoneChange(change);
                    }
                }
                // The host is told about every opened change, whether or not it was viewed before.
                host.markChangeOpened(change.getChangeDate(), change.getChangeId());

            }
        }
    }

    /**
     * Returns true at the first change whose instant DateUtil reports as overdue; a null or empty
     * list gives false.
     */
    public boolean hasOverdueChange(List<ToDoChange> changes) {
        if (changes != null && changes.size() != 0) {

            for (int i = 0; i < changes.size(); ++i) {
                if (changes.get(i) instanceof ToDoChange && DateUtil.isOverdue(changes.get(i).getChangeInstant())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts from the host's current result, not the adapter. For example, three changes with one
     * viewed gives 2. A null result or list gives 0.
     */
    public int countIncompleteChanges(){
        int count = 0;
        ChangeList changes = host.getChangesResult();
        if(changes !=null && changes.getChanges()!=null){
            for(ToDoChange c:changes.getChanges()){
                if(!c.isViewedByUser()){
                    count++;
                }
            }
        }
        return count;

    }

    /**
     * Reflects the last non-null bind only.
     */
    public boolean getHasOverdue() {
        return hasOverdue;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parentFragment = getParentFragment();
        // Enforces the HostCallbacks contract early; host is used later by onCreateView, onResume,
        // onChangeClicked and countIncompleteChanges.
        if (!(parentFragment instanceof HostCallbacks)) {
            throw new IllegalArgumentException(parentFragment.toString()
                    + " must implement " +
                    HostCallbacks.class.getName());
        }
        host = (HostCallbacks)parentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The adapter is created once per fragment instance, so onCreateView only reattaches it
        // when the view is rebuilt.
        changesAdapter = new ToDoChangesAdapter(getContext(), getPatientContext());
        changesAdapter.setChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.wp_todo_changes_fragment, container, false);
        changesRecycler = (RecyclerView) view.findViewById(R.id.wp_todo_changes_recycler_view);
        loadingView =  view.findViewById(R.id.Loading_Container);
        errorView = view.findViewById(R.id.wp_error_view);
        emptyView = view.findViewById(R.id.wp_no_todo_changes);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());

        changesRecycler.setLayoutManager(llm);
        changesRecycler.setAdapter(changesAdapter);
        // Without assigned-task access, the host's result is never bound and the empty state is
        // shown.
        if (ToDoUtils.canAccessAssignedTasks(getPatientContext())) {
            bindChanges(host.getChangesResult());
        } else {
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Pushes the host's latest result to the adapter again each time the fragment resumes.
        if(host.getChangesResult() != null) {
            changesAdapter.setChanges(getContext(), host.getChangesResult());
        }
    }

    /**
     * Contract the parent fragment must implement; onAttach checks it.
     */
    public interface HostCallbacks {
        ChangeList getChangesResult();
        void markChangeOpened(String changeDate, String changeId);
    }
}
