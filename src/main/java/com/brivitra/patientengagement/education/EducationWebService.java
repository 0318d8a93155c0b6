/*
 * Declares the education web requests as an interface whose methods each carry @WebRequest and
 * return an IWebService typed by the expected response model. One parameter per method is marked
 * @Context to supply the patient or encounter session.
 */
package com.brivitra.patientengagement.education;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.education.models.BookResponse;
import com.brivitra.patientengagement.education.models.EducationDetail;
import com.brivitra.patientengagement.education.models.EducationFeedback;

import java.util.List;

/**
 * WebService subscriptions for the Education web interactions
 */
public interface EducationWebService {
    @WebRequest
    IWebService<EducationDetail> getEducationDetail(String educationTitleId, @Context PatientContext patientContext);
    /**
     * Unlike getEducationDetail, the context comes first here, and an extra ltkId follows the
     * title.
     */
    @WebRequest
    IWebService<EducationDetail> getEncounterEducationDetail(@Context EncounterContext encounterContext, String educationTitleId, String ltkId);
    @WebRequest
    IWebService<BookResponse> getPatientEducation(String category, @Context PatientContext patientContext);
    @WebRequest
    IWebService<BookResponse> getEncounterEducation(String category, @Context EncounterContext encounterContext, String ltkID, String ltkInstant);
    /**
     * Typed with Void because this request yields no response model; it takes a list of feedback
     * items plus device and build details.
     */
    @WebRequest
    IWebService<Void> submitEducationFeedback(List<EducationFeedback> feedback, @Context EncounterContext encounterContext, String deviceToken, String appBuildVersion);
}
