package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Problem list entry points for patient-level and encounter-level access.
 */
public interface IProblemListComponentAPI extends IComponentAPI
{

    /**
     * Determines whether the problem list can be accessed for the given patient
     * @param patientContext A PatientContext that represents the patient to check access for
     * @return The access result
     */
    ComponentAccessResult getProblemListAccess(PatientContext patientContext);

    /**
     * Retrieve a Fragment using a Encounter Context to use
     * @param encounterContext The EncounterContext for the loaded encounter
     * @param encounterIdentifier The header String
     * @return A Fragment that will render the given content.
     */
    Fragment getEncounterProblemListFragment(EncounterContext encounterContext, String encounterIdentifier);

    /**
     * Access check for the encounter variant, to be used before getEncounterProblemListFragment.
     */
    ComponentAccessResult getEncounterProblemListAccess(EncounterContext encounterContext);
}
