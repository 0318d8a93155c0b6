/*
 * Shows the details of one inpatient timeline event in a RecyclerView whose adapter is an
 * AppointmentDetailsAdapter. newInstance packs the encounter context and event into the arguments.
 * onAttach stores the component host, and onViewCreated reads the arguments back, finds the
 * loading indicator, error label and list, installs the adapter and starts loadDetails.
 * loadDetails chooses a request by event type and, on success, hands the result to the adapter
 * before hiding the indicator and error label. An empty response or a service error goes through
 * onLoadFailed, which lets the host handle it first and otherwise shows a generic server error.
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
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ActivityList;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ProviderInfo;

/**
 * The AppointmentDetailsFragment displays contains the core logic
 * to requesting the data and displaying the information
 * associated with an appointment.
 */
public class AppointmentDetailsFragment extends Fragment implements InpatientDetailsCallback {
    /**
     * Argument keys written by newInstance and read back in onViewCreated; both sides use these
     * constants, so changing one here keeps them in step.
     */
    private static final String EXTRA_ENCOUNTER_CONTEXT = ".happeningSoon.AppointmentDetailsFragment#EncounterContext";
    private static final String EXTRA_EVENT_ITEM = ".happeningSoon.AppointmentDetailsFragment#Event";
    /**
     * Set in onAttach, which throws unless the host context implements IComponentHost, so later
     * uses can rely on it once the fragment is attached.
     */
    private IComponentHost componentHost;
    private EncounterContext encounterContext;
    private InpatientEvent event;
    /**
     * The three view fields are assigned only in onViewCreated; the show and hide helpers below
     * dereference them and so must not run before that.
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
     * Shows the loading indicator first, then sends at most one request. If the encounter or event
     * is missing, or the event type matches none of the cases, nothing reaches finishLoading or
     * onLoadFailed, so the indicator stays visible.
     */
    private void loadDetails(){
        showLoadingIndicator();
        if(encounterContext.getEncounter()!=null && event!=null) {
            String contextId = encounterContext.getEncounter().getIdentifier();
            String contextIdType = encounterContext.getEncounter().getIdentifierType();
            switch (event.getType()) {
                case SURGERY:
                    // Surgery details are requested by encounter identifier, identifier type and
                    // event id; a response counts as loaded only when it carries event details.
                    HappeningSoonService.getInstance()
                            .getSurgeryDetails(encounterContext, contextId, contextIdType, event.getEventId())
                            .setCompleteListener(new OnWebServiceCompleteListener<InpatientDetailsResponse>() {
                                @Override
                                public void onWebServiceComplete(InpatientDetailsResponse response) {
                                    if(response!=null && response.getEventDetails()!=null){
                                        onSurgeryLoaded(response);
                                    }else {
                                        // A null or detail-less response is treated as a failure
                                        // with no exception, but only while the fragment still has
                                        // a context.
                                        if(getContext()!=null){
                                            onLoadFailed(null);
                                        }
                                    }
                                }
                            }).setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException e) {
                            onLoadFailed(e);
                        }
                    }).run();
                    break;
                case HOV_APPOINTMENT:
                    // No request is made for this type; loading simply ends with the event already
                    // given to the adapter.
                    showHovAppointment();
                    break;
                case APPOINTMENT:
                    // Same flow as the surgery branch, but the response is an ActivityList and
                    // must carry details.
                    HappeningSoonService.getInstance().getAppointmentDetails(encounterContext,contextId,contextIdType,event.getEventId())
                            .setCompleteListener(new OnWebServiceCompleteListener<ActivityList>() {
                                @Override
                                public void onWebServiceComplete(ActivityList response) {
                                    if(response!=null && response.getDetails()!=null){
                                        onAppointmentLoaded(response);
                                    }else {
                                        if(getContext()!=null){
                                            onLoadFailed(null);
                                        }
                                    }
                                }
                            }).setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException e) {
                            onLoadFailed(e);
                        }
                    }).run();
                    break;
            }
        }
    }

    /**
     * Creates the fragment with its encounter context and event as parcelable arguments, which the
     * framework keeps with the fragment when it is recreated, unlike constructor parameters.
     */
    public static Fragment newInstance(EncounterContext encounterContext, InpatientEvent eventItem){
        Fragment frag = new AppointmentDetailsFragment();
        Bundle b = new Bundle();
        b.putParcelable(EXTRA_ENCOUNTER_CONTEXT, encounterContext);
        b.putParcelable(EXTRA_EVENT_ITEM, eventItem);
        frag.setArguments(b);
        return frag;
    }

    /**
     * Hides the indicator and offers the error, null for an empty response, to the host; the
     * generic message appears only when the host reports it as unhandled, and otherwise the error
     * label is left as it was.
     */
    private void onLoadFailed(WebServiceFailedException e){
        hideLoadingIndicator();
        boolean handledError = componentHost.handleServiceError(e);
        if(!handledError){
            showServerError();
        }
    }

    private void showHovAppointment(){
        finishLoading();
    }

    /**
     * Only an AppointmentDetailsAdapter receives the details; the loading UI is cleared whether or
     * not the adapter matched.
     */
    private void onAppointmentLoaded(ActivityList details) {
        if (recyclerView.getAdapter() != null
                && recyclerView.getAdapter() instanceof AppointmentDetailsAdapter) {
            ((AppointmentDetailsAdapter) recyclerView.getAdapter()).setDetails(details.getDetails());
        }
        finishLoading();
    }

    /**
     * Passes the surgery event details to the adapter as its summary, then clears the loading UI.
     */
    private void onSurgeryLoaded(InpatientDetailsResponse response) {
        if (recyclerView.getAdapter() != null
                && recyclerView.getAdapter() instanceof AppointmentDetailsAdapter) {
            ((AppointmentDetailsAdapter) recyclerView.getAdapter()).setSummary(response.getEventDetails());
        }
        finishLoading();
    }

    /**
     * Hides the error label as well, so a message from an earlier failure does not remain beside
     * loaded data.
     */
    private void finishLoading() {
        hideLoadingIndicator();
        hideErrorLabel();
    }

    /**
     * The label is made visible first; its text comes from the core module's strings and is set
     * only while a context is available.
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
     * Looks up the care-team API in the component registry; if it is not registered or builds no
     * fragment, nothing happens. Otherwise the provider's id and name create the care-team
     * fragment, which the host shows as an information popover.
     */
    private void openCareTeamProvider(ProviderInfo providerInfo) {
        ICareTeamComponentAPI componentAPI = ComponentAPIProvider
                .getInstance()
                .getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
        if (componentAPI != null) {
            Fragment detailFragment = componentAPI.createEncounterCareTeamFragment(encounterContext,
                    providerInfo.getProviderID(), providerInfo.getName());
            if(detailFragment != null) {
                componentHost.navigateTo(detailFragment, NavigationType.INFORMATION_POPOVER);
            }
        }
    }

    @Override
    public void onDetailsLoaded(ProviderInfo providerInfo) {
        openCareTeamProvider(providerInfo);
    }

    ////////////////////////////////////
    /// FRAGMENT LIFECYCLE METHODS
    ////////////////////////////////////

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time rather than later, when navigation or error handling would need the
        // host.
        if(!(context instanceof IComponentHost)){
            throw new IllegalStateException("AppointmentDetailsFragment requires a component host");
        }else {
            componentHost = (IComponentHost) context;
        }
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timeline_appointment_details_fragment,container,false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the host's title message each time the fragment resumes, including after another
        // screen has covered it.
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
        errorLabel = view.findViewById(R.id.timeline_event_details_error_label);
        recyclerView = view.findViewById(R.id.wp_appointment_details_recyclerview);
        // The adapter is built with the encounter, event and host before any data arrives;
        // loadDetails later fills it through setDetails or setSummary.
        AppointmentDetailsAdapter adapter = new AppointmentDetailsAdapter(encounterContext, getContext(),
                event, this, componentHost, this);
        recyclerView.setAdapter(adapter);
        // Runs after the views and adapter are assigned, because the request callbacks write to
        // the adapter and toggle these views.
        loadDetails();
    }
}
