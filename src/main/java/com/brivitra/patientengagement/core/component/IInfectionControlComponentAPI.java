package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Defines public methods for the INFECTION_CONTROL component.
 */

public interface IInfectionControlComponentAPI extends IComponentAPI {

    /**
     * Creates a Fragment for the infection control flow.
     *
     * @param patientContext patient context.
     * @return a fragment object for the activity.
     */
    Fragment createInfectionControlFragment(PatientContext patientContext);

    /**
     * Creates an infection control Fragment for a deep link.
     *
     * @param patientContext patient context.
     * @param deepLink the deep link to open.
     * @return a fragment object for the activity.
     */
    Fragment createInfectionFragment(PatientContext patientContext, String deepLink);

    /**
     * Creates a View for the infection control flow.
     *
     * @param context activity view.
     * @param fragment associated with the activity
     * @param phonebookEntry phonebook entry
     * @param theme theme for the patient
     * @param liveModel live model object.
     * @return the created view.
     */
    View createInfectionView(Context context, Fragment fragment,
                             IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry,
                             IPETheme theme, LiveModel liveModel);

    /**
     * Creates a View for the infection control flow hosted in an activity.
     *
     * @param context activity view.
     * @param fragmentActivity associated with the activity
     * @param phonebookEntry phonebook entry
     * @param theme theme for the patient
     * @param liveModel live model object.
     * @return the created view.
     */
    View createInfectionActivityView(Context context, FragmentActivity fragmentActivity,
                                     IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry,
                                     IPETheme theme, LiveModel liveModel);

    /**
     * Gets the status for infection control
     * @param userContext user context object.
     *
     * @return is enabled
     */
    boolean isInfectionControlEnabled(UserContext userContext);

    /**
     * Gets a {@link ComponentAccessResult} indicating whether the current session has access to
     * the Infection Control component.
     *
     * @return A {@link ComponentAccessResult} enum member specifying whether access is allowed or
     * the reason why access could not be given.
     */
    ComponentAccessResult checkInfectionControlAccess(PatientContext patientContext);

    /**
     * Gets a {@link ComponentAccessResult} indicating whether the current session has access to
     * the Infection Control Form.
     *
     * @return A {@link ComponentAccessResult} enum member specifying whether access is allowed or
     * the reason why access could not be given.
     */
    ComponentAccessResult checkInfectionFormAccess(PatientContext patientContext);
}
