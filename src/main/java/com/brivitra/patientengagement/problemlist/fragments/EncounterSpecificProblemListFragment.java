/*
 * Shows the problems tied to a single encounter, fetched from the server. The encounter context
 * comes in through the fragment arguments and is read in onCreate; onCreateView builds an
 * initially hidden list and a themed adapter with no rows; onViewCreated shows the loading view
 * and starts the request. The success callback hides the loading view and fills the list or shows
 * the empty message, while the error callback hides it and either passes the error to the
 * component host or shows a short toast.
 */
package com.brivitra.patientengagement.problemlist.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.problemlist.ProblemListWebService;
import com.brivitra.patientengagement.problemlist.R;
import com.brivitra.patientengagement.problemlist.models.EncounterSpecificProblem;
import com.brivitra.patientengagement.problemlist.models.EncounterSpecificProblemArray;
import com.brivitra.patientengagement.problemlist.viewadapters.EncounterSpecificProblemListRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Must be built through newInstance so the encounter context reaches getEncounterArgument when the
 * fragment is created.
 */
public class EncounterSpecificProblemListFragment extends Fragment {
    public static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.problemlist.encounterspecific.EncounterSpecificProblemListFragment.KEY_ENCOUNTER_CONTEXT";

    private EncounterContext encounterContext;
    private EncounterSpecificProblemListRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    private View emptyView;
    private View loadingView;

    /**
     * @return A fragment to support visualization of problems that are "encounter-specific". Cannot be null.
     */
    public static EncounterSpecificProblemListFragment newInstance(EncounterContext encounterContext) {
        EncounterSpecificProblemListFragment fragment = new EncounterSpecificProblemListFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, before onCreateView runs, because the theme lookup and the adapter both use
        // this field.
        encounterContext = getEncounterArgument();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.wp_problemlist_encounterspecificproblem_fragment, container, false);


        // The theme stays null without an organization, and setupRecyclerView then leaves the list
        // background unthemed.
        IPETheme theme = null;
        if (encounterContext != null && encounterContext.getOrganization() != null) {
            theme = encounterContext.getOrganization().getTheme();
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        recyclerView = view.findViewById(R.id.wp_problemlist_recyclerview);
        // Kept hidden until populateAdapter has data, so an empty list is never shown while
        // loading.
        recyclerView.setVisibility(View.GONE);
        setupRecyclerView(theme);

        emptyView = view.findViewById(R.id.wp_problemlist_emptylist_textview);
        loadingView = view.findViewById(R.id.wp_problemlist_encounterspecific_loading);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Shown before the request starts and hidden in both callbacks, so it stays up for as long
        // as the request is in flight.
        loadingView.setVisibility(View.VISIBLE);
        loadProblems(encounterContext, new OnWebServiceCompleteListener<EncounterSpecificProblemArray>() {
            @Override
            public void onWebServiceComplete(EncounterSpecificProblemArray encounterSpecificProblemArray) {
                loadingView.setVisibility(View.GONE);
                showProblems(Arrays.asList(encounterSpecificProblemArray.getProblems()));
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                loadingView.setVisibility(View.GONE);
                IComponentHost componentHost = null;
                // Only the context is checked here; any handler exposed by a parent fragment is
                // not consulted for errors.
                if (getContext() instanceof IComponentHost) {
                    componentHost = (IComponentHost) getContext();
                }

                // If the host reports that it handled the error, nothing more is shown; otherwise
                // the generic toast appears.
                if (componentHost != null && componentHost.handleServiceError(e)) {
                    // do nothing
                } else {
                    showGenericErrorAlert();
                }
            }
        });
    }

    /**
     * Prefers a parent fragment that acts as host, then falls back to the context; null if neither
     * one is a host.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        }
        if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();
        }
        return null;
    }

    private EncounterContext getEncounterArgument(){
        if(getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)){
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        return null;
    }


    private void showProblems(List<EncounterSpecificProblem> problemList) {
        // The response can arrive after the fragment is detached, and getString would then fail,
        // so nothing is shown in that case.
        if (getContext() == null) {
            return;
        }

        // A null or empty list both lead to the empty message and leave the list hidden.
        if (problemList != null && !problemList.isEmpty()) {
            emptyView.setVisibility(View.GONE);
            populateAdapter(problemList);
        } else {
            TextView emptyTxtView = emptyView.findViewById(R.id.wp_problemlist_emptylist_textview);
            emptyTxtView.setText(getString(R.string.wp_problem_list_no_problems_show_message));
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void populateAdapter(List<EncounterSpecificProblem> problemList) {
        if (adapter != null) {
            adapter.setProblems(getContext(), problemList);
            adapter.notifyDataSetChanged();
        }
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void setupRecyclerView(IPETheme theme) {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts with an empty list; rows arrive later through setProblems in populateAdapter.
        adapter = new EncounterSpecificProblemListRecyclerViewAdapter(getContext(),encounterContext, new ArrayList<EncounterSpecificProblem>(), theme, getComponentHost(), this);
        recyclerView.setAdapter(adapter);

        if (theme != null) {
            recyclerView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    private void showGenericErrorAlert() {
        if (getContext() != null) {
            Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gets problems off the server for the logged in user.
     * @param encounterContext This object provides the encounter identifier and user authentication token.
     * @param listener Callback for when the web service request successfully completes.
     * @param errorListener Callback for when the web service request fails on error.
     */
    public void loadProblems(EncounterContext encounterContext, OnWebServiceCompleteListener<EncounterSpecificProblemArray> listener, OnWebServiceErrorListener errorListener) {
        // With no context or no encounter, no request is sent and neither callback runs.
        if (encounterContext != null && encounterContext.getEncounter() != null) {
            // The encounter identifier and UCI are passed as request parameters, and the listeners
            // must be set before run() starts the call.
            ProblemListWebService.getInstance().getEncounterSpecificProblems(encounterContext).addParameter("NowEncounterCSN", encounterContext.getEncounter().getIdentifier())
                    .addParameter("NowEncounterUCI", encounterContext.getEncounter().getUci())
                    .setCompleteListener(listener)
                    .setErrorListener(errorListener)
                    .run();
        }
    }
}
