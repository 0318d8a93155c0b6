/*
 * Builds the care team web service requests. getInstance, and its alias getWebService, lazily
 * create one DefaultCareTeamWebService and return it. Each of its methods asks
 * WebServiceRequestFactory for a request typed to its response class, with version 2019 and a
 * CareTeam/... path. The method's arguments are then chained on as named parameters.
 * Encounter-scoped calls take an EncounterContext and patient-scoped calls a PatientContext. The
 * only state shared between calls is the cached service instance.
 */
package com.brivitra.patientengagement.careteam;

import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;

/**
 * Provides the {@link CareTeamWebService} that sends the care team requests to the server.
 */
public class CareTeamServices {
    /**
     * Version string passed to WebServiceRequestFactory with every request below, so all care team
     * calls target the same service version.
     */
    private static final String VERSION = "2019";

    /**
     * Shared service; it stays null until the first getInstance call creates it.
     */
    private static CareTeamWebService service;

    /**
     * Creates the default implementation on the first call and returns that same object
     * afterwards; nothing in this class replaces it once it is set.
     */
    public static CareTeamWebService getInstance() {
        if (service == null) {
            service = new DefaultCareTeamWebService();
        }
        return service;
    }

    /**
     * Same result as getInstance; both names reach the one cached service.
     */
    public static CareTeamWebService getWebService() {
        return getInstance();
    }

    /**
     * Holds no state of its own. Each method starts a new request from the factory and adds its
     * arguments, in order, under the server's parameter names, so one method can be changed
     * without affecting the others.
     */
    private static class DefaultCareTeamWebService implements CareTeamWebService {

        @Override
        public IWebService<EncounterProvidersResponse> getEncounterProviders(EncounterContext encounterContext, String pat_enc_id, String department_internal_id, boolean take_relevant_subset) {
            // Encounter-scoped; the boolean goes through addParameter just like the strings.
            // getListableProviders sends the same three parameters to a different path and expects
            // a different response type.
            return WebServiceRequestFactory.createService(encounterContext, VERSION, "CareTeam/GetEncounterProviders", EncounterProvidersResponse.class)
                    .addParameter("pat_enc_id", pat_enc_id)
                    .addParameter("department_internal_id", department_internal_id)
                    .addParameter("take_relevant_subset", take_relevant_subset);
        }

        @Override
        public IWebService<ProviderBioDetailsResponse> getProviderBioDetails(EncounterContext encounterContext, String prov_id, String prov_type, String prov_level) {
            return WebServiceRequestFactory.createService(encounterContext, VERSION, "CareTeam/GetProviderBioDetails", ProviderBioDetailsResponse.class)
                    .addParameter("prov_id", prov_id)
                    .addParameter("prov_type", prov_type)
                    .addParameter("prov_level", prov_level);
        }

        @Override
        public IWebService<OutpatientProvidersResponse> getPatientProviders(PatientContext patientContext, String link_to_admitting_hospital, ProviderCareTeamStatus care_team_status) {
            // Patient-scoped; the ProviderCareTeamStatus value is handed straight to addParameter,
            // and the request type decides how it is written out.
            return WebServiceRequestFactory.createService(patientContext, VERSION, "CareTeam/GetPatientProviders", OutpatientProvidersResponse.class)
                    .addParameter("link_to_admitting_hospital", link_to_admitting_hospital)
                    .addParameter("care_team_status", care_team_status);
        }

        @Override
        public IWebService<SuccessResponse> updateCareTeamStatus(PatientContext patientContext, String prov_id, ProviderCareTeamStatus care_team_status) {
            // Returns a request typed to SuccessResponse rather than provider data. It carries the
            // provider id and the status enum to the update path.
            return WebServiceRequestFactory.createService(patientContext, VERSION, "CareTeam/UpdateCareTeamStatus", SuccessResponse.class)
                    .addParameter("prov_id", prov_id)
                    .addParameter("care_team_status", care_team_status);
        }

        @Override
        public IWebService<ListableProvidersResponse> getListableProviders(EncounterContext encounterContext, String pat_enc_id, String department_internal_id, boolean take_relevant_subset) {
            return WebServiceRequestFactory.createService(encounterContext, VERSION, "CareTeam/GetListableProviders", ListableProvidersResponse.class)
                    .addParameter("pat_enc_id", pat_enc_id)
                    .addParameter("department_internal_id", department_internal_id)
                    .addParameter("take_relevant_subset", take_relevant_subset);
        }

        @Override
        public IWebService<ProviderBioDetailsResponse> getProviderBioDetailsForEncounter(EncounterContext encounterContext, String prov_id, String prov_type, String prov_level) {
            // Takes the same parameters as getProviderBioDetails, but uses an EncounterContext and
            // the ForEncounter path; both are typed to ProviderBioDetailsResponse.
            return WebServiceRequestFactory.createService(encounterContext, VERSION, "CareTeam/GetProviderBioDetailsForEncounter", ProviderBioDetailsResponse.class)
                    .addParameter("prov_id", prov_id)
                    .addParameter("prov_type", prov_type)
                    .addParameter("prov_level", prov_level);
        }

        @Override
        public IWebService<OutpatientProvidersResponse> getOutpatientProviders(PatientContext patientContext, String[] prov_limit_list, String[] spec_limit_list, boolean care_team_status, boolean get_schedulable_items) {
            // Each string array is added as a single parameter. Unlike in getPatientProviders,
            // care_team_status here is a boolean rather than the enum.
            return WebServiceRequestFactory.createService(patientContext, VERSION, "CareTeam/GetOutpatientProviders", OutpatientProvidersResponse.class)
                    .addParameter("prov_limit_list", prov_limit_list)
                    .addParameter("spec_limit_list", spec_limit_list)
                    .addParameter("care_team_status", care_team_status)
                    .addParameter("get_schedulable_items", get_schedulable_items);
        }
    }
}
