package com.daldetia;

import android.app.Application;

import epic.mychart.android.library.api.classes.WPAPIApplication;

public class PortalApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            WPAPIApplication.initializeApplication(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
