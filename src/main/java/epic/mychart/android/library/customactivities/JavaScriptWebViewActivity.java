/*
 * Hosts a patient portal page in a web view and manages its login, navigation and end of workflow.
 * onCreate builds the web view and its JavaScript bridge, then runs the intent through a chain of
 * hooks that ends in readIntentExtras. loadData is empty, so nothing in this class starts the
 * load: a subclass calls loadWebPage or loadMyChartUrl. That call asks LoginTokenManager for a
 * token, parses the reply, records the allowed hosts and loads the portal URL. The WebViewClient
 * routes every page event to the onWeb* hooks and handleUrlLoad. When a finished page's URL
 * carries a workflow marker, handleWorkflowParam sets the activity result or closes the screen.
 */
package epic.mychart.android.library.customactivities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.webapp.GetLoginTokenResponse;
import epic.mychart.android.library.webapp.LoginTokenManager;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebViewJsBridge;

/**
 * A screen that shows a page of the patient portal in a web view, logged in through a login
 * token, and talks to the page through JavaScript. Subclasses pick the page (its "mode") from their
 * intent and react to the workflow markers the page puts in its URLs.
 */
public abstract class JavaScriptWebViewActivity extends TitledMyChartActivity {

    public static final String EXTRA_ORGANIZATION = "epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#organization";
    /**
     * Pages reach the bridge under this name as a JavaScript global.
     */
    private static final String JS_BRIDGE_NAME = "Android";

    /**
     * Set from the intent by subclasses or by the bridge's title listener; it is shown only when
     * not null.
     */
    protected String title;
    protected WebView webView;
    protected View loadingContainer;
    protected int buttonType;
    protected int pageMode;
    /**
     * Applied when the web view is built; a later setCacheMode also updates a live web view.
     */
    protected int cacheMode = WebSettings.LOAD_DEFAULT;
    protected OrganizationInfo organizationInfo;
    protected WebViewJsBridge jsBridge;
    protected String baseUrl;
    protected String outUrl;
    /**
     * Grows with every token response and is never cleared; the base URL's host is added too.
     * handleUrlLoad applies its off-host check only once this list has at least one host.
     */
    protected final ArrayList<String> allowedHosts = new ArrayList<>();
    /**
     * Cleared on each finished page and each step back in the web view history.
     */
    protected final AtomicBoolean backPressHandled = new AtomicBoolean(false);
    /**
     * Set true on the first finished page and left true.
     */
    protected boolean pageLoaded;
    /**
     * Set by a URL containing "bye.asp" or by logout; once set it stays set for the life of the
     * screen.
     */
    protected boolean byePageReached;
    /**
     * Holds whether the web view could go back at the last finished page.
     */
    protected boolean optionsMenuVisible;

    //region Layout and set-up
    @Override
    protected int getLayoutId() {
        return R.layout.wp_javascript_webview_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent's onCreate may already have finished the screen; then no web view is built
        // and the intent is not read.
        if (isFinishing()) {
            return;
        }
        setUpWebView();
        processIntent(getIntent());
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setUpWebView() {
        webView = findViewById(R.id.wp_javascript_webview);
        loadingContainer = findViewById(R.id.Loading_Container);
        WebSettings settings = webView.getSettings();
        // Subclasses can turn JavaScript off through isJavaScriptEnabled; DOM storage stays on
        // either way.
        settings.setJavaScriptEnabled(isJavaScriptEnabled());
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(cacheMode);
        jsBridge = new WebViewJsBridge(this);
        jsBridge.setDownloadEnabled(shouldHandleDownloads());
        // When the page reports a new title through the bridge, the title is stored and the title
        // chain shows it at once.
        jsBridge.setTitleListener(new WebViewJsBridge.TitleListener() {
            @Override
            public void onTitleChanged(String newTitle) {
                title = newTitle;
                updateTitle();
            }
        });
        // The bridge object is exposed to every page this web view loads until onDestroy removes
        // it.
        webView.addJavascriptInterface(jsBridge, JS_BRIDGE_NAME);
        webView.setWebViewClient(createWebViewClient());
    }

    /**
     * @return the client of the web view; by default it reports page events to this screen
     */
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                onWebPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onWebPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlLoad(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                onWebReceivedError(view, errorCode, description, failingUrl);
            }

            // Only failures of the main page are reported, so a missing image or script does not
            // bring up the alert that closes the screen.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (request.isForMainFrame()) {
                    onWebHttpError(view, request, errorResponse);
                }
            }

            // super is not called; the decision is left to onWebSslError, which cancels the load.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                onWebSslError(view, handler, error);
            }
        };
    }

    protected boolean isJavaScriptEnabled() {
        return true;
    }

    protected boolean shouldHandleDownloads() {
        return false;
    }

    protected boolean shouldShowNetworkErrors() {
        return true;
    }

    /**
     * @return which kind of web session the page belongs to: 0 the patient's own session
     */
    protected int getWebSessionType() {
        return 0;
    }

    protected boolean isBackEnabled() {
        return true;
    }

    /**
     * Before the web view exists this only stores the mode, which setUpWebView applies later;
     * afterwards it also updates the live settings.
     */
    protected void setCacheMode(int mode) {
        cacheMode = mode;
        if (webView != null) {
            webView.getSettings().setCacheMode(mode);
        }
    }
    //endregion

    //region Intent: each step hands on to the next, so a subclass can hook in at any of them
    protected void processIntent(Intent intent) {
        // Each step calls only the next one, so an override that does not call super cuts off
        // everything after it, including readIntentExtras.
        initFromIntent(intent);
    }

    protected void initFromIntent(Intent intent) {
        onCreateFromIntent(intent);
    }

    protected void onCreateFromIntent(Intent intent) {
        setupActivity(intent);
    }

    protected void setupActivity(Intent intent) {
        handleIntent(intent);
    }

    protected void handleIntent(Intent intent) {
        onIntentReceived(intent);
    }

    protected void onIntentReceived(Intent intent) {
        setup(intent);
    }

    protected void setup(Intent intent) {
        onLoadIntent(intent);
    }

    protected void onLoadIntent(Intent intent) {
        initializeFromIntent(intent);
    }

    protected void initializeFromIntent(Intent intent) {
        readIntentExtras(intent);
    }

    /**
     * Reads the organization whose portal the page comes from, when the intent names one.
     */
    protected void readIntentExtras(Intent intent) {
        // Without the extra, organizationInfo stays null, and loadMyChartUrl then loads the
        // patient's own organization.
        if (intent != null && intent.hasExtra(EXTRA_ORGANIZATION)) {
            organizationInfo = intent.getParcelableExtra(EXTRA_ORGANIZATION);
        }
    }
    //endregion

    //region Views and title: each step hands on to the next
    @Override
    protected void initialize() {
        // Runs from the parent's onPostCreate, after onCreate has read the intent, so a title
        // taken from the intent is already in place here.
        initializeViews();
        updateTitle();
    }

    protected void initializeViews() {
        initFragment();
    }

    /**
     * The chain ends in setupActionBarViews, which adds the back button to the action bar.
     */
    protected void initFragment() {
        initActionBarIcon();
    }

    protected void initActionBarIcon() {
        setupActionBarViews();
    }

    protected void updateTitle() {
        applyTitle();
    }

    protected void applyTitle() {
        setupTitle();
    }

    protected void setupTitle() {
        setUpTitle();
    }

    protected void setUpTitle() {
        // A null title leaves whatever title the action bar already shows.
        if (title != null) {
            setTitle(title);
        }
    }

    protected void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Shows or hides the page's "continue later" control; the base screen has none.
     */
    protected void checkContinueLaterButton() {
    }
    //endregion

    //region Load cycle: the page loads itself once the login token is in
    @Override
    protected void loadData() {
    }

    /**
     * hasData and isContentLoaded both return true, so the parent's refreshContent never calls
     * showContent or loadContent for this screen.
     */
    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    protected boolean isContentLoaded() {
        return true;
    }

    @Override
    protected void showContent() {
    }

    @Override
    protected void showUnavailable() {
        showServerError();
    }

    @Override
    protected void saveState(Bundle state) {
        // The web view's history is saved into the bundle; onPostCreate hands it back after a
        // restart, because no retained state is ever used here.
        if (webView != null) {
            webView.saveState(state);
        }
    }

    @Override
    protected void restoreState(Bundle state) {
        if (webView != null) {
            webView.restoreState(state);
        }
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean handleRetainedState(Object retainedState) {
        return false;
    }
    //endregion

    //region Loading the page
    /**
     * Loads the portal page of the mode for the current patient.
     *
     * @param includeLocale true to have the page shown in the app's language
     */
    protected void loadMyChartUrl(String mode, List<? extends Parameter> parameters, boolean includeLocale) {
        // Boolean.TRUE.equals treats a null isExternal as false. With no organization, the call
        // goes out as not external with an empty organization ID.
        boolean isExternal = organizationInfo != null && Boolean.TRUE.equals(organizationInfo.isExternal());
        String orgId = organizationInfo != null ? organizationInfo.getOrganizationId() : "";
        loadUrlWithSession(mode, parameters, includeLocale, isExternal, orgId);
    }

    protected void loadWebPage(String mode, List<? extends Parameter> parameters, boolean includeLocale) {
        loadMyChartUrl(mode, parameters, includeLocale);
    }

    /**
     * Asks the server for a login token for the mode and loads the page it leads to.
     *
     * @param isExternal true when the page belongs to another organization
     * @param externalOrgId the other organization's ID
     */
    protected void loadUrlWithSession(String mode, List<? extends Parameter> parameters, boolean includeLocale, Boolean isExternal, String externalOrgId) {
        // The loading view shows from the start of the token request until an error or the page's
        // own finish hides it.
        showLoading(true);
        // The caller's parameters are copied into a new mutable list, and null becomes an empty
        // list.
        List<Parameter> params = parameters == null ? new ArrayList<Parameter>() : new ArrayList<Parameter>(parameters);
        try {
            LoginTokenManager.createLoginTokenTask(this, mode, params, includeLocale, SessionStore.getLocalUserIndex(),
                    new LoginTokenManager.TokenResponseCallback() {
                        @Override
                        public void onError(ServiceError error) {
                            showLoading(false);
                            showServerError();
                        }

                        @Override
                        public void onResponse(String response, boolean external) {
                            // The XML reply is parsed into the token response named here; a null
                            // result means it could not be read.
                            GetLoginTokenResponse tokenResponse = XmlUtil.parseSingleObject(response, "GetMyChartLoginTokenResponse", GetLoginTokenResponse.class);
                            if (tokenResponse == null) {
                                showLoading(false);
                                showServerError();
                                return;
                            }
                            loadTokenResponse(tokenResponse);
                        }
                    }, isExternal != null && isExternal, externalOrgId);
        } catch (IOException e) {
            showLoading(false);
            showServerError();
        }
    }

    private void loadTokenResponse(GetLoginTokenResponse response) {
        if (response.getAllowedHosts() != null) {
            // Hosts from the reply are appended without a duplicate check.
            allowedHosts.addAll(response.getAllowedHosts());
        }
        baseUrl = response.getMyChartUrl();
        if (baseUrl == null) {
            showLoading(false);
            showServerError();
            return;
        }
        Uri uri = Uri.parse(baseUrl);
        // The portal's own host is added when missing, so links back to the portal are never
        // treated as off-host.
        if (uri.getHost() != null && !allowedHosts.contains(uri.getHost())) {
            allowedHosts.add(uri.getHost());
        }
        // An SSO post sends the URI-encoded post data as a UTF-8 body, or an empty body when there
        // is none. Otherwise the URL is loaded with LoginTokenManager's HTTP headers.
        if (response.isSsoPost()) {
            String postData = response.getUriEncodedSsoPostData();
            webView.postUrl(baseUrl, postData == null ? new byte[0] : postData.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } else {
            webView.loadUrl(baseUrl, LoginTokenManager.getHttpHeaders());
        }
    }

    private void showLoading(boolean isLoading) {
        // The layout may lack the loading container, so every call is null-safe.
        if (loadingContainer != null) {
            loadingContainer.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    protected void runJavaScript(String script) {
        if (webView != null) {
            // evaluateJavascript takes bare code, so a leading "javascript:" is cut:
            // "javascript:foo()" runs as "foo()". The match is case-sensitive, and the script's
            // result is dropped.
            String code = script.startsWith("javascript:") ? script.substring("javascript:".length()) : script;
            webView.evaluateJavascript(code, null);
        }
    }
    //endregion

    //region Page events
    protected void onWebPageStarted(WebView view, String url, Bitmap favicon) {
        // Every navigation, including in-page ones, shows the loading view again.
        showLoading(true);
    }

    /**
     * Hides the loading view and handles the workflow marker of the page, if it has one.
     */
    protected void onWebPageFinished(WebView view, String url) {
        pageLoaded = true;
        showLoading(false);
        backPressHandled.set(false);
        // The match is case-insensitive and looks anywhere in the URL, query included.
        if (url != null && url.toLowerCase(Locale.US).contains("bye.asp")) {
            byePageReached = true;
        }
        if (url != null && isWorkflowUrl(url)) {
            handleWorkflowParam(url);
        }
        // Records whether the web view has history to go back to once this page is in.
        optionsMenuVisible = view.canGoBack();
        checkContinueLaterButton();
    }

    private static boolean isWorkflowUrl(String url) {
        Uri uri = Uri.parse(url);
        // Opaque URIs such as mailto: have no query, and asking them for parameter names throws,
        // so they are ruled out first.
        if (!uri.isHierarchical()) {
            return false;
        }
        for (String name : uri.getQueryParameterNames()) {
            String lower = name.toLowerCase(Locale.US);
            // Names are lowercased first. Any name containing "workflow" counts, as do the exact
            // names qtnstatus, status and scheduled. A URL with "?status=done" passes here, but
            // handleWorkflowParam acts only on moworkflow and workflowcomplete, so in the base
            // class nothing happens.
            if (lower.contains("workflow") || lower.equals("qtnstatus") || lower.equals("status") || lower.equals("scheduled")) {
                return true;
            }
        }
        return false;
    }

    protected void onWebReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        showLoading(false);
        // Turning off shouldShowNetworkErrors hides the loading view but leaves the failed page as
        // it is.
        if (shouldShowNetworkErrors()) {
            showServerError();
        }
    }

    protected void onWebHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        showLoading(false);
        if (shouldShowNetworkErrors()) {
            showServerError();
        }
    }

    /**
     * Refuses a page whose certificate cannot be trusted.
     */
    protected void onWebSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling stops the load; the alert that follows closes the screen when it is
        // dismissed.
        handler.cancel();
        showLoading(false);
        showServerError();
    }

    /**
     * @return true when the URL was handled here and the web view must not load it
     */
    protected boolean handleUrlLoad(WebView view, String urlString) {
        // The checks run in order and the first match wins, so an off-host PDF opens in an outside
        // app without the browser question.
        Uri uri = Uri.parse(urlString);
        // The scheme is lowercased, so "TEL:" matches. A URL without a scheme gets an empty one
        // and skips every scheme test.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        if (scheme.equals("epichttp")) {
            DeepLinkRouter.executeUrl(this, urlString);
            return true;
        }
        if (scheme.equals("tel") || scheme.equals("mailto") || scheme.equals("sms")) {
            openExternally(uri);
            return true;
        }
        if (openPdfIfNeeded(uri)) {
            return true;
        }
        // Returning true for an invalid URL drops the navigation silently; the base accepts every
        // URL.
        if (!isValidPageUrl(urlString)) {
            return true;
        }
        if ((scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null && !allowedHosts.isEmpty()
                && !allowedHosts.contains(uri.getHost())) {
            outUrl = urlString;
            showConfirmationDialog(R.string.wp_web_gotobrowser, 0, R.string.wp_generic_yes, R.string.wp_generic_no, outUrl, getString(R.string.app_name));
            return true;
        }
        return false;
    }

    protected boolean isValidPageUrl(String url) {
        return true;
    }

    /**
     * Opens a PDF link in a PDF viewer app instead of the web view.
     *
     * @return true if the link was a PDF
     */
    protected boolean openPdfIfNeeded(Uri uri) {
        String path = uri.getPath();
        // Only the path is checked, case-insensitively, so "/doc.PDF" matches but a PDF named only
        // in the query does not.
        if (path != null && path.toLowerCase(Locale.US).endsWith(".pdf")) {
            openExternally(uri);
            return true;
        }
        return false;
    }

    /**
     * Provider biography links are shown in the web view itself.
     *
     * @return true if the link was opened here
     */
    protected boolean tryOpenProviderBio(String urlString) {
        return false;
    }

    private void openExternally(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            showAlert(R.string.wp_session_no_app_found);
        }
    }

    /**
     * Asks whether to leave the app for the link; yes opens it in the browser.
     */
    protected void showConfirmationDialog(int messageResId, int titleResId, int yesResId, int noResId, final String url, String appName) {
        // The message resource is formatted with appName as its argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(getString(messageResId, appName))
                .setPositiveButton(yesResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog keeps its own copy of the URL, so a later change to outUrl
                        // does not change where this dialog leads.
                        openExternally(Uri.parse(url));
                    }
                })
                .setNegativeButton(noResId, null);
        // A title resource of 0 means no title; handleUrlLoad always passes 0.
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        builder.show();
    }
    //endregion

    //region Workflow
    /**
     * Handles the workflow marker of a page: workflowcomplete=1 completes the workflow,
     * moworkflow=completeandclose completes it and closes the screen.
     */
    protected void handleWorkflowParam(String urlString) {
        Uri uri = Uri.parse(urlString);
        // moworkflow is checked first, so a URL carrying both markers closes the screen. Its value
        // is compared case-insensitively, while workflowcomplete must be exactly "1".
        if ("completeandclose".equalsIgnoreCase(uri.getQueryParameter("moworkflow"))) {
            onWorkflowCompleteAndClose(uri);
        } else if ("1".equals(uri.getQueryParameter("workflowcomplete"))) {
            onWorkflowComplete(uri);
        }
    }

    protected void onWorkflowComplete(Uri uri) {
        // The result is set to RESULT_OK, but the screen stays open.
        setActivityResult(true, null);
    }

    protected void onWorkflowCompleteAndClose(Uri uri) {
        finishWithResult(true);
    }

    protected void setActivityResult(boolean success, Intent data) {
        // The boolean maps to RESULT_OK or RESULT_CANCELED, and the data intent, which may be
        // null, goes with it.
        setResult(success ? RESULT_OK : RESULT_CANCELED, data);
    }

    protected void finishWithResult(boolean success) {
        setActivityResult(success, null);
        finish();
    }

    protected void cancelWorkflow() {
        finishWithResult(false);
    }

    protected void closeOrFinish() {
        // Guards against calling finish again on a screen that is already closing.
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Leaves the web workflow of this screen and closes it.
     */
    protected void logout() {
        // Only stops the current load and closes this screen; no server call is made here.
        byePageReached = true;
        if (webView != null) {
            webView.stopLoading();
        }
        finish();
    }

    protected void returnToHome() {
        logout();
    }

    protected void dismissPopups() {
        goToPreviousStep();
    }

    protected void goToPreviousStep() {
        closeOrFinish();
    }

    protected void goBackInWebView() {
        // Steps back through the web view's history and closes the screen only when there is none
        // left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            backPressHandled.set(false);
        } else {
            closeOrFinish();
        }
    }

    protected void showServerError() {
        if (!isFinishing()) {
            // The alert closes the screen once dismissed, so any server error ends this screen.
            showAlert(getString(R.string.wp_generic_alert_servererror), getString(R.string.wp_generic_alert_title), true);
        }
    }

    @Override
    public void onBackPressed() {
        // With back enabled, which is the default, back walks the page history; otherwise the
        // activity's normal back handling runs.
        if (isBackEnabled()) {
            goBackInWebView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The bridge is removed and the web view destroyed before super, and the field is
            // nulled so later calls such as setCacheMode, runJavaScript and saveState skip the web
            // view.
            webView.removeJavascriptInterface(JS_BRIDGE_NAME);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
    //endregion
}
