/*
 * Shows one provider's bio in a RecyclerView, taking the bio from saved state, from the arguments,
 * or from a web request keyed by encounter and provider ID. onCreate restores the saved bio, reads
 * the arguments and insists on a component host; onCreateView builds the adapter, and
 * onViewCreated either shows the bio it already has or starts a fetch. The fetch uses one of two
 * service calls depending on whether the organization supports TREATMENT_TEAM_2019, and both route
 * their results through showDetails and their failures through showError. showDetails caches the
 * bio for onSaveInstanceState and updates the title, which goes to the host's showMessage when a
 * host is present and to the activity title otherwise.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.CareTeamServices;
import com.brivitra.patientengagement.careteam.CareTeamWebService;
import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.careteam.viewadapters.ProviderBioAdapter;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * A fragment that shows the provider bio for a single provider
 */
public class ProviderBioFragment extends Fragment {
    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_PROVIDER = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_PROVIDER";
    /**
     * KEY_PROVIDER holds the bio object both in the arguments and in the saved instance state.
     */
    private static final String KEY_PROVIDER_ID = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_PROVIDER_ID";
    private static final String KEY_PROVIDER_NAME = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_PROVIDER_NAME";
    private static final String KEY_IS_FEATURED = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_IS_FEATURED";

    /**
     * Once loaded, this is saved in onSaveInstanceState so a recreated fragment shows it without
     * fetching again.
     */
    private EncounterSpecificProviderBioDetails providerDetails;
    private EncounterContext encounterContext;
    private String providerId;
    private String providerName;
    private boolean isFeatured;
    private View loadingView;
    private ProviderBioAdapter adapter;
    /**
     * Non-null after onCreate, because onCreate throws when no host can be found.
     */
    private IComponentHost componentHost;

    /**
     * Finds the component host from the parent fragment or the context
     */
    private IComponentHost findComponentHost() {
        // The parent fragment is checked before the context, so a host fragment takes precedence
        // over a host activity.
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();
        }
        return null;
    }

    /**
     * The provider must be non-null because its ID and name are read here; storing the whole bio
     * lets onViewCreated show it without a request.
     */
    public static ProviderBioFragment newInstance(EncounterContext context, EncounterSpecificProviderBioDetails provider, boolean isFeatured) {
        ProviderBioFragment providerBioFragment = new ProviderBioFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_ENCOUNTER_CONTEXT, context);
        bundle.putParcelable(KEY_PROVIDER, provider);
        bundle.putString(KEY_PROVIDER_ID, provider.getProviderID());
        bundle.putString(KEY_PROVIDER_NAME, provider.getName());
        bundle.putBoolean(KEY_IS_FEATURED, isFeatured);
        providerBioFragment.setArguments(bundle);

        return providerBioFragment;
    }

    public static ProviderBioFragment newInstanceForId(EncounterContext context, String providerId, String providerName, boolean isFeatured) {
        ProviderBioFragment providerBioFragment = new ProviderBioFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_ENCOUNTER_CONTEXT, context);
        // The null is still stored under the key, which onCreate needs because it requires
        // containsKey(KEY_PROVIDER); with no bio, onViewCreated fetches by providerId.
        bundle.putParcelable(KEY_PROVIDER, null);
        bundle.putString(KEY_PROVIDER_ID, providerId);
        bundle.putString(KEY_PROVIDER_NAME, providerName);
        bundle.putBoolean(KEY_IS_FEATURED, isFeatured);
        providerBioFragment.setArguments(bundle);

        return providerBioFragment;
    }

    /**
     * The details are stored before the view updates, so saving and the title use them even when
     * there is no adapter, as when encounterContext was null.
     */
    private void showDetails(EncounterSpecificProviderBioDetails details) {
        providerDetails = details;
        if (adapter != null && getContext() != null) {
            adapter.updateDetails(getContext(), details, isFeatured);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        updateTitle();
    }

    /**
     * If possible, set the activity title to the provider's name
     */
    private void updateTitle() {
        // Prefers the loaded bio's name and falls back to providerName when that is not blank;
        // with neither, the title is left unchanged.
        if (componentHost != null && getContext() != null) {
            if (providerDetails != null) {
                componentHost.showMessage(providerDetails.getName());
            } else if (!StringUtils.isBlank(providerName)) {
                componentHost.showMessage(providerName);
            }
        } else if (getActivity() != null) {
            if (providerDetails != null) {
                getActivity().setTitle(providerDetails.getName());
            } else if (!StringUtils.isBlank(providerName)) {
                getActivity().setTitle(providerName);
            }
        }
    }

    private void showError(WebServiceFailedException exception) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // A host that returns true has handled the error itself; otherwise a generic server error
        // toast is shown while an activity is attached.
        if (componentHost != null && componentHost.handleServiceError(exception)) {
            // if componentHost is handling the errors, don't do anything else
        } else if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(adapter != null) {
            // Only the first adapter item is redrawn after a configuration change.
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved bio takes precedence over the one in the arguments, which is used only when
        // nothing was saved.
        if (savedInstanceState != null) {
            providerDetails = savedInstanceState.getParcelable(KEY_PROVIDER);
        }
        // All three keys must be present; newInstanceForId still passes because it stores
        // KEY_PROVIDER as null. Otherwise the fields stay unset and onViewCreated reports an
        // error.
        if(    getArguments() != null
                && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)
                && getArguments().containsKey(KEY_PROVIDER)
                && getArguments().containsKey(KEY_PROVIDER_ID)
            ) {
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
            providerId = getArguments().getString(KEY_PROVIDER_ID);
            providerName = getArguments().getString(KEY_PROVIDER_NAME);
            isFeatured = getArguments().getBoolean(KEY_IS_FEATURED);
            if (providerDetails == null) {
                providerDetails = getArguments().getParcelable(KEY_PROVIDER);
            }
        }

        // Failing here stops the fragment from running without the host that updateTitle and
        // showError rely on.
        if (findComponentHost() == null) {
            throw new IllegalStateException("MyChartNowActivityFragment requires a component host");
        }

        componentHost = findComponentHost();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.wp_careteam_providerbio_fragment, container, false);
        loadingView = fragmentView.findViewById(R.id.wp_careteam_providerbio_loadingview);
        // Without an encounter context no adapter is made, the list stays empty, and showDetails
        // skips the adapter.
        if (encounterContext != null) {
            adapter = new ProviderBioAdapter(encounterContext);
            RecyclerView recyclerView = fragmentView.findViewById(R.id.wp_careteam_providerbio_recyclerview);
            recyclerView.setAdapter(adapter);
        }

        // Sets the title early from the passed name, before any bio is loaded.
        if (!StringUtils.isBlank(providerName)) {
            updateTitle();
        }

        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bio may be null here; restoring a null bio leads onViewCreated back to fetching.
        outState.putParcelable(KEY_PROVIDER, providerDetails);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Existing details are shown at once; otherwise a fetch needs an encounter context, an
        // encounter and a non-blank providerId, and anything less is reported as an error.
        if (providerDetails != null) {
            showDetails(providerDetails);
        } else if (encounterContext != null && encounterContext.getEncounter() != null && !StringUtils.isBlank(providerId)) {
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
            // An organization that is null or lacks TREATMENT_TEAM_2019 uses getProviderBioDetails
            // instead.
            if (encounterContext.getOrganization() != null && encounterContext.getOrganization().isFeatureAvailable(SupportedFeature.TREATMENT_TEAM_2019)) {
                CareTeamServices.getWebService().getProviderBioDetailsForEncounter(
                        encounterContext,
                        encounterContext.getEncounter().getIdentifier(),
                        encounterContext.getEncounter().getIdentifierType(),
                        providerId
                ).setCompleteListener(new OnWebServiceCompleteListener<CareTeamWebService.ProviderBioDetailsResponse>() {
                    @Override
                    public void onWebServiceComplete(CareTeamWebService.ProviderBioDetailsResponse providerDetailsForEncounter) {
                        // A null response or a response with no provider is reported as
                        // WebUnknownError instead of clearing the screen.
                        if (providerDetailsForEncounter != null && providerDetailsForEncounter.getProvider() != null) {
                            showDetails(providerDetailsForEncounter.getProvider());
                        } else {
                            showError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException webServiceException) {
                        showError(webServiceException);
                    }
                })
                .run();
            } else {
                CareTeamServices.getWebService().getProviderBioDetails(
                        encounterContext,
                        encounterContext.getEncounter().getIdentifier(),
                        encounterContext.getEncounter().getIdentifierType(),
                        providerId
                ).setCompleteListener(new OnWebServiceCompleteListener<CareTeamWebService.ProviderBioDetailsResponse>() {
                    @Override
                    public void onWebServiceComplete(CareTeamWebService.ProviderBioDetailsResponse providerDetailsForEncounter) {
                        // Same handling as the TREATMENT_TEAM_2019 branch: a missing response or
                        // provider becomes WebUnknownError.
                        if (providerDetailsForEncounter != null && providerDetailsForEncounter.getProvider() != null) {
                            showDetails(providerDetailsForEncounter.getProvider());
                        } else {
                            showError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
                        }
                    }
                })
                    .setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException webServiceException) {
                            showError(webServiceException);
                        }
                    })
                    .run();
            }
        } else {
            // No request can be made, so the loading view is hidden and the generic error path is
            // used.
            showError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
        }
    }
}
