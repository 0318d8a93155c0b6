/*
 * Drives the WebView that shows a server's login pages. It toggles the loading indicator and the
 * native login container, and it keeps an anchor URI that marks the start of history, so back
 * navigation can be updated and history cleared. It also shows a retry alert when the main page
 * fails to load. Most of the work is in shouldOverrideUrlLoading, which routes each navigation by
 * scheme and path: app-scheme commands, mail/phone/SMS links, SAML login, logout and token
 * hand-off, SAML errors, and links that leave the allowed hosts. SAML state is shared between that
 * method and finishSamlLogin, which clears the state and rewinds history.
 */
package epic.mychart.android.library.prelogin;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivitra.patientengagement.authentication.login.utilities.SamlError;
import com.brivitra.patientengagement.authentication.login.utilities.SamlSessionManager;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.IntentFactory;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.UrlUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Each instance is bound to one server and to the server index it was created for.
 */
class LoginWebViewClient extends WebViewClient {
    /**
     * When non-empty, only these URLs count as external links to offer in a browser; when empty,
     * links off the current host are offered instead.
     */
    private final ArrayList<String> allowedUrls = new ArrayList<>(1);
    /**
     * The anchor URI for history. shouldClearHistory compares against it, and the external-link
     * check uses its host. It is lower-cased when it is set from onPageStarted.
     */
    private Uri currentUri;
    /**
     * When set, the next onPageFinished clears history once and then resets this flag.
     */
    private boolean clearHistoryOnFinish;
    private final LoginActivity activity;
    private final LoginViewHandler.LoginViewCallback viewHandler;
    private final WebServer server;
    /**
     * Compared with the activity's selected server index. When they differ, a load failure hides
     * the web view instead of showing an alert.
     */
    private final int expectedActivityId;
    /**
     * Holds the scheme, host and path of each http(s) page visited during a SAML login. The
     * cookies for these URLs are cached or cleared when the login ends.
     */
    private final List<String> samlUrls = new ArrayList<>(1);
    /**
     * Set when the SAML login URL is seen. It is cleared by a logout URL or by finishSamlLogin.
     * While it is set, URLs not matched earlier are checked for SAML errors.
     */
    private boolean samlLoginInProgress;

    LoginWebViewClient(LoginActivity loginActivity, LoginViewHandler.LoginViewCallback loginViewCallback, WebServer webServer, int activityId) {
        this.viewHandler = loginViewCallback;
        this.activity = loginActivity;
        this.server = webServer;
        this.expectedActivityId = activityId;
        // A null or empty collection leaves the allowed list empty.
        Collection allowedHosts = webServer.getLinkedOrgIds();
        if (allowedHosts != null && allowedHosts.size() > 0) {
            this.allowedUrls.addAll(allowedHosts);
        }
        this.samlLoginInProgress = false;
    }

    /**
     * Wipes every cookie in the shared CookieManager, then replays the cookies saved under the org
     * ID plus a fixed suffix onto the server's SAML cookie domain. A SAML login therefore starts
     * with only the persisted cookies. Each flush writes the cookie changes to persistent storage.
     */
    private void restorePersistedCookies() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        Set<String> persistedCookies = PreferenceStore.getStringSet(this.server.getOrgId() + "PERSISTEDCOOKIESKEY");
        if (persistedCookies != null && persistedCookies.size() > 0) {
            CookieManager instance = CookieManager.getInstance();
            instance.setAcceptCookie(true);
            String samlLoginDomainToUseForCookiesToPersist = this.server.getSamlLoginDomainToUseForCookiesToPersist();
            for (String cookie : persistedCookies) {
                instance.setCookie(samlLoginDomainToUseForCookiesToPersist, cookie);
            }
            instance.flush();
        }
    }

    /**
     * Used when a SAML login opens in the external browser. The org ID and the branding launch
     * scheme are URI-encoded first; the version is appended as returned.
     */
    private String appendLoginParams(String url) {
        String encodedOrgId = Uri.encode(this.server.getOrgId());
        String encodedScheme = Uri.encode(this.activity.getResources().getString(R.string.Branding_Launch_Scheme));
        String result = WebUtil.appendQueryParam(url, "orgid", encodedOrgId);
        result = WebUtil.appendQueryParam(result, "mobileVersion", UserAgentProvider.getInstance().getVersion());
        return WebUtil.appendQueryParam(result, "scheme", encodedScheme);
    }

    /**
     * Clears cookies for every visited SAML URL and resets the SAML state. It then steps back by
     * the current history index, which lands on the first entry: at index 3, goBackOrForward(-3)
     * reaches index 0. A non-empty IdP name also reloads the login URL with samlloggedin set and
     * records the IdP. An empty name, as after a token login, only rewinds.
     */
    private void finishSamlLogin(WebView webView, String idpName) {
        for (String samlUrl : this.samlUrls) {
            UrlUtil.clearCookiesForUrl(samlUrl, true);
        }
        this.samlUrls.clear();
        this.samlLoginInProgress = false;
        webView.goBackOrForward(-webView.copyBackForwardList().getCurrentIndex());
        if (!StringUtils.isNullOrEmpty(idpName)) {
            webView.loadUrl(WebUtil.appendQueryParam(this.server.getLoginUrl(this.activity), "samlloggedin", idpName));
            SamlSessionManager.setIdpNameForSAMLSession(idpName);
        }
        this.activity.updateBackNavigation(webView, false);
    }

    /**
     * Picks the query parameter that holds the error text, based on the lower-cased URL. Null
     * means the URL is not a known error page.
     */
    private String getErrorParamName(String url) {
        if (url.contains("/default.asp")) {
            return "msg";
        }
        if (url.contains("/authentication/saml/showmobileerrorpage?")) {
            return "message";
        }
        return null;
    }

    /**
     * Returns an empty string when the URL is not an error page. If a status parameter exists, it
     * is mapped to a SamlError, with unknown names falling back to UNKNOWN_ERROR, and formatted
     * using the samlLoggedIn value. Otherwise the raw error parameter is returned, which may be
     * null. The original-case URL is parsed so that values keep their case.
     */
    private String getSamlErrorMessage(String url, String lowerUrl) {
        String errorParamName = getErrorParamName(lowerUrl);
        String emptyMessage = "";
        if (StringUtils.isNullOrEmpty(errorParamName)) {
            return emptyMessage;
        }
        UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer();
        urlQuerySanitizer.setAllowUnregisteredParamaters(true);
        // The space-legal sanitizer keeps spaces in the message text.
        urlQuerySanitizer.registerParameter(errorParamName, UrlQuerySanitizer.getSpaceLegal());
        urlQuerySanitizer.parseUrl(url);
        String status = urlQuerySanitizer.getValue("status");
        if (!StringUtils.isNullOrEmpty(status)) {
            SamlError samlError;
            try {
                samlError = SamlError.valueOf(status);
            } catch (Exception unused) {
                samlError = SamlError.UNKNOWN_ERROR;
            }
            return samlError.getErrorMessageWithCode(this.activity, Uri.parse(url).getQueryParameter("samlLoggedIn"));
        }
        return urlQuerySanitizer.getValue(errorParamName);
    }

    /**
     * If the user has since picked another server, the failed page is simply hidden behind the
     * native login. Otherwise the tag lookup keeps to one alert at a time. Retry reloads the login
     * URL. The go-to-login button is omitted when the failing URL has usesSSO=1.
     * Switch-organizations appears for unbranded apps, and for submitted apps that use the
     * phonebook server type.
     */
    private void showLoadFailedAlert(final WebView webView, String url) {
        final LoginViewHandler.LoginViewCallback loginViewCallback = this.viewHandler;
        if (this.activity.getSelectedServerIndex() != this.expectedActivityId) {
            webView.setVisibility(View.INVISIBLE);
            loginViewCallback.loginContainer.setVisibility(View.VISIBLE);
        } else if (this.activity.getSupportFragmentManager().findFragmentByTag("loadFailedErrorAlertFragmentTag") == null) {
            final AlertUtil.AlertDialogFragment alertFragment = AlertUtil.newAlertDialog(this.activity, this.server, "", this.activity.getString(R.string.wp_extensibility_login_page_loadfailed, this.server.getMyChartBrandName()), false);
            DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    alertFragment.dismissAllowingStateLoss();
                    loginViewCallback.webView.loadUrl(server.getLoginUrl(activity));
                }
            };
            alertFragment.setPositiveButton(this.activity.getString(R.string.wp_extensibility_login_page_loadfailed_retry), retryListener);
            if (!"1".equals(Uri.parse(url).getQueryParameter("usesSSO"))) {
                alertFragment.setNegativeButton(this.activity.getString(R.string.wp_extensibility_login_page_loadfailed_gotoLogin), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        alertFragment.dismissAllowingStateLoss();
                        webView.setVisibility(View.INVISIBLE);
                        loginViewCallback.loginContainer.setVisibility(View.VISIBLE);
                    }
                });
            }
            if (!MyChartManager.isBrandedApp() || (MyChartManager.isEpicSubmittedApp() && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK)) {
                alertFragment.setNeutralButton(this.activity.getString(R.string.wp_switch_organizations_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        alertFragment.dismissAllowingStateLoss();
                        activity.switchOrganizations();
                    }
                });
            }
            androidx.fragment.app.FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
            transaction.add(alertFragment, "loadFailedErrorAlertFragmentTag");
            // Allowing state loss lets the alert be added even after the activity has saved its
            // state; in that case the alert may not survive a restore.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Returns true when the URI is at the start of history. If the WebView cannot go back, the URI
     * becomes the new anchor and the method returns true. Otherwise the anchor is set only if none
     * exists, and the result is whether the URI equals it. For example, with anchor /login, /home
     * gives false and a return to /login gives true. A null WebView skips the first check.
     */
    private boolean shouldClearHistory(String url, WebView webView) {
        Uri uri = Uri.parse(url);
        if (webView != null && !webView.canGoBack()) {
            setCurrentUri(uri, true);
            return true;
        }
        setCurrentUri(uri, false);
        return this.currentUri.equals(uri);
    }

    private void setCurrentUri(Uri uri, boolean force) {
        if (force || this.currentUri == null) {
            this.currentUri = uri;
        }
    }

    /**
     * Lower-cases with Locale.US before parsing, so the anchor compares consistently with the
     * lower-cased URLs given to shouldClearHistory.
     */
    private void setCurrentUrl(String url, boolean force) {
        if (force || this.currentUri == null) {
            setCurrentUri(Uri.parse(url.toLowerCase(Locale.US)), true);
        }
    }

    private static boolean isLogoutUrl(String url) {
        String lowerCase = url.toLowerCase();
        // Matches any of the three logout paths anywhere in the URL, ignoring case.
        return lowerCase.contains("/authentication/saml/logout") || lowerCase.contains("/home/logout") || lowerCase.contains("/logout.ashx");
    }

    @Override
    public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        super.doUpdateVisitedHistory(webView, url, isReload);
        // A history update at the anchor empties the back stack, and back navigation is enabled
        // only when history was not cleared.
        boolean shouldClearHistory = shouldClearHistory(url.toLowerCase(Locale.US), webView);
        if (shouldClearHistory) {
            webView.clearHistory();
        }
        this.activity.updateBackNavigation(webView, !shouldClearHistory);
    }

    public void setClearHistoryOnFinish(boolean clearHistoryOnFinish) {
        this.clearHistoryOnFinish = clearHistoryOnFinish;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        this.viewHandler.urlLoading.setVisibility(View.GONE);
        this.activity.updateBackNavigation(webView, !shouldClearHistory(url.toLowerCase(Locale.US), webView));
        // Landing on the server's login URL also clears history. This is an exact match against
        // the URL in its original case.
        if (this.clearHistoryOnFinish || url.equals(this.server.getLoginUrl(this.activity))) {
            this.clearHistoryOnFinish = false;
            webView.clearHistory();
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        // Only the first page started sets the anchor; later ones leave it unchanged.
        setCurrentUrl(url, false);
        this.viewHandler.urlLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);
        // Only main-frame failures raise the alert; failed subresources are ignored.
        if (webResourceRequest.isForMainFrame()) {
            showLoadFailedAlert(webView, webResourceRequest.getUrl().toString());
        }
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
        if (webResourceRequest.getUrl().equals(this.server.getUrl())) {
            showLoadFailedAlert(webView, webResourceRequest.getUrl().toString());
        }
    }

    /**
     * Returning true means the app handled the navigation and the WebView stays where it is; false
     * lets the WebView load the URL. The branches are tested in order and the first match wins, so
     * a logout URL during a SAML login is handled as a logout, not as a SAML error.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, String url) {
        // Matching uses a lower-cased copy. The original url is kept where case matters: appended
        // parameters, sanitizer parsing and links opened outside the app.
        String lowerUrl = url.toLowerCase(Locale.US);
        Uri uri = Uri.parse(lowerUrl);
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        String authority = uri.getAuthority();
        boolean isHttp = scheme.equals("http") || scheme.equals("https");
        // URLs with no authority are handled only for mailto, tel and sms, which open externally.
        // Any other URL with no authority is left to the WebView.
        if (authority == null) {
            if (!scheme.equals("mailto") && !scheme.equals("tel") && !scheme.equals("sms")) {
                return false;
            }
            SessionUtil.launchIntent(this.activity, IntentFactory.createViewIntent(uri, null), "UNKNOWN", false, 0, CustomFeature.WPFeatureType.UNKNOWN);
            return true;
        } else if (scheme.equals("epicmychart")) {
            // Cross-fades from the web view to the native login. The web view plays a closing
            // animation and is hidden when it ends. The login container appears when its own
            // animation starts and, at the end of that animation, marks the web view's tag as
            // DONE.
            if (authority.equals("openlogin")) {
                Animation loadAnimation = AnimationUtils.loadAnimation(this.viewHandler.webView.getContext(), R.anim.wp_pseudo_opening_activity);
                loadAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        LoginWebViewClient.this.viewHandler.webView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                this.viewHandler.webView.startAnimation(loadAnimation);
                Animation openedAnimation = AnimationUtils.loadAnimation(this.viewHandler.webView.getContext(), R.anim.wp_pseudo_opened_activity);
                openedAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        LoginWebViewClient.this.viewHandler.loginContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        LoginWebViewClient.this.viewHandler.webView.setTag(LoginViewHandler.WebViewAnimationState.DONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // The login view starts appearing halfway through the web view's closing animation
                openedAnimation.setStartOffset(loadAnimation.getDuration() / 2);
                this.viewHandler.webView.setTag(LoginViewHandler.WebViewAnimationState.BECOMING_INVISIBLE);
                // setAnimation only schedules the container's animation rather than starting it at
                // once; the start offset set above delays it.
                this.viewHandler.loginContainer.setAnimation(openedAnimation);
                this.activity.updateBackNavigation(webView, true);
                return true;
            } else if (authority.equals("biologin")) {
                viewHandler.getHandler().startBiometricLogin(this.viewHandler, this.server);
                return true;
            } else if (authority.equals("googleplay")) {
                String appId;
                String featureName;
                List<String> pathSegments = uri.getPathSegments();
                int size = pathSegments.size();
                if (pathSegments.size() > 0) {
                    appId = pathSegments.get(size - 1);
                    featureName = size > 1 ? pathSegments.get(pathSegments.size() - 2) : "";
                } else {
                    appId = "";
                    featureName = "";
                }
                SessionUtil.launchIntent(this.activity, SessionUtil.createPlayStoreIntent(this.activity, appId, ""), featureName, false, -1, CustomFeature.WPFeatureType.APP);
                return true;
            }
        } else if (lowerUrl.contains("launchsamlexternal=true")) {
            // The original-case URL, with login parameters added, opens in the browser. The
            // lower-cased URL is cached as the external logout URL.
            WebUtil.openInBrowser(this.activity, appendLoginParams(url));
            SamlSessionManager.cacheExternalLogoutUrl(lowerUrl);
            return true;
        } else if (lowerUrl.contains("/authentication/saml/login")) {
            // Records this scheme and host as having tried login; the bye.asp branch below checks
            // this record. If mobileVersion is already in the URL, the WebView loads it as is.
            // Otherwise the URL is reloaded with mobileVersion appended.
            restorePersistedCookies();
            this.samlLoginInProgress = true;
            SamlSessionManager.addDomainTriedLogin(uri.getScheme() + "://" + uri.getHost());
            if (lowerUrl.contains("mobileversion")) {
                return false;
            }
            webView.loadUrl(WebUtil.appendQueryParam(url, "mobileVersion", UserAgentProvider.getInstance().getVersion()));
            return true;
        } else if (isLogoutUrl(lowerUrl)) {
            // A logout ends any SAML login and the SAML session. The logout page itself still
            // loads.
            this.samlLoginInProgress = false;
            SamlSessionManager.logoutOfSamlSession(this.activity, null, false);
            return false;
        } else if (SamlSessionManager.domainDidTryLogin(uri.getScheme() + "://" + uri.getHost()) && lowerUrl.contains("/bye.asp")) {
            SamlSessionManager.removeDomainTriedLogin(uri.getScheme() + "://" + uri.getHost());
            this.activity.showMessage(this.activity.getString(R.string.wp_generic_logout_popup_message), "", false);
            webView.loadUrl(this.server.getLoginUrl(this.activity));
            return true;
        } else if (lowerUrl.contains("/authentication/saml/showmobileloginpage")) {
            UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer();
            urlQuerySanitizer.registerParameter("username", UrlQuerySanitizer.getAllButNulLegal());
            urlQuerySanitizer.setAllowUnregisteredParamaters(true);
            urlQuerySanitizer.parseUrl(url);
            String token = urlQuerySanitizer.getValue("token");
            String username = urlQuerySanitizer.getValue("username");
            if (username == null) {
                username = "";
            }
            boolean handled = false;
            if (!StringUtils.isNullOrEmpty(token)) {
                this.activity.loginWithToken(this.server, username, token, false);
                SamlSessionManager.cacheSamlCookies(this.activity, this.samlUrls, uri.getScheme() + "://" + uri.getHost(), lowerUrl.substring(0, lowerUrl.indexOf("/authentication/saml/showmobileloginpage")), this.server);
                finishSamlLogin(webView, "");
                handled = true;
            }
            for (String samlUrl : this.samlUrls) {
                UrlUtil.clearCookiesForUrl(samlUrl, true);
            }
            this.samlUrls.clear();
            return handled;
        } else if (this.samlLoginInProgress) {
            // Without an error message, http(s) pages load and are remembered by scheme, host and
            // path; other schemes open externally.
            String samlErrorMessage = getSamlErrorMessage(url, lowerUrl);
            if (StringUtils.isNullOrEmpty(samlErrorMessage)) {
                if (!isHttp) {
                    Intent viewIntent = IntentFactory.createViewIntent(uri, null);
                    SessionUtil.launchIntent(this.activity, viewIntent, "UNKNOWN", false, 0, CustomFeature.WPFeatureType.UNKNOWN);
                    return true;
                } else {
                    this.samlUrls.add(uri.getScheme() + "://" + uri.getHost() + uri.getPath());
                    return false;
                }
            } else {
                // When samlLoggedIn is present, cookies are cached before the rewind. The value is
                // passed on so that finishSamlLogin reloads the login page for that IdP.
                String queryParameter = Uri.parse(url).getQueryParameter("samlLoggedIn");
                if (!StringUtils.isNullOrEmpty(queryParameter)) {
                    // The error-page base is cut only when the page was logged in; the base ends
                    // before whichever error-page path the URL carries.
                    int errorPageIndex = lowerUrl.indexOf("/authentication/saml/showmobileerrorpage");
                    // A non-empty error message means one of the two error paths is in the URL, so
                    // the index found here is never negative.
                    if (errorPageIndex < 0) {
                        errorPageIndex = lowerUrl.indexOf("/default.asp");
                    }
                    SamlSessionManager.cacheSamlCookies(this.activity, this.samlUrls, uri.getScheme() + "://" + uri.getHost(), lowerUrl.substring(0, errorPageIndex), this.server);
                }
                this.activity.showMessage(samlErrorMessage, "", false);
                finishSamlLogin(webView, queryParameter);
                return true;
            }
        } else {
            if (isHttp) {
                // With allowed URLs, any URL outside them goes to the browser prompt. Without
                // them, any URL whose host differs from the anchor's host does. PDFs get the
                // prompt in either case. The original URL stays pending until the user answers the
                // dialog.
                boolean hasAllowedUrls = !this.allowedUrls.isEmpty();
                boolean leavesCurrentHost = !hasAllowedUrls && this.currentUri != null && !WebUtil.hostMatches(lowerUrl, this.currentUri.getHost());
                boolean matchesAllowedUrl = hasAllowedUrls && !WebUtil.isUrlAllowed(lowerUrl, this.allowedUrls);
                if (matchesAllowedUrl || leavesCurrentHost || lowerUrl.endsWith(".pdf")) {
                    this.activity.setPendingExternalUrl(url);
                    this.activity.showConfirmationDialog(R.string.wp_web_gotobrowser, 0, R.string.wp_web_yes, R.string.wp_web_no, url, this.activity.getResources().getString(R.string.app_name));
                    return true;
                }
                // The link stays in the app. Passing no WebView means the anchor can only be set
                // here when none exists, never replaced.
                this.activity.updateBackNavigation(webView, !shouldClearHistory(lowerUrl, null));
                return false;
            }
        }
        // Reached by http(s)-less URLs with an authority that no branch above handled, including
        // unknown epicmychart commands.
        SessionUtil.launchIntent(this.activity, IntentFactory.createViewIntent(uri, null), "UNKNOWN", false, 0, CustomFeature.WPFeatureType.UNKNOWN);
        return true;
    }
}
