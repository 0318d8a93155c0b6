/*
 * Decides whether the server may be overridden by checking whether the running app is debuggable.
 */
package epic.mychart.android.library.utilities;

import android.content.pm.ApplicationInfo;

import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * Build configuration checks.
 */
public final class ConfigUtil {

    private ConfigUtil() {
    }

    /**
     * @return true unless the app is a debuggable build, the only kind in which the server may be
     * overridden for testing
     */
    public static boolean isServerOverrideDisabled() {
        // With no application context set, the check returns true, keeping the override off.
        if (MyChartManager.applicationContext == null) {
            return true;
        }
        // A clear FLAG_DEBUGGABLE bit in the application info gives true, and a set bit gives
        // false.
        return (MyChartManager.applicationContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }
}
