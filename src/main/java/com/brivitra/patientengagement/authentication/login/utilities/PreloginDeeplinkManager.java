/*
 * Routes prelogin deep links to the screen or app they name. handleDeeplink accepts either an
 * IDeepLink or a URL string. http and https links open in an outside browser. epichttp and
 * epicmychart links go to launchEpicHttpDeeplink, which reads the host as the feature name and the
 * query string as a parameter map with lowercased keys. Each launch method pulls its own parameter
 * from that map and returns silently when it is blank; otherwise it starts an activity, shows a
 * dialog, stores the link or broadcasts an org choice. Any exception thrown along the way is
 * caught at the top and shown as the generic feature-failed toast.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity;
import com.brivitra.patientengagement.authentication.login.activities.PreloginInternalWebViewActivity;
import com.brivitra.patientengagement.authentication.login.activities.SAMLLoginActivity;
import com.brivitra.patientengagement.authentication.login.fragments.LongTextDialogFragment;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.MyChartOrgToOrgJumpManager;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class PreloginDeeplinkManager {

    /**
     * Feature names are compared against the URI host, and parameter names against the query keys,
     * which parseQueryStringParameters lowercases, so all matching ignores case.
     */
    public static String OrgSelectFeature = "orgselect";
    public static String OrgIdParameter = "orgid";
    public static String EpicHttpPrefix = "epichttp://";
    public static String EpicMyChartScheme = "epicmychart";
    public static String LongStringFeature = "longstring";
    public static String LongStringHtmlFeature = "longstringhtml";
    public static String LongStringFeatureParameter = "string";
    public static String TokenLoginFeature = "tokenlogin";

    public static String getOrgSelectId(Uri uri) {
        String parsedOrgId = null;
        if (uri.getHost().equals(OrgSelectFeature)) {
            Map<String, String> parameters = parseQueryStringParameters(uri);
            if (parameters.isEmpty())  {
                parsedOrgId = getLegacyOrgSelectId(uri);
            } else {
                parsedOrgId = getOrgSelectId(parameters);
            }
        }
        return parsedOrgId;
    }

    private static String getLegacyOrgSelectId(Uri uri) {
        Map<String, String> parameters = new HashMap<>();
        String queryParanmeterString = uri.getLastPathSegment();
        String[] queryParameters = queryParanmeterString.split("=");
        // The key check ignores case, but the value is always stored under the lowercase constant,
        // so getOrgSelectId finds it.
        if (queryParameters.length == 2 && queryParameters[0].equalsIgnoreCase(OrgIdParameter)) {
            parameters.put(OrgIdParameter, queryParameters[1]);
        }

        return getOrgSelectId(parameters);
    }

    //region Launch feature methods
    private static void launchSAMLWorkflow(Context context, OrganizationLogin login, Map<String, String> parameters, boolean isExternal) {
        // Starts SAML sign-in from the samlurl parameter and returns without action when that
        // parameter is absent or blank. The map's keys are already lowercased, so the
        // case-insensitive loop finds at most one entry.
        String samlUrl = null;

        for (String key : parameters.keySet()) {
            if (key.equalsIgnoreCase("samlurl")) {
                samlUrl = parameters.get(key);
                break;
            }
        }

        if (StringUtils.isBlank(samlUrl)) {
            return;
        }

        IPEOrganization organization = null;
        if (login.getPhonebookEntry() instanceof IPEOrganization) {
            organization = (IPEOrganization) login.getPhonebookEntry();
        }

        // The app version is appended before either branch, so both the browser flow and the
        // in-app flow receive it.
        samlUrl = WebUtil.appendQueryParam(samlUrl, "mobileVersion", UserAgentProvider.getInstance().getVersion());

        // External: the URL, carrying mobileVersion but not yet orgid or scheme, is cached through
        // SamlSessionManager, then opened outside the app with those two added. Internal: any
        // cached external logout URL is cleared and SAMLLoginActivity starts with the bar tint
        // colour. organization stays null when the phonebook entry is not an IPEOrganization.
        if (isExternal) {
            SamlSessionManager.cacheExternalLogoutUrl(samlUrl);
            Intent webIntent = IntentUtil.createViewIntent(createExternalSSOUrl(context, samlUrl, login));
            // FLAG_ACTIVITY_NEW_TASK lets the view intent start even when context is not an
            // Activity.
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(webIntent);
        } else {
            SamlSessionManager.clearExternalLogoutUrl();
            context.startActivity(SAMLLoginActivity.getSamlIntent(context, samlUrl, organization, login.getLoginTheme().getBrandedColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR)));
        }
    }

    /**
     * Same shape as the external SAML branch, driven by the oidcurl parameter, but no logout URL
     * is cached or cleared.
     */
    private static void launchOIDCWorkflow(Context context, OrganizationLogin login, Map<String, String> parameters) {
        String oidcUrl = null;
        for (String key : parameters.keySet()) {
            if (key.equalsIgnoreCase("oidcurl")) {
                oidcUrl = parameters.get(key);
                break;
            }
        }

        if (StringUtils.isBlank(oidcUrl)) {
            return;
        }

        oidcUrl = WebUtil.appendQueryParam(oidcUrl, "mobileVersion", UserAgentProvider.getInstance().getVersion());
        Intent webIntent = IntentUtil.createViewIntent(createExternalSSOUrl(context, oidcUrl, login));
        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(webIntent);
    }

    /**
     * Adds the login's org id and the hosting app's branding launch scheme as the orgid and scheme
     * query parameters. Both values pass through Uri.encode first. Returns null when no hosting
     * application instance is registered.
     */
    private static String createExternalSSOUrl(Context context, String externalUrlInput, OrganizationLogin login){
        IAuthenticationComponentHostingApplication authenticationComponentHostingApplication = IAuthenticationComponentHostingApplication.getInstance();
        if (authenticationComponentHostingApplication == null) {
            return null;
        }

        String brandedScheme = authenticationComponentHostingApplication.getBrandingLaunchScheme(context);
        String orgId = login.getOrgId();
        String encodedOrgId = Uri.encode(orgId);
        String encodedBrandedScheme = Uri.encode(brandedScheme);
        String externalSsoUrl = null;

        externalSsoUrl = WebUtil.appendQueryParam(externalUrlInput, "orgid", encodedOrgId);
        externalSsoUrl = WebUtil.appendQueryParam(externalSsoUrl, "scheme", encodedBrandedScheme);

        return externalSsoUrl;
    }

    /**
     * Opens the url parameter inside PreloginInternalWebViewActivity. When isPresal is true,
     * passcode=1 and biologin=1 are appended, each only when the phonebook entry has that option
     * enabled. The language is appended on every call. The linked org ids, the isPresal flag and
     * the org id are passed on to the activity.
     */
    private static void launchInternalWebview(Context context, OrganizationLogin login, Map<String, String> parameters, boolean isPresal) {
        String internalWebviewUrl = null;
        for (String key : parameters.keySet()) {
            if (key.equalsIgnoreCase("url")) {
                internalWebviewUrl = parameters.get(key);
            }
        }

        if (StringUtils.isBlank(internalWebviewUrl)) {
            return;
        }

        if (isPresal) {
            if(login.getPhonebookEntry().isPasscodeEnabled()) {
                internalWebviewUrl = WebUtil.appendQueryParam(internalWebviewUrl, "passcode", "1");
            }
            if(login.getPhonebookEntry().isBiometricLoginEnabled(context)) {
                internalWebviewUrl = WebUtil.appendQueryParam(internalWebviewUrl, "biologin", "1");
            }
        }

        internalWebviewUrl = WebUtil.appendLanguage(context, internalWebviewUrl);
        context.startActivity(PreloginInternalWebViewActivity.getWebViewIntent(context, internalWebviewUrl, login.getPhonebookEntry().getLinkedOrgIds().toArray(new String[0]), isPresal, login.getOrgId()));
    }

    /**
     * Hands the url parameter unchanged to whatever app handles view intents.
     */
    private static void launchExternalWebview(Context context, Map<String, String> parameters) {
        String externalWebviewUrl = null;
        for (String key : parameters.keySet()) {
            if (key.equalsIgnoreCase("url")) {
                externalWebviewUrl = parameters.get(key);
            }
        }

        if (StringUtils.isBlank(externalWebviewUrl)) {
            return;
        }

        Intent webIntent = IntentUtil.createViewIntent(externalWebviewUrl);
        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(webIntent);
    }

    /**
     * Tries to start the app URI given by androidappuri or appuri. If starting it throws, for
     * example because no installed app handles the URI, it falls back to androidappstoreurl. It
     * does nothing further when that fallback is blank.
     */
    private static void launchApplication(Context context, OrganizationLogin login, Map<String, String> parameters) {
        String androidAppUri = null;
        String androidApplicationPlayStoreUrl = null;

        for (String key : parameters.keySet()) {
            if (key.equalsIgnoreCase("androidappuri") || key.equalsIgnoreCase("appuri")) {
                androidAppUri = parameters.get(key);
            }
        }

        if (StringUtils.isBlank(androidAppUri)) {
            return;
        }

        for (String key : parameters.keySet()) {
            if (key.equalsIgnoreCase("androidappstoreurl")) {
                androidApplicationPlayStoreUrl = parameters.get(key);
            }
        }

        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(androidAppUri));

        try {
            context.startActivity(appIntent);
        } catch (Exception e) {
            if (StringUtils.isBlank(androidApplicationPlayStoreUrl)) {
                return;
            }

            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(androidApplicationPlayStoreUrl));
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(webIntent);
        }
    }

    /**
     * Shows the string parameter in a dialog. Parameter values were re-encoded by
     * parseQueryStringParameters, so URLDecoder turns them back: a%20b:c becomes a b:c. Only a
     * FragmentActivity context can host the dialog; any other context returns silently.
     */
    private static void launchLongString(Context context, OrganizationLogin login, Map<String, String> parameters, boolean isHtml) {
        String message = null;
        for (String key : parameters.keySet()) {
            if (key.equalsIgnoreCase(LongStringFeatureParameter)) {
                try {
                    message = URLDecoder.decode(parameters.get(key), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    message = parameters.get(key);
                }            }
        }

        if (StringUtils.isBlank(message)) {
            return;
        }

        FragmentManager fragmentManager = null;
        if (context instanceof FragmentActivity) {
            fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        }

        if (fragmentManager == null) {
            return;
        }

        DialogFragment dialog = null;

        // Copies the linked org ids into an array for LongTextDialogFragment. The array is sized
        // from size(), so the loop fills every slot.
        Collection<? extends String> languageIds = login.getPhonebookEntry().getLinkedOrgIds();
        String[] languageIDsList = new String[languageIds.size()];
        int index = 0;
        for (String language : languageIds) {
            languageIDsList[index] = language;
            index++;
        }

        // HTML text goes to LongTextDialogFragment with the org ids. Plain text gets an AlertUtil
        // dialog whose OK button has a null listener.
        if (isHtml) {
            dialog = LongTextDialogFragment.getInstance(message, languageIDsList, login.getOrgId());
        } else {
            AlertUtil.AlertDialogFragment alertDialog = AlertUtil.newAlertDialog(context, null, null, message, true);
            alertDialog.setOkButton(context, null);
            dialog = alertDialog;
        }
        dialog.show(fragmentManager, null);
    }

    /**
     * Picks an org. In debug builds, a request for the org that is already active finishes the
     * activity, a blank id shows the not-found popup, and any other id is handed to
     * componentAPI.openUrl. Other builds need a hosting application. LoginActivity is started with
     * OrgSelectId unless the context already is one, and the org id is then broadcast locally.
     */
    private static void executeOrgSelect(final Context context, Map<String, String> parameters, Uri uri) {
        final String orgId;
        if (parameters.isEmpty()) {
            orgId = getLegacyOrgSelectId(uri);
        } else {
            orgId = getOrgSelectId(parameters);
        }
        IApplicationComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (componentAPI != null && componentAPI.isDebugBuild()) {
            // A missing patient context makes requireNonNull throw, which handleDeeplink catches
            // and turns into the failure toast.
            PatientContext patientContext = Objects.requireNonNull(componentAPI.getPatientContext());
            IPEOrganization activeOrg = patientContext.getOrganization();
            if (activeOrg != null && activeOrg.getIdentifier().equals(orgId)) {
                ((Activity)context).finish();
                return;
            }

            if (StringUtils.isBlank(orgId)) {
                showEmptyOrgIdPopup(context);
                return;
            }

            componentAPI.openUrl(context,orgId, false);
            return;
        }

        if (IAuthenticationComponentHostingApplication.getInstance() == null) {
            return;
        }

        Class contextClass = context.getClass();
        // This is an exact class comparison, so a subclass of LoginActivity still starts a new
        // LoginActivity.
        if (LoginActivity.class != contextClass)
        {
            Intent loginIntent = new Intent(context, LoginActivity.class);
            loginIntent.putExtra("OrgSelectId", orgId);
            context.startActivity(loginIntent);
        }
        // The broadcast is sent in both cases, after any new LoginActivity has been started.
        Intent orgSelectEvent = new Intent("LoginFragment.OrgSelectEvent")
                .putExtra("LoginFragment.OrgSelectOrgIDExtra", orgId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(orgSelectEvent);
    }

    /**
     * Casts context to FragmentActivity. Pressing OK finishes that activity.
     */
    private static void showEmptyOrgIdPopup(Context context) {
        final FragmentActivity activity = (FragmentActivity)context;

        AlertUtil.AlertDialogFragment dialogFragment = AlertUtil.newAlertDialog(
                context,
                null,
                context.getString(R.string.wp_login_organization_not_found_title),
                context.getString(R.string.wp_login_organization_not_found_null_message),
                true
        );

        dialogFragment.setOkButton(context, (dialog, which) -> activity.finish());
        dialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * Looks up only the lowercase key, which parseQueryStringParameters and getLegacyOrgSelectId
     * both store under.
     */
    private static String getOrgSelectId(Map<String, String> parameters) {
        return parameters.get(OrgIdParameter);
    }

    private static void launchEpicHttpDeeplink(Context context, OrganizationLogin login, Uri uri) {
        String featureName = uri.getHost();
        if (StringUtils.isBlank(featureName) ) {
            return;
        }

        featureName = featureName.toLowerCase();
        Map<String, String> parameters = parseQueryStringParameters(uri);

        if (StringUtils.isBlank(featureName)) {
            return;
        }

        if (featureName.equalsIgnoreCase("saml")) {
            launchSAMLWorkflow(context, login, parameters, false);
        } else if (featureName.equalsIgnoreCase("samlexternal")) {
            launchSAMLWorkflow(context, login, parameters, true);
        } else if (featureName.equalsIgnoreCase("oidcexternal")) {
            launchOIDCWorkflow(context, login, parameters);
        } else if (featureName.equalsIgnoreCase("internalwebview")) {
            launchInternalWebview(context, login, parameters, false);
        } else if (featureName.equalsIgnoreCase("preloginpage")) {
            IApplicationComponentAPI componentAPI =  ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (componentAPI != null && componentAPI.isSessionActive()) {
                launchInternalWebview(context, login, parameters, true);
            } else {
                launchInternalWebview(context, login, parameters, false);
            }
        } else if (featureName.equalsIgnoreCase("externalwebview")) {
            launchExternalWebview(context, parameters);
        } else if (featureName.equalsIgnoreCase("nativeapp")) {
            launchApplication(context, login, parameters);
        } else if (featureName.equalsIgnoreCase(LongStringFeature)) {
            launchLongString(context, login, parameters, false);
        } else if (featureName.equalsIgnoreCase(LongStringHtmlFeature)) {
            launchLongString(context, login, parameters, true);
        } else if (featureName.equalsIgnoreCase(OrgSelectFeature) && uri.getScheme().equalsIgnoreCase(EpicMyChartScheme)) {
            executeOrgSelect(context, parameters, uri);
        } else if (featureName.equalsIgnoreCase(TokenLoginFeature)) {
            MyChartOrgToOrgJumpManager.setDeepLinkUrl(uri.toString());
        } else {
            ToastUtil.makeText(context, R.string.wp_login_feature_failed, Toast.LENGTH_SHORT).show();
        }
    }
    //endregion

    //region Helpers

    private static Map<String, String> parseQueryStringParameters(Uri uri)  {
        // Builds a map from lowercased query keys to re-encoded values. Keys that differ only in
        // case collapse to one entry, and the later one in iteration overwrites the earlier. If
        // encoding throws, the decoded value from getQueryParameter is stored instead.
        Map<String, String> parameters = new HashMap<>();
        Set<String> queryParameters = uri.getQueryParameterNames();
        String value;
        for (String key: queryParameters) {
            try {
                value = encodeForDeepLinkURI(uri.getQueryParameter(key));
                parameters.put(key.toLowerCase(), value);
            } catch (UnsupportedEncodingException e) {
                parameters.put(key.toLowerCase(), uri.getQueryParameter(key));
            }
        }

        return parameters;
    }

    /**
     * Percent-encodes a decoded value as UTF-8, then restores the characters : @ ? = & / # and
     * writes spaces as %20 instead of +. Example: a b:c/d becomes a+b%3Ac%2Fd, then a%20b:c/d.
     * Characters outside that list, such as %, stay encoded as %25.
     */
    private static String encodeForDeepLinkURI(String feature) throws UnsupportedEncodingException {
        String encodedFeature = URLEncoder.encode(feature, String.valueOf(StandardCharsets.UTF_8));
        encodedFeature = encodedFeature.replace("%3A", ":");
        encodedFeature = encodedFeature.replace("%40", "@");
        encodedFeature = encodedFeature.replace("%3F", "?");
        encodedFeature = encodedFeature.replace("+", "%20");
        encodedFeature = encodedFeature.replace("%3D", "=");
        encodedFeature = encodedFeature.replace("%26", "&");
        encodedFeature = encodedFeature.replace("%2F", "/");
        encodedFeature = encodedFeature.replace("%23", "#");
        return encodedFeature;
    }

    //endregion

    //region Prelogin Deeplink public methods
    public static void handleDeeplink(Context context, OrganizationLogin login, IDeepLink deepLink) {
        // A null link is ignored; otherwise its URL goes through the string overload below.
        if (deepLink == null) {
            return;
        }

        handleDeeplink(context, login, deepLink.getUrl());
    }

    /**
     * Routes a URL by its scheme, ignoring case. For a URL with no scheme, getScheme returns null
     * and the comparison throws. The catch below turns that, and any failure inside the launch
     * methods, into the feature-failed toast.
     */
    public static void handleDeeplink(Context context, OrganizationLogin login, String featureURL) {
        try {
            Uri uri = Uri.parse(featureURL);
            if (uri == null) {
                return;
            }

            Intent webIntent;
            String scheme = uri.getScheme();

            if (scheme.equalsIgnoreCase("epichttp") || scheme.equalsIgnoreCase(EpicMyChartScheme)) {
                launchEpicHttpDeeplink(context, login, uri);
            } else if (scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http")) {
                webIntent = IntentUtil.createViewIntent(featureURL);
                webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(webIntent);
            } else {
                ToastUtil.makeText(context, R.string.wp_login_feature_failed, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.makeText(context, R.string.wp_login_feature_failed, Toast.LENGTH_SHORT).show();
        }
    }
    //endregion
}
