/*
 * Exposes an encounter's identifiers, location and per-type service URLs, and looks up alerts for
 * a given patient.
 */
package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.List;

/**
 * A hospital or clinic encounter of a patient.
 */
public interface IPEEncounter {

    String getIdentifier();

    String getIdentifierType();

    String getSecondaryIdentifier();

    String getUci();

    String getLocation();

    String getWebServiceUrl(UrlType urlType);

    /**
     * Needs the patient as an argument, unlike IPEPatient.getAlerts().
     */
    List<? extends IPEAlert> getAlerts(IPEPatient patient);
}
