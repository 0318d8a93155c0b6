package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Share Everywhere entry points. Check access before requesting the fragment.
 */
public interface IShareEverywhereComponentAPI extends IComponentAPI
{
    /**
     * Retrieves a Fragment that hosts ShareEverywhere content
     * @param patientContext A PatientContext that represents the patient for which the Fragment should be rendered
     * @return An implementation of Fragment configured to render the component's content
     */
    Fragment getShareEverywhereFragment(PatientContext patientContext);

    /**
     * Determines whether the Component can be accessed based on the given PatientContext
     * @param patientContext The PatientContext on which accessibility should be based
     * @return The access result
     */
    ComponentAccessResult getShareEverywhereAccess(PatientContext patientContext);
}
