/*
 * Builds test-result list requests through one lazily created instance. Each request is made by
 * WebServiceRequestFactory for version "2019" of a TestResults endpoint, and its arguments are
 * attached as named parameters. The get* methods hand their arguments straight to the matching
 * load* methods, so both kinds of call produce identical requests. Every call returns a new
 * request, and the caller is the one who sends it.
 */
package com.brivitra.patientengagement.testresults;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;
import com.brivitra.patientengagement.testresults.models.IncrementalLoadingTracker;
import com.brivitra.patientengagement.testresults.models.TestResultListResponse;

/**
 * Builds the web requests of {@link TestResultsWebService}, plus the forms the results list calls
 * them by.
 */
public class TestResultsServiceFactory implements TestResultsWebService {

    /**
     * Created on the first call to getInstance and shared by all callers after that.
     */
    private static TestResultsServiceFactory _instance;

    private TestResultsServiceFactory() {
    }

    public static TestResultsServiceFactory getInstance() {
        if (_instance == null) {
            _instance = new TestResultsServiceFactory();
        }
        return _instance;
    }

    /**
     * The incremental-loading trackers and both flags are sent as the named parameters
     * "incrementalLoadingTracker", "isUsingLaunchDarkly" and "isWhbHistoryExportEnabled", and each
     * key must match what the endpoint reads.
     */
    @Override
    public IWebService<TestResultListResponse> loadTestResults(PatientContext patientContext, IncrementalLoadingTracker[] incrementalLoadingTracker,
                                                               boolean isUsingLaunchDarkly, boolean isWhbHistoryExportEnabled) {
        // The patient context is passed to the factory along with the version, path and response
        // type, and the factory builds the base request from them.
        WebService<TestResultListResponse> service = WebServiceRequestFactory.createService(patientContext, "2019", "TestResults/GetTestResultList", TestResultListResponse.class);
        service.addParameter("incrementalLoadingTracker", incrementalLoadingTracker);
        service.addParameter("isUsingLaunchDarkly", isUsingLaunchDarkly);
        service.addParameter("isWhbHistoryExportEnabled", isWhbHistoryExportEnabled);
        return service;
    }

    /**
     * Unlike the list requests, this one adds no parameters of its own, so only the patient
     * context shapes what it returns.
     */
    @Override
    public IWebService<TestResultListResponse> loadLatestTestResults(PatientContext patientContext) {
        return WebServiceRequestFactory.createService(patientContext, "2019", "TestResults/GetLatestTestResults", TestResultListResponse.class);
    }

    /**
     * Sends the same parameters as loadTestResults, plus "startDate" and "endDate" exactly as the
     * caller gives them, and targets the encounter endpoint.
     */
    @Override
    public IWebService<TestResultListResponse> loadEncounterTestResults(EncounterContext context, IncrementalLoadingTracker[] incrementalLoadingTracker,
                                                                        boolean isUsingLaunchDarkly, String startDate, String endDate,
                                                                        boolean isWhbHistoryExportEnabled) {
        // This request is built from an EncounterContext rather than a PatientContext, so it
        // carries that encounter's identity.
        WebService<TestResultListResponse> service = WebServiceRequestFactory.createService(context, "2019", "TestResults/GetEncounterTestResultList", TestResultListResponse.class);
        service.addParameter("incrementalLoadingTracker", incrementalLoadingTracker);
        service.addParameter("isUsingLaunchDarkly", isUsingLaunchDarkly);
        service.addParameter("startDate", startDate);
        service.addParameter("endDate", endDate);
        service.addParameter("isWhbHistoryExportEnabled", isWhbHistoryExportEnabled);
        return service;
    }

    /**
     * Returns exactly what loadTestResults returns for the same arguments.
     */
    public IWebService<TestResultListResponse> getTestResults(PatientContext patientContext, IncrementalLoadingTracker[] incrementalLoadingTracker,
                                                              boolean isUsingLaunchDarkly, boolean isWhbHistoryExportEnabled) {
        return loadTestResults(patientContext, incrementalLoadingTracker, isUsingLaunchDarkly, isWhbHistoryExportEnabled);
    }

    /**
     * The encounter's CSN and UCI take the places of the start and end dates.
     */
    public IWebService<TestResultListResponse> getEncounterTestResults(EncounterContext context, IncrementalLoadingTracker[] incrementalLoadingTracker,
                                                                       boolean isUsingLaunchDarkly, String csn, String uci,
                                                                       boolean isWhbHistoryExportEnabled) {
        // For example, a csn of "123" is sent under the "startDate" key, and a uci of "abc" is
        // sent under the "endDate" key.
        return loadEncounterTestResults(context, incrementalLoadingTracker, isUsingLaunchDarkly, csn, uci, isWhbHistoryExportEnabled);
    }

    /**
     * The caller appends the server's next-page link to this request's URL.
     */
    public IWebService<TestResultListResponse> getTestResultsByLink(PatientContext patientContext) {
        // The path ends with a slash, so the link the caller appends becomes the last part of the
        // path. No parameters are added here.
        return WebServiceRequestFactory.createService(patientContext, "2019", "TestResults/GetTestResultListByLink/", TestResultListResponse.class);
    }
}
