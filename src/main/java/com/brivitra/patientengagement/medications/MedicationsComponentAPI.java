/*
 * Implements the medications component entry points: one builds the encounter medications screen,
 * and two run ordered access checks that return a ComponentAccessResult. In each check the first
 * failing condition decides the result, so the order of the checks sets which reason a caller
 * sees.
 */
package com.brivitra.patientengagement.medications;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMedicationsComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.medications.fragments.EncounterSpecificMedicationsParentFragment;

/**
 * Implementation of {@link IMedicationsComponentAPI}
 */

public class MedicationsComponentAPI implements IMedicationsComponentAPI {


    /**
     * Returns null instead of a fragment when the context or its patient is missing; otherwise the
     * parent fragment receives the context and subtitle.
     */
    @Override
    public Fragment createEncounterMedicationsFragment(EncounterContext encounterContext,
                                                       String activitySubtitle) {
        if(encounterContext == null || encounterContext.getPatient() == null) {
            return null;
        }

        return EncounterSpecificMedicationsParentFragment.newInstance(encounterContext, activitySubtitle);
    }

    @Override
    public ComponentAccessResult checkMedicationsAccess(PatientContext patientContext) {
        // A missing context, patient or organization all count as not authenticated.
        if(patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // General medications need the MedsReview security point to be present.
        if (!patientContext.getPatient().hasSecurityPoint("MedsReview")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public ComponentAccessResult checkEncounterMedicationsAccess(EncounterContext encounterContext) {
        if(encounterContext == null || encounterContext.getPatient() == null || encounterContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // For the encounter screen the check is inverted: holding this point denies access.
        if (encounterContext.getPatient().hasSecurityPoint("DENYMyChartNowMedications")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        // Checked last, so a patient without rights sees MISSING_SECURITY even on a server lacking
        // the feature.
        if (!encounterContext.getOrganization().isFeatureAvailable(SupportedFeature.ENCOUNTERSPECIFIC_MEDICATIONS)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }
}
