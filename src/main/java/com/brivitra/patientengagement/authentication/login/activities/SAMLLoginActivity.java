/*
 * Runs a web-based SAML sign-in inside a WebView and turns the pages it reaches into a login
 * broadcast or an error dialog. getSamlIntent packs the start URL, status bar color and
 * organization into the intent. onCreate applies the color and configures the WebView, and
 * launchUrl then either resets and injects stored cookies or appends a stored token before
 * loading. The WebViewClient inspects each navigation: a logout page on a domain where login was
 * tried, a mobile login page with a token, or a page carrying an error message each end the flow.
 * Other URLs are recorded in _domainsToClearForSaml for later cookie caching and remembered-user
 * updates. Static helpers classify login-method URIs so callers can decide whether a SAML login or
 * logout option should show, based on the IdP name held by SamlSessionManager.
 */
package com.brivitra.patientengagement.authentication.login.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod;
import com.brivitra.patientengagement.authentication.login.utilities.SamlError;
import com.brivitra.patientengagement.authentication.login.utilities.SamlSessionManager;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Activity that loads Saml logins (IdPInitiated and ServiceProviderUrl)
 * This Intent is expected to be created using the {@link SAMLLoginActivity#getSamlIntent(Context, String, IPEOrganization, int) getSamlIntent} method
 */
public class SAMLLoginActivity extends AppCompatActivity {

    /**
     * Public action and extra keys of the local broadcast sent by performLogin; receivers read the
     * org id, username and token with these keys.
     */
    public static String ON_SAML_BROADCAST = "SAML_LOGIN_REQUEST";
    public static String ON_SAML_BROADCAST_USERNAME_KEY = "Username";
    public static String ON_SAML_BROADCAST_TOKEN_KEY = "Token";
    public static String ON_SAML_BROADCAST_ORG_ID_KEY = "OrgId";
    private static final String SAMLURL_KEY = "SAMLURL_KEY";
    /**
     * Query parameter name compared case-insensitively against the session IdP name in
     * isSAMLLoginURLAlreadyLoggedIn.
     */
    private static final String IDP_KEY = "idp";
    private static final String ORG_KEY = "ORG_KEY";
    private static final String STATUS_BAR_KEY = "STATUS_BAR_KEY";
    /**
     * Lazily filled by getSAMLServer from the intent and reused afterwards.
     */
    private IPEOrganization _samlServer;
    private WebView _webView;
    private View _loadingView;
    /**
     * Scheme, host and path of each navigation the client lets through; it is consumed and cleared
     * when a login page or error page is reached.
     */
    private final List<String> _domainsToClearForSaml = new ArrayList<>(1);

    private final WebViewClient _webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the loading view that launchUrl shows before each load.
            _loadingView.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matching is done on the lowercased URL, but query values such as token and username
            // are read from the original url so their case is kept.
            String lowerCaseUrl = url.toLowerCase(Locale.US);
            Uri uri = Uri.parse(lowerCaseUrl);
            if (uri == null) {
                return false;
            }
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // URLs without a scheme or host are not intercepted and load normally.
            if (scheme == null || host == null) {
                return false;
            }

            IPEOrganization samlServer = getSAMLServer();
            // Without an organization the flow cannot continue, so the default error is shown and
            // the navigation is blocked by returning true.
            if (samlServer == null) {
                SAMLLoginActivity.this.showMessageAndExit(getResources().getString(R.string.wp_login_saml_error_default));
                return true;
            }

            String rootDomain = scheme + "://" + host;
            // Should launch login screen when SAML is in process of logging them out AND they're getting redirected to the login page
            if (SamlSessionManager.domainDidTryLogin(rootDomain) &&
                    lowerCaseUrl.contains("/bye.asp")) {
                // The tried-login mark is dropped before exiting, so a later bye.asp on the same
                // domain is not taken as a logout again; the session IdP name is cleared too.
                SamlSessionManager.removeDomainTriedLogin(rootDomain);
                String idpName = SamlSessionManager.getIdpNameForSAMLSession();
                SAMLLoginActivity.this.showMessageAndExit(getResources().getString(R.string.wp_saml_logout_popup_message));
                SamlSessionManager.setIdpNameForSAMLSession(null);
                return true;
            } else if (lowerCaseUrl.contains("/authentication/saml/showmobileloginpage")){
                // Unregistered parameters must be allowed, or the sanitizer would drop token,
                // username and skipCache.
                UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer();
                urlQuerySanitizer.setAllowUnregisteredParamaters(true);
                urlQuerySanitizer.parseUrl(url);
                String token = urlQuerySanitizer.getValue("token");
                String username = urlQuerySanitizer.getValue("username");
                boolean tokenExists = !StringUtils.isBlank(token);
                if(tokenExists) {
                    String skipCache = urlQuerySanitizer.getValue("skipCache");
                    if(StringUtils.isBlank(skipCache) || !"1".equals(skipCache)) {
                        SamlSessionManager.cacheSamlCookies(SAMLLoginActivity.this, _domainsToClearForSaml, rootDomain, lowerCaseUrl.substring(0, lowerCaseUrl.indexOf("/authentication/saml/showmobileloginpage")), samlServer);
                    }
                    else {
                        // With skipCache "1", the prefix is recorded as the logout domain and
                        // cookies go straight to persistent storage.
                        SamlSessionManager.setLogoutDomainAndSkipCache(lowerCaseUrl.substring(0, lowerCaseUrl.indexOf("/authentication/saml/showmobileloginpage")));
                        SamlSessionManager.storeCookiesForDomainsToPersistentStorage(SAMLLoginActivity.this, _domainsToClearForSaml, samlServer);
                    }
                    SAMLLoginActivity.this.performLogin(username, token);
                }
                // Recorded domains are marked as remembered users whether or not a token arrived,
                // and the list is then emptied.
                for (String domain : _domainsToClearForSaml) {
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class).setRememberedUser(domain, true);
                }
                _domainsToClearForSaml.clear();
                // Without a token the navigation is not consumed and the page loads in the
                // WebView.
                return tokenExists;
            } else {
                // The original URL supplies the parameter values and the lowercased one picks
                // which parameter holds the message.
                String errorMessage = getMessageForSamlError(url, lowerCaseUrl);
                if (!StringUtils.isBlank(errorMessage)) {
                    //Check for a remembered domain
                    Uri parsedUrl = Uri.parse(url);
                    // A samlLoggedIn parameter names the IdP whose session is still active; only
                    // then are the cookies kept.
                    String idpName = parsedUrl.getQueryParameter("samlLoggedIn");

                    if(!StringUtils.isBlank(idpName)){
                        String rememberedDomain = rootDomain;
                        // On the mobile error page, the remembered domain is the prefix before
                        // that path instead of just scheme and host.
                        if (lowerCaseUrl.contains("/authentication/saml/showmobileerrorpage")) {
                            rememberedDomain = lowerCaseUrl.substring(0, lowerCaseUrl.indexOf("/authentication/saml/showmobileerrorpage"));
                        }

                        String samlToken = parsedUrl.getQueryParameter("samlToken");

                        // A samlToken in the URL is stored with the cookies so launchUrl can
                        // append it later; without one the cookies are cached against both
                        // domains.
                        if (!StringUtils.isBlank(samlToken)) {
                            SamlSessionManager.setLogoutDomainAndSkipCache(rememberedDomain);
                            SamlSessionManager.setSamlToken(samlToken);
                            SamlSessionManager.storeCookiesForDomainsToPersistentStorage(SAMLLoginActivity.this, _domainsToClearForSaml, samlServer);
                        } else {
                            SamlSessionManager.cacheSamlCookies(SAMLLoginActivity.this, _domainsToClearForSaml, rootDomain , rememberedDomain, samlServer);
                        }
                    }
                    // History is rewound and the IdP name recorded before the dialog appears; the
                    // dialog's OK button finishes the activity.
                    exitSamlWorkflow(view, idpName);
                    SAMLLoginActivity.this.showMessageAndExit(errorMessage);
                    return true;
                } else {
                    // Ordinary pages are recorded with their path and loaded normally.
                    _domainsToClearForSaml.add(rootDomain + uri.getPath());
                    return false;
                }
            }
        }
    };

    /**
     * Removes every WebView cookie, then sets the cookies stored for this organization under its
     * persistence domain; nothing is injected when the stored set is null or empty or the
     * organization is missing.
     */
    private void clearAndInjectSAMLLoginCookies() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        Set<String> sessionCookies = SamlSessionManager.getStoredCookiesForSAML(this, getOrgId());
        IPEOrganization samlServer = getSAMLServer();
        if (sessionCookies != null && sessionCookies.size() > 0 && samlServer != null) {
            CookieManager cookieManager = CookieManager.getInstance();

            cookieManager.setAcceptCookie(true);
            String domain = samlServer.getSamlLoginDomainToUseForCookiesToPersist();
            for (String cookie : sessionCookies) {
                cookieManager.setCookie(domain, cookie);
            }
            cookieManager.flush();
        }
    }

    /**
     * goBackOrForward with the negative current index returns to the first history entry, e.g.
     * index 3 gives -3; a blank idpName leaves the stored session name unchanged.
     */
    private void exitSamlWorkflow(WebView view, String idpName) {
        for(String domain : _domainsToClearForSaml){
            ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class).setRememberedUser(domain, true);
        }
        _domainsToClearForSaml.clear();
        WebBackForwardList list = view.copyBackForwardList();
        view.goBackOrForward(-list.getCurrentIndex());
        if(!StringUtils.isBlank(idpName)){
            SamlSessionManager.setIdpNameForSAMLSession(idpName);
        }
    }

    /**
     * Picks the query parameter that carries a human-readable error; null means the URL is not an
     * error page. The second check only matches lowercase input.
     */
    private String getKeyForSamlError(String url){
        if(url.contains("/default.asp")){
           return "msg";
        }
        else if(url.contains("/authentication/saml/showmobileerrorpage?")){
            return "message";
        }
        else { return null; }
    }

    /**
     * Returns an empty string when the URL is not an error page, so callers treat blank as no
     * error.
     */
    private String getMessageForSamlError(String url, String originalUrl) {
        String errorMessage = "";
        String keyForMessage = getKeyForSamlError(originalUrl);
        if(!StringUtils.isBlank(keyForMessage)){
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            sanitizer.setAllowUnregisteredParamaters(true);
            // Registering the key with the space-legal sanitizer keeps spaces in the message text.
            sanitizer.registerParameter(keyForMessage, UrlQuerySanitizer.getSpaceLegal());
            sanitizer.parseUrl(url);
            String status = sanitizer.getValue("status");

            // A status parameter takes precedence over the raw message; a status that names no
            // SamlError constant falls back to UNKNOWN_ERROR.
            if (StringUtils.isBlank(status)) {
                errorMessage = sanitizer.getValue(keyForMessage);
            } else {
                SamlError samlError;
                try {
                    samlError = SamlError.valueOf(status);
                } catch (Exception e) {
                    samlError = SamlError.UNKNOWN_ERROR;
                }
                errorMessage = samlError.getErrorMessageWithCode(this, Uri.parse(url).getQueryParameter("samlLoggedIn"));
            }
        }
        return errorMessage;
    }

    /**
     * Parameter names match case-insensitively; if several match, the last one wins, and null
     * means none.
     */
    private static String getOIDCUrlFromUri(Uri uri){
        String oidcurl = null;
        Set<String> paramList = uri.getQueryParameterNames();
        for(String param : paramList){
            if(param.equalsIgnoreCase("oidcurl")){
                oidcurl = uri.getQueryParameter(param);
            }
        }
        return oidcurl;
    }

    /**
     * Empty string when no organization is available.
     */
    private String getOrgId(){
        if(getSAMLServer() != null) {
            return getSAMLServer().getIdentifier();
        }
        else{ return ""; }
    }

    private IPEOrganization getSAMLServer() {
        if (_samlServer != null) {
            return _samlServer;
        }
        // Returns null when the extra is missing or is not an IPEOrganization, which happens when
        // getSamlIntent was given a non-Parcelable server.
        if (!getIntent().hasExtra(ORG_KEY)) {
            return null;
        }
        Object obj = getIntent().getParcelableExtra(ORG_KEY);
        if (!(obj instanceof IPEOrganization)) {
            return null;
        }

        _samlServer = (IPEOrganization) obj;
        return _samlServer;
    }

    /**
     * Same lookup as getOIDCUrlFromUri, for the samlurl parameter.
     */
    private static String getSAMLUrlFromUri(Uri uri){
        String samlurl = null;
        Set<String> paramList = uri.getQueryParameterNames();
        for(String param : paramList){
            if(param.equalsIgnoreCase("samlurl")){
                samlurl = uri.getQueryParameter(param);
            }
        }
        return samlurl;
    }

    /**
     * Static method to generate the correct Intent for this Activity
     * @param context
     * @param samlUrl URL that will be used to generate the correct login screen
     * @param server organization for this url; only passed on if it is Parcelable
     * @param statusBarColor color for the status bar
     * @return Generated intent for this activity
     */
    public static Intent getSamlIntent(Context context, String samlUrl, IPEOrganization server, int statusBarColor) {
        Intent samlIntent = new Intent(context, SAMLLoginActivity.class);
        samlIntent.putExtra(SAMLURL_KEY, samlUrl);
        samlIntent.putExtra(STATUS_BAR_KEY, statusBarColor);
        // A non-Parcelable server is left out, so the first intercepted navigation shows the
        // default error.
        if (server instanceof Parcelable) {
            samlIntent.putExtra(ORG_KEY, (Parcelable) server);
        }
        return samlIntent;
    }

    /**
     * True only for one exact device, product and model on API level 21; setUpWebView then
     * switches the WebView to a software layer.
     */
    private boolean isHardwareAccelerationProblematic(){
        final String device = "flo";
        final String product = "razor";
        final String model = "Nexus 7";

        return device.equals(Build.DEVICE) && product.equals(Build.PRODUCT) && model.equals(Build.MODEL) && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * True when the session IdP name equals an idp query value, both compared case-insensitively,
     * e.g. session "abc" and "...?IDP=ABC" give true; with no session IdP name it is always false.
     */
    private static boolean isSAMLLoginURLAlreadyLoggedIn(String samlurl){
        String idpName = SamlSessionManager.getIdpNameForSAMLSession();
        if(!StringUtils.isBlank(idpName)){
            Uri uri = Uri.parse(samlurl);
            Set<String> paramNames = uri.getQueryParameterNames();
            for(String param : paramNames){
                if(IDP_KEY.equalsIgnoreCase(param)){
                    String idpFromUrl = uri.getQueryParameter(param);
                    if(idpName.equalsIgnoreCase(idpFromUrl)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A method counts as SAML when its URI is either an internal SAML login or a SAML logout.
     */
    public static boolean isSamlLoginMethod(LoginMethod loginMethod) {
        return  uriIsForInternalSAMLLogin(loginMethod.getUri()) ||
                uriIsForSAMLLogout(loginMethod.getUri());
    }

    private static boolean isUriForOIDC(Uri uri){
        if(uri == null){
            return false;
        }
        else{
            String host = uri.getHost();
            if(StringUtils.isBlank(host)){
                return false;
            }
            if(host.toLowerCase().equalsIgnoreCase("oidcexternal")){
                return true;
            }
            else{
                return false;
            }
        }
    }

    /**
     * Matches URIs whose host is "saml", ignoring case.
     */
    private static boolean isUriForSaml(Uri uri){
        if(uri == null){
            return false;
        }
        else{
            String host = uri.getHost();
            if(StringUtils.isBlank(host)){
                return false;
            }
            if(host.toLowerCase().equalsIgnoreCase("saml")){
                return true;
            }
            else{
                return false;
            }
        }
    }

    /**
     * Loads the current SamlUrl into the WebView. If the saml url is indicating an active IdP, the stored saml token, if one exists, is appended to the url.
     */
    private void launchUrl() {
        String samlurl = getIntent().getStringExtra(SAMLURL_KEY);
        String token = SamlSessionManager.getSamlToken();
        // On a fresh login, cookies are reset and the domain is marked as tried, which lets a
        // later bye.asp on it be recognized as a logout.
        if (!isSAMLLoginURLAlreadyLoggedIn(samlurl)) {
            Uri uri = Uri.parse(samlurl);
            clearAndInjectSAMLLoginCookies();

            //Remember that a login was tried on this domain
            String domain = uri.getScheme() + "://" + uri.getHost();
            SamlSessionManager.addDomainTriedLogin(domain);
        } else {
            //If the samlurl has an idp in it and there's a token, append it to the url
            if (!StringUtils.isBlank(token)) {
                // With an active session for this IdP, the stored token is appended instead of
                // touching cookies.
                samlurl = WebUtil.appendQueryParam(samlurl, "samlToken", token);
            }
        }
        // Shown until onPageFinished hides it.
        _loadingView.setVisibility(View.VISIBLE);
        _webView.loadUrl(samlurl);
    }

    /**
     * A null username is sent as an empty string; the broadcast stays local to the app, and the
     * activity finishes right after sending.
     */
    private void performLogin(String username, String token){
        if(username == null){ username = ""; }
        Intent intent = new Intent(ON_SAML_BROADCAST);
        intent.putExtra(ON_SAML_BROADCAST_ORG_ID_KEY, getOrgId());
        intent.putExtra(ON_SAML_BROADCAST_USERNAME_KEY, username);
        intent.putExtra(ON_SAML_BROADCAST_TOKEN_KEY, token);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void setUpWebView() {
        if(isHardwareAccelerationProblematic())
             _webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setDomStorageEnabled(true);
        _webView.setWebChromeClient(new WebChromeClient());
        _webView.setWebViewClient(_webViewClient);

        launchUrl();
    }

    /**
     * A login option is hidden while its IdP already has an active session, and a logout option is
     * hidden while it has none, so only one of the pair shows.
     */
    public static boolean shouldHideSamlLoginMethod(LoginMethod loginMethod) {
        if (uriIsForInternalSAMLLogin(loginMethod.getUri()) &&
                isSAMLLoginURLAlreadyLoggedIn(getSAMLUrlFromUri(Uri.parse(loginMethod.getUri())))) {
            return true;
        } else if (uriIsForSAMLLogout(loginMethod.getUri()) && !isSAMLLoginURLAlreadyLoggedIn(getSAMLUrlFromUri(Uri.parse(loginMethod.getUri())))) {
            return true;
        } else {
            return false;
        }
    }

    private void showMessageAndExit(String message) {
        // The WebView is hidden so only the dialog is visible; its OK button finishes the
        // activity.
        _webView.setVisibility(View.GONE);

        AlertUtil.AlertDialogFragment fragment = AlertUtil.newAlertDialog(this.getBaseContext(), null, null, message, false);
        fragment.setOkButton(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SAMLLoginActivity.this.finish();
            }
        });
        fragment.show(getSupportFragmentManager(), null);
    }

    /**
     * True only for a "saml" host whose samlurl parameter contains "/authentication/saml/login",
     * ignoring case.
     */
    private static boolean uriIsForInternalSAMLLogin(String uriString){
        Uri uri = Uri.parse(uriString);
        if(isUriForSaml(uri)){
            String samlUrlParamValue = getSAMLUrlFromUri(uri);
            if(StringUtils.isBlank(samlUrlParamValue)){
                return false;
            }
            samlUrlParamValue = samlUrlParamValue.toLowerCase();
            if(samlUrlParamValue.contains("/authentication/saml/login")){
                return true;
            }
            else{
                return false;
            }
        }
        else{
            return false;
        }
    }

    /**
     * True only for an "oidcexternal" host whose oidcurl parameter contains "/openid", ignoring
     * case.
     */
    public static boolean uriIsForOIDCLogin(String uriString){
        Uri uri = Uri.parse(uriString);
        if(isUriForOIDC(uri)){
            String oidcUrlParamValue = getOIDCUrlFromUri(uri);
            if(StringUtils.isBlank(oidcUrlParamValue)){
                return false;
            }
            oidcUrlParamValue = oidcUrlParamValue.toLowerCase();
            return oidcUrlParamValue.contains("/openid");
        }
        else { return false; }

    }

    /**
     * Any of the three logout paths in the samlurl parameter counts, ignoring case.
     */
    private static boolean uriIsForSAMLLogout(String uriString){
        Uri uri = Uri.parse(uriString);
        if(isUriForSaml(uri)){
            String samlUrlParamValue = getSAMLUrlFromUri(uri);
            if(StringUtils.isBlank(samlUrlParamValue)){
                return false;
            }
            samlUrlParamValue = samlUrlParamValue.toLowerCase();
            if(samlUrlParamValue.contains("/authentication/saml/logout") ||
                    samlUrlParamValue.contains("/home/logout") ||
                    samlUrlParamValue.contains("/logout.ashx")){
                return true;
            }
            else{
                return false;
            }
        }
        else{
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_saml_login_activity);
        _webView = (WebView) findViewById(R.id.wp_webview);
        _loadingView = findViewById(R.id.wp_loading_view);

        // The default tint is used both when the extra is missing and as the read fallback.
        if (getIntent() != null && getIntent().hasExtra(STATUS_BAR_KEY)) {
            int colorVal = getIntent().getIntExtra(STATUS_BAR_KEY, getResources().getColor(R.color.wp_DefaultLoginStatusBarTint));
            getWindow().setStatusBarColor(colorVal);
        } else {
            getWindow().setStatusBarColor(getResources().getColor(R.color.wp_DefaultLoginStatusBarTint));
        }
        // Must follow the view lookups, since setting up the WebView also starts loading the URL.
        setUpWebView();
    }
}
