/*
 * Runs a pre-login account workflow (sign-up, password or username recovery, password reset) as
 * web pages in a WebView and closes when the pages signal a result. onCreate reads the server,
 * workflow type, extra query parameters and optional theme from the extras that createIntent
 * writes. initialize then sets the title and bar colors, attaches the WebView clients and a
 * JavaScript bridge, clears cookies and loads the workflow URL. Each navigation goes through
 * shouldLoadInternally, which hands contact links to other apps, turns login-result and
 * workflow-marker URLs into alerts, logouts or a finish, and lets every other page load. The
 * workflowComplete flag decides whether Back asks for confirmation or runs the logout script, and
 * currentUri supplies the host for the cross-host check and the logout redirect.
 */
package epic.mychart.android.library.prelogin;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.general.DefaultBrandingTheme;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.IntentFactory;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.UrlUtil;
import epic.mychart.android.library.webapp.WebViewJsBridge;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

public class AccountManagementWebViewActivity extends PreLoginMyChartActivity {

    /**
     * Maps the numeric code the server sends in the moaction query parameter to a case; codes not
     * listed here become Unknown, which makes the activity finish.
     */
    enum LoginResult {
        Unknown(0),
        LoginInactive(4),
        LoginDeleted(5),
        LoginExpired(6),
        UnauthWebsite(7),
        ProxyOnly(15);

        private final int _value;

        LoginResult(final int value) {
            _value = value;
        }

        /**
         * Scans all constants in order; for example 6 returns LoginExpired, while 3 matches none
         * and falls back to Unknown.
         */
        public static LoginResult getEnum(final int value) {
            for (LoginResult type : LoginResult.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return Unknown;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Picks the workflow, which drives the screen title, the Back-dialog message and which server
     * URL is loaded; the numbers are only read by getEnum.
     */
    public enum AcctManagementType {
        Unknown(0),
        SignUp(1),
        PasswordRecovery(2),
        UsernameRecovery(3),
        ResetPassword(4),
        ResetPasswordOnMaxPasswordAttemptsExceeded(5);

        private final int _value;

        AcctManagementType(final int value) {
            _value = value;
        }

        /**
         * Same linear lookup as LoginResult.getEnum; for example 2 gives PasswordRecovery and 9
         * falls back to Unknown.
         */
        public static AcctManagementType getEnum(final int value) {
            for (AcctManagementType type : AcctManagementType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return Unknown;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Stays null until initialize finds the view, which is why loadUrlIfReady checks it before
     * loading.
     */
    private WebView webView = null;
    private WebServer webServer;
    /**
     * False until a page URL carries moworkflow=complete; after that Back runs the logout script
     * instead of asking for confirmation.
     */
    private boolean workflowComplete;
    private AcctManagementType type;
    /**
     * Extra name/value pairs appended to the workflow URL; createIntent only sets them for
     * ResetPasswordOnMaxPasswordAttemptsExceeded, so this is null for other types.
     */
    private HashMap<String, String> queryParams;
    private WebViewJsBridge javascriptBridge;
    /**
     * Parsed workflow URL before any query parameters are added; its host is the reference for the
     * cross-host check, and its scheme and host prefix the logout redirect path.
     */
    private Uri currentUri;
    /**
     * Optional theme from the Intent; when null, resolveTheme falls back to the default branding
     * theme.
     */
    private IPETheme theme;
    /**
     * The loading container and the overlay are shown while a page loads and hidden when it
     * finishes or the workflow ends.
     */
    private View loadingContainer;
    private View webViewOverlay;

    /**
     * Returns an Intent object for this class.
     *
     * @param context The context in which the Intent will be used.
     * @param webServer The WebServer to connect to.
     * @param type The AcctManagementType specifying which action to perform.
     * @param theme The Application theme to use
     *
     * @return Returns a new Intent to call the AccountManagementWebViewActivity.
     */
    public static Intent createIntent(Context context, WebServer webServer, AcctManagementType type, IPETheme theme) {
        // These extra keys must match the ones read back in onCreate; the server is read back as a
        // Parcelable and the type as a Serializable.
        Intent intent = new Intent(context, AccountManagementWebViewActivity.class);
        intent.putExtra("extrasserver", webServer);
        intent.putExtra("AcctMgmtType", type);
        // A theme is passed only if it implements Serializable; otherwise the activity uses the
        // default branding theme.
        if (theme != null && theme instanceof Serializable) {
            intent.putExtra("extrasserver_theme", (Serializable) theme);
        }

        // Flag that the maximum number of password attempts was exceeded.
        if (type == AcctManagementType.ResetPasswordOnMaxPasswordAttemptsExceeded) {
            // loadWorkflowUrl appends these pairs to the URL, so the server receives maxpassfail=1
            // for this type only.
            HashMap<String, String> queryParams = new HashMap<String, String>();
            queryParams.put("maxpassfail", "1");
            intent.putExtra("queryparams", queryParams);
        }

        return intent;
    }

    /**
     * Protected so a subclass can replace it; initialize leaves the WebView's own chrome client in
     * place when this returns null.
     */
    protected WebChromeClient createWebChromeClient() {
        return new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);

                // A page that closes its own window ends the activity, hiding the views first.
                AccountManagementWebViewActivity.this.hideViewsAndFinish();
            }

            @Override
            public void onReceivedTitle(final WebView view, final String title) {
                // If a 400 or 500 error is detected, or if the page title
                // says the service is unavailable, show an error.
                super.onReceivedTitle(view, title);
                // The pattern matches a three-digit number starting with 4 or 5 that is not part
                // of a longer digit run: "Error 404 - Not Found" and "500" match, "Room 4041" does
                // not. The second test needs the whole title to equal the phrase, ignoring case.
                if (title.matches("(^|.*\\D)[45]\\d\\d(\\D.*|$)")
                        || title.equalsIgnoreCase("Service Unavailable")) {
                    showServerErrorAndFinish();
                }
            }
        };
    }

    /**
     * Protected so a subclass can replace it; initialize skips setting it when it returns null.
     */
    protected WebViewClient createWebViewClient() {

        return new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the loading views after every page that was allowed to load.
                webViewOverlay.setVisibility(View.GONE);
                loadingContainer.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Ignores external urls
                final Uri uri = Uri.parse(url);
                // shouldLoadInternally also acts on the URL (launching apps, showing alerts,
                // finishing), and the loading views appear only for URLs it lets through.
                if (shouldLoadInternally(uri)) {
                    super.onPageStarted(view, url, favicon);
                    webViewOverlay.setVisibility(View.VISIBLE);
                    loadingContainer.setVisibility(View.VISIBLE);
                }
            }

            // This older callback does not say which frame failed, so any error it reports ends
            // the activity with a toast.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Give a generic server error.
                showServerErrorAndFinish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Ignores external urls
                final Uri uri = Uri.parse(url);
                final String host = uri.getHost();
                // Hosts are compared only when both are known and case is ignored, so
                // "Example.org" and "example.org" count as the same host. A mailto: or tel: link
                // has no host and falls through to shouldLoadInternally.
                if (host != null && currentUri != null && !host.equalsIgnoreCase(currentUri.getHost())) {
                    // Pages on other hosts open outside this WebView and its bridge.
                    Intent intent = IntentFactory.createIntent(uri, null);
                    // Pages on another host open in another app rather than in this WebView, where
                    // the bridge would be exposed to them.
                    SessionUtil.launchIntent(AccountManagementWebViewActivity.this, intent, "UNKNOWN", false, 0, CustomFeature.WPFeatureType.UNKNOWN);
                    return true;
                }
                if (shouldLoadInternally(uri)) {
                    webViewOverlay.setVisibility(View.VISIBLE);
                    loadingContainer.setVisibility(View.VISIBLE);
                    // Returning false lets the WebView load the page itself; the true at the end
                    // means a handler consumed the URL and the WebView stays on its current page.
                    return false;
                }

                return true;
            }

            // This callback can tell the main page from its parts, so a failed image or script
            // inside the page does not end the workflow.
            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Give a generic server error when the main page fails.
                if (req.isForMainFrame()) {
                    showServerErrorAndFinish();
                }
            }
        };
    }

    /**
     * Saves the state of the Activity.
     *
     * @param icicle The Bundle containing the state of the Activity.
     */
    @Override
    protected void saveState(Bundle icicle) {
        // Save some data to the Bundle so it can be restored in restoreState.
        icicle.putParcelable("extrasserver", this.webServer);
    }

    /**
     * Nothing is kept across configuration changes, and handleRetainedState reports nothing
     * restored.
     */
    @Override
    protected Object getRetainedState() {
        return null;
    }

    protected boolean usesActionBar() {
        return true;
    }

    @Override
    protected boolean handleRetainedState(Object savedInstances) {
        // Not needed.
        return false;
    }

    /**
     * Reads back the server that saveState stored under the same key; type and query parameters
     * come from the Intent again in onCreate.
     */
    @Override
    protected void restoreState(Bundle savedInstances) {
        // Restore the server from the saved state.
        this.webServer = (WebServer) savedInstances.getParcelable("extrasserver");
    }

    @Override
    protected void initialize() {
        // Password and username recovery share one title string that differs only by label, and
        // both reset types share another; Unknown leaves the title unchanged.
        switch (type) {
            case SignUp:
                setTitle(getString(R.string.wp_prelogin_signup_title));
                break;
            case PasswordRecovery:
                setTitle(getString(R.string.wp_prelogin_recover_username_or_password, webServer.getPasswordLabel(this)));
                break;
            case UsernameRecovery:
                setTitle(getString(R.string.wp_prelogin_recover_username_or_password, webServer.getUsernameLabel(this)));
                break;
            case ResetPassword:
            case ResetPasswordOnMaxPasswordAttemptsExceeded:
                setTitle(getString(R.string.wp_alert_option_reset_password_on_invalid_credentials, webServer.getPasswordLabel(this)));
                break;
            default:
                break;
        }

        // Both the bar color and the status bar color are applied only when an action bar exists.
        if (getSupportActionBar() != null) {
            IPETheme theme = resolveTheme();

            // Make sure the title bar matches the default login screen's color.
            int barColor = theme.getBrandedColor(this, IPETheme.BrandedColor.BAR_TINT_COLOR);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(barColor));
            DensityUtil.setStatusBarColor(this,
                            theme.getBrandedColor(this, IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR));
        }

        this.webView = findViewById(R.id.WebView_WebView);
        this.loadingContainer = findViewById(R.id.Loading_Container);
        this.webViewOverlay = findViewById(R.id.wp_webview_overlay);

        webView.setVisibility(View.VISIBLE);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings browserSettings = webView.getSettings();
        // JavaScript must be on for the bridge and for the script that logout injects.
        browserSettings.setJavaScriptEnabled(true);
        browserSettings.setBuiltInZoomControls(false);

        // Suppress long-press actions
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so no selection or context menu appears.
                return true;
            }
        });

        WebChromeClient webChromeClient = createWebChromeClient();
        if (webChromeClient != null) {
            webView.setWebChromeClient(webChromeClient);
        }

        WebViewClient webViewClient = createWebViewClient();
        if (webViewClient != null) {
            webView.setWebViewClient(webViewClient);
        }

        // Add the JS bridge
        javascriptBridge = new WebViewJsBridge(AccountManagementWebViewActivity.this);
        // Registered as "Android", the name the logout script calls (Android.closeWindow and
        // Android.getUriPath).
        webView.addJavascriptInterface(javascriptBridge, "Android");

        // CookieManager is shared by the app's WebViews, so clearing before the first load starts
        // the workflow without any earlier web session.
        clearCookies();

        // Load the appropriate web page.
        loadWorkflowUrl();
    }

    @Override
    protected boolean requiresLogin() {
        return false;
    }

    @Override
    protected boolean shouldRefreshOnResume() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initialize this activity.
        super.onCreate(savedInstanceState);

        // Reads the extras written by createIntent; getSerializableExtra yields null for
        // queryparams when the type is not the max-attempts reset.
        Intent intent = getIntent();
        if (intent != null) {
            this.webServer = intent.getParcelableExtra("extrasserver");
            this.type = (AcctManagementType) intent.getSerializableExtra("AcctMgmtType");
            this.queryParams = (HashMap<String, String>) intent.getSerializableExtra("queryparams");
            if (intent.hasExtra("extrasserver_theme")) {
                theme = (IPETheme) intent.getSerializableExtra("extrasserver_theme");
            }
        }

        // Same layout that getLayoutId returns.
        setContentView(R.layout.wp_web_view_with_loader);
    }

    // Asks before leaving an unfinished workflow.
    @Override
    public void onBackPressed() {
        // While the workflow is unfinished, Back asks first: Stay only dismisses the dialog, while
        // Leave closes the activity without running the logout script.
        if (!workflowComplete) {
            AlertDialog backDialog = new AlertDialog.Builder(this).create();
            backDialog.setTitle(getString(R.string.wp_prelogin_leave_workflow_title));
            // Both reset types share the password-recovery message; Unknown leaves the dialog with
            // its title only.
            switch (type) {
                case SignUp:
                    backDialog.setMessage(getString(R.string.wp_prelogin_leave_signup));
                    break;
                case PasswordRecovery:
                case ResetPassword:
                case ResetPasswordOnMaxPasswordAttemptsExceeded:
                    backDialog.setMessage(getString(R.string.wp_prelogin_leave_password_recovery, webServer.getPasswordLabel(this)));
                    break;
                case UsernameRecovery:
                    backDialog.setMessage(getString(R.string.wp_prelogin_leave_username_recovery, webServer.getUsernameLabel(this)));
                    break;
                default:
                    break;
            }

            backDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.wp_prelogin_workflow_stay_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            backDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.wp_prelogin_workflow_leave_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hideViewsAndFinish();
                }
            });

            backDialog.show();
        } else {
            // Once the pages report completion, Back logs out of the web session, and the bridge
            // callbacks then load the logout page or close the activity.
            logout();
        }
    }

    @Override
    protected void showContent() {
        // implement in daughter class
    }

    protected void onListItemClicked() {
        // implement in daughter class
    }

    /**
     * Returns true, meaning load in the WebView, only when no handler claims the URL. The handlers
     * run in order (contact scheme, login result, workflow marker) and stop at the first that
     * returns true, so a mailto: link never reaches the later two. A null URI always loads.
     */
    private boolean shouldLoadInternally(Uri uri) {
        if (uri == null) {
            return true;
        }

        return !(handleContactScheme(uri) || handleLoginResultUri(uri) || handleWorkflowParameter(uri));

    }

    /**
     * Reacts to the moworkflow query value. For example ?moworkflow=complete sets the flag and
     * returns false so that page still loads. passwordresetcomplete and signupcomplete show an
     * alert whose dismissal logs out, completeandclose logs out at once, and empty or unknown
     * values load normally.
     */
    private boolean handleWorkflowParameter(Uri uri) {

        if (uri.getQueryParameterNames().contains("moworkflow")) {
            String workflowParam = uri.getQueryParameter("moworkflow");
            if (StringUtils.isNullOrEmpty(workflowParam)) {
                return false;
            }
            switch (workflowParam) {
                case "passwordresetcomplete":
                    showAlert(getString(R.string.wp_prelogin_password_recover_complete_title), getString(R.string.wp_prelogin_password_recover_complete_message, webServer.getPasswordLabel(this)));
                    // Clear the restricted access session
                    IAuthenticationComponentAPI authAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
                    if (authAPI != null) {
                        authAPI.clearCurrentRestrictedAccessSession();
                    }
                    return true;
                case "signupcomplete":
                    showAlert(getString(R.string.wp_prelogin_signup_complete_title), getString(R.string.wp_prelogin_signup_complete_message, webServer.getUsernameLabel(this), webServer.getPasswordLabel(this)));
                    return true;
                case "complete":
                    // Returns false so the completion page itself is still shown.
                    workflowComplete = true;
                    return false;
                case "completeandclose":
                    logout();
                    return true;
                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * Hands mailto:, tel: and sms: links to another app and consumes them. The comparison is
     * case-sensitive, and a relative URL with no scheme returns false.
     */
    private boolean handleContactScheme(Uri uri) {
        // If a mailto:, sms:, or tel: link,launch the appropriate application.
        String scheme = uri.getScheme();
        if (StringUtils.isNullOrEmpty(scheme)) {
            return false;
        }

        if (scheme.equals("mailto") || scheme.equals("tel") || scheme.equals("sms")) {
            Intent intent = IntentFactory.createIntent(uri, null);
            SessionUtil.launchIntent(this, intent, "UNKNOWN", false, 0, CustomFeature.WPFeatureType.UNKNOWN);
            return true;
        }

        return false;
    }

    /**
     * Handles a redirect to default.asp. With a token the URL loads normally; without one it is
     * always consumed. A numeric moaction shows the matching alert, while Unknown or non-numeric
     * values finish. Otherwise action=novalidoptions shows an alert, and a URL with neither
     * parameter finishes.
     */
    private boolean handleLoginResultUri(Uri uri) {
        String path = uri.getPath();
        if (StringUtils.isNullOrEmpty(path)) {
            return false;
        }
        // Takes the last path segment, e.g. "/app/default.asp" gives "default.asp"; the match that
        // follows is case-sensitive.
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        if (fileName.equals("default.asp")) {
            String token = uri.getQueryParameter("token");

            if (!StringUtils.isNullOrEmpty(token)) {
                return false;
            }

            String moaction = uri.getQueryParameter("moaction");
            String action = uri.getQueryParameter("action");
            String errorMsg = getString(R.string.wp_generic_alert_title);
            if (!StringUtils.isNullOrEmpty(moaction)) {
                try {
                    // For example moaction=6 shows the login-expired alert, moaction=3 maps to
                    // Unknown and finishes, and moaction=abc throws and finishes through the
                    // catch.
                    LoginResult loginResultCode = LoginResult.getEnum(Integer.parseInt(moaction));
                    switch (loginResultCode) {
                        case LoginInactive:
                            showAlert(errorMsg, getString(R.string.wp_prelogin_recover_password_error_login_inactive));
                            break;
                        case LoginDeleted:
                            showAlert(errorMsg, getString(R.string.wp_prelogin_recover_password_error_login_deleted));
                            break;
                        case LoginExpired:
                            showAlert(errorMsg, getString(R.string.wp_prelogin_recover_password_error_login_expired));
                            break;
                        case UnauthWebsite:
                            showAlert(errorMsg, getString(R.string.wp_prelogin_recover_password_error_unauth));
                            break;
                        case ProxyOnly:
                            showAlert(errorMsg, getString(R.string.wp_prelogin_recover_password_error_login_proxy_only));
                            break;
                        case Unknown:
                        default:
                            hideViewsAndFinish();
                            break;
                    }
                } catch (NumberFormatException e) {
                    hideViewsAndFinish();
                }
            } else if (!StringUtils.isNullOrEmpty(action)) {
                // No valid Login options exist for this user
                if (action.equalsIgnoreCase("novalidoptions")) {
                    // Other action values show nothing, but the URL is still consumed by the
                    // return below.
                    showAlert(errorMsg, getString(R.string.wp_prelogin_no_valid_options, webServer.getMyChartBrandName()));
                }
            } else {
                hideViewsAndFinish();
            }

            // Any default.asp URL without a token stops here, so the WebView never loads it.
            return true;
        } else if (path.toLowerCase().contains("bye.asp")) {
            // Matches anywhere in the path, ignoring case (e.g. "/Bye.ASP"), and finishes, but
            // returns false so the load itself is not blocked.
            hideViewsAndFinish();
        }

        return false;
    }

    /**
     * Every alert ends in logout: the dismiss listener runs whether the user taps OK or presses
     * Back, and taps outside the dialog are ignored. The WebView is hidden behind the dialog.
     */
    private void showAlert(final String title, final String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.wp_generic_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                logout();
            }
        });
        alertDialog.show();
        webView.setVisibility(View.INVISIBLE);
        webViewOverlay.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.GONE);
    }

    /**
     * Hides the page and loading views before finishing so a half-loaded page is not seen while
     * closing; no logout script runs on this path.
     */
    private void hideViewsAndFinish() {
        webView.setVisibility(View.INVISIBLE);
        webViewOverlay.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.GONE);
        finish();
    }

    /**
     * Shows a short toast and finishes without touching the views or the web session.
     */
    private void showServerErrorAndFinish() {
        Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Password recovery and both reset types load the same recovery URL and differ only by the
     * maxpassfail parameter. The lang value joins the phone language and the part of
     * FORMATTERLOCALE after its first '-': phone "en" with "en-US" gives lang=en-US. Without that
     * option it gives "en-", and a value with no '-' is used whole, since indexOf returns -1 and
     * the substring starts at 0.
     */
    private void loadWorkflowUrl() {
        String workflowUrl = "";
        switch (type) {
            case PasswordRecovery:
                workflowUrl = webServer.getPasswordRecoveryUrl();
                break;
            case SignUp:
                workflowUrl = webServer.getSignupUrl();
                break;
            case UsernameRecovery:
                workflowUrl = webServer.getUsernameRecoveryUrl();
                break;
            case ResetPassword:
            case ResetPasswordOnMaxPasswordAttemptsExceeded:
                workflowUrl = webServer.getPasswordRecoveryUrl();
                break;
            case Unknown:
            default:
                break;
        }

        if (StringUtils.isNullOrEmpty(workflowUrl)) {
            showServerErrorAndFinish();
        }
        workflowUrl = UrlUtil.ensureHttpScheme(workflowUrl);

        // Make sure the web page uses the same language as this phone is currently using.
        String language = Locale.getDefault().getLanguage();

        String locale = "";
        HashMap<String, String> options = webServer.getOptions();
        if (options.containsKey("FORMATTERLOCALE")) {
            String formatterLocale = options.get("FORMATTERLOCALE");
            locale = formatterLocale.substring(formatterLocale.indexOf('-') + 1);
        }

        // Add the query parameters and the language to the URL, and load it.
        currentUri = Uri.parse(workflowUrl);
        // currentUri is set before parameters are added, so later uses see only the base workflow
        // URL.
        Uri workflowUri = currentUri;
        if (queryParams != null) {
            for (String key : queryParams.keySet()) {
                // Each pair is appended once; HashMap iteration order is unspecified, so the order
                // of these parameters is not fixed.
                workflowUri = workflowUri.buildUpon().appendQueryParameter(key, queryParams.get(key)).build();
            }
        }
        // lang is always appended last, after any Intent parameters.
        Uri uri = workflowUri.buildUpon().appendQueryParameter("lang", language + "-" + locale).build();
        this.webView.loadUrl(uri.toString());
    }

    /**
     * Uses the Intent's theme when one was passed, otherwise the shared default branding theme.
     */
    private IPETheme resolveTheme() {
        IPETheme localTheme = theme;
        if (localTheme == null) {
            localTheme = DefaultBrandingTheme.getInstance();
        }
        return localTheme;
    }

    /**
     * Loads the given URL into the WebView, if the WebView is initialized.
     *
     * @param url the url to load
     */
    private void loadUrlIfReady(String url) {
        // Does nothing when called before initialize has found the WebView.
        if (this.webView != null) {
            this.webView.loadUrl(url);
        }
    }

    /**
     * Logs out of the session using JavaScript in the WebView.
     */
    private void logout() {
        // Finishes directly when there is no workflow URL. The injected script calls the page's
        // makeLink('Home/Logout'), asks the bridge to close the window if that throws, and then
        // passes the link to Android.getUriPath so the listener below can act on it.
        if (currentUri == null || StringUtils.isNullOrEmpty(currentUri.toString())) {
            hideViewsAndFinish();
        }

        // Handle the bridge's callbacks for the logout.
        if (javascriptBridge != null) {
            javascriptBridge.setUriListener(new WebViewJsBridge.UriListener() {
                @Override
                public void onEmptyUri() {
                    hideViewsAndFinish();
                }

                @Override
                public void onUriReceived(String path) {
                    final String uri = AccountManagementWebViewActivity.this.currentUri.getScheme() + "://" + AccountManagementWebViewActivity.this.currentUri.getHost() + path;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadUrlInView(uri);
                        }

                        public void loadUrlInView(String url) {
                            if (webView != null) {
                                webView.loadUrl(url);
                            }
                        }
                    });
                }
            });
        }

        // Run the logout script; if it fails, ask the bridge to close the window.
        this.runOnUiThread(() -> loadUrlIfReady("javascript:(function(){try{makeLink('Home/Logout');}catch(err){Android.closeWindow();}Android.getUriPath(makeLink('Home/Logout'));})()"));
    }

    /**
     * Creates the menu for the Activity.
     *
     * @param menu The menu for the Activity.
     * @return Returns the result of the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the close menu only when its item is missing, so repeated calls do not add a
        // second Close entry.
        if (menu.findItem(com.brivitra.patientengagement.core.R.id.wp_mychartweb_close) == null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(com.brivitra.patientengagement.core.R.menu.wp_mychart_close, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when a menu item is selected.
     *
     * @param menuItem the MenuItem that was clicked.
     * @return Returns whether or not the event was handled successfully.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Close acts exactly like Back, so it asks for confirmation or logs out depending on
        // workflowComplete.
        if (menuItem.getItemId() == R.id.wp_mychartweb_close) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * On API 22 and later cookies are removed and then flushed to storage. Older versions go
     * through CookieSyncManager, removing all cookies and session cookies between startSync and a
     * final sync.
     */
    public void clearCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager
                    .createInstance(this);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Matches the layout set in onCreate.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.wp_web_view_with_loader;
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected void showUnavailable() {
    }
}
