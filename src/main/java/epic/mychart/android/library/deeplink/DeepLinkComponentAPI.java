/*
 * Lets other modules open, build and check deep links by passing them to DeepLinkRouter. Each
 * navigate or open call records the link it was given before running it, so getLastDeepLink and
 * getCurrentScreen report it afterwards. The router's result is folded into one boolean by handle.
 * A result that asks for logout signs the user out and still counts as handled.
 */
package epic.mychart.android.library.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Deep link component: hands links from the feature modules to the {@link DeepLinkRouter}.
 */
public class DeepLinkComponentAPI implements IDeepLinkComponentAPI {

    /**
     * Set by every navigate and open call, even when the link then fails. Each instance keeps only
     * the latest such link.
     */
    private IDeepLink mLastDeepLink;

    /**
     * Success and the two pending results count as handled. Every other result, apart from the
     * logout result checked in handle, makes the caller get false.
     */
    private static boolean isHandled(WPAPIDeepLinkExecuteResult result) {
        return result == WPAPIDeepLinkExecuteResult.ExecuteSuccess
                || result == WPAPIDeepLinkExecuteResult.ExecutePendingLogin
                || result == WPAPIDeepLinkExecuteResult.ExecutePendingRetrievingData;
    }

    private static boolean handle(Context context, WPAPIDeepLinkExecuteResult result) {
        if (result == WPAPIDeepLinkExecuteResult.ExecuteFailedLogout) {
            // The user is logged out here, and true is returned so this result counts as handled.
            SessionUtil.logOut(context, false, true);
            return true;
        }
        return isHandled(result);
    }

    private static String getScheme(Context context) {
        return context.getString(R.string.Branding_Launch_Scheme) + "://";
    }

    @Override
    public boolean navigateToLink(Context parentContext, String deepLink, Map<DeepLinkParam, Object> params, Set<DeepLinkOption> options) {
        mLastDeepLink = new DeepLink(deepLink);
        return handle(parentContext, DeepLinkRouter.executeUrlWithOptions(parentContext, deepLink, params, options));
    }

    @Override
    public boolean navigateWithParams(Context parentContext, String deepLink, Map<DeepLinkParam, Object> params) {
        mLastDeepLink = new DeepLink(deepLink);
        return handle(parentContext, DeepLinkRouter.executeUrlWithParams(parentContext, deepLink, params));
    }

    @Override
    public Intent createLinkIntent(String navigateTo, Context parentContext) {
        return DeepLinkRouter.createUrlIntent(navigateTo, parentContext);
    }

    @Override
    public IDeepLink createDeepLink(DeepLinkFeatureIdentifier featureIdentifier, HashMap<String, String> params) {
        // No context is passed in, so the application context supplies the scheme from the app's
        // resources.
        return new DeepLink(DeepLinkRouter.buildUrl(getScheme(MyChartManager.applicationContext), featureIdentifier, params));
    }

    @Override
    public IDeepLink createDeepLinkWithOptions(DeepLinkFeatureIdentifier featureIdentifier, HashMap<String, String> params, Boolean fallbackToWebview) {
        // Builds the same link as createDeepLink.
        return createDeepLink(featureIdentifier, params);
    }

    @Override
    public boolean openDeepLink(Context context, IDeepLink deepLink) {
        mLastDeepLink = deepLink;
        return handle(context, DeepLinkRouter.Companion.executeIDeepLink(context, deepLink));
    }

    @Override
    public void clearPendingLinks() {
        // Drops any link the router is holding to run later.
        DeepLinkRouter.pendingDeepLink = null;
    }

    @Override
    public boolean canHandleLink(Context context, String link) {
        // A link counts only if it is a valid URL and the router can also turn it into an intent.
        // The validity check runs first and short-circuits the intent build.
        return DeepLinkRouter.isValidUrl(link) && DeepLinkRouter.createUrlIntent(link, context) != null;
    }

    @Override
    public IDeepLink parseDeepLink(Uri deepLink) {
        // A null URI gives null rather than a link.
        return deepLink == null ? null : new DeepLink(deepLink.toString());
    }

    @Override
    public IDeepLink getLastDeepLink() {
        return mLastDeepLink;
    }

    @Override
    public String getCurrentScreen() {
        // Only links of the library's own DeepLink type report a screen. Links passed in from
        // elsewhere, or no link yet, give null.
        return mLastDeepLink instanceof DeepLink ? ((DeepLink) mLastDeepLink).getFeatureString() : null;
    }
}
