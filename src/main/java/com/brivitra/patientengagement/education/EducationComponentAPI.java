package com.brivitra.patientengagement.education;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.education.titles.TitlesFragment;
import com.brivitra.patientengagement.education.views.EducationWebViewFragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Education Component API internal implementation
 */
public class EducationComponentAPI implements IEducationComponentAPI {

    /**
     * Encounter contexts need both the inpatient feature and the bedside security point; other
     * contexts need only the general feature. No organization means not available.
     */
    private boolean isMoEducationAvailable(PatientContext patientContext) {
        boolean isMoEducationAvailable;
        IPEOrganization organization = patientContext.getOrganization();
        if (organization == null) {
            return false;
        }
        if (patientContext instanceof EncounterContext) {
            IPEPatient patient = patientContext.getPatient();
            if (patient == null) {
                return false;
            }
            // The non-short-circuit & always queries the security point, even when the feature is
            // off.
            isMoEducationAvailable = organization.isFeatureAvailable(SupportedFeature.MO_EDUCATION_IP) &
                    patient.hasSecurityPoint("BEDSIDEMOEDUCATION");
        } else {
            isMoEducationAvailable = organization.isFeatureAvailable(SupportedFeature.MO_EDUCATION);
        }
        return isMoEducationAvailable;
    }

    /**
     * Returns a titles fragment or a {@link MyChartWebViewFragment} depending upon the PatientContext and server
     *
     * @param patientContext   The {@link EncounterContext} that the patient education is being retrieved for.
     * @param titleId          id of (section) title to filter on.
     * @param useCloseFontIcon if true, the webview is shown without a button; otherwise it is shown with a close button
     */
    @Override
    public Fragment createEducationFragment(EncounterContext patientContext, String titleId, Boolean useCloseFontIcon) {
        // Falls back to the native titles list when the web education page is not available for
        // this context.
        if (!isMoEducationAvailable(patientContext)) {
            return TitlesFragment.newInstanceForEncounter((EncounterContext) patientContext, titleId);
        }
        // The flag is inverted: true gives no button, false gives a close button. A null flag
        // throws when unboxed.
        return createMoEducationFragment((PatientContext) patientContext, useCloseFontIcon ? MyChartWebViewFragment.ButtonStyle.NONE : MyChartWebViewFragment.ButtonStyle.CLOSE);
    }

    @Override
    public MyChartWebViewFragment createEducationWebFragment(PatientContext patientContext, String educationId, String ltkID, String ltkInstant, String lastDeliveredInstant, boolean shouldReturnToQuestionListOnBack, MyChartWebViewFragment.ButtonStyle buttonStyle, String loggingStringId) {
        // Only patient and organization presence are checked here, no feature or security point.
        if (checkPatientAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        ArrayList<Parameter> webParameters = new ArrayList<>();
        webParameters.add(new Parameter("iedID", educationId));
        webParameters.add(new Parameter("ltkID", ltkID));
        webParameters.add(new Parameter("ltkInstant", ltkInstant));

        // If the organization supports EMMI education, add the logging string ID
        IPEOrganization organization = patientContext.getOrganization();
        if (organization != null && organization.isFeatureAvailable(SupportedFeature.EMMI_EDUCATION)) {
            webParameters.add(new Parameter("iedKey", loggingStringId));
        }

        // An interface to MyChart tab: "patienteducation"
        MyChartWebArgs myChartWebArgs = new MyChartWebArgs(patientContext, patientContext, "patienteducation", webParameters);
        // The manager receives the same identifiers and instants that go into the web parameters,
        // so back navigation and delivery tracking match the page shown.
        EducationWebViewFragmentManager fragmentManager = new EducationWebViewFragmentManager(shouldReturnToQuestionListOnBack, lastDeliveredInstant, patientContext, ltkID, ltkInstant);

        return MyChartWebViewFragment.newWebInstance(myChartWebArgs, fragmentManager, lastDeliveredInstant, buttonStyle);
    }

    @Override
    public Fragment getEducationFragment(PatientContext patientContext, String categoryID) {
        if (isMoEducationAvailable(patientContext)) {
            return createMoEducationFragment(patientContext, MyChartWebViewFragment.ButtonStyle.CLOSE);
        }
        return TitlesFragment.newInstanceForPatient(patientContext, categoryID);
    }

    /**
     * Check access to the Education component.  Returns {@link ComponentAccessResult#ACCESS_ALLOWED}, {@link ComponentAccessResult#NOT_AUTHENTICATED},
     * {@link ComponentAccessResult#MISSING_SECURITY}, or {@link ComponentAccessResult#MISSING_SERVER_UPDATE}.
     *
     * @param patientContext The (optional) Patient context that the education is being displayed for.
     * @return The result of the access check on the education component
     */
    @Override
    public ComponentAccessResult checkEducationAccess(PatientContext patientContext) {
        // Unlike the context check below, this one accepts a null context.
        if (patientContext == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        IPEPatient patient = patientContext.getPatient();
        IPEOrganization organization = patientContext.getOrganization();
        if (patient == null || organization == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // The feature check comes before the security check here; the context check below uses the
        // reverse order, so the same inputs can give different results.
        if (!organization.isFeatureAvailable(SupportedFeature.EDUCATION)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        } else if (!patient.hasSecurityPoint("PATIENTHANDOUTS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Check access to the EncounterEducation component.  Returns {@link ComponentAccessResult#ACCESS_ALLOWED}, {@link ComponentAccessResult#NOT_AUTHENTICATED},
     * {@link ComponentAccessResult#MISSING_SECURITY}, or {@link ComponentAccessResult#MISSING_SERVER_UPDATE}.
     *
     * @param encounterContext The (Required) Encounter context that the education is being loaded for.
     * @return The result of the access check on the encounter education component
     */
    @Override
    public ComponentAccessResult checkEncounterEducationAccess(EncounterContext encounterContext)
    {
        return checkContextEducationAccess(encounterContext, true);
    }

    /**
     * Builds the arguments bundle for the education table of contents web view
     * @param patientContext The PatientContext that the education is being loaded for.
     * @param titleId The title ID passed to the web view
     */
    @Override
    public Bundle getEducationBundle(PatientContext patientContext,
                                   String titleId) {
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("titleId", titleId));
        MyChartWebArgs myChartWebArgs = new MyChartWebArgs(patientContext, patientContext, "educationtableofcontents", parameters);
        Bundle args = new Bundle();
        args.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", myChartWebArgs);
        args.putString("MyChartWebViewFragment.KEY_TITLE", "Education");
        args.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
        return args;
    }

    /**
     * Check access to the patient Education component.  Returns {@link ComponentAccessResult#ACCESS_ALLOWED}, {@link ComponentAccessResult#NOT_AUTHENTICATED},
     * {@link ComponentAccessResult#MISSING_SECURITY}, or {@link ComponentAccessResult#MISSING_SERVER_UPDATE}.
     *
     * @param patientContext The (Required) Patient context that the education is being loaded for.
     * @return The result of the access check on the patient education component
     */
    @Override
    public ComponentAccessResult checkPatientEducationAccess(PatientContext patientContext) {
        return checkContextEducationAccess(patientContext, false);
    }

    /**
     * The patient context must not be null; it is dereferenced at once.
     */
    private ComponentAccessResult checkContextEducationAccess(PatientContext patientContext, boolean shouldCheckOnEncounterFeature) {
        IPEPatient patient = patientContext.getPatient();
        IPEOrganization organization = patientContext.getOrganization();

        if (patient == null || organization == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // Without inpatient MO education, encounter access is denied only by the bedside deny security point
        boolean isMissingSecurity;
        // For encounters without inpatient MO education, security is missing only when the deny
        // point is present, so the absence of "EDUCATIONLIST" does not matter there.
        if (shouldCheckOnEncounterFeature && !organization.isFeatureAvailable(SupportedFeature.MO_EDUCATION_IP)) {
            isMissingSecurity = patient.hasSecurityPoint("DENYBEDSIDEEDUCATION");
        } else {
            isMissingSecurity = !patient.hasSecurityPoint("EDUCATIONLIST");
        }
        if (isMissingSecurity) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else if (!organization.isFeatureAvailable(SupportedFeature.EDUCATION)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }

    }

    /**
     * A null context, patient or organization all give NOT_AUTHENTICATED.
     */
    public ComponentAccessResult checkPatientAccess(PatientContext patientContext) {
        IPEPatient patient = patientContext == null ? null : patientContext.getPatient();
        IPEOrganization organization = patientContext == null ? null : patientContext.getOrganization();

        if (patient == null || organization == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    public MyChartWebViewFragment createMoEducationFragment(PatientContext patientContext, MyChartWebViewFragment.ButtonStyle buttonStyle) {
        com.brivitra.patientengagement.education.views.EducationWebViewFragmentManager fragmentManager = new EducationWebViewFragmentManager(patientContext);
        List<Parameter> webParameters = new ArrayList<>();

        MyChartWebArgs myChartWebArgs;
        boolean isEncounterContext = patientContext instanceof EncounterContext;

        // If this method is called with an EncounterContext value, return an encounter-specific education fragment.  If called with a PatientContext value, a general patient-specific page is returned instead.
        if (isEncounterContext) {
            EncounterContext encounterContext = ((EncounterContext) patientContext);
            // The encounter identifier serves both as the current encounter and as the visit
            // filter, so the page shows only this encounter's education. getEncounter must not be
            // null.
            webParameters.add(new Parameter("nowEncounterCSN", encounterContext.getEncounter().getIdentifier()));
            webParameters.add(new Parameter("nowEncounterUCI", encounterContext.getEncounter().getUci()));
            webParameters.add(new Parameter("visitFilter", encounterContext.getEncounter().getIdentifier()));

            // An interface to MyChart tab: "education"
            myChartWebArgs = new MyChartWebArgs(encounterContext, encounterContext, encounterContext, "education", webParameters, new PEOrganizationInfo());
        } else {
            // An interface to MyChart tab: "education"
            myChartWebArgs = new MyChartWebArgs(patientContext, patientContext, "education", webParameters, new PEOrganizationInfo());
        }

        MyChartWebViewFragment myChartWebViewFragment = MyChartWebViewFragment.newWebInstance(myChartWebArgs, fragmentManager, null, buttonStyle != null ? buttonStyle : MyChartWebViewFragment.ButtonStyle.CLOSE);
        Bundle fragmentArgs = myChartWebViewFragment.getArguments();

        // The context is always put into the fragment arguments under a key chosen by its type,
        // creating the bundle when the fragment has none.
        if (fragmentArgs != null) {
            if (isEncounterContext) {
                fragmentArgs.putParcelable("KEY_ENCOUNTER_CONTEXT", patientContext);
            } else {
                fragmentArgs.putParcelable("KEY_PATIENT_CONTEXT", patientContext);
            }
        } else {
            fragmentArgs = new Bundle();
            if (isEncounterContext) {
                fragmentArgs.putParcelable("KEY_ENCOUNTER_CONTEXT", patientContext);
            } else {
                fragmentArgs.putParcelable("KEY_PATIENT_CONTEXT", patientContext);
            }
            myChartWebViewFragment.setArguments(fragmentArgs);
        }
        return myChartWebViewFragment;
    }
}
