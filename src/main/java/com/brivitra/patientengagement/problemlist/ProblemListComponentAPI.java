package com.brivitra.patientengagement.problemlist;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IProblemListComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.problemlist.fragments.ProblemListParentFragment;

/**
 * Access checks return the first unmet condition, checking authentication before security.
 */
public class ProblemListComponentAPI implements IProblemListComponentAPI {

    /**
     * Gets the current access status to the ProblemList feature
     * Granted if the patient has the "HealthIssues" security point
     * @return gets the current status of access to Problem List
     */
    @Override
    public ComponentAccessResult getProblemListAccess(PatientContext patientContext) {
        // A null context, patient or organization counts as not signed in.
        if(patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null)
            return ComponentAccessResult.NOT_AUTHENTICATED;

        // Unlike the encounter check, this needs the security point to be present and does not ask
        // about a server feature.
        if(!patientContext.getPatient().hasSecurityPoint("HealthIssues"))
            return ComponentAccessResult.MISSING_SECURITY;
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Gets a problem list fragment for the given encounter context and activity title
     * @param encounterContext the EncounterContext to use to load the problem list
     * @param activityTitle the title of the activity that might be showing the fragment
     * @return the problem list fragment for the given parameters
     */
    @Override
    public Fragment getEncounterProblemListFragment(EncounterContext encounterContext, String activityTitle) {
        // Returns null instead of a fragment when there is no patient to load problems for.
        if(encounterContext == null || encounterContext.getPatient() == null)
            return null;
        return ProblemListParentFragment.newInstance(encounterContext, activityTitle);
    }

    /**
     * Gets the current access status to the Encounter-specific ProblemList feature
     * Granted if the following conditions are met:
     * 1. Patient does not have security point DENYMyChartNowProblemList
     * 2. Organization has Problem list feature
     * @param encounterContext Encounter context that might be used for loading encounter-specific problem list
     * @return gets the current status of access to Encounter-specific Problem List
     */
    @Override
    public ComponentAccessResult getEncounterProblemListAccess(EncounterContext encounterContext) {
        // The security point here denies access, so having it yields MISSING_SECURITY; it is
        // checked before the server feature.
        if(encounterContext == null || encounterContext.getPatient() == null || encounterContext.getOrganization() == null)
            return ComponentAccessResult.NOT_AUTHENTICATED;
        else if(encounterContext.getPatient().hasSecurityPoint("DENYMyChartNowProblemList"))
            return ComponentAccessResult.MISSING_SECURITY;
        else if(!encounterContext.getOrganization().isFeatureAvailable(SupportedFeature.PROBLEM_LIST))
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        return ComponentAccessResult.ACCESS_ALLOWED;
    }
}
