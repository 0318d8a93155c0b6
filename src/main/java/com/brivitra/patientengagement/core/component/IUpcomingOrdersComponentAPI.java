/*
 * Component contract that checks a patient's access to upcoming orders and builds a web view
 * fragment showing them.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

public interface IUpcomingOrdersComponentAPI extends IComponentAPI
{
    /**
     * The result states whether access is granted and, if not, why.
     */
    ComponentAccessResult getUpcomingOrdersAccess(PatientContext patientContext);

    MyChartWebViewFragment getUpcomingOrdersWebFragment(PatientContext patientContext, Context activityContext);
}
