/*
 * Takes a link opened from outside the app, passes its text to the library's deep-link manager,
 * then closes.
 */
package com.daldetia;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import epic.mychart.android.library.api.classes.WPAPIDeepLinkManager;
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * The hosting app's entry for a link another app opens (epichttp://…): hands it to the library's deep-link
 * manager, which opens its feature, or holds it until login and then opens the login screen.
 */
public class LinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri link = getIntent().getData();
        // When there is no link data, the activity goes straight to finish. Only the pending-login
        // result starts the launch intent; other results need nothing further here.
        if (link != null && WPAPIDeepLinkManager.execute(this, link.toString()) == WPAPIDeepLinkExecuteResult.ExecutePendingLogin) {
            startActivity(MyChartManager.getLaunchIntent(this));
        }
        // This runs on every path, so the activity never stays on the back stack.
        finish();
    }
}
