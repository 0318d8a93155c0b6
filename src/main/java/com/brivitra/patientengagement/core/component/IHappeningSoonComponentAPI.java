package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;

/**
 * Defines public methods to interact with The Happening Soon Component
 */

public interface IHappeningSoonComponentAPI extends IComponentAPI {
    /**
     * Returns the Happening Soon fragment
     *
     * @param encounterContext the encounter context.
     * @return the Happening Soon fragment.
     */
    Fragment createHappeningSoonFragment(final EncounterContext encounterContext);

    /**
     * Gets a {@link ComponentAccessResult} indicating whether the current session has access to
     * the Happening Soon component.
     *
     * @return A {@link ComponentAccessResult} enum member specifying whether access is allowed or
     * the reason why access could not be given.
     */
    ComponentAccessResult checkHappeningSoonAccess(EncounterContext encounterContext);
}
