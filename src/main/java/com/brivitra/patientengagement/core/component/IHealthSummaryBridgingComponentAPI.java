package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Defines public method to create health summary fragment from context
 */
public interface IHealthSummaryBridgingComponentAPI extends IComponentAPI {

    /**
     * Gets the Health Summary fragment.
     * @param context an Android context.
     * @return Health Summary fragment.
     */
    Fragment createHealthSummaryFragment(Context context);
}
