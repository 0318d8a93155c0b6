/*
 * Application for tests that resets the libraries' static state by reflection and then runs
 * PortalApplication's start, so each Robolectric test begins as a fresh process would. clear
 * writes a value into a named static field, the JobIntentService enqueuer map is emptied in place,
 * and SessionStore has its own clearCache. All of it runs before super.onCreate, which builds that
 * state again from the new Application.
 */
package com.daldetia;

import java.lang.reflect.Field;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.PreferenceStore;

/**
 * Robolectric builds a new Application for every test inside one class loader, where a device process builds
 * one. This clears the library's once-per-process state (its singleton, the preference store that keeps the
 * first Application's preferences, the web session, the file provider's roots under the first test's folder, the
 * device record made from the first Application's device ID, the job queues bound to the first Application's job
 * scheduler, the session the last test logged in, the local broadcasts with the receivers its screens
 * registered, and the login helper's mark of a login under way, which a test that ends on the two-factor code or
 * the terms leaves set and which turns the next login away, and the restricted session a login screen's COVID-19
 * status opened against the last test's server), gives it an empty key store (the stand-in for the device's), then
 * runs the real start.
 */
public class TestPortalApplication extends PortalApplication {

    @Override
    public void onCreate() {
        // A renamed or missing field raises a ReflectiveOperationException, rethrown so the start
        // fails instead of running on the last test's state.
        try {
            clear(MyChartManager.class, "sMyChartManager", null);
            clear(PreferenceStore.class, "initialized", false);
            clear(com.brivitra.patientengagement.core.mychartweb.WebSessionManager.class, "instance", null);
            clear(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
            clear(epic.mychart.android.library.utilities.DeviceUtil2.class, "sDevice", null);
            // The enqueuer map is emptied rather than replaced, so the map object the library
            // holds stays the same.
            Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
            epic.mychart.android.library.utilities.SessionStore.clearCache();
            clear(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
            clear(com.brivitra.patientengagement.authentication.login.utilities.LoginHelper.class, "_alreadyLoggingIn", false);
            clear(com.brivitra.patientengagement.authentication.utilities.AuthenticationSessionProvider.class, "_instance", null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        stubs.device.AndroidKeyStoreStandIn.install();
        super.onCreate();
    }

    /**
     * Sets a static field to value whatever its access; the null owner argument only works for
     * static fields, and set throws on an instance field.
     */
    private static void clear(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
