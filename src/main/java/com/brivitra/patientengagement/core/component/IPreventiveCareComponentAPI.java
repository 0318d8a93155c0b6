/*
 * Component contract that checks a patient's access and builds a web view fragment for that
 * patient.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

public interface IPreventiveCareComponentAPI extends IComponentAPI
{
    MyChartWebViewFragment getPreventiveCareFragment(PatientContext patientContext, Context activityContext);

    /**
     * Reports whether access is granted and, if not, why.
     */
    ComponentAccessResult getPreventiveCareAccess(PatientContext patientContext);
}
