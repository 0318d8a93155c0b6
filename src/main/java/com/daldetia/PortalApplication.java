/*
 * Sets up the library once per process, then registers the component stored under
 * ComponentAPIKey.MyChartRef as the deep-link action listener. Later links then reach that
 * component.
 */
package com.daldetia;

import android.app.Application;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;

import epic.mychart.android.library.api.classes.WPAPIApplication;
import epic.mychart.android.library.api.classes.WPAPIDeepLinkManager;
import epic.mychart.android.library.utilities.MyChartRefComponentAPI;

public class PortalApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialisation must come before the listener is set. Any failure is rethrown as
        // IllegalStateException, which stops app start instead of leaving it half set up.
        try {
            WPAPIApplication.initializeApplication(this);
            WPAPIDeepLinkManager.setDeepLinkActionListener(ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, MyChartRefComponentAPI.class));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
