/*
 * Decides whether the Happening Soon timeline may be shown for an encounter and, if so, builds its
 * fragment. checkHappeningSoonAccess runs its checks in a fixed order and returns the first one
 * that fails. createHappeningSoonFragment reuses that check and pairs a TimelineWidgetFragment
 * with an InpatientTimelineDelegate for the same encounter context.
 */
package com.brivitra.patientengagement.happeningsoon;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHappeningSoonComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.happeningsoon.fragments.TimelineWidgetFragment;
import com.brivitra.patientengagement.happeningsoon.inpatient.InpatientTimelineDelegate;

public class HappeningSoonComponent implements IHappeningSoonComponentAPI {

    @Override
    public ComponentAccessResult checkHappeningSoonAccess(EncounterContext encounterContext) {
        if(encounterContext == null) return ComponentAccessResult.UNKNOWN_ERROR;
        IPEPatient patient = encounterContext.getPatient();
        IPEOrganization organization = encounterContext.getOrganization();

        if(patient == null) return ComponentAccessResult.NOT_AUTHENTICATED;
        if(organization == null) return ComponentAccessResult.NOT_AUTHENTICATED;
        // A patient holding this security point gets MISSING_SECURITY even on an organization that
        // supports the feature, because this check runs before the feature check.
        if (patient.hasSecurityPoint("DENYBEDSIDESCHEDULE")) return ComponentAccessResult.MISSING_SECURITY;
        if (!organization.isFeatureAvailable(SupportedFeature.HAPPENING_SOON)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Fragment createHappeningSoonFragment(EncounterContext encounterContext) {
        // Returns null on any result other than ACCESS_ALLOWED, so callers must handle a missing
        // fragment.
        if(checkHappeningSoonAccess(encounterContext) != ComponentAccessResult.ACCESS_ALLOWED) return null;
        
        return TimelineWidgetFragment.newInstance(encounterContext, new InpatientTimelineDelegate(encounterContext));
    }
}
