package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.List;

/**
 * Defines public methods for the Billing component.
 */
public interface IBillingComponentAPI extends IComponentAPI {

    /**
     * Creates a billing web view fragment.
     *
     * @param context A {@link Context}
     * @return billing web view fragment.
     */
    MyChartWebViewFragment createBillingWebFragment(Context context);

    /**
     * Creates a billing history web fragment.
     * @param context The context to retrieve the string resource.
     * @return billing web view fragment.
     */
    MyChartWebViewFragment createBillingHistoryFragment(Context context, PatientContext patientContext);

    /**
     * Creates a billing payment web fragment.
     * @param context The context to retrieve the string resource.
     * @return billing payment web view fragment.
     */
    MyChartWebViewFragment createBillingPaymentFragment(Context context, PatientContext patientContext);

    /**
     * Creates a billing overview web fragment.
     * @param context The context to retrieve the string resource.
     * @return Billing overview web view fragment.
     */
    MyChartWebViewFragment createBillingOverviewFragment(Context context);

    /**
     * Gets a {@link ComponentAccessResult} indicating whether the current session has access to
     * the Billing component.
     *
     * @return A {@link ComponentAccessResult} enum member specifying whether access is allowed
     * or the reason why access could not be given.
     */
    public ComponentAccessResult checkBillingAccess(PatientContext patientContext);

    /**
     * Gets a bundle for the billing overview fragment.
     *
     * @param context A {@link Context}
     * @return A {@link Bundle}
     */
    public Bundle getBillingBundle(Context context, String titleId, List<Parameter> parameters);

    /**
     * Gets a {@link ComponentAccessResult} indicating whether the current session has access to
     * the Billing Payment component.
     *
     * @return A {@link ComponentAccessResult} enum member specifying whether access is allowed or
     * the reason why access could not be given.
     */
    public ComponentAccessResult checkBillingPaymentAccess(PatientContext patientContext);

    /**
     * Gets a bundle for the billing payment fragment.
     *
     * @param context A {@link Context}
     * @return A {@link Bundle}
     */
    public Bundle getBillingPaymentBundle(Context context, String titleId, PatientContext patientContext, List<Parameter> parameters);

    /**
     * Gets a {@link ComponentAccessResult} indicating whether the current session has access to
     * the patient estimates.
     *
     * @return A {@link ComponentAccessResult} enum member specifying whether access is allowed or
     * the reason why access could not be given.
     */
    public ComponentAccessResult checkEstimatesAccess(PatientContext patientContext);

    /**
     * Creates the patient estimates web fragment.
     *
     * @param context A {@link Context}
     * @return patient estimates web view fragment.
     */
    MyChartWebViewFragment getEstimatesFragment(Context context);
}
