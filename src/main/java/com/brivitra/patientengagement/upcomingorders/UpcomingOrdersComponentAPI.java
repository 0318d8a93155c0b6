/*
 * Decides whether the current patient may use the upcoming orders feature, and builds the web
 * fragment that shows it. The access checks run in a fixed order: missing session data, then the
 * patient's security point, then server feature support, so the first check that fails decides the
 * result. The fragment gets an UpcomingOrdersWebViewFragmentManager that holds the same
 * PatientContext, and that manager later handles in-app links and refreshes.
 */
package com.brivitra.patientengagement.upcomingorders;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IUpcomingOrdersComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;

public class UpcomingOrdersComponentAPI implements IUpcomingOrdersComponentAPI {

    @Override
    public ComponentAccessResult getUpcomingOrdersAccess(PatientContext patientContext) {
        IPEOrganization organization = patientContext.getOrganization();
        IPEPatient patient = patientContext.getPatient();

        // A null organization or patient is reported as not authenticated before any permission is
        // checked, so the later checks can safely dereference both.
        if (organization == null || patient == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        if (!patient.hasSecurityPoint("UPCOMINGORDERS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        if (!organization.isFeatureAvailable(SupportedFeature.MOBILE_OPTIMIZED_WEB)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public MyChartWebViewFragment getUpcomingOrdersWebFragment(PatientContext patientContext, Context context) {
        // The web page is named upcomingorders, the title comes from a string resource, and
        // ButtonStyle.NONE adds no extra buttons.
        return MyChartWebViewFragment.newWebInstance(
                new MyChartWebArgs(patientContext, patientContext, "upcomingorders", null),
                new UpcomingOrdersWebViewFragmentManager( patientContext),
                context.getString(R.string.wp_upcoming_orders_title), MyChartWebViewFragment.ButtonStyle.NONE);
    }

}
