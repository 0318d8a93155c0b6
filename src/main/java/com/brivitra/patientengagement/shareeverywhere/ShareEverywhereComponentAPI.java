/*
 * Decides whether the share feature may open for a patient session and supplies its screen. The
 * fragment is built only when a patient is present, and access is graded by a fixed sequence of
 * checks.
 */
package com.brivitra.patientengagement.shareeverywhere;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IShareEverywhereComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;

public class ShareEverywhereComponentAPI implements IShareEverywhereComponentAPI {
    @Override
    public Fragment getShareEverywhereFragment(PatientContext patientContext) {
        // Only the patient is required here. The organization is not checked, unlike in
        // getShareEverywhereAccess.
        if(patientContext != null && patientContext.getPatient() != null) {
            return ShareEverywhereFragment.getInstance(patientContext);
        } else {
            return null;
        }
    }

    @Override
    public ComponentAccessResult getShareEverywhereAccess(PatientContext patientContext) {
        // The checks run in order and the first failure decides. For example, a proxy session with
        // the deny point gets MISSING_SECURITY even if the organization also lacks the feature.
        boolean isAuthenticated = patientContext != null && patientContext.getPatient() != null && patientContext.getOrganization() != null;
        if(!isAuthenticated) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if(patientContext.isPatientProxy() && patientContext.getPatient().hasSecurityPoint("DENYSHAREEVERYWHERE")) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else if(!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.SHARE_EVERYWHERE)) {
                return ComponentAccessResult.MISSING_SERVER_UPDATE;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }
}
