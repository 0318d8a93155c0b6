/*
 * Intercepts links opened in the billing web view and, based on their mode query parameter, opens
 * a matching native screen instead of the web page. Statement and account links open the recent
 * statement screen, customer service links become a deep link, and paperless links open the signup
 * screen. Any other link is left to the base manager. A refresh first turns off DeviceUtil's
 * enabled flag, and the manager reports that the session should not be kept.
 */
package epic.mychart.android.library.billing;

import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.general.DeepLink;

/**
 * An implementation of the MyChartWebViewFragmentManager to handle Billing links
 * by their uri query.
 */
public class BillingWebFragmentManager extends MyChartWebViewFragmentManager {
    @Override
    public boolean shouldOpenInApp(MyChartWebViewFragment fragment, Uri uri, boolean isLinkInApp) {
        String paramValue;
        paramValue = uri.getQueryParameter("mode");
        // Lowercasing makes the match case-insensitive, so mode=AccountDetail matches
        // "accountdetail".
        if (!StringUtils.isBlank(paramValue)) {
            String modeKey = paramValue.toLowerCase();

            switch (modeKey) {
                case "accountdetail":
                case "hbstatementimage":
                case "sbostatementdetail":
                case "hbstatementdetail":
                case "sbostatementimage":
                    String id = uri.getQueryParameter("id");
                    String idContext = uri.getQueryParameter("context");
                    // Both id and context are required. If either is missing or blank, the method
                    // returns false here instead of falling through to the base manager.
                    if (StringUtils.isBlank(id) || StringUtils.isBlank(idContext)) {
                        return false;
                    } else {
                        fragment.startActivity(RecentStatementActivity.createIntent(fragment.getContext(), id, idContext));
                        return true;
                    }
                case "custsvc":
                    // The whole original query is carried over unchanged, so mode=custsvc&x=1 is
                    // appended after the customer service feature string and a question mark.
                    String deepLinkString = "epichttp://" + DeepLinkFeatureIdentifier.BILLING_CUSTOMER_SERVICE.getFeatureString() + "?" + uri.getQuery();
                    DeepLink deepLink = new DeepLink(deepLinkString);
                    super.openDeepLink(fragment, deepLink, fragment.getOrgInfo());
                    return true;
                case "paperless":
                    fragment.startActivity(new Intent(fragment.getContext(), PaperlessSignupActivity.class));
                    return true;
            }
        }

        // Reached when mode is absent, blank or not one of the cases above.
        return super.shouldOpenInApp(fragment, uri, isLinkInApp);
    }

    @Override
    public void onFragmentRefresh(MyChartWebViewFragment fragment) {
        if (DeviceUtil.isEnabled()) {
            DeviceUtil.setEnabled(false);
        }
        super.onFragmentRefresh(fragment);
    }

    @Override
    public boolean shouldKeepSession() {
        return false;
    }
}
