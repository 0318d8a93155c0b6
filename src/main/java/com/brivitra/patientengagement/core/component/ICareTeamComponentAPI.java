package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Defines public methods for the Care Team component.
 */

public interface ICareTeamComponentAPI extends IComponentAPI {
    /**
     * Gets a {@link ComponentAccessResult} indicating whether the current session has access to
     * the Care Team component.
     * @return A {@link ComponentAccessResult} enum member specifying whether access is allowed or
     * the reason why access could not be given.
     */
    ComponentAccessResult checkCareTeamAccess(PatientContext patientContext);

    /**
     * This one takes only an encounter and a title.
     */
    Fragment createCareTeamFragment(EncounterContext encounterContext, String title);
    /**
     * This builds the patient-level care team, with no encounter scope.
     */
    Fragment createPatientCareTeamFragment(PatientContext patientContext, String title);
    /**
     * This is the encounter care team. The token is passed through as given.
     */
    Fragment createEncounterCareTeamFragment(EncounterContext encounterContext, String title, String token);

    /**
     * Gets a {@link ComponentAccessResult} indicating whether the current session has access to
     * encounter based care team.
     * @return A {@link ComponentAccessResult} enum member specifying whether access is allowed or
     * the reason why access could not be given.
     */
    ComponentAccessResult checkEncounterCareTeamAccess(EncounterContext encounterContext);
}
