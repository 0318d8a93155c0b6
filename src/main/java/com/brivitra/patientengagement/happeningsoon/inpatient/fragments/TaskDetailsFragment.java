/*
 * Shows the details of an inpatient task in a RecyclerView backed by a TaskDetailsAdapter.
 * newInstance stores the encounter context and event as arguments. onAttach keeps the component
 * host, and onViewCreated reads the arguments, finds the indicator, list and error label, installs
 * the adapter and calls loadTaskDetails. A response with details is passed to the adapter with
 * setDetails, which replaces its header row with the task rows, and the loading UI is cleared. An
 * empty response or a service error goes to onLoadFailed, where the host may handle it before a
 * generic server error is shown.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.happeningsoon.HappeningSoonService;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.interfaces.InpatientDetailsCallback;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTaskEventDetails;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.PatientSummary;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ProviderInfo;

/**
 * The TaskDetailsFragment displays contains the core logic to
 * request for the details of a task and display it to the user.
 */

public class TaskDetailsFragment extends Fragment implements InpatientDetailsCallback {
    /**
     * Keys for the arguments bundle, written by newInstance and read in onViewCreated.
     */
    private static final String EXTRA_ENCOUNTER_CONTEXT = ".happeningSoon.TaskDetailsFragment#EncounterContext";
    private static final String EXTRA_EVENT_ITEM = ".happeningSoon.TaskDetailsFragment#Event";
    /**
     * Assigned in onAttach; used for error handling, navigation and the title message.
     */
    private IComponentHost componentHost;
    private EncounterContext encounterContext;
    private InpatientEvent event;
    /**
     * Assigned in onViewCreated; the helpers that toggle these views rely on that having happened.
     */
    private RecyclerView recyclerView;
    private View loadingIndicator;
    private TextView errorLabel;

    private void hideLoadingIndicator() {
        loadingIndicator.setVisibility(View.GONE);
    }

    private void hideErrorLabel() {
        errorLabel.setVisibility(View.GONE);
    }

    /**
     * Shows the indicator, then requests the task by encounter identifier, identifier type and
     * event id only when the encounter context, its encounter and the event are present; otherwise
     * the indicator stays visible.
     */
    private void loadTaskDetails(){
        showLoadingIndicator();
        if(encounterContext!=null && event!=null && encounterContext.getEncounter()!=null) {
            String contextId = encounterContext.getEncounter().getIdentifier();
            String contextIdType = encounterContext.getEncounter().getIdentifierType();
            HappeningSoonService.getInstance()
                    .getTaskDetails(encounterContext, contextId, contextIdType, event.getEventId())
                    .setCompleteListener(new OnWebServiceCompleteListener<PatientSummary>() {
                        @Override
                        public void onWebServiceComplete(PatientSummary response) {
                            // The response is accepted only when it carries task details;
                            // otherwise it counts as a failure with no exception, and only while
                            // the fragment still has a context.
                            if(response!=null && response.getDetails()!=null){
                                onTaskDetailsLoaded(response);
                            }else {
                                if(getContext()!=null){
                                    onLoadFailed(null);
                                }
                            }
                        }
                    }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException e) {
                    // The service exception is forwarded so the host can decide how to report it.
                    onLoadFailed(e);
                }
            }).run();
        }
    }

    /**
     * Returns the concrete type, with both values stored as parcelable arguments that the
     * framework keeps with the fragment.
     */
    public static TaskDetailsFragment newInstance(EncounterContext encounterContext, InpatientEvent eventItem){
        TaskDetailsFragment frag = new TaskDetailsFragment();
        Bundle b = new Bundle();
        b.putParcelable(EXTRA_ENCOUNTER_CONTEXT, encounterContext);
        b.putParcelable(EXTRA_EVENT_ITEM, eventItem);
        frag.setArguments(b);
        return frag;
    }
    /**
     * Hides the indicator and offers the error, null for an empty response, to the host; the
     * generic server error appears only when the host returns false.
     */
    private void onLoadFailed(WebServiceFailedException e){
        hideLoadingIndicator();
        boolean handledError = componentHost.handleServiceError(e);
        if(!handledError){
            showServerError();
        }
    }

    /**
     * Details reach the adapter only when it is a TaskDetailsAdapter; the indicator and error
     * label are hidden in every case, which also clears an earlier error message.
     */
    private void onTaskDetailsLoaded(PatientSummary response) {
        if(recyclerView.getAdapter()!=null && recyclerView.getAdapter() instanceof TaskDetailsAdapter) {
            InpatientTaskEventDetails details = response.getDetails();
            ((TaskDetailsAdapter) recyclerView.getAdapter()).setDetails(details);
        }
        hideLoadingIndicator();
        hideErrorLabel();
    }

    /**
     * Makes the label visible, then sets the core module's generic error text while a context is
     * available.
     */
    private void showServerError(){
        errorLabel.setVisibility(View.VISIBLE);
        if(getContext()!=null) {
            errorLabel.setText(getContext().getString(com.brivitra.patientengagement.core.R.string.wp_generic_servererror));
        }
    }

    private void showLoadingIndicator(){
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a care-team fragment from the provider's id and name when the care-team API is
     * registered, and asks the host to show it as an information popover; without the API or a
     * fragment nothing happens.
     */
    private void openCareTeamProvider(ProviderInfo info) {
        ICareTeamComponentAPI componentAPI = ComponentAPIProvider
                .getInstance()
                .getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
        if (componentAPI != null) {
            Fragment detailFragment = componentAPI
                    .createEncounterCareTeamFragment(encounterContext,
                            info.getProviderID(), info.getName());
            if (detailFragment != null) {
                componentHost.navigateTo(detailFragment, NavigationType.INFORMATION_POPOVER);
            }
        }

    }
    @Override
    public void onDetailsLoaded(ProviderInfo providerInfo) {
        // InpatientDetailsCallback entry point; this fragment is given to the adapter as its
        // listener, which hands it to the status row.
        openCareTeamProvider(providerInfo);
    }

    ////////////////////////////////////
    /// FRAGMENT LIFECYCLE METHODS
    ////////////////////////////////////
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time instead of later, when error handling or navigation would need the
        // host.
        if(!(context instanceof IComponentHost)){
            throw new IllegalStateException("TaskDetailsFragment requires a component host");
        }else {
            componentHost = (IComponentHost) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timeline_task_details_fragment,container,false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the host's title message each time the fragment resumes.
        if(componentHost!=null && getContext()!=null){
            componentHost.showMessage(getContext().getString(R.string.wp_happening_soon_details_view_title));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        if(arguments!=null){
            encounterContext = arguments.getParcelable(EXTRA_ENCOUNTER_CONTEXT);
            event = arguments.getParcelable(EXTRA_EVENT_ITEM);
            // The branded background color is applied only when the encounter has an organization.
            if(encounterContext.getOrganization() != null) {
                int bgColor = encounterContext.getOrganization().getTheme()
                        .getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR);
                view.setBackgroundColor(bgColor);
            }
        }
        loadingIndicator = view.findViewById(R.id.timeline_event_details_loading_indicator);
        recyclerView = view.findViewById(R.id.timeline_event_details_recyclerview);
        errorLabel = view.findViewById(R.id.timeline_event_details_error_label);
        // The adapter starts with no details and therefore shows one header row until
        // loadTaskDetails returns.
        TaskDetailsAdapter adapter = new TaskDetailsAdapter(encounterContext, getContext(),
                event, this);
        recyclerView.setAdapter(adapter);
        // Runs after the views and adapter are assigned, because the request callbacks write to
        // both.
        loadTaskDetails();
    }
}
