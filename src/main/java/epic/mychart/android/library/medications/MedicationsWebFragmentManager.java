/*
 * Decides, for each URL loaded in the medications web page, whether it stays in the current web
 * view or goes to another screen. It returns true when it has launched another screen and false
 * otherwise. A single started flag carries state between calls: a URL with moworkflow=start sets
 * it, while completion, logout and fragment destruction clear it. Before the workflow has started,
 * unrecognized URLs stay in place. After it has started, they open in a separate web view
 * activity.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.mychartweb.Parameter;

import epic.mychart.android.library.R;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.CustomWebViewActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Set;

/**
 * The {@link MyChartWebViewFragmentManager} for the medications list web page.
 */
public class MedicationsWebFragmentManager extends MyChartWebViewFragmentManager
{
    /**
     * Shared across every URL check for this manager instance; decides where unrecognized URLs go.
     */
    private boolean started = false;

    @Override
    public boolean shouldOpenInApp(MyChartWebViewFragment fragment, Uri url, boolean allowOpenInAppButton)
    {
        Context context = fragment.getContext();
        // A detached fragment can't launch anything, so the URL is left to the web view.
        if (context == null)
        {
            return false;
        }

        Set<String> paramNames = url.getQueryParameterNames();
        // Defaults to empty so that the "completeandclose" and "start" comparisons below are false
        // when the parameter is missing.
        String moWorkflow = "";
        if (paramNames.contains("moworkflow"))
        {
            moWorkflow = url.getQueryParameter("moworkflow");
            if (moWorkflow != null)
            {
                moWorkflow = moWorkflow.toLowerCase();
            }
        }

        String mode = null;
        if (paramNames.contains("mode"))
        {
            mode = url.getQueryParameter("mode");
            if (mode != null)
            {
                mode = mode.toLowerCase();
            }
        }

        // Checked first, so a completion or logout URL closes the page whatever its mode. For
        // example, "...?moworkflow=CompleteAndClose" closes the page and clears started.
        if ("completeandclose".equalsIgnoreCase(moWorkflow) || url.toString().contains("/Home/Logout") || url.toString().contains("bye.asp"))
        {
            closeFragment(fragment); //Workflow has completed and this fragment should be closed.
            started = false;
            return false;
        }

        // Provider mode copies the widgetmode and id parameters, URL-encoded, into a new web page
        // for provider details with a close button. UTF-8 is a required charset in Java, so the
        // catch is never reached.
        if ("provider".equals(mode))
        {
            ArrayList<Parameter> params = new ArrayList<>();
            try
            {
                params.add(new Parameter("widgetmode", URLEncoder.encode(url.getQueryParameter("widgetmode"), "UTF-8")));
                params.add(new Parameter("id", URLEncoder.encode(url.getQueryParameter("id"), "UTF-8")));
            }
            catch (UnsupportedEncodingException ignored)
            {
            }
            //Open the provider details page.
            MyChartWebArgs args = fragment.getWebArgs();
            if (args != null)
            {
                PEOrganizationInfo orgInfo = fragment.getOrgInfo();
                // Falls back to an empty organization info when the fragment has none.
                if (orgInfo == null)
                {
                    orgInfo = new PEOrganizationInfo();
                }
                Intent i = ComponentActivity.createIntent(context, MyChartWebViewFragment.newWebInstance(new MyChartWebArgs(args.getUserContext(), args.getPatientContext(), mode, params, orgInfo), null, fragment.getString(R.string.wp_medications_provider_details), MyChartWebViewFragment.ButtonStyle.CLOSE));
                fragment.startActivity(i);
            }
            return true;
        }
        else if (url.toString().contains("/Community/Manage"))
        {
            // Account management opens its own activity instead of loading in this page.
            Intent intent = WebCommunityManageMyAccountsActivity.createIntent(context);
            fragment.startActivity(intent);
            return true;
        }
        else if (!started || "start".equalsIgnoreCase(moWorkflow))
        {
            // A start URL sets the flag, and every URL seen before that stays in the current web
            // view.
            if("start".equalsIgnoreCase(moWorkflow))
                started = true;
             return false; //Workflow has started or hasn't been opened. MyChart web view activities should handle this
        }
        else
        {
            //Once the workflow has started, other pages open in a separate web view activity.
            Intent intent = CustomWebViewActivity.createIntent(context, url.toString(), fragment.getAllowListCookies(), BaseFeatureType.MEDICATIONS_LIST.getName(context), allowOpenInAppButton);
            // Runs only once the workflow has started and the URL matched nothing above; the page
            // title uses the medications feature name.
            fragment.startActivity(intent);
            return true;
        }
    }

    @Override
    public void onFragmentDestroy(MyChartWebViewFragment fragment)
    {
        super.onFragmentDestroy(fragment);
        // Reset so a later page begins before the workflow start again.
        started = false;
    }
}
