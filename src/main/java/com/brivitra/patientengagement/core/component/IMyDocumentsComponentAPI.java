package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Documents entry points, in a patient-level variant and an encounter-level variant, each with its
 * own access check.
 */
public interface IMyDocumentsComponentAPI extends IComponentAPI {

    /**
     * Retrieve a Fragment with no Encounter Context
     * @param patientContext A PatientContext that represents the patient for which the Fragment should be rendered
     * @param callingContext A Context that represents the Activity the Fragment belongs to.
     * @return A Fragment that will render the given content.
     */
    Fragment getDocumentsFragment(PatientContext patientContext, Context callingContext);

    /**
     * Retrieve a Fragment using a Encounter Context
     * @param encounterContext The EncounterContext for the loaded encounter
     * @param callingContext The calling Context
     * @param encounterIdentifier The header String
     * @param encounterClosed A boolean representing if the encounter has been marked as Closed
     * @return A Fragment that will render the given content.
     */
    Fragment getEncounterDocumentsFragment(EncounterContext encounterContext, Context callingContext, String encounterIdentifier, boolean encounterClosed);

    /**
     * Access check for the encounter variant, to be used before getEncounterDocumentsFragment.
     */
    ComponentAccessResult getEncounterDocumentsAccess(EncounterContext encounterContext);

    /**
     * Access check for the patient variant, to be used before getDocumentsFragment.
     */
    ComponentAccessResult getDocumentsAccess(PatientContext patientContext);
}
