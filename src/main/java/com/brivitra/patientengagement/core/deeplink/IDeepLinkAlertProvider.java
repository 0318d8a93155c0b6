/*
 * One callback, given an Android context for the alert and the deep link it concerns.
 */
package com.brivitra.patientengagement.core.deeplink;

import android.content.Context;

/**
 * Shows the alert for a deep link that belongs to another organization than the current one.
 */
public interface IDeepLinkAlertProvider {

    void showMismatchedOrgAlert(Context context, IDeepLink deepLink);
}
