/*
 * Shows the details of a medication-administration event in a RecyclerView backed by a
 * MedAdminAdapter. newInstance stores the encounter context and event as arguments. onAttach keeps
 * the component host, and onViewCreated reads the arguments, binds the indicator, list and error
 * label, installs the adapter and calls loadMedAdmin. The request result goes to the adapter
 * through setDetails and the loading UI is cleared; a null or detail-less response or a service
 * error goes to onLoadFailed, where the host may handle it before a generic server error is shown.
 * Providers reported through InpatientDetailsCallback open as care-team popovers.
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
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientMedAdminEventDetails;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.MedAdminDetailsResult;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ProviderInfo;

/**
 * Needs its host context to be an IComponentHost; onAttach throws IllegalStateException otherwise.
 */
public class MedAdminDetailsFragment extends Fragment implements InpatientDetailsCallback{
    /**
     * Bundle keys shared by newInstance and onViewCreated; the two must use the same strings for
     * the arguments to be found.
     */
    private static final String EXTRA_ENCOUNTER_CONTEXT = ".happeningSoon.MedAdminDetailsFragment#EncounterContext";
    private static final String EXTRA_EVENT_ITEM = ".happeningSoon.MedAdminDetailsFragment#Event";
    /**
     * Assigned in onAttach and used for error handling, navigation and the title message.
     */
    private IComponentHost componentHost;
    private EncounterContext encounterContext;
    private InpatientEvent event;
    /**
     * The view fields are assigned in onViewCreated, so the show and hide helpers work only after
     * that point.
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
     * Shows the indicator, then requests the details only when the encounter context, its
     * encounter and the event are all present; if any is missing, no request runs and the
     * indicator remains visible.
     */
    private void loadMedAdmin(){
        showLoadingIndicator();
        if(encounterContext!=null && event!=null && encounterContext.getEncounter()!=null) {
            String contextId = encounterContext.getEncounter().getIdentifier();
            String contextIdType = encounterContext.getEncounter().getIdentifierType();
            HappeningSoonService.getInstance()
                    .getMedAdminDetails(encounterContext, contextId, contextIdType, event.getEventId())
                    .setCompleteListener(new OnWebServiceCompleteListener<MedAdminDetailsResult>() {
                        @Override
                        public void onWebServiceComplete(MedAdminDetailsResult response) {
                            // A response is accepted only when it carries details; otherwise it is
                            // handled as a failure without an exception, provided the fragment
                            // still has a context.
                            if(response!=null && response.getDetails()!=null){
                                onMedAdminLoaded(response);
                            }else {
                                if(getContext()!=null){
                                    onLoadFailed(null);
                                }
                            }
                        }
                    }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException e) {
                    // A service error is passed to onLoadFailed with its exception, so the host
                    // can decide how to report it.
                    onLoadFailed(e);
                }
            }).run();
        }
    }

    /**
     * Returns the concrete type, with the encounter context and event stored as parcelable
     * arguments that survive fragment recreation.
     */
    public static MedAdminDetailsFragment newInstance(EncounterContext encounterContext, InpatientEvent eventItem){
        MedAdminDetailsFragment frag = new MedAdminDetailsFragment();
        Bundle b = new Bundle();
        b.putParcelable(EXTRA_ENCOUNTER_CONTEXT, encounterContext);
        b.putParcelable(EXTRA_EVENT_ITEM, eventItem);
        frag.setArguments(b);
        return frag;
    }
    /**
     * Hides the indicator and lets the host handle the error, which is null for an empty response;
     * the generic server error is shown only when the host returns false.
     */
    private void onLoadFailed(WebServiceFailedException e){
        hideLoadingIndicator();
        boolean handledError = componentHost.handleServiceError(e);
        if(!handledError){
            showServerError();
        }
    }

    /**
     * The details reach the adapter only when it is a MedAdminAdapter; the indicator and error
     * label are hidden in every case, so a previous error message is cleared.
     */
    private void onMedAdminLoaded(MedAdminDetailsResult result) {
        if(result!=null) {
            InpatientMedAdminEventDetails details = result.getDetails();
            if(recyclerView.getAdapter()!=null && recyclerView.getAdapter() instanceof MedAdminAdapter) {
                ((MedAdminAdapter) recyclerView.getAdapter()).setDetails(details);
            }
        }
        hideLoadingIndicator();
        hideErrorLabel();
    }

    /**
     * The label becomes visible before its text is set; without a context it keeps whatever text
     * the layout gave it.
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
     * registered, and asks the host to show it as an information popover; a missing API or
     * fragment means nothing happens.
     */
    private void openCareTeamProvider(ProviderInfo info) {
        ICareTeamComponentAPI componentAPI = ComponentAPIProvider
                .getInstance()
                .getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
        if (componentAPI != null) {
            Fragment detailFragment = componentAPI.createEncounterCareTeamFragment(encounterContext,
                    info.getProviderID(), info.getName());
            if (detailFragment != null) {
                componentHost.navigateTo(detailFragment, NavigationType.INFORMATION_POPOVER);
            }
        }
    }
    @Override
    public void onDetailsLoaded(ProviderInfo providerInfo) {
        // InpatientDetailsCallback entry point, forwarding the reported provider to the care-team
        // popover.
        openCareTeamProvider(providerInfo);
    }

    ////////////////////////////////////
    /// FRAGMENT LIFECYCLE METHODS
    ////////////////////////////////////
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, before any request or navigation needs the host.
        if(!(context instanceof IComponentHost)){
            throw new IllegalStateException("MedAdminDetailsFragment requires a component host");
        }else {
            componentHost = (IComponentHost) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timeline_med_admin_details_fragment,container,false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the host's title message on every resume.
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
            // The background takes the organization's branded color only when an organization is
            // present.
            if(encounterContext.getOrganization() != null) {
                int bgColor = encounterContext.getOrganization().getTheme()
                        .getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR);
                view.setBackgroundColor(bgColor);
            }
        }
        loadingIndicator = view.findViewById(R.id.timeline_med_admin_details_loading_indicator);
        recyclerView = view.findViewById(R.id.timeline_med_admin_details_recyclerview);
        errorLabel = view.findViewById(R.id.timeline_med_admin_details_error_label);
        // The adapter starts without details; loadMedAdmin fills them in once the request returns.
        MedAdminAdapter adapter = new MedAdminAdapter(encounterContext,null, getContext(),
                event, this, componentHost, this);
        recyclerView.setAdapter(adapter);
        // Called after the views and adapter exist, since the request callbacks update both.
        loadMedAdmin();
    }
}
