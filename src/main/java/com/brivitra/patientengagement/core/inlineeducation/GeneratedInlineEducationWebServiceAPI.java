/*
 * Builds requests for the inline education web address through one shared instance. The patient
 * and encounter variants create the same InlineEducation/GetInlineEducationUrl service and differ
 * only in the context they pass. The caller runs the service to get a WebUrl.
 */
package com.brivitra.patientengagement.core.inlineeducation;

import com.brivitra.patientengagement.core.model.WebUrl;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;

public class GeneratedInlineEducationWebServiceAPI {
    private static final String VERSION = "2019";
    private static final GeneratedInlineEducationWebServiceAPI instance = new GeneratedInlineEducationWebServiceAPI();

    public static GeneratedInlineEducationWebServiceAPI getInstance() {
        return instance;
    }

    public IWebService<WebUrl> getPatientInlineEducationUrl(PatientContext patientContext) {
        return createInlineEducationUrlService(patientContext);
    }

    public IWebService<WebUrl> getEncounterInlineEducationUrl(EncounterContext encounterContext) {
        return createInlineEducationUrlService(encounterContext);
    }

    /**
     * Takes any OrganizationContext, which PatientContext and EncounterContext must both be for
     * the calls above to compile. No parameters are added, so the context alone shapes the
     * request.
     */
    private IWebService<WebUrl> createInlineEducationUrlService(OrganizationContext context) {
        return WebServiceRequestFactory.createService(context, VERSION, "InlineEducation/GetInlineEducationUrl", WebUrl.class);
    }
}
