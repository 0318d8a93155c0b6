/*
 * Declares the care team server requests as annotated interface methods, each returning an
 * IWebService typed by the response class into which the server's JSON is read through Gson's
 * @SerializedName keys. Encounter requests take an EncounterContext and patient requests a
 * PatientContext, marked with @Context, and the other parameters carry the request's arguments.
 * Each response class holds one array or object under a fixed JSON key and exposes it through a
 * getter.
 */
package com.brivitra.patientengagement.careteam;

import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider2018;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

import com.google.gson.annotations.SerializedName;

/**
 * Service used for calling the CareTeam webservices on the server
 */
public interface CareTeamWebService {

    /**
     * Only the Success flag is parsed from this response, so updateCareTeamStatus returns no
     * provider data.
     */
    class SuccessResponse {
        /**
         * Gson fills this from the response's "Success" key; this class defines no accessor for
         * it.
         */
        @SerializedName("Success")
        private boolean success;
    }

    /**
     * Same parameters as getListableProviders below, but the "Providers" array is read as
     * EncounterSpecificListableProvider instead of the 2018 type.
     */
    @WebRequest
    IWebService<EncounterProvidersResponse> getEncounterProviders(@Context EncounterContext encounterContext, String pat_enc_id, String department_internal_id, boolean take_relevant_subset);

    @WebRequest
    IWebService<ProviderBioDetailsResponse> getProviderBioDetails(@Context EncounterContext encounterContext, String prov_id, String prov_type, String prov_level);

    /**
     * Both this and getOutpatientProviders are read into OutpatientProvidersResponse, so callers
     * of either get the same OutpatientProvider array shape.
     */
    @WebRequest
    IWebService<OutpatientProvidersResponse> getPatientProviders(@Context PatientContext patientContext, String link_to_admitting_hospital, ProviderCareTeamStatus care_team_status);

    @WebRequest
    IWebService<SuccessResponse> updateCareTeamStatus(@Context PatientContext patientContext, String prov_id, ProviderCareTeamStatus care_team_status);

    class EncounterProvidersResponse {
        @SerializedName("Providers")
        private EncounterSpecificListableProvider[] providers;

        /**
         * Gson leaves the field null when the "Providers" key is absent, so callers must allow a
         * null array as well as an empty one.
         */
        public EncounterSpecificListableProvider[] getProviders() {
            return providers;
        }
    }

    class ProviderBioDetailsResponse {
        @SerializedName("Provider")
        private EncounterSpecificProviderBioDetails provider;

        public EncounterSpecificProviderBioDetails getProvider() {
            return provider;
        }
    }

    @WebRequest
    IWebService<ListableProvidersResponse> getListableProviders(@Context EncounterContext encounterContext, String pat_enc_id, String department_internal_id, boolean take_relevant_subset);

    class ListableProvidersResponse {
        @SerializedName("Providers")
        private EncounterSpecificListableProvider2018[] providers;

        public EncounterSpecificListableProvider2018[] getProviders() {
            return providers;
        }
    }

    /**
     * Same parameters and response type as getProviderBioDetails; both fill
     * ProviderBioDetailsResponse from the "Provider" key.
     */
    @WebRequest
    IWebService<ProviderBioDetailsResponse> getProviderBioDetailsForEncounter(@Context EncounterContext encounterContext, String prov_id, String prov_type, String prov_level);

    @WebRequest
    IWebService<OutpatientProvidersResponse> getOutpatientProviders(@Context PatientContext patientContext, String[] prov_limit_list, String[] spec_limit_list, boolean care_team_status, boolean get_schedulable_items);

    class OutpatientProvidersResponse {
        @SerializedName("Providers")
        private OutpatientProvider[] providers;

        public OutpatientProvider[] getProviders() {
            return providers;
        }
    }
}
