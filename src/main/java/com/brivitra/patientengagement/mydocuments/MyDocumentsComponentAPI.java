/*
 * Entry point for the documents feature. It answers access checks for a patient flow and an
 * encounter (bedside) flow, and builds the web-view fragments for each. Both access methods share
 * checkAccess, and an EncounterContext is passed wherever a PatientContext is expected. Both
 * fragment builders pair a MyChartWebViewFragment with a MyDocumentsWebViewFragmentManager. That
 * manager receives the contexts it later needs for link handling and the encounter tutorial.
 */
package com.brivitra.patientengagement.mydocuments;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMyDocumentsComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;

public class MyDocumentsComponentAPI implements IMyDocumentsComponentAPI
{
    /**
     * Checks run in order: authentication, then server features, then security points. The first
     * failure decides the result.
     */
    private ComponentAccessResult checkAccess(PatientContext patientContext, boolean isBedside)
    {
        ComponentAccessResult accessResult;
        IPEOrganization organization = patientContext.getOrganization();
        IPEPatient patient = patientContext.getPatient();
        if (organization == null || patient == null) {
            accessResult = ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (!organization.isFeatureAvailable(SupportedFeature.MOBILE_OPTIMIZED_WEB)
                || !organization.isFeatureAvailable(SupportedFeature.MO_MY_DOCUMENTS)) {
            // Lacking either feature gives this result, even if the security points would allow
            // access.
            accessResult = ComponentAccessResult.MISSING_SERVER_UPDATE;
        } else {
            //the bedside (encounter) flow is blocked by the deny-bedside-consents point; otherwise the documents point is required
            final boolean canAccessDocuments = !isBedside  ? patient.hasSecurityPoint("MYDOCUMENTS") :
                    !patient.hasSecurityPoint("DENYBEDSIDECONSENTS");

            accessResult = canAccessDocuments ? ComponentAccessResult.ACCESS_ALLOWED : ComponentAccessResult.MISSING_SECURITY;
        }
        return accessResult;
    }

    private String getDocumentsTitle(Context context) {
        String title = "";

        // The organisation custom string is used only when an organisation context and
        // organisation exist. Otherwise the title stays empty and falls through to the resource
        // string.
        if(ContextProvider.getInstance().createOrganizationContext() != null &&
                ContextProvider.getInstance().createOrganizationContext().getOrganization() != null){
            title = ContextProvider.getInstance().createOrganizationContext().getOrganization()
                .getCustomString(context, IPEOrganization.OrganizationCustomString.MyDocuments);
        }

        // A blank custom string is treated the same as a missing one.
        if(StringUtils.isBlank(title)){
            title = context.getResources().getString(R.string.wp_mydocuments_activity_title);
        }

        return title;
    }

    @Override
    public ComponentAccessResult getEncounterDocumentsAccess(EncounterContext encounterContext) {
        return checkAccess(encounterContext, true);
    }

    @Override
    public ComponentAccessResult getDocumentsAccess(PatientContext patientContext)
    {
        return checkAccess(patientContext, false);
    }

    @Override
    public Fragment getDocumentsFragment(PatientContext patientContext, Context context) {
        // The same patient context fills both argument slots. The "documentcenter" route gets no
        // extra parameters.
        MyChartWebArgs args = new MyChartWebArgs(patientContext, patientContext, "documentcenter", null);
        MyDocumentsWebViewFragmentManager fragmentManager = new MyDocumentsWebViewFragmentManager();
        fragmentManager.setPatientContext(patientContext);
        // The patient flow shows a close button and the resolved documents title.
        return MyChartWebViewFragment.newWebInstance(args, fragmentManager, getDocumentsTitle(context),
                MyChartWebViewFragment.ButtonStyle.CLOSE);
    }

    @Override
    public Fragment getEncounterDocumentsFragment(EncounterContext encounterContext, Context context, String encounterName, boolean isAdmission)
    {
        IPEEncounter encounter = encounterContext.getEncounter();
        // Callers must handle a null fragment when the encounter context holds no encounter.
        if (encounter == null) return null;

        ArrayList<Parameter> parameters = new ArrayList<>();
        // The encounter's identifier and UCI travel as named parameters, so the web page opens on
        // this encounter.
        parameters.add(new Parameter("nowEncounterCSN", encounter.getIdentifier()));
        parameters.add(new Parameter("nowEncounterUCI", encounter.getUci()));
        // Admissions use a separate route; every other encounter uses the plain documents route.
        String nowRoute = isAdmission ? "documentcenteradmission" : "documentcenter";

        MyChartWebArgs args = new MyChartWebArgs(encounterContext, encounterContext, encounterContext, nowRoute, parameters);
        MyDocumentsWebViewFragmentManager fragmentManager = new MyDocumentsWebViewFragmentManager();
        fragmentManager.setEncounterContext(encounterContext);
        // The encounter context is also stored as the patient context. Link handling in the
        // manager reads the patient from it.
        fragmentManager.setPatientContext(encounterContext);
        // The encounter flow is titled with the caller's encounter name and shows no button.
        return MyChartWebViewFragment.newWebInstance(args, fragmentManager, encounterName,
                MyChartWebViewFragment.ButtonStyle.NONE );
    }
}
