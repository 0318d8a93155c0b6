/*
 * Declares the remote calls that fetch test result lists, each returning an IWebService typed to
 * TestResultListResponse. Parameters marked @Context carry the patient or encounter session. The
 * full and encounter loads also take an array of incremental loading trackers and boolean feature
 * flags, and the encounter load adds start and end date strings. The latest-results call takes
 * only the patient context.
 */
package com.brivitra.patientengagement.testresults;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.testresults.models.IncrementalLoadingTracker;
import com.brivitra.patientengagement.testresults.models.TestResultListResponse;

public interface TestResultsWebService {
	@WebRequest
	IWebService<TestResultListResponse> loadTestResults(@Context PatientContext patientContext,
														IncrementalLoadingTracker[] incrementalLoadingTracker,
														boolean isUsingLaunchDarkly,
														boolean isWhbHistoryExportEnabled);

	@WebRequest
	IWebService<TestResultListResponse> loadLatestTestResults(@Context PatientContext patientContext);

	@WebRequest
	IWebService<TestResultListResponse> loadEncounterTestResults(@Context EncounterContext context,
																IncrementalLoadingTracker[] incrementalLoadingTracker,
																boolean isUsingLaunchDarkly,
																String startDate,
																String endDate,
																boolean isWhbHistoryExportEnabled);

}
