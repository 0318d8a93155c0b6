/*
 * Shows one user-created timeline event. The header is bound at once from the event passed in the
 * fragment arguments, and the event's comments are fetched from the happening-soon service and
 * shown beneath it. newInstance packs the encounter and event into the arguments, and
 * onViewCreated unpacks them, finds the views and starts loadDetails. The service callbacks then
 * replace the loading indicator with either the comment text or an error. The context the fragment
 * attaches to must be an IComponentHost; it receives the screen title on attach and resume and
 * gets first say over load errors.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.happeningsoon.HappeningSoonService;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientComments;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEventResponse;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderView;

/**
 * UserEventDetailsFragment contains a UI view that displays the details associated with a user-created event.
 */
public class UserEventDetailsFragment extends Fragment {
    /**
     * Read from the fragment arguments in onViewCreated; both must be present before loadDetails
     * can request anything.
     */
    private InpatientEvent event;
    private EncounterContext encounterContext;
    /**
     * Filled only by a successful load; bindBodyText reads it, so it must be set before
     * showDetails runs.
     */
    private InpatientComments details;

    /**
     * Set in onAttach, which throws if the attaching context is not a host, so it is non-null once
     * the view exists.
     */
    private IComponentHost componentHost;
    private EventDetailsHeaderView headerView;
    private TextView bodyText;

    private View loadingIndicator;
    private TextView errorLabel;

    /**
     * Fetch the details associated with this event
     */
    private void loadDetails() {
        // The indicator is shown before the checks below, so it is visible while the request is in
        // flight.
        showLoadingIndicator();

        // Without an encounter or an event there is no identifier to ask for, so no request is
        // made.
        if (encounterContext.getEncounter() == null || event == null) {
            return;
        }
        String csn = encounterContext.getEncounter().getIdentifier();
        String encounterIdType = encounterContext.getEncounter().getIdentifierType();
        String eventId = event.getEventId();

        // The request carries the encounter's identifier and its identifier type together with the
        // event ID; both listeners are attached before run starts it.
        HappeningSoonService.getApi().getUserEventDetails(encounterContext, csn, encounterIdType, eventId)
                .setCompleteListener(new OnWebServiceCompleteListener<InpatientEventResponse>() {
                    @Override
                    public void onWebServiceComplete(InpatientEventResponse response) {
                        // A response without event details is handled like a failure, passing a
                        // null exception so the host still decides whether it can deal with the
                        // case.
                        if (response != null && response.getEventDetails() != null) {
                            details = response.getEventDetails();
                            // getContext is null once the fragment is detached; then the result is
                            // stored but nothing is drawn.
                            if (getContext() != null) {
                                showDetails();
                            }
                        } else if (getContext() != null) {
                            handleLoadFailure(null);
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException ex) {
                        handleLoadFailure(ex);
                    }
                })
                .run();
    }

    /**
     * Creates a new instance of this fragment and populates the appropriate fields.
     * @param encounterContext The encounter associated with the selected event
     * @param event The event to be displayed
     * @return A new instance of UserEventDetailsFragment.
     */
    public static Fragment newInstance(EncounterContext encounterContext, InpatientEvent event) {
        // The encounter and event travel in the arguments under these keys, which must match the
        // ones read in onViewCreated.
        Fragment fragment = new UserEventDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(".happeningSoon.UserEventDetailsFragment#EncounterContext", encounterContext);
        args.putParcelable(".happeningSoon.UserEventDetailsFragment#Event", event);
        fragment.setArguments(args);
        return fragment;
    }

    private void bindBodyText() {
        // Blank comments hide the body entirely rather than leaving an empty white box.
        if (StringUtils.isBlank(details.getComments())) {
            bodyText.setVisibility(View.GONE);
        } else {
            bodyText.setText(details.getComments());
            bodyText.setBackgroundColor(getResources().getColor(com.brivitra.patientengagement.happeningsoon.R.color.wp_White));
            bodyText.setVisibility(View.VISIBLE);
        }
    }

    private void handleLoadFailure(WebServiceFailedException ex) {
        hideLoadingIndicator();
        // The host gets the first chance to react to the error; only when it reports the error as
        // unhandled does the fragment show its own generic message.
        if(!componentHost.handleServiceError(ex)){
            showServerError();
        }
    }

    private void hideErrorLabel() {
        errorLabel.setVisibility(View.GONE);
    }

    private void hideLoadingIndicator() {
        loadingIndicator.setVisibility(View.GONE);
    }

    private void showDetails() {
        hideLoadingIndicator();
        hideErrorLabel();
        bindBodyText();
    }

    private void showServerError() {
        errorLabel.setVisibility(View.VISIBLE);
        if (getContext() != null) {
            errorLabel.setText(getContext().getString(R.string.wp_generic_servererror));
        }
    }

    private void showLoadingIndicator() {
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to anything that is not an IComponentHost fails at once, which is what lets
        // the other methods use componentHost without null checks.
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
            componentHost.showMessage(context.getString(com.brivitra.patientengagement.happeningsoon.R.string.wp_happening_soon_details_view_title));
        } else {
            throw new IllegalStateException("UserEventDetailsFragment requires a component host");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(com.brivitra.patientengagement.happeningsoon.R.layout.timeline_user_event_details_fragment, container, false);
    }

    @Override
    public void onResume() {
        // The title is sent again on resume so it is restored when this fragment comes back into
        // view.
        super.onResume();
        if (componentHost != null && getContext() != null) {
            componentHost.showMessage(getContext().getString(com.brivitra.patientengagement.happeningsoon.R.string.wp_happening_soon_details_view_title));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            encounterContext = b.getParcelable(".happeningSoon.UserEventDetailsFragment#EncounterContext");
            event = b.getParcelable(".happeningSoon.UserEventDetailsFragment#Event");
            // When the encounter belongs to an organization, its theme's branded background colour
            // replaces the layout's default.
            if (encounterContext.getOrganization() != null) {
                view.setBackgroundColor(encounterContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            }
        }

        // A fresh header view is created each time the view is made, and the container is emptied
        // first so a rebuilt view never holds two headers.
        headerView = new EventDetailsHeaderView(getContext());
        LinearLayout headerContainer = (LinearLayout) view.findViewById(com.brivitra.patientengagement.happeningsoon.R.id.event_details_user_event_details_header);
        headerContainer.removeAllViews();
        headerContainer.addView(headerView);
        headerView.bindEvent(event);

        bodyText = (TextView) view.findViewById(com.brivitra.patientengagement.happeningsoon.R.id.event_details_user_event_body_text);

        loadingIndicator = view.findViewById(com.brivitra.patientengagement.happeningsoon.R.id.timeline_event_details_loading_indicator);
        errorLabel = (TextView) view.findViewById(com.brivitra.patientengagement.happeningsoon.R.id.timeline_event_details_error_label);

        // Loading starts only after every view used by the loading, details and error steps has
        // been found.
        loadDetails();
    }
}
