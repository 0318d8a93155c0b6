/*
 * Routes a web-session context update to WebSessionManager. It queues a context change (passing
 * the Android Context) when the encounter is served by a different Interconnect than the patient,
 * and otherwise updates the contexts in place. openSession hands the encounter on.
 * openPatientSession runs the same check but passes null for the encounter, so that session
 * carries only the user and the patient.
 */
package com.brivitra.patientengagement.mychartnow.utilities;

import android.content.Context;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

public class WebSessionRouter
{

    public static void openSession(Context context, UserContext userContext, PatientContext patientContext, EncounterContext encounterContext)
    {
        // A mismatch needs the queued path, which also takes the Context. A matching or absent
        // encounter URL lets the current session update its contexts directly.
        if(hasInterconnectMismatch(patientContext, encounterContext))
        {
            WebSessionManager.queueContextChange(context, userContext, patientContext, encounterContext);
        }
        else
        {
            WebSessionManager.updateContexts(userContext, patientContext, encounterContext);
        }
    }

    // True when the encounter is served by a different Interconnect than the patient
    public static boolean hasInterconnectMismatch(PatientContext patientContext,
                                                  EncounterContext encounterContext)
    {
        // Both contexts must be non-null, though the patient or encounter inside them may be null.
        // In that case the matching URL stays empty rather than null, so the comparison below
        // never dereferences null.
        String patientInterconnectURL = "";
        String encounterInterconnectURL = "";
        IPEPatient patient = patientContext.getPatient();
        if(patient != null)
        {
            patientInterconnectURL = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
        }
        if(encounterContext.getEncounter() != null)
        {
            encounterInterconnectURL = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
        }

        // With no encounter URL the result is always false. An encounter URL that differs only in
        // letter case from the patient's also gives false. A missing patient with an encounter URL
        // present gives true.
        return !TextUtils.isEmpty(encounterInterconnectURL) && !encounterInterconnectURL.equalsIgnoreCase(patientInterconnectURL);
    }

    public static void openPatientSession(Context context, UserContext userContext, PatientContext patientContext, EncounterContext encounterContext)
    {
        // The mismatch still depends on the encounter, even though only null reaches
        // WebSessionManager.
        if(hasInterconnectMismatch(patientContext, encounterContext))
        {
            WebSessionManager.queueContextChange(context, userContext, patientContext, null);
        }
        else
        {
            WebSessionManager.updateContexts(userContext, patientContext, null);
        }
    }
}
