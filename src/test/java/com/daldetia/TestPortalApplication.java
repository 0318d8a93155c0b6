package com.daldetia;

import java.lang.reflect.Field;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.PreferenceStore;

/**
 * Robolectric builds a new Application for every test inside one class loader, where a device process builds
 * one. This clears the library's once-per-process state (its singleton, the preference store that keeps the
 * first Application's preferences, the local broadcast manager that keeps earlier tests' receivers, the device an earlier test registered for push, the web session, the file provider's roots under the first test's folder, and the
 * session the last test logged in),
 * then runs the real start.
 */
public class TestPortalApplication extends PortalApplication {

    @Override
    public void onCreate() {
        try {
            clear(MyChartManager.class, "sMyChartManager", null);
            clear(PreferenceStore.class, "initialized", false);
            clear(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
            clear(epic.mychart.android.library.utilities.DeviceUtil2.class, "sDevice", null);
            clear(com.brivitra.patientengagement.core.mychartweb.WebSessionManager.class, "instance", null);
            clear(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
            epic.mychart.android.library.utilities.SessionStore.clearCache();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void clear(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
