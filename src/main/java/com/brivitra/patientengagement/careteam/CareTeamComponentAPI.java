package com.brivitra.patientengagement.careteam;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.careteam.fragments.EncounterProviderWidgetFragment;
import com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment;
import com.brivitra.patientengagement.careteam.fragments.ProviderListFragment;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;

/**
 * The component API for the Care Team library.
 */

public class CareTeamComponentAPI implements ICareTeamComponentAPI {

    /**
     * Creates a care team fragment
     * @param encounterContext Encounter context
     * @param activityTitle Activity title
     * @return Care team fragment
     */
    @Nullable
    @Override
    public Fragment createCareTeamFragment(@Nullable EncounterContext encounterContext, @Nullable String activityTitle) {
        // The null check repeats the access check's own condition so that newInstance is never
        // passed a null context.
        if (checkEncounterCareTeamAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED && encounterContext != null) {
            return EncounterProviderWidgetFragment.newInstance(encounterContext, activityTitle);
        }
        return null;
    }

    /**
     * Checks care team access
     * @param patientContext Patient Context
     */
    @Override
    public ComponentAccessResult checkCareTeamAccess(@Nullable PatientContext patientContext) {
        // Any missing patient or organization counts as not signed in, and is checked before
        // security or features are read.
        if (patientContext == null ||
                patientContext.getPatient() == null ||
                patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // Security is checked before server features, so a user without the ProviderWidgetList
        // point gets MISSING_SECURITY even on an older server.
        if (!patientContext.getPatient().hasSecurityPoint("ProviderWidgetList")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.CLINICAL_INFO)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Checks care team access for an encounter context
     * @param encounterContext Encounter context
     */
    @Override
    public ComponentAccessResult checkEncounterCareTeamAccess(@Nullable EncounterContext encounterContext) {
        if (encounterContext == null ||
                encounterContext.getPatient() == null ||
                encounterContext.getOrganization() == null ||
                encounterContext.getEncounter() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // Encounter access is deny-based: having DENYBedsideCareTeam blocks access, unlike the
        // allow point ProviderWidgetList used for the patient care team.
        if (encounterContext.getPatient().hasSecurityPoint("DENYBedsideCareTeam")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        // The encounter care team needs TREATMENT_TEAM on the server, while the patient care team
        // needs CLINICAL_INFO.
        if (!encounterContext.getOrganization().isFeatureAvailable(SupportedFeature.TREATMENT_TEAM)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates a care team bio fragment for an encounter context
     * @param encounterContext Encounter context
     * @param providerId Provider ID
     * @param linkText Link Text
     * @return Fragment or null
     */
    @Override
    public Fragment createEncounterCareTeamFragment(@Nullable EncounterContext encounterContext, @Nullable String providerId, @Nullable String linkText) {
        if (checkEncounterCareTeamAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED && encounterContext != null) {
            // Access to a provider bio follows encounter care team access; the last argument false
            // means the provider is not marked as featured.
            return ProviderBioFragment.newInstanceForId(encounterContext, providerId, linkText, false);
        }
        return null;
    }

    /**
     * Creates patient care team fragment
     * @param patientContext Patient context
     * @param activityTitle Activity title
     * @return Fragment or null
     */
    @Override
    public Fragment createPatientCareTeamFragment(@Nullable PatientContext patientContext, @Nullable String activityTitle) {
        if (patientContext != null && checkCareTeamAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            return ProviderListFragment.newInstance(patientContext, false, activityTitle);
        }
        return null;
    }
}
