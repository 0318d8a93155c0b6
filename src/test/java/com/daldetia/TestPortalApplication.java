package com.daldetia;

import java.lang.reflect.Field;

import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * Robolectric builds a new Application for every test inside one class loader, where a device process builds
 * one. This clears the library's once-per-process singleton, then runs the real start.
 */
public class TestPortalApplication extends PortalApplication {

    @Override
    public void onCreate() {
        try {
            Field singleton = MyChartManager.class.getDeclaredField("sMyChartManager");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
