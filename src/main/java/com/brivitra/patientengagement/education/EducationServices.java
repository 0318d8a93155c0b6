/*
 * Entry point for education requests. Each public method forwards to a private EducationWebService
 * implementation, which asks WebServiceRequestFactory for a service with a path under Education/
 * and version 2019, adds named parameters, and returns the IWebService. Patient-scoped calls take
 * a PatientContext, so the URL carries the patient index when one is available. Encounter-scoped
 * calls take an EncounterContext, whose encounter URL is tried first. One shared instance is
 * created lazily.
 */
package com.brivitra.patientengagement.education;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;
import com.brivitra.patientengagement.education.models.BookResponse;
import com.brivitra.patientengagement.education.models.EducationDetail;
import com.brivitra.patientengagement.education.models.EducationFeedback;

import java.util.List;

/**
 * Sends the education requests of {@link EducationWebService} to the server.
 */
public class EducationServices {
    /**
     * The factory appends this to the base URL as _2019.
     */
    private static final String VERSION = "2019";

    /**
     * Created on the first getWebService call and reused after that.
     */
    private static EducationServices instance;

    private final EducationWebService webService = new DefaultEducationWebService();

    public static EducationServices getWebService() {
        if (instance == null) {
            instance = new EducationServices();
        }
        return instance;
    }

    public IWebService<EducationDetail> getEducationDetailForPatient(String educationTitleId, PatientContext patientContext) {
        return webService.getEducationDetail(educationTitleId, patientContext);
    }

    public IWebService<EducationDetail> getEducationDetailForEncounter(EncounterContext encounterContext, String educationTitleId, String ltkId) {
        return webService.getEncounterEducationDetail(encounterContext, educationTitleId, ltkId);
    }

    public IWebService<BookResponse> getBookForPatient(String category, PatientContext patientContext) {
        return webService.getPatientEducation(category, patientContext);
    }

    public IWebService<BookResponse> getBookForEncounter(String category, EncounterContext encounterContext, String ltkID, String ltkInstant) {
        return webService.getEncounterEducation(category, encounterContext, ltkID, ltkInstant);
    }

    /**
     * Typed with Void because this request has no response model class.
     */
    public IWebService<Void> submitEducationFeedback(List<EducationFeedback> feedback, EncounterContext encounterContext, String deviceToken, String appBuildVersion) {
        return webService.submitEducationFeedback(feedback, encounterContext, deviceToken, appBuildVersion);
    }

    /**
     * Each method maps its arguments one-to-one onto named parameters. Keys are sent exactly as
     * written, which is why ltkId appears in one request and ltkID in another.
     */
    private static class DefaultEducationWebService implements EducationWebService {

        @Override
        public IWebService<EducationDetail> getEducationDetail(String educationTitleId, PatientContext patientContext) {
            // With a PatientContext the URL is
            // base_2019/<patientIndex>/Education/GetEducationDetail when the patient implements
            // IPEPatientIndex, and base_2019/Education/GetEducationDetail otherwise.
            return WebServiceRequestFactory.createService(patientContext, VERSION, "Education/GetEducationDetail", EducationDetail.class)
                    .addParameter("educationTitleId", educationTitleId);
        }

        @Override
        public IWebService<EducationDetail> getEncounterEducationDetail(EncounterContext encounterContext, String educationTitleId, String ltkId) {
            // The encounter's Interconnect URL is tried first, and if the context is also a
            // PatientContext, the patient index segment is added as well.
            return WebServiceRequestFactory.createService(encounterContext, VERSION, "Education/GetEncounterEducationDetail", EducationDetail.class)
                    .addParameter("educationTitleId", educationTitleId)
                    .addParameter("ltkId", ltkId);
        }

        @Override
        public IWebService<BookResponse> getPatientEducation(String category, PatientContext patientContext) {
            return WebServiceRequestFactory.createService(patientContext, VERSION, "Education/GetPatientEducation", BookResponse.class)
                    .addParameter("category", category);
        }

        @Override
        public IWebService<BookResponse> getEncounterEducation(String category, EncounterContext encounterContext, String ltkID, String ltkInstant) {
            return WebServiceRequestFactory.createService(encounterContext, VERSION, "Education/GetEncounterEducation", BookResponse.class)
                    .addParameter("category", category)
                    .addParameter("ltkID", ltkID)
                    .addParameter("ltkInstant", ltkInstant);
        }

        @Override
        public IWebService<Void> submitEducationFeedback(List<EducationFeedback> feedback, EncounterContext encounterContext, String deviceToken, String appBuildVersion) {
            // The whole feedback list goes in as one parameter, so it is serialized into the JSON
            // body under the key feedback.
            return WebServiceRequestFactory.createService(encounterContext, VERSION, "Education/SubmitEducationFeedback", Void.class)
                    .addParameter("feedback", feedback)
                    .addParameter("deviceToken", deviceToken)
                    .addParameter("appBuildVersion", appBuildVersion);
        }
    }
}
