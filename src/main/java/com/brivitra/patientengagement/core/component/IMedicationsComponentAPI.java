package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Defines public methods for the MEDICATIONS component.
 */
public interface IMedicationsComponentAPI extends IComponentAPI {
    /**
     * Gets a {@link ComponentAccessResult} indicating whether the current {@link PatientContext}
     * has access to Medications.
     *
     * @param patientContext The PatientContext to check.
     * @return A {@link ComponentAccessResult} enum member specifying whether access is allowed or
     * the reason why access could not be given.
     */
    ComponentAccessResult checkMedicationsAccess(PatientContext patientContext);

    /**
     * Gets a {@link ComponentAccessResult} indicating whether the current {@link EncounterContext}
     * has access to the encounter Medications.
     *
     * @param encounterContext The encounterContext to check.
     * @return A {@link ComponentAccessResult} enum member specifying whether access is allowed or
     * the reason why access could not be given.
     */
    ComponentAccessResult checkEncounterMedicationsAccess(EncounterContext encounterContext);

    /**
     * Returns the Medications fragment for an Encounter.
     *
     * @param encounterContext       the encounter context
     * @param encounterMedicationsId the encounterId for the medications
     * @return A Medications fragment
     */
    Fragment createEncounterMedicationsFragment(EncounterContext encounterContext, String encounterMedicationsId);
}
