/*
 * Single shared builder for the medications component's requests. getWebService makes it on first
 * use, and getEncounterMedications returns an unsent request for one encounter whose reply parses
 * into EncounterMedications.
 */
package com.brivitra.patientengagement.medications;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;
import com.brivitra.patientengagement.medications.models.service.EncounterMedications;

/**
 * Builds the medications component's web requests.
 */
public class MedicationsWebServiceBuilder {

    private static MedicationsWebServiceBuilder _instance;

    /**
     * The constructor is private, so getWebService is the only way to get an instance.
     */
    private MedicationsWebServiceBuilder() {
    }

    public static MedicationsWebServiceBuilder getWebService() {
        if (_instance == null) {
            _instance = new MedicationsWebServiceBuilder();
        }
        return _instance;
    }

    public IWebService<EncounterMedications> getEncounterMedications(EncounterContext encounterContext) {
        // No parameters are added. Beyond its version and path, the request carries only the
        // encounter context given to createService.
        return WebServiceRequestFactory.createService(encounterContext, "2019", "Medications/GetEncounterMedications", EncounterMedications.class);
    }
}
