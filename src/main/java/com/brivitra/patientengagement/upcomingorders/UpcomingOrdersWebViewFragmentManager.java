/*
 * Customizes link handling and refresh for the upcoming orders web view. Links that the base
 * manager already opens in the app stay in the app. Links whose mode parameter is tickets go to
 * the MyChartRef component as an account-link intent, using the PatientContext that the
 * one-argument constructor stored in the extras bundle. Refreshing the page also asks the home
 * page component to refresh, but only when both a context and that component exist.
 */
package com.brivitra.patientengagement.upcomingorders;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

public class UpcomingOrdersWebViewFragmentManager extends MyChartWebViewFragmentManager {

    /**
     * The key is prefixed with the class name so it cannot clash with other keys in the shared
     * extras bundle.
     */
    private static final String ARGS_KEY_PATIENT_CONTEXT = "UpcomingOrdersWebViewFragmentManager.ARGS_KEY_PATIENT_CONTEXT";

    public UpcomingOrdersWebViewFragmentManager(PatientContext patientContext) {
        super();
        Bundle args = getExtras();
        args.putParcelable(ARGS_KEY_PATIENT_CONTEXT, patientContext);
    }

    public UpcomingOrdersWebViewFragmentManager() {
        super();
    }

    @Override
    public boolean shouldOpenInApp(MyChartWebViewFragment fragment, @NonNull Uri url, boolean isRedirect) {
        if (super.shouldOpenInApp(fragment, url, isRedirect)) {
            return true;
        }
        // Ticket links are opened through the MyChartRef component
        String mode = url.getQueryParameter("mode");
        // Mode is compared case-insensitively, so TICKETS or Tickets also match. A blank or absent
        // mode skips this branch and the method returns false.
        if (!StringUtils.isBlank(mode) && mode.equalsIgnoreCase("tickets")) {
            String tktid = url.getQueryParameter("tktId");
            // A missing tktId becomes an empty string, so createAccountLinkIntent always gets a
            // non-null id.
            if (tktid == null) {
                tktid = "";
            }
            IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().
                    getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (myChartRefComponentAPI != null) {
                PatientContext patientContext = getExtras().getParcelable(ARGS_KEY_PATIENT_CONTEXT);
                fragment.startActivity(myChartRefComponentAPI.createAccountLinkIntent(patientContext, fragment.getContext(), tktid));
            }
            // Returns true whether or not the ref component was found, so ticket links always
            // count as handled in the app.
            return true;
        }
        return false;
    }

    @Override
    public void onRefreshFragment(MyChartWebViewFragment fragment) {
        // The base refresh runs first. The home refresh is skipped when the fragment is not
        // attached (getContext returns null) or when no home page component is registered.
        super.onRefreshFragment(fragment);
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage,
                IHomePageComponentAPI.class);
        Context context = fragment.getContext();
        if (context != null && homePageComponentAPI != null) {
            homePageComponentAPI.refreshHome(context);
        }
    }
}
