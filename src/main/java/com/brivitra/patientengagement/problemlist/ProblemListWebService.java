/*
 * Builds the request that fetches the problems tied to one encounter. It is reached through a
 * lazily created single instance, and each call returns a new request that has not been sent.
 */
package com.brivitra.patientengagement.problemlist;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;
import com.brivitra.patientengagement.problemlist.models.EncounterSpecificProblemArray;

/**
 * Builds the problem list component's web requests.
 */
public class ProblemListWebService {

    /**
     * Created on the first call to getInstance and reused after that.
     */
    private static ProblemListWebService _instance;

    private ProblemListWebService() {
    }

    public static ProblemListWebService getInstance() {
        if (_instance == null) {
            _instance = new ProblemListWebService();
        }
        return _instance;
    }

    /**
     * Targets version "2019" of the ProblemList/GetEncounterProblems endpoint, parses the reply as
     * EncounterSpecificProblemArray and adds no parameters beyond what the encounter context
     * supplies.
     */
    public IWebService<EncounterSpecificProblemArray> getEncounterSpecificProblems(EncounterContext encounterContext) {
        return WebServiceRequestFactory.createService(encounterContext, "2019", "ProblemList/GetEncounterProblems", EncounterSpecificProblemArray.class);
    }
}
