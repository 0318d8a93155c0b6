package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;

/**
 * Requests are offered only at encounter level.
 */
public interface IRequestsComponentAPI extends IComponentAPI
{

    /**
     * Retrieve a Fragment using a Encounter Context to use
     * @param patientContext An EncounterContext for which the Fragment should be rendered
     * @param callingContext the Activity we will load this requests fragment in
     * @return A Fragment that will render the given content.
     */
    Fragment getEncounterRequestsFragment(EncounterContext patientContext, Context callingContext, String encounterContextTitle);

    /**
     * Access check to use before getEncounterRequestsFragment.
     */
    ComponentAccessResult getEncounterRequestsAccess(EncounterContext encounterContext);
}
