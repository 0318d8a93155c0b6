package com.brivitra.patientengagement.core.component;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Defines public methods for the Education component.
 */
public interface IEducationComponentAPI extends IComponentAPI {

    /**
     * Creates An Education Fragment.
     * @param encounterContext the encounter context for the education.
     * @param uid the uid representing the education material.
     * @param embeddedWebViewPath flag for the embedded web view.
     * @return Education Fragment.
     */
    Fragment createEducationFragment(EncounterContext encounterContext,
                                     String uid,
                                     Boolean embeddedWebViewPath);

    /**
     * Creates an Education Web Fragment.
     * @param patientContext The patient context associated with the session.
     * @param webTopic Web topic representing the education information.
     * @param webLinkTarget The target in which the web link opens.
     * @param webLinkToolbarLabel The title of the toolbar for the web link.
     * @param webLinkCloseString The text of the button to close the web link.
     * @param shouldOpenInAppForExternalLinks whether to attempt to open a link inside the app
     * @param webLinkCloseStyle The {@link MyChartWebViewFragment.ButtonStyle} of the button to
     *                          close the web link.
     * @param embeddedEducationUrl The URL to the embedded education site.
     * @return Education Fragment.
     */
    MyChartWebViewFragment createEducationWebFragment(PatientContext patientContext,
                                                      String webTopic,
                                                      String webLinkTarget,
                                                      String webLinkToolbarLabel,
                                                      String webLinkCloseString,
                                                      boolean shouldOpenInAppForExternalLinks,
                                                      MyChartWebViewFragment.ButtonStyle webLinkCloseStyle,
                                                      String embeddedEducationUrl);

    /**
     * Creates An Education Fragment.
     *
     * @param patientContext the patient context for the patient.
     * @param uid            the uid representing the education material.
     * @return Education Fragment.
     */
    Fragment getEducationFragment(PatientContext patientContext,
                                     String uid);

    /**
     * Gets a {@link ComponentAccessResult} indicating whether the current session has access to
     * the Education component.
     *
     * @param patientContext the patient context to check.
     * @return A {@link ComponentAccessResult} enum member specifying whether access is allowed or
     * the reason why access could not be given.
     */
    ComponentAccessResult checkEducationAccess(PatientContext patientContext);

    /**
     * The access check used when education is opened from an encounter.
     */
    ComponentAccessResult checkEncounterEducationAccess(EncounterContext encounterContext);
    /**
     * The access check used when education is opened at the patient level.
     */
    ComponentAccessResult checkPatientEducationAccess(PatientContext patientContext);
    /**
     * Builds the arguments for the education fragment for a given patient and uid.
     */
    Bundle getEducationBundle(PatientContext patientContext, String uid);
}
