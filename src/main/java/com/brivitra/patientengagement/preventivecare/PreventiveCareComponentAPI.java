package com.brivitra.patientengagement.preventivecare;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IPreventiveCareComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Contains public APIs for other object in the module to access.
 */

public class PreventiveCareComponentAPI implements IPreventiveCareComponentAPI {

    /**
     * Falls back to the module's own title string when there is no current context, no
     * organization, or the organization's custom string is null or only whitespace.
     */
    private String getPreventiveCareTitle(Context context) {
        String preventiveCareTitle = "";
        IPEOrganization currentOrg;
        if (ContextProvider.getInstance().createOrganizationContext() != null && ContextProvider.getInstance().createOrganizationContext().getOrganization() != null) {
            currentOrg = ContextProvider.getInstance().createOrganizationContext().getOrganization();
            preventiveCareTitle = currentOrg != null ? currentOrg.getCustomString(context, IPEOrganization.OrganizationCustomString.PREVENTIVE_CARE) : "";
        }
        // An organization string made of spaces counts as missing, so the default resource title
        // is used instead.
        return (StringUtils.isBlank(preventiveCareTitle)) ? context.getResources().getString(R.string.wp_preventivecare_activity_title) : preventiveCareTitle;
    }

    /**
     * Creates a fragment that uses MyChartWeb to display health reminders
     * @return the fragment that will display health reminders
     */
    @Override
    public MyChartWebViewFragment getPreventiveCareFragment(PatientContext patientContext, Context context) {
        // The same patient context is passed as both of the first two arguments; "preventivecare"
        // picks the web page to load, and the manager keeps the context for later scheduling
        // hand-offs.
        return MyChartWebViewFragment.newWebInstance(new MyChartWebArgs(patientContext, patientContext, "preventivecare", null),
                new PreventiveCareWebViewFragmentManager(patientContext), getPreventiveCareTitle(context), MyChartWebViewFragment.ButtonStyle.CLOSE);
    }

    /**
     * Gets the current access status to Preventive Care
     * Granted if the patient has the "HEALTHREMINDERS" security point, and the organization has the MOBILE_OPTIMIZED_WEB feature.
     * @return gets the current status of access to Preventive Care
     */
    @Override
    public ComponentAccessResult getPreventiveCareAccess(PatientContext patientContext) {
        // The checks run in order, so a missing organization or patient is reported before a
        // missing security point, and that before a missing server feature.
        IPEOrganization currentOrg = patientContext.getOrganization();
        IPEPatient user = patientContext.getPatient();
        if (currentOrg == null || user == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (!user.hasSecurityPoint("HEALTHREMINDERS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else if (!currentOrg.isFeatureAvailable(SupportedFeature.MOBILE_OPTIMIZED_WEB)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }
}
