/*
 * Decides how links tapped inside the embedded medications web page are handled. A provider-mode
 * link, a link with an orgID parameter, or a community update path each opens a new component
 * screen instead of loading in place. The checks run in that order, the first match wins, and
 * anything else goes to the base manager. When a page finishes, a refill-complete broadcast goes
 * out, which the medications activity uses to reload its web fragment.
 */
package epic.mychart.android.library.medications;

import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.mychartweb.Parameter;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.CommunityUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MedicationsWebViewManager extends MyChartWebViewFragmentManager {

    @Override
    public boolean isLoginRequired() {
        return true;
    }

    @Override
    public boolean shouldOpenInApp (final MyChartWebViewFragment sender, Uri uri, boolean isSameHost) {
        // A null set of names becomes empty, so none of the parameter checks below can match.
        Set<String> params = uri.getQueryParameterNames();
        if (params == null) {
            params = new HashSet<>();
        }

        // The mode is compared in lower case, so "Provider" matches as well.
        if (params.contains("mode") && "provider".equals(uri.getQueryParameter("mode").toLowerCase())) {
            // Open the provider details in a new component activity

            ArrayList<Parameter> parameters = new ArrayList<>();
            try {
                parameters.add(new Parameter("widgetmode", URLEncoder.encode(uri.getQueryParameter("widgetmode"), "UTF-8")));
                parameters.add(new Parameter("id", URLEncoder.encode(uri.getQueryParameter("id"), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                // ignore
            }

            MyChartWebArgs webArgs = sender.getWebArgs();
            if (webArgs != null) {
                PEOrganizationInfo organizationInfo = sender.getOrgInfo();
                String mode = uri.getQueryParameter("mode");

                // Even when web args, org info or mode are missing and nothing opens, the link is
                // still consumed by returning true.
                if (organizationInfo != null && mode != null) {
                    MyChartWebViewFragment newFrag = MyChartWebViewFragment.newWebInstance(new MyChartWebArgs(webArgs.getUserContext(), webArgs.getPatientContext(),  mode, parameters, organizationInfo),
                            null, sender.getString(R.string.wp_medications_provider_details),
                            MyChartWebViewFragment.ButtonStyle.CLOSE);

                    sender.startActivity(ComponentActivity.createIntent(sender.getContext(), newFrag));
                }
            }

            return true;
        }

        if (params.contains("orgID")) {
            String orgID = uri.getQueryParameter("orgID");
            // Query decoding turns '+' into a space, so spaces are turned back: a link carrying
            // "ab+cd" is read as "ab cd" and restored to "ab+cd".
            if (orgID != null && orgID.contains(" ")) {
                orgID = orgID.replace(' ', '+');
            }

            // Name and logo default to empty strings when the link leaves them out.
            String orgName = "";
            if (params.contains("orgName")) {
                orgName = uri.getQueryParameter("orgName");
            }

            String orgLogo = "";
            if (params.contains("orgLogo")) {
                orgLogo = uri.getQueryParameter("orgLogo");
            }

            ArrayList<Parameter> parameters = new ArrayList<>();
            try {
                // The new page uses "custommode" with these fixed values plus the prescription ids
                // copied from the link, which may be null.
                parameters.add(new Parameter("rx", "1"));
                parameters.add(new Parameter("mode", "medslist"));
                parameters.add(new Parameter("context", "5"));
                parameters.add(new Parameter("selectedPrescriptionIDs", uri.getQueryParameter("selectedPrescriptionIDs")));
            } catch (Exception e) {
                // ignore
            }

            MyChartWebArgs webArgs = sender.getWebArgs();
            if (webArgs != null) {
                PEOrganizationInfo organizationInfo = new PEOrganizationInfo(orgID, orgName, orgLogo, 0, true);

                // The new fragment gets its own MedicationsWebViewManager, so links inside it
                // follow these same rules, and it is titled with the organization name.
                MyChartWebViewFragment newFrag = MyChartWebViewFragment.newWebInstance(new MyChartWebArgs(
                                webArgs.getUserContext(), webArgs.getPatientContext(),
                                "custommode", parameters, organizationInfo),
                        new MedicationsWebViewManager(),
                        orgName,
                        MyChartWebViewFragment.ButtonStyle.CLOSE
                );

                sender.startActivity(ComponentActivity.createIntent(sender.getContext(), newFrag));
            }

            return true;
        }

        // This matches the text anywhere in the whole URI, not just the path.
        if (uri.toString().contains("/Community/UpdateData")) {
            sender.startActivity(CommunityUtil.createManageAccountsIntent(sender.getContext(),
                    IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MEDICATION));
            return true;
        }

        return super.shouldOpenInApp(sender, uri, isSameHost);
    }

    @Override
    public void finishFragment(MyChartWebViewFragment sender) {
        // The broadcast is sent only while the fragment has a context, but the base finish runs
        // either way.
        if (sender.getContext() != null) {
            LocalBroadcastManager.getInstance(sender.getContext())
                    .sendBroadcast(new Intent("epic.mychart.android.library.utilities.COMMUNITY_MEDREFILL_COMPLETE"));
        }

        super.finishFragment(sender);
    }
}
