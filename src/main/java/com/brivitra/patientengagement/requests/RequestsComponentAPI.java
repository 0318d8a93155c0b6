/*
 * Provides the access check and the web view fragment for requests made during an encounter.
 * Access needs an authenticated organization and patient and the absence of the
 * DENYBEDSIDEREQUESTS security point; unlike the questionnaire checks, no server feature is
 * tested. The fragment opens the requests page with the encounter's CSN and UCI and a manager
 * built by RequestsWebViewFragmentManager.create.
 */
package com.brivitra.patientengagement.requests;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IRequestsComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;

import java.util.ArrayList;

public class RequestsComponentAPI implements IRequestsComponentAPI {

    @Override
    public ComponentAccessResult getEncounterRequestsAccess(EncounterContext encounterContext) {
        IPEOrganization organization = encounterContext.getOrganization();
        IPEPatient patient = encounterContext.getPatient();

        if (organization == null || patient == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // This is a deny point: having it blocks access, so a patient with no security points at
        // all is allowed.
        if (patient.hasSecurityPoint("DENYBEDSIDEREQUESTS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Fragment getEncounterRequestsFragment(EncounterContext encounterContext, Context context, String title) {
        IPEEncounter encounter = encounterContext.getEncounter();
        if (encounter == null) {
            // No encounter means no identifiers to send, so callers receive null instead of a
            // fragment.
            return null;
        }
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("nowencountercsn", encounter.getIdentifier()));
        parameters.add(new Parameter("nowencounteruci", encounter.getUci()));
        MyChartWebArgs myChartWebArgs = new MyChartWebArgs(encounterContext, encounterContext, encounterContext,
                "requests", parameters);
        // create stores the encounter context in the manager's extras, where it is read on start
        // to load the tutorial.
        RequestsWebViewFragmentManager fragmentManager = RequestsWebViewFragmentManager.create(encounterContext);
        return MyChartWebViewFragment.newWebInstance(myChartWebArgs, fragmentManager, title,
                MyChartWebViewFragment.ButtonStyle.FINISH_LATER);
    }
}
