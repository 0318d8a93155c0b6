package com.brivitra.patientengagement.preventivecare;

import android.content.Context;
import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.Set;

/**
 * This class manages the behavior for an MyChartWebViewFragment. See the method docs in MyChartWebViewFragmentManager and the methods below for more details.
 */
public class PreventiveCareWebViewFragmentManager extends MyChartWebViewFragmentManager {
    /**
     * Bundle key under which the patient context is stored in the manager's extras, so it survives
     * being parcelled with the fragment.
     */
    private static final String ARGS_KEY_PATIENT_CONTEXT = "PreventiveCareWebViewFragmentManager.ARGS_KEY_PATIENT_CONTEXT";
    private boolean loaded; // Boolean to determine if the fragment has been loaded; used for the onFragmentRefresh method

    /**
     * Empty constructor used when the manager is re-created; extras then carry no patient context
     * unless restored.
     */
    public PreventiveCareWebViewFragmentManager() {}

    public PreventiveCareWebViewFragmentManager(PatientContext context) {
        getExtras().putParcelable(ARGS_KEY_PATIENT_CONTEXT, context);
        this.loaded = false;
    }

    /**
     * Native back navigation is not supported within the web view.
     */
    public boolean isNativeBackSupported() {
        return false;
    }

    /**
     * This method is called each time the user tries to navigate to another page within the web view.
     * Return true if you want this application to handle opening the URL instead of the web view.
     */
    @Override
    public boolean shouldOpenInApp(MyChartWebViewFragment fragment, Uri uri, boolean isInitialPage) {
        if (super.shouldOpenInApp(fragment, uri, isInitialPage)) {
            return true;
        }

        Set<String> parameterNames = uri.getQueryParameterNames();
        // A link with mode=scheduling (in any case) is taken from the web view and opened through
        // the MyChartRef component; the rfvId is passed as is, while topic is URI-encoded first.
        if (parameterNames.contains("mode") && "scheduling".equals(uri.getQueryParameter("mode").toLowerCase())) {
            String encodedRfvId = uri.getQueryParameter("rfvId");
            String topic = Uri.encode(uri.getQueryParameter("topic"));
            IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            // Without the MyChartRef component nothing opens, yet true is still returned so the
            // web view does not follow the link either.
            if(myChartRefComponentAPI!=null) {
                fragment.startActivity(myChartRefComponentAPI.createWebLoginIntent((PatientContext) getExtras().getParcelable(ARGS_KEY_PATIENT_CONTEXT), fragment.getContext(), encodedRfvId, topic, true));
                // Adding a "mobilekeep" parameter to the link keeps Preventive Care open behind
                // the launched activity.
                if (!parameterNames.contains("mobilekeep")) { //if there is no "mobilekeep" param, we should close Preventive Care
                    super.finishFragment(fragment);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This method is called when the fragment is refreshed.
     * It also refreshes the home page.
     */
    @Override
    public void onRefreshFragment(MyChartWebViewFragment fragment) {
        super.onRefreshFragment(fragment);

        // Reminders may change the home page, so it is refreshed too when both the component and a
        // context are present.
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        Context context = fragment.getContext();
        if (context != null && homePageComponentAPI != null) {
            homePageComponentAPI.refreshHome(context);
        }
    }

    /**
     * The first call only marks the fragment as loaded; later calls reload the health reminders list.
     */
    @Override
    public void onFragmentRefresh(MyChartWebViewFragment fragment) {
        // The first call comes from the initial load, so only later calls rebuild the reminders
        // list by script; the flag resets only when a new manager is built.
        if(loaded) {
            fragment.evaluateJavascript("_ = new Epic.PatientAccess.HealthAdvisories.HealthAdvisoriesController(" +
                    "$afe.select(\"#hm-list-activity\"), \"\", true);", null);
        } else {
            loaded = true;
        }
    }
}
