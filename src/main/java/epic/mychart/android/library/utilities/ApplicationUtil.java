/*
 * Static access to the application context held by MyChartManager and to feature checks against
 * the session's access keys.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;

import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * Application-wide lookups.
 */
public final class ApplicationUtil {

    private ApplicationUtil() {
    }

    public static Context getContext() {
        return MyChartManager.applicationContext;
    }

    public static boolean isFeatureAvailable(String securityPoint) {
        return SessionStore.hasAccessKey(securityPoint);
    }

    /**
     * @return true when a proxy may confirm appointments of the patient they act for
     */
    public static boolean allowsChildAppointmentConfirmation() {
        // Both must hold: a proxy session and the APPTCONFIRM access key. Outside a proxy context,
        // the key alone gives false.
        return SessionStore.isProxyContext() && SessionStore.hasAccessKey("APPTCONFIRM");
    }
}
