package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Defines public methods for the Continuing Care component.
 */
public interface IContinuingCareComponentAPI extends IComponentAPI{

    /**
     * Gets a {@link ComponentAccessResult} indicating whether the current session has access to
     * the Continuing Care component for the encounter and has not been restricted by a security point.
     *
     * @return A {@link ComponentAccessResult} enum member specifying whether access is allowed or
     * the reason why access could not be given.
     */
    ComponentAccessResult checkEncounterAccess(EncounterContext encounterContext);

    /*
    * Creates and returns a web view for the Continuing Care component for the given EncounterContext.
    *
    * @param encounterContext the EncounterContext for the component.
    * @param context an Android context.
    * @param title the title of the component.
    * @return the web view for the Continuing Care component
    */
    Fragment createContinuingCareFragment(EncounterContext encounterContext, Context context, String title);

    /**
     * Gets a {@link ComponentAccessResult} indicating whether the current session has access to
     * the Continuing Care component
     *
     * @return A {@link ComponentAccessResult} enum member specifying whether access is allowed or
     * the reason why access could not be given.
     */
    ComponentAccessResult checkPatientAccess(PatientContext patientContext);
}
