package com.brivitra.patientengagement.homepage;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

/**
 * An implementation of MyChartWebViewFragmentManager for the HomePage component.
 * Manages without keeping a WebSession
 */
public class HomePageFragmentManager extends MyChartWebViewFragmentManager{
    /**
     * Tells the base manager not to keep the web session for home page fragments.
     */
    @Override
    public boolean shouldKeepSession() {
        return false;
    }

    /**
     * When the fragment is stopped, this calls showHomeNotifications and refreshHome.
     * @param fragment The fragment that is stopped.
     */
    @Override
    public void onFragmentStop(MyChartWebViewFragment fragment){
        // The base stop handling runs first, and only then is the home page refreshed.
        super.onFragmentStop(fragment);
        // The home page API may be unregistered, and a detached fragment has no context; in either
        // case the refresh is skipped.
        IHomePageComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage,IHomePageComponentAPI.class);
        Context context=fragment.getContext();
        if(context != null && api != null){
            // Notifications are shown before the home page contents are refreshed.
            api.showHomeNotifications(context);
            api.refreshHome(context);
        }
    }
}
