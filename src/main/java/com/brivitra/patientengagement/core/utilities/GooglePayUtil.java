package com.brivitra.patientengagement.core.utilities;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mychartweb.IGooglePayListener;

/**
 * Checks whether Google Pay can be offered for payments on this device.
 */
public final class GooglePayUtil {
    private static final String GOOGLE_PAY_PACKAGE = "com.google.android.apps.walletnfcrel";

    private GooglePayUtil() {
    }

    /**
     * Tells the listener whether the Google Pay app is installed on the device.
     */
    public static void checkGooglePayReady(@Nullable Activity activity, @Nullable IGooglePayListener listener) {
        if (listener == null) {
            return;
        }
        boolean isReady = false;
        if (activity != null) {
            try {
                activity.getPackageManager().getPackageInfo(GOOGLE_PAY_PACKAGE, 0);
                isReady = true;
            } catch (PackageManager.NameNotFoundException e) {
                isReady = false;
            }
        }
        listener.onGooglePayReady(isReady);
    }
}
