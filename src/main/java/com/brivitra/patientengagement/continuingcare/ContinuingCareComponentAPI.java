/*
 * Decides whether the continuing-care feature may open and builds its screen. Both access checks
 * take the patient and organization from their context and apply one shared rule. The fragment
 * factory pairs a web view fragment with a ContinuingCareWebViewFragmentManager created for the
 * same encounter, and that manager carries the encounter into the fragment's lifecycle hooks.
 */
package com.brivitra.patientengagement.continuingcare;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IContinuingCareComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Implements {@link IContinuingCareComponentAPI} and offers access to the Continuing Care component.
 */

public class ContinuingCareComponentAPI implements IContinuingCareComponentAPI {

    @Override
    public ComponentAccessResult checkEncounterAccess(EncounterContext encounterContext) {
        // Only the patient and organization are null-checked; a null encounterContext itself
        // throws before checkAccess runs.
        return checkAccess(encounterContext.getPatient(), encounterContext.getOrganization());
    }

    @Override
    public ComponentAccessResult checkPatientAccess(PatientContext patientContext) {
        return checkAccess(patientContext.getPatient(), patientContext.getOrganization());
    }

    /**
     * The checks run in a fixed order. Missing identity wins over the security point: an encounter
     * whose patient holds "DenyContinuingCare" but whose organization is null returns
     * NOT_AUTHENTICATED, not MISSING_SECURITY.
     */
    private ComponentAccessResult checkAccess(IPEPatient patient, IPEOrganization organization) {
        if (patient == null || organization == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        if (patient.hasSecurityPoint("DenyContinuingCare")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Fragment createContinuingCareFragment(EncounterContext encounterContext, Context context,
                                                 String title) {
        // The manager keeps the encounter in its extras so that its start and refresh hooks can
        // read it back later.
        ContinuingCareWebViewFragmentManager manager = ContinuingCareWebViewFragmentManager
                .newInstance(encounterContext);
        // The same encounter context fills the first three MyChartWebArgs slots, and the manager
        // is attached as the fragment's lifecycle handler.
        return MyChartWebViewFragment.newWebInstance(new MyChartWebArgs
                (encounterContext, encounterContext, encounterContext, "continuingcare", null),
                manager, title,
                MyChartWebViewFragment.ButtonStyle.FINISH_LATER);
    }
}
