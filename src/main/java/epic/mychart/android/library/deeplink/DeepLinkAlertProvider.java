/*
 * Builds and shows the alert given when a link belongs to another organization than the one in
 * use. The organization ID passed to the constructor is looked up among the cached web servers to
 * find a name for the message. When no name is found, a message without the name is used.
 */
package epic.mychart.android.library.deeplink;

import android.content.Context;

import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.deeplink.IDeepLinkAlertProvider;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.prelogin.phonebook.PhonebookCache;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * Tells the user that a link from another organization cannot be opened in the current one.
 */
public class DeepLinkAlertProvider implements IDeepLinkAlertProvider {

    private final String mOrgId;

    public DeepLinkAlertProvider(String orgId) {
        mOrgId = orgId;
    }

    /**
     * Returns the name of the first cached server whose organization ID matches, or null for an
     * empty ID or when nothing matches.
     */
    private String findOrganizationName() {
        if (StringUtil.isNullOrEmpty(mOrgId)) {
            return null;
        }
        for (WebServer server : PhonebookCache.getWebServers().getItems()) {
            if (mOrgId.equals(server.getOrgId())) {
                return server.getName();
            }
        }
        return null;
    }

    @Override
    public void showMismatchedOrgAlert(Context context, IDeepLink deepLink) {
        String appName = MyChartManager.getApplicationName(context);
        String orgName = findOrganizationName();
        // An empty name is treated like a missing one and picks the message without a name.
        String message = StringUtil.isNullOrEmpty(orgName)
                ? context.getString(R.string.wp_community_deeplink_error_message_no_org_name, appName)
                : context.getString(R.string.wp_community_deeplink_error_message, appName, orgName);
        AlertDialogs.showAlert(context, message);
    }
}
