/*
 * Fetches care teams from the care team web services and hands them out as LiveData, one per
 * patient context and one per encounter context. A getter creates an empty LiveData the first time
 * it sees a context, stores it, and starts the matching fetch. On success, the fetch's completion
 * listener wraps the response providers in a CareTeamProviderList, and a cache method sets it as
 * the value. Errors and empty responses go only to the optional failure callback and leave the
 * LiveData without a value. The outpatient fetch also stores the unlinked organizations that
 * getOrganizations returns.
 */
package com.brivitra.patientengagement.careteam.models;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.brivitra.patientengagement.careteam.CareTeamServices;
import com.brivitra.patientengagement.careteam.CareTeamWebService;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the care teams as live data.
 * Each care team is only fetched once per patient or encounter context; later requests return the cached live data.
 */

public class CareTeamViewModel extends ViewModel {

    /*
    These mappings allow multiple care teams to exist at any given time, using the PatientContext or EncounterContext
    to uniquely identify the care team.
     */
    private Map<PatientContext, MutableLiveData<CareTeamProviderList>> patientLiveData;
    private Map<EncounterContext, MutableLiveData<CareTeamProviderList>> encounterLiveData;
    /**
     * Set by the latest successful patient fetch; null until one completes.
     */
    private List<PEOrganizationInfo> organizations;

    /**
     * Requests the patient's outpatient providers and, on success, caches them under
     * patientContext. The call result is cast to WebService so its unlinked community links can be
     * read inside the completion listener. A null response or a null provider array is reported as
     * WebUnknownError, and service errors are passed through unchanged. Nothing is reported when
     * callback is null.
     */
    private void fetchPatientCareTeam(final Context context, final PatientContext patientContext, final CareTeamFailureCallback callback) {
        final WebService webService = (WebService) CareTeamServices.getInstance().getOutpatientProviders(patientContext, new String[0], new String[0], true, true);
        webService.setCompleteListener(new OnWebServiceCompleteListener<CareTeamWebService.OutpatientProvidersResponse>() {
            @Override
            public void onWebServiceComplete(CareTeamWebService.OutpatientProvidersResponse response) {
                if (response == null || response.getProviders() == null) {
                    if (callback != null) {
                        callback.onFailure(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
                    }
                } else {
                    // Stored before caching, so an observer that reacts to the new list value can
                    // already read the matching organizations through getOrganizations.
                    organizations = webService.getUnlinkedCommunityLinks();
                    cachePatientCareTeam(patientContext, new CareTeamProviderList(context, response.getProviders()));
                }
            }
        }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        }).run();
    }

    /**
     * Loads the providers for the encounter in encounterContext and picks the service by
     * organization feature. With TREATMENT_TEAM_2019 it calls getEncounterProviders, otherwise
     * getListableProviders. Both paths send the encounter's identifier and identifier type and
     * cache a CareTeamProviderList on success.
     */
    private void fetchEncounterCareTeam(final Context context, final EncounterContext encounterContext, final CareTeamFailureCallback callback) {
        // Without an encounter there is no identifier to send, so the request is refused with
        // RequestParsingError before any service call is made.
        if (encounterContext.getEncounter() == null) {
            if (callback != null) {
                callback.onFailure(
                        new WebServiceFailedException(WebServiceExceptionType.RequestParsingError, "IPEEncounter is required.")
                );
            }
            return;
        }
        if (encounterContext.getOrganization() != null && encounterContext.getOrganization().isFeatureAvailable(SupportedFeature.TREATMENT_TEAM_2019)) {
            CareTeamServices.getInstance().getEncounterProviders(encounterContext, encounterContext.getEncounter().getIdentifier(), encounterContext.getEncounter().getIdentifierType(), true)
                    .setCompleteListener(new OnWebServiceCompleteListener<CareTeamWebService.EncounterProvidersResponse>() {
                        @Override
                        public void onWebServiceComplete(CareTeamWebService.EncounterProvidersResponse response) {
                            if (response == null || response.getProviders() == null){
                                if (callback != null) {
                                    callback.onFailure(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
                                }
                            } else {
                                cacheEncounterCareTeam(encounterContext, new CareTeamProviderList(context, response.getProviders()));
                            }
                        }
                    }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }).run();
        } else{
            // Also taken when the organization is null, since the condition above requires a
            // non-null organization.
            CareTeamServices.getInstance().getListableProviders(encounterContext, encounterContext.getEncounter().getIdentifier(), encounterContext.getEncounter().getIdentifierType(), true)
                    .setCompleteListener(new OnWebServiceCompleteListener<CareTeamWebService.ListableProvidersResponse>() {
                        @Override
                        public void onWebServiceComplete(CareTeamWebService.ListableProvidersResponse response) {
                            if (response == null || response.getProviders() == null){
                                if (callback != null) {
                                    callback.onFailure(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
                                }
                            } else {
                                cacheEncounterCareTeam(encounterContext, new CareTeamProviderList(context, response.getProviders()));
                            }
                        }
                    }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }).run();
        }
    }

    /**
     * Creates the map and the entry if absent, so caching works whether or not a getter registered
     * the context first. LiveData.setValue must be called on the main thread.
     */
    private void cachePatientCareTeam(PatientContext patientContext, CareTeamProviderList list) {
        if (patientLiveData == null) {
            patientLiveData = new HashMap<>();
        }
        if (!patientLiveData.containsKey(patientContext)) {
            patientLiveData.put(patientContext, new MutableLiveData<CareTeamProviderList>());
        }
        // setValue replaces the list shown to every observer of this context.
        patientLiveData.get(patientContext).setValue(list);
    }

    private void cacheEncounterCareTeam(EncounterContext encounterContext, CareTeamProviderList list) {
        if (encounterLiveData == null) {
            encounterLiveData = new HashMap<>();
        }
        if (!encounterLiveData.containsKey(encounterContext)) {
            encounterLiveData.put(encounterContext, new MutableLiveData<CareTeamProviderList>());
        }
        encounterLiveData.get(encounterContext).setValue(list);
    }

    /**
     * Returns the LiveData for patientContext and starts a fetch only the first time that context
     * is seen. The entry is stored before fetching, so later calls with an equal context (by its
     * equals and hashCode) return the same LiveData and do not fetch again, even if the first
     * fetch failed. The callback passed on those later calls is never used.
     */
    public LiveData<CareTeamProviderList> getPatientCareTeam(Context context, PatientContext patientContext, final CareTeamFailureCallback callback) {
        if (patientLiveData == null) {
            patientLiveData = new HashMap<>();
        }
        if (!patientLiveData.containsKey(patientContext)) {
            patientLiveData.put(patientContext, new MutableLiveData<CareTeamProviderList>());
            fetchPatientCareTeam(context, patientContext, callback);
        }
        return patientLiveData.get(patientContext);
    }

    /**
     * Null until a patient fetch succeeds; afterwards it holds the links from the most recent
     * successful one.
     */
    public List<PEOrganizationInfo> getOrganizations() {
        return organizations;
    }

    /**
     * Works like getPatientCareTeam for encounter contexts: the first call for a context registers
     * an empty LiveData and fetches, and later calls return that same LiveData.
     */
    public LiveData<CareTeamProviderList> getEncounterCareTeam(Context context, EncounterContext encounterContext, final CareTeamFailureCallback callback) {
        if (encounterLiveData == null) {
            encounterLiveData = new HashMap<>();
        }
        if (!encounterLiveData.containsKey(encounterContext)) {
            encounterLiveData.put(encounterContext, new MutableLiveData<CareTeamProviderList>());
            fetchEncounterCareTeam(context, encounterContext, callback);
        }
        return encounterLiveData.get(encounterContext);
    }

    /**
     * Receives fetch failures; both getters accept null to ignore them.
     */
    public interface CareTeamFailureCallback {
        void onFailure(WebServiceFailedException e);
    }
}
