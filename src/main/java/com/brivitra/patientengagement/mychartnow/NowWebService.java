package com.brivitra.patientengagement.mychartnow;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.mychartnow.models.ActivitiesResponse;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

public interface NowWebService {
    /**
     * Loads the NOW data for a patient.
     *
     * @param patientContext The patient to load data for.
     *
     * @return The data for NOW.
     */
    @WebRequest
    IWebService<NowInfo> loadNowInfo(@Context PatientContext patientContext, boolean isEmbedded);

    /**
     * Loads a list of activity items for an encounter.
     *
     * @param encounterContext The encounter context of the request.
     *
     * @return A collection of activity items.
     */
    @WebRequest
    IWebService<ActivitiesResponse> loadActivityList(String id, @Context EncounterContext encounterContext, String csn, String feedActivity);
}
