/*
 * Hosts a WebView that shows a patient portal page. The page comes either from web-session args,
 * which go through a direct-URL or login-token service, or from a direct URL with its own allow
 * list. The static factories pack the manager class and extras, title, button style and refresh
 * flag into the arguments. onCreate restores saved state and rebuilds the manager from them, and
 * onCreateView configures the WebView before starting the session flow or loading the direct URL.
 * Each URL goes through handleUrl, which dispatches on the web client's classification, while the
 * JavaScript interface lets back, close and finish-later ask the page first. onDetach resumes the
 * web session and either clears cookies that are not on the allow list or updates the session
 * context.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IComponentHostPopup;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.MyChartOrgToOrgJumpManager;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * WebView fragment for viewing MyChart website
 */
public class MyChartWebViewFragment extends Fragment implements IComponentFragment, MyChartWebViewClient.Client, MyChartJavascriptInterface.Listener, ExternalJumpDialogFragment.Listener, FileUtil.FileChooserTypeSelectionListener, WebActivityListener, IRemoteOrganizationSupport {
    /**
     * Stores the manager's class and its extras bundle so readArguments can rebuild an equivalent
     * manager by reflection when the fragment is created or recreated.
     */
    private static final String KEY_MANAGER_CLASS = "MyChartWebViewFragment.KEY_MANAGER_CLASS";
    private static final String KEY_MANAGER_ARGS = "MyChartWebViewFragment.KEY_MANAGER_ARGS";

    private static final String KEY_WEBVIEW_ARGS = "MyChartWebViewFragment.KEY_WEBVIEW_ARGS";
    private static final String KEY_HIDE_BUTTON = "MyChartWebViewFragment.KEY_HIDE_BUTTON";
    /**
     * Used only as a saved-state key, written in onSaveInstanceState and read in restoreState.
     */
    private static final String KEY_CLOSE_ON_RESUME = "KEY_CLOSE_ON_RESUME";
    private static final String KEY_DIRECTURL_ARGS = "MyChartWebViewFragment.KEY_DIRECTURL_ARGS";
    private static final String KEY_BUTTON_STYLE = "MyChartWebViewFragment.KEY_BUTTON_STYLE";
    private static final String KEY_TITLE = "MyChartWebViewFragment.KEY_TITLE";
    private static final String KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED = "MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED";

    /**
     * Preference file and key that hold the "always launch" choice made in
     * showOpenInBrowserDialog; once true, later prompts are skipped.
     */
    private static final String PREFERENCES_NAME = "MyChartWebViewFragment.Preferences";
    private static final String PREFERENCE_ALWAYS_LAUNCH = "MyChartWebViewFragment.Preferences_Always_Launch";

    /**
     * A KEY_GENERIC_LINK argument matching any of these entries turns shouldRefreshAlerts off in
     * readArguments; the comparison goes through matchesLink, which lowercases the argument, and
     * these entries are already lowercase.
     */
    private static final String[] EPIC_LINKS = {
            "epichttp://questionnaire/mychartquestionnaire/askfromseries",
            "epichttp://questionnaire/mychartquestionnaire/askfromcontact",
            "epichttp://questionnaire/mychartquestionnaire/askquestionnaire",
            "epichttp://medicalhistory",
            "epichttp://coveragedetails",
            "epichttp://insurance/coveragecard",
            "epichttp://insurance",
            "epichttp://app/implants",
            "epichttp://accountmanagement/sharemyrecord",
            "epichttp://continuingcare/viewlist",
            "epichttp://recordaccessed",
            "epichttp://authentication/oauth/review",
            "epichttp://app/immunization-details"
    };

    /**
     * Callback used by the asynchronous steps here, such as prepareWebSession and
     * evaluateJavascript, to hand back a result once the page or WebView answers.
     */
    public interface OnAsyncActionCompleteListener<T> {
        public void onComplete(T data);
    }

    /**
     * Never null after readArguments, which falls back to a default instance; it receives
     * lifecycle and loading hooks and decides in-app handling, deep links and error display.
     */
    MyChartWebViewFragmentManager manager;

    private MyChartWebViewClient webViewClient;
    private MyChartWebChromeClient chromeClient;
    private MyChartJavascriptInterface javascriptInterface;
    /**
     * Holds the listener most recently passed to awaitSessionIdleAndRefresh by initWebSession.
     */
    private WebSessionManager.IWebSessionEventListener sessionListener;
    private BroadcastReceiver refreshReceiver;
    private View loadingView;

    private WebView webView;
    private MenuItem closeMenuItem;

    /**
     * Visibility state of the close or finish-later menu item; saved across recreation, but
     * onCreateOptionsMenu resets it from the button style.
     */
    private boolean buttonHidden;
    /**
     * Set after handing a URL to the external browser; onResume then closes the fragment, and
     * onCreateView skips loading anything.
     */
    private boolean closeOnResume;
    /**
     * True once a page has become visible (notifyPageCommitVisible) and false again whenever
     * loadWebSessionUrl starts a load; while true, declining or confirming an external jump leaves
     * the fragment open.
     */
    private boolean pageErrored;
    private boolean embeddedMode = false;
    private boolean sessionClosed = false;
    /**
     * Set when initWebSession loads a session URL; a login redirect seen while it is set retries
     * through the login token once, and fetchLoginToken, a committed page or a finished load at
     * currentUrl clears it.
     */
    private boolean loginRetryPending;

    private MyChartWebArgs webArgs;
    private DirectUrlArgs directUrlArgs;

    /**
     * Last URL accepted by handleUrl; loadWebSessionUrl loads this value, and its scheme and host
     * are the base for cookie clearing and for the logout link.
     */
    private String currentUrl;

    private LinearLayout orgInfoView;
    private ImageView orgIcon;
    private TextView orgName;

    /**
     * Starts as an empty, non-external organization so that getOrgInfo().isExternal() can be
     * called before any args or service response arrive.
     */
    private PEOrganizationInfo orgInfo = new PEOrganizationInfo("", "", "", 0, false);
    /**
     * Query parameters taken from the hosting activity's intent; a name seen twice keeps its first
     * value (see mergeParameterValues).
     */
    private Map<String, String> remoteOrgParams = new HashMap<>();
    /**
     * When true, logout opens the secondary login setup through the component API before closing.
     */
    private boolean shouldRefreshAlerts;
    /**
     * Set by logout so that errors reported after the user has closed the flow no longer show the
     * error screen.
     */
    private boolean webFlowFinished;

    /**
     * Builds the fragment's state from its arguments. A stored manager class is instantiated
     * through its no-argument constructor, replacing any instance a factory assigned, so only what
     * its extras carry survives; if instantiation fails, the default manager created below is
     * used. webArgs from saved state win, because restoreState runs first and webArgs is only read
     * here when still null.
     */
    private void readArguments() {
        if (getArguments() != null) {
            if (getArguments().containsKey(KEY_MANAGER_CLASS)) {
                Class cls = (Class) getArguments().getSerializable(KEY_MANAGER_CLASS);

                if (cls != null) {
                    try {
                        manager = (MyChartWebViewFragmentManager) cls.newInstance();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (manager != null && getArguments().containsKey(KEY_MANAGER_ARGS)) {
                        manager.setExtras(getArguments().getBundle(KEY_MANAGER_ARGS));
                    }
                }
            }

            if (webArgs == null) {
                webArgs = getArguments().getParcelable(KEY_WEBVIEW_ARGS);
            }

            // A generic link argument is appended to the web args as an "epichttp" parameter.
            if (webArgs != null && getArguments().containsKey("KEY_GENERIC_LINK")) {
                webArgs.addParameter(new Parameter("epichttp", getArguments().getString("KEY_GENERIC_LINK")));
            }

            directUrlArgs = getArguments().getParcelable(KEY_DIRECTURL_ARGS);
            // Example: the refresh flag is true but KEY_GENERIC_LINK matches an EPIC_LINKS entry,
            // so shouldRefreshAlerts becomes false. This also overwrites any value restoreState
            // read.
            shouldRefreshAlerts = getArguments().getBoolean(KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED) && !isKnownEpicLink(getArguments());
            setTitle(getArguments().getString(KEY_TITLE));
        }

        if (manager == null) {
            manager = new MyChartWebViewFragmentManager();
        }

        updateOrgInfo();
    }

    /**
     * Picks the organization to show. When the manager does not require login and the intent
     * supplied a non-blank h2g_org_id, an external organization is built from the remote name and
     * logo parameters and overrides webArgs; otherwise the webArgs organization is kept, falling
     * back to an empty non-external one if that is null.
     */
    private void updateOrgInfo() {
        if (webArgs != null) {
            orgInfo = webArgs.getOrganizationInfo();
        }

        if(!manager.isLoginRequired() && !StringUtils.isBlank(remoteOrgParams.get("h2g_org_id"))) {
            orgInfo = new PEOrganizationInfo(remoteOrgParams.get("h2g_org_id"), remoteOrgParams.get("remoteOrgName"), remoteOrgParams.get("remoteOrgLogoUrl"), 0, true);
        }
        else {
            orgInfo = orgInfo != null ? orgInfo : new PEOrganizationInfo("", "", "", 0, false);
        }
    }

    /**
     * Shows the organization bar only for an external organization on a web-session page. The logo
     * loads asynchronously, and a failed load leaves the icon unchanged. The views are bound in
     * onCreateView, so this must only run after it.
     */
    private void updateOrgInfoView() {
        if (getOrgInfo() != null && getOrgInfo().isExternal() && getContext() != null && webArgs != null) {
            orgInfoView.setVisibility(View.VISIBLE);
            orgName.setText(getOrgInfo().getOrganizationName());

            ImageLoader.loadImage(getContext(), getOrgInfo(), new IImageLoaderListener() {
                @Override
                public void onImageLoaded(BitmapDrawable bitmap, IImageDataSource imageData) {
                    orgIcon.setImageDrawable(bitmap);
                }

                @Override
                public void onImageLoadFailed(IImageDataSource imageData) {

                }
            });
        }
        else {
            orgInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads back what onSaveInstanceState stored; without saved state only buttonHidden is reset,
     * leaving the other fields at their defaults.
     */
    private void restoreState(Bundle state) {
        if (state != null) {
            webArgs = state.getParcelable(KEY_WEBVIEW_ARGS);
            buttonHidden = state.getBoolean(KEY_HIDE_BUTTON);
            closeOnResume = state.getBoolean(KEY_CLOSE_ON_RESUME, false);
            shouldRefreshAlerts = state.getBoolean(KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED, false);
        }
        else {
            buttonHidden = false;
        }
    }

    /**
     * Registers a local broadcast receiver only when the manager supplies a filter and none is
     * registered yet; any matching broadcast reloads the page. onDetach unregisters it.
     */
    private void registerReloadReceiver() {
        IntentFilter intentFilter = manager.getRefreshIntentFilter();

        if (intentFilter != null && getContext() != null && refreshReceiver == null) {
            refreshReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    webView.reload();
                }
            };

            LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, intentFilter);
        }
    }

    /**
     * @param args direct URL args with the URL to load and its allowed URL list
     * @param fragmentManager class/arguments for creation of a {@link MyChartWebViewFragmentManager} to handle injecting code and processing events
     * @param title the title to show for this fragment
     * @param buttonStyle the button style on the fragment
     */
    public static MyChartWebViewFragment newDirectUrlInstanceWithOptions(DirectUrlArgs args, MyChartWebViewFragmentManager fragmentManager, String title, ButtonStyle buttonStyle) {
        // The manager instance is assigned directly, and its class and extras also go into the
        // arguments; readArguments in onCreate swaps in a new instance of that class built from
        // those extras.
        MyChartWebViewFragment fragment = new MyChartWebViewFragment();
        Bundle bundle = new Bundle();

        bundle.putParcelable(KEY_DIRECTURL_ARGS, args);

        if (fragmentManager == null) {
            fragmentManager = new MyChartWebViewFragmentManager();
        }

        fragment.setArguments(populateArguments(bundle, fragmentManager, title, buttonStyle, false));
        fragment.manager = fragmentManager;

        return fragment;
    }


    /**
     * @param args direct URL args with the URL to load and its allowed URL list
     */
    public static MyChartWebViewFragment newDirectUrlInstance(DirectUrlArgs args) {
        // Direct-URL pages get a close button, no title and no homepage or alerts refresh.
        return newDirectUrlInstanceWithOptions(args, null, null, ButtonStyle.CLOSE);
    }

    /**
     *
     * @param args if not null: web session args containing user/patient context for MyChart link generation.
     * @param fragmentManager class/arguments for creation of a {@link MyChartWebViewFragmentManager} to handle injecting code and processing events
     * @param title the title to show for this fragment
     * @param buttonStyle the button style on the fragment
     */
    public static MyChartWebViewFragment newWebInstance(MyChartWebArgs args, MyChartWebViewFragmentManager fragmentManager, String title, ButtonStyle buttonStyle) {
        return newWebInstanceWithOptions(args, fragmentManager, title, buttonStyle, false);
    }

    /**
     *
     * @param args if not null: web session args containing user/patient context for MyChart link generation.
     * @param fragmentManager class/arguments for creation of a {@link MyChartWebViewFragmentManager} to handle injecting code and processing events
     * @param title the title to show for this fragment
     * @param buttonStyle the button style on the fragment
     * @param shouldRefreshHomepageAndAlerts whether to refresh homepage and alerts
     */
    public static MyChartWebViewFragment newWebInstanceWithOptions(MyChartWebArgs args, MyChartWebViewFragmentManager fragmentManager, String title, ButtonStyle buttonStyle, boolean shouldRefreshHomepageAndAlerts) {
        MyChartWebViewFragment fragment = new MyChartWebViewFragment();
        Bundle bundle = new Bundle();

        bundle.putParcelable(KEY_WEBVIEW_ARGS, args);

        if (fragmentManager == null) {
            fragmentManager = new MyChartWebViewFragmentManager();
        }

        fragment.setArguments(populateArguments(bundle, fragmentManager, title, buttonStyle, shouldRefreshHomepageAndAlerts));
        fragment.manager = fragmentManager;
        return fragment;
    }

    /**
     * buttonStyle must not be null, since its code is stored as an int; title may be null, and
     * setTitle then shows nothing.
     */
    private static Bundle populateArguments(Bundle arguments, MyChartWebViewFragmentManager fragmentManager, String title, ButtonStyle buttonStyle, boolean shouldRefreshHomepageAndAlerts) {
        arguments.putSerializable(KEY_MANAGER_CLASS, fragmentManager.getClass());
        arguments.putBundle(KEY_MANAGER_ARGS, fragmentManager.getExtras());
        arguments.putString(KEY_TITLE, title);
        arguments.putInt(KEY_BUTTON_STYLE, buttonStyle.getValue());
        arguments.putBoolean(KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED, shouldRefreshHomepageAndAlerts);

        return arguments;
    }

    /**
     * With no arguments the style is NONE; a missing key reads as 0, which is also NONE.
     */
    private ButtonStyle getButtonStyle() {
        return getArguments() == null ? ButtonStyle.NONE : ButtonStyle.fromCode(getArguments().getInt(KEY_BUTTON_STYLE));
    }


    /**
     * Storing the title in the arguments also makes it the fallback onWebViewTitle uses when the
     * page title is blank.
     */
    public void setTitleAndShow(String title) {
        if (getArguments() != null) {
            getArguments().putString(KEY_TITLE, title);
        }

        setTitle(title);
    }

    /**
     * Switches this fragment to web-session mode after creation. The JavaScript bridge named
     * "Android" is added only if none exists yet, and a context means the view and webView are
     * expected to exist; the org bar is then refreshed and a new session load begins.
     */
    public void setWebArgs(MyChartWebArgs args) {
        webArgs = args;

        if (getContext() != null && javascriptInterface == null) {
            javascriptInterface = new MyChartJavascriptInterface(getActivity(), webView, this);
            webView.addJavascriptInterface(javascriptInterface, "Android");
        }

        updateOrgInfoView();
        initWebSession();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu item is inflated only if absent, so a rebuilt menu gets no duplicate.
        // FINISH_LATER starts hidden until updateFinishLaterButton confirms the page has a
        // continue-later button; CLOSE is always shown.
        ButtonStyle buttonStyle = getButtonStyle();

        switch(buttonStyle) {
            case CLOSE:
                if (menu.findItem(R.id.wp_mychartweb_close) == null) {
                    inflater.inflate(R.menu.wp_mychart_close, menu);
                }

                closeMenuItem = menu.findItem(R.id.wp_mychartweb_close);
                buttonHidden = false;
                break;
            case FINISH_LATER:
                if (menu.findItem(R.id.wp_mychartweb_finishlater) == null) {
                    inflater.inflate(R.menu.wp_mychart_finishlater, menu);
                }

                closeMenuItem = menu.findItem(R.id.wp_mychartweb_finishlater);
                buttonHidden = true;
                break;
            default:
                closeMenuItem = null;
                break;
        }

        if (closeMenuItem != null) {
            closeMenuItem.setVisible(!buttonHidden);
        }

        IPETheme currentTheme = ContextProvider.getCurrentTheme();

        UiUtil.tintMenuIcons(getContext(), menu, currentTheme);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @android.annotation.SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        if(getActivity() != null && webView != null) {
            chromeClient = new MyChartWebChromeClient(this);
            webView.setWebChromeClient(chromeClient);

            webViewClient = new MyChartWebViewClient(this);
            webView.setWebViewClient(webViewClient);
            webView.setDownloadListener(webViewClient);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setDomStorageEnabled(true);

            if (webArgs != null && getContext() != null && javascriptInterface == null) {
                javascriptInterface = new MyChartJavascriptInterface(getActivity(), webView, this);
                webView.addJavascriptInterface(javascriptInterface, "Android");
            }

            if (directUrlArgs != null) {
                // The direct URL list is allowed in the web client
                webViewClient.setAllowedUrls(this.directUrlArgs.getUrlList());

                if (directUrlArgs.getTitle() != null) {
                    // For direct URLs the args' title is handed to the web client as its host
                    // value.
                    webViewClient.setHost(directUrlArgs.getTitle());
                }
            }

            // Update org info bar once the webView is set up
            updateOrgInfoView();
        }
    }

    /**
     * Expires every cookie of the current site that is not on the allow list.
     */
    private void clearNonAllowedCookies() {
        if (StringUtils.isBlank(currentUrl)) {
            return;
        }

        // Parse the current URL scheme and host in order to build the URL to get cookies from.
        Uri uri = Uri.parse(currentUrl);
        String sURL = uri.getScheme() + "://" + uri.getHost();

        if (StringUtils.isBlank(sURL)) {
            return;
        }

        Set<String> listCookie = CookieAllowListManager.getInstance().getAllowedCookies();
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(sURL);

        if (StringUtils.isBlank(cookies)) {
            return;
        }

        // Clear all cookies except the ones in the allowed list.
        String[] splitCookies = cookies.split(";");

        for (String cookie : splitCookies) {
            String[] cookieParts = cookie.split("=");

            if (cookieParts.length > 1) {
                String cookieName = cookieParts[0].trim();

                if (!listCookie.contains(cookieName)) {
                    // Expiring by writing an already-past date removes just this cookie rather
                    // than every cookie in the WebView.
                    cookieManager.setCookie(sURL, cookieName + "=; expires=Wed, 30 Dec 2015 23:59:59 GMT;");
                }
            }
        }

        cookieManager.flush();
    }

    /**
     * Downloads a file described by the {@code fileDownloadArgs}, using the user context of the current
     * {@link #webArgs}, or of the direct URL args when there are no web args.
     * @param fileDownloadArgs the information about the file to download (url, permissions list, download location, name, etc.)
     */
    private void downloadFile(FileDownloadArgs fileDownloadArgs) {
        UserContext context = null;

        if (webArgs != null) {
            context = webArgs.getUserContext();
        }
        else if (directUrlArgs != null) {
            context = directUrlArgs.getUserContext();
        }

        if (context != null && getContext() != null) {
            DownloadManager.Request request = fileDownloadArgs.createDownloadRequest(getContext(), context);
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);

            if (dm != null) {
                dm.enqueue(request);

                Toast toast = Toast.makeText(getActivity(), getString(R.string.wp_core_mychartweb_download_toast), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Falls back to the login-token path with neither a forced refresh nor the remote organization
     * ignored.
     */
    private void retryWebSession() {
        fetchLoginToken(false, false);
    }

    /**
     * Asks the server for a login URL. A response not to be launched outside the app goes straight
     * to handleUrl. When it must launch outside and refresh is allowed, an external organization
     * first retries with forceRefresh, and any other first retries ignoring the remote
     * organization; only a retried call jumps out. Example: non-external org, (false,false)
     * answers launch-outside, then (false,true) answers again, so launchOrgJump runs.
     */
    private void fetchLoginToken(boolean forceRefresh, boolean ignoreRemoteOrg) {
        manager.onFragmentDestroy(this);

        if (webArgs == null) {
            return;
        }

        manager.onRefreshRequested(this);
        // Cleared so that a login redirect on the page loaded from this token shows an error
        // instead of retrying again.
        loginRetryPending = false;

        IWebService<GetLoginTokenResponse> service = WebSessionWebServiceAPIHelper.createLoginTokenServiceWithInfo(webArgs, getOrgInfo(), forceRefresh, ignoreRemoteOrg);

        if (service != null) {
            service.setCompleteListener(new OnWebServiceCompleteListener<GetLoginTokenResponse>() {
                @Override
                public void onWebServiceComplete(final GetLoginTokenResponse response) {
                    // The fragment may have been detached while the request ran; the response is
                    // then dropped.
                    if (getContext() == null) {
                        return;
                    }

                    if (response.getOrganizationInfo() != null) {
                        // A returned organization replaces the current one, and later calls,
                        // including the retries below, send it to the service.
                        MyChartWebViewFragment.this.orgInfo = response.getOrganizationInfo();
                        updateOrgInfoView();
                    }

                    if (response.isLaunchOutsideApp() && manager.isRefreshAllowed()) {
                        if (getOrgInfo() != null && getOrgInfo().isExternal() && !forceRefresh) {
                            fetchLoginToken(true, false);
                        }
                        else {
                            manager.onFragmentResume(MyChartWebViewFragment.this);

                            // SSO POST is currently not supported
                            if (response.isSsoPost()) {
                                ToastUtil.makeText(getContext(), R.string.wp_webview_not_supported, Toast.LENGTH_SHORT).show();

                                if (getComponentHost() != null) {
                                    getComponentHost().dismissComponent(getId());
                                }
                            }
                            else if (getActivity() != null) {
                                if (forceRefresh || ignoreRemoteOrg) {
                                    launchOrgJump(response);
                                }
                                else {
                                    fetchLoginToken(false, true);
                                }
                            }
                        }
                    }
                    else {
                        manager.onFragmentResume(MyChartWebViewFragment.this);
                        handleUrl(response.getRedirectUrl(), response.getAllowedHosts(), response.isSsoPost(), response.getSsoParamsQuery());
                    }
                }
            }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException e) {
                    manager.onFragmentResume(MyChartWebViewFragment.this);
                    onError();
                }
            }).run();
        }
    }

    /**
     * The org-to-org jump manager decides whether to jump; its callback says whether the browser
     * prompt can be skipped.
     */
    private void launchOrgJump(GetLoginTokenResponse response) {
        MyChartOrgToOrgJumpManager.tryToJumpToRemoteOrg(getContext(), response, webArgs, shouldSkipDialog -> showBrowserLaunchDialog(response, shouldSkipDialog));
    }

    /**
     * The accept button opens the redirect URL in the browser, which sets closeOnResume, and the
     * decline button closes the fragment. An AlertDialog runs a button's handler before its
     * dismiss listener, so by the time the dismiss listener runs after an accept, closeOnResume is
     * set and the fragment stays until onResume closes it.
     */
    private void showBrowserLaunchDialog(final GetLoginTokenResponse response, boolean shouldSkipDialog) {
        if (shouldSkipDialog) {
            return;
        }

        MyChartWebViewFragment.showOpenInBrowserDialog(getContext(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openInExternalBrowser(response.getRedirectUrl());
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getComponentHost() != null) {
                            getComponentHost().dismissComponent(MyChartWebViewFragment.this.getId());
                        }
                    }
                },
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (getComponentHost() != null && !closeOnResume) {
                            getComponentHost().dismissComponent(MyChartWebViewFragment.this.getId());
                        }
                    }
                }
        );
    }

    /**
     * Launches immediately, passing a null dialog and 0, when "always launch" was stored as true
     * or accessibility is off; the dialog is thus shown only with accessibility on and no stored
     * choice. On the immediate path the dismiss listener is never called.
     */
    public static void showOpenInBrowserDialog(final Context context, final DialogInterface.OnClickListener launchListener, final DialogInterface.OnClickListener declineListener, final DialogInterface.OnDismissListener dismissListener) {
        if (context == null) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences.contains(PREFERENCE_ALWAYS_LAUNCH) && preferences.getBoolean(PREFERENCE_ALWAYS_LAUNCH, false) || !AccessibilityUtil.isAccessibilityEnabled(context)) {
            launchListener.onClick(null, 0);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.wp_mychart_feature_to_browser_title)
                    .setMessage(R.string.wp_mychart_feature_to_browser_message)
                    .setPositiveButton(R.string.wp_mychart_feature_to_browser_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            launchListener.onClick(dialog, which);
                        }
                    })
                    .setNeutralButton(R.string.wp_mychart_feature_to_browser_yes_always, new DialogInterface.OnClickListener() {
                        @Override
                        @SuppressLint("ApplySharedPref")
                        public void onClick(DialogInterface dialog, int which) {
                            if (context == null) {
                                return;
                            }

                            // Remember the choice so the prompt is skipped next time
                            SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
                            editor.putBoolean(PREFERENCE_ALWAYS_LAUNCH, true);
                            // commit writes synchronously, so the choice is stored before the
                            // browser opens.
                            editor.commit();

                            launchListener.onClick(dialog, which);
                        }
                    })
                    .setNegativeButton(R.string.wp_mychart_feature_to_browser_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            declineListener.onClick(dialog, which);
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dismissListener.onDismiss(dialog);
                        }
                    });

            builder.create().show();
        }
    }

    /**
     * A parent fragment that is a host takes precedence over the activity; null when neither is,
     * so every caller checks before use.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        }
        else if (getActivity() instanceof IComponentHost) {
            return (IComponentHost) getActivity();
        }

        return null;
    }

    /**
     * Without a network an error dialog is shown, and both its button and its dismissal close the
     * fragment. Otherwise the current session is ended and refreshed with this user, patient and
     * encounter context. Once idle and unchanged, a direct session URL is requested; a usable URL
     * is loaded with a single login retry armed, while a blank one, a login requirement, a failure
     * or a changed context falls back to retryWebSession.
     */
    private void initWebSession() {
        if (webArgs != null && getContext() != null) {
            manager.onRefreshRequested(this);

            if (!WebUtil.isNetworkAvailable(getContext())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.wp_generic_networkerrortitle)
                        .setMessage(R.string.wp_generic_networkerror).setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onNetworkErrorOk(dialog, id);
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onNetworkErrorDismiss(dialog);
                    }
                });
                AlertDialog alert = builder.create();

                // If showing the dialog throws, it is cancelled and the method still returns
                // without starting a session.
                try {
                    alert.show();
                }
                catch (Exception e) {
                    alert.cancel();
                }

                return;
            }

            WebSessionManager.endSession();
            WebSessionManager.refreshContext(getActivity(), webArgs.getUserContext(), webArgs.getPatientContext(), webArgs.getEncounterContext());
            WebSessionManager.awaitSessionIdleAndRefresh(sessionListener = new WebSessionManager.IWebSessionEventListener() {
                @Override
                public void onComplete(boolean success) {
                    if (success && WebSessionManager.isContextUnchanged(getWebArgs().getUserContext(), getWebArgs().getPatientContext(), getWebArgs().getEncounterContext(), getOrgInfo().isExternal())) {
                        IWebService<GetMyChartUrlResponse> service = WebSessionWebServiceAPIHelper.createMyChartUrlService(getWebArgs());

                        if (service == null) {
                            return;
                        }

                        service.setCompleteListener(new OnWebServiceCompleteListener<GetMyChartUrlResponse>() {
                            @Override
                            public void onWebServiceComplete(GetMyChartUrlResponse data) {
                                manager.onFragmentResume(MyChartWebViewFragment.this);

                                if (!StringUtils.isBlank(data.getUrl()) && !data.requiresLogin()) {
                                    loginRetryPending = true;
                                    handleUrl(data.getUrl(), data.getAllowedHosts(), false, "");
                                }
                                else {
                                    retryWebSession();
                                }
                            }
                        }).setErrorListener(new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException e) {
                                retryWebSession();
                            }
                        }).run();
                    }
                    else {
                        retryWebSession();
                    }
                }
            });
        }
    }

    /**
     * Keeps the arguments in step with the new manager so that a recreated fragment rebuilds the
     * same class with the same extras.
     */
    public void setManager(MyChartWebViewFragmentManager manager) {
        if (getArguments() != null) {
            getArguments().putSerializable(KEY_MANAGER_CLASS, manager.getClass());
            getArguments().putBundle(KEY_MANAGER_ARGS, manager.getExtras());
        }

        this.manager = manager;
    }

    @Override
    public void handleEpicHttpUri(Uri uri) {
        IDeepLinkComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);

        if (api != null) {
            final IDeepLink deepLink = api.parseDeepLink(uri);
            if (deepLink != null) {
                manager.openDeepLink(this, deepLink, orgInfo);
            }
        }
    }

    // Loads the page's logout link, if it has one, then notifies the listener
    private void prepareWebSession(final OnAsyncActionCompleteListener<Void> listener) {
        if (webArgs != null && WebSessionManager.isDirectUrlAvailable(webArgs.getUserContext())) {
            listener.onComplete(null);
        }
        else if (javascriptInterface != null && getActivity() != null && webArgs != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    javascriptInterface.getLogoutLink(new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String logoutLink) {
                            if (!StringUtils.isBlank(logoutLink) && !StringUtils.isBlank(currentUrl)) {
                                Uri url = Uri.parse(currentUrl);
                                String link = url.getScheme() + "://" + url.getHost() + logoutLink;

                                // Invoke logout link - we don't care about the response so we don't parse it
                                webView.loadUrl(link);
                            }

                            listener.onComplete(null);
                        }
                    });
                }
            });
        }
        else {
            listener.onComplete(null);
        }
    }

    /**
     * The value passed to the listener is the script result as the WebView reports it,
     * JSON-encoded. Without a WebView nothing runs and the listener is never called.
     */
    public void evaluateJavascript(String script, final OnAsyncActionCompleteListener<String> listener) {
        if (webView != null) {
            webView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (listener != null) {
                        listener.onComplete(value);
                    }
                }
            });
        }
    }

    @Override
    public boolean shouldOpenInApp(Uri webViewUrl, boolean needsSession) {
        return manager.shouldOpenInApp(this, webViewUrl, needsSession);
    }

    @Override
    public void openExternalApp(Uri uri) {
        launchExternalApp(uri);
    }

    /**
     * The read and write URI grants let the receiving app open content URIs. If no activity can
     * handle the intent, a toast is shown instead.
     */
    private void launchExternalApp(Uri uri) {
        if(uri != null && getActivity() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            try {
                getActivity().startActivity(intent);
            }
            catch (Exception e) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.wp_generic_missingapplicationbrowser, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The audit entry is sent only when a patient context exists. closeOnResume makes onResume
     * close this fragment when the user comes back, for web-session pages only.
     */
    private void openInExternalBrowser(String url) {
        IApplicationComponentAPI appAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (appAPI != null && appAPI.getPatientContext() != null) {
            AuditUtil.sendEntry(AuditUtil.createEntry(AuditUtil.E1MEntryType.ACTIVITY_OPENED_IN_BROWSER));
        }

        WebUtil.openInBrowser(getActivity(), url);
        closeOnResume = true;
    }

    @Override
    public void openPdf(Uri uri) {
        IComponentHost host = getComponentHost();

        if (host != null) {
            // The PDF opens as a new workflow on the host; without a host nothing happens.
            PdfFragment fragment = PdfFragment.newInstance(uri, null, true);
            host.navigateTo(fragment, NavigationType.NEW_WORKFLOW);
        }
    }

    @Override
    public void blockUrl(Uri uri) {
        showExternalJumpDialog(ExternalJumpDialogFragment.Action.LAUNCH_APP, uri, null);
    }

    @Override
    public void hasFormEntry() {
    }

    @Override
    public void onTimeout() {
        manager.showCommunityDeeplinkError(this);
    }

    /**
     * Unlike onTimeout, errors after logout has started are not shown.
     */
    @Override
    public void onError() {
        if (!webFlowFinished) {
            manager.showCommunityDeeplinkError(this);
        }
    }

    @Override
    public void onWebError() {
        manager.onFragmentAttach(this);
    }

    @Override
    public void abandonCurrentSession() {
        retryWebSession();
    }

    /**
     * The pending login retry is dropped only when the finished URL equals currentUrl, ignoring
     * case. Direct-URL pages show the page title through the host.
     */
    @Override
    public void notifyPageFinished(String url) {
        if (loginRetryPending && url.equalsIgnoreCase(currentUrl)) {
            loginRetryPending = false;
        }

        if (webArgs == null && getComponentHost() != null) {
            getComponentHost().showMessage(webView.getTitle());
        }

        manager.onRefreshFragment(this);
    }

    @Override
    public void notifyPageStarted(String url) {
        manager.onUrlChanged(this, url);
    }

    /**
     * Example: the direct session URL redirects to login while the flag is set, so a login token
     * is fetched; if that page redirects to login too, the flag is now false and the error screen
     * is shown.
     */
    @Override
    public void onLoginRedirect() {
        if (loginRetryPending) {
            retryWebSession();
        }
        else {
            manager.showCommunityDeeplinkError(this);
        }
    }

    @Override
    public void onCloseRequested() {
        logout();
    }

    @Override
    public void setHtmlBlobLoaded(boolean bLoaded) {
        embeddedMode = bLoaded;
    }

    /**
     * Reports page activity to the application component by resetting its state, when that
     * component is available.
     */
    @Override
    public void onWebViewActive() {
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        if (applicationComponentAPI != null) {
            applicationComponentAPI.resetState();
        }
    }

    /**
     * Marks that a page has become visible, so external-jump dialogs no longer close the fragment,
     * and ends the login retry window.
     */
    @Override
    public void notifyPageCommitVisible(String url) {
        pageErrored = true;
        loginRetryPending = false;
    }

    /**
     * Downloads are confirmed through the jump dialog first; onActionConfirmed runs the download.
     */
    @Override
    public void onFileDownload(FileDownloadArgs fileDownloadArgs) {
        showExternalJumpDialog(ExternalJumpDialogFragment.Action.DOWNLOAD_FILE, null, fileDownloadArgs);
    }

    /**
     * Example: a URL blocked during the initial load, before any page became visible, closes the
     * fragment when declined; a blocked link followed from a visible page leaves it open.
     */
    @Override
    public void onActionDeclined(Uri uri) {
        if (!pageErrored && getComponentHost() != null) {
            getComponentHost().dismissComponent(getId());
        }
    }

    @Override
    public void onDisableCloseButton() {
        // Disable navigation button
        if (getComponentHost() instanceof IComponentHostPopup) {
            ((IComponentHostPopup) getComponentHost()).disableNavigationButton();
        }
    }

    @Override
    public void onReenableCloseButton() {
        // Enable navigation button
        if (getComponentHost() instanceof IComponentHostPopup) {
            ((IComponentHostPopup) getComponentHost()).enableNavigationButton();
        }
    }

    /**
     * Asks the page asynchronously whether it has a continue-later button and shows the item only
     * if so. The FINISH_LATER path needs the JavaScript bridge, which exists only for web-session
     * pages.
     */
    void updateFinishLaterButton() {
        if (closeMenuItem == null) {
            return;
        }

        ButtonStyle style = getButtonStyle();

        if (style == ButtonStyle.FINISH_LATER) {
            javascriptInterface.hasContinueLaterButton(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(final Boolean hasContinueLater) {
                    buttonHidden = !hasContinueLater;

                    closeMenuItem.setVisible(!buttonHidden);
                }
            });
        }
        else if (style == ButtonStyle.CLOSE) {
            buttonHidden = false;
            closeMenuItem.setVisible(true);
        }
    }

    @Override
    public boolean handleBackPressed() {
        if (javascriptInterface == null) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            }
            else if (getComponentHost() != null) {
                getComponentHost().dismissComponent(getId());
            }
        }
        else {
            handleBackPressedInPage();
        }

        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Remote WebView debugging is a process-wide setting and is turned on only for debuggable
        // builds.
        if (context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Order matters: saved state must be restored before arguments, so restored webArgs win; the
     * manager must exist before its refresh filter is read; and applyQueryParameters runs last
     * because it asks the manager whether login is required.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreState(savedInstanceState);
        readArguments();
        registerReloadReceiver();

        if (getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().hasExtra("queryparameters")) {
            List<Parameter> parameters = getActivity().getIntent().getParcelableArrayListExtra("queryparameters");

            applyQueryParameters(parameters);
        }
    }

    /**
     * h2g_org_id is taken only when the manager does not require login; other names are always
     * merged, keeping the first value per name. Example: [x=1, x=2] leaves x=1. The organization
     * is then recomputed from the merged values.
     */
    private void applyQueryParameters(List<Parameter> parameters) {
        if(parameters != null) {
            for (Parameter currentParameter : parameters) {
                if (!"h2g_org_id".equals(currentParameter.getName()) || !manager.isLoginRequired()) {
                    remoteOrgParams.merge(currentParameter.getName(), currentParameter.getValue(), MyChartWebViewFragment::mergeParameterValues);
                }
            }

            updateOrgInfo();
        }
    }

    // Keeps the first value when a parameter name appears more than once
    private static String mergeParameterValues(String existingValue, String newValue) {
        return existingValue;
    }

    /**
     * The request code carries a FileChooserType value (see onUserChoseType). An unknown code or a
     * result other than OK cancels the pending upload, so the page's chooser is released.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (chromeClient == null) {
            return;
        }

        FileChooserType type = FileChooserType.fromValue(requestCode);

        if (type != null && resultCode == Activity.RESULT_OK) {
            chromeClient.onFileReceived(type, data);
        }
        else {
            chromeClient.cancelUpload();
        }
    }

    @Override
    public void onUserChoseType(FileChooserType fileChooserType) {
        if (chromeClient == null) {
            return;
        }

        // Starts the chooser with the type's value as request code so onActivityResult can map the
        // result back. A launch failure is swallowed here.
        final Intent uploadIntent = chromeClient.getUploadIntent(fileChooserType);

        if(uploadIntent != null) {
            try {
                startActivityForResult(uploadIntent, fileChooserType.getValue());
            }
            catch(Exception e) {
                // Ignored
            }
        }
    }

    @Override
    public void onUserCanceledTypeSelection() {
        if (chromeClient != null) {
            chromeClient.cancelUpload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_mychart_webview_fragment, container, false);

        webView = (WebView) rootView.findViewById(R.id.wp_mychart_webview);
        loadingView = rootView.findViewById(R.id.wp_mychart_loading);

        // The loading overlay consumes every touch, so the page beneath cannot be used while it is
        // shown.
        View.OnTouchListener clickInterceptor = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };

        loadingView.setOnTouchListener(clickInterceptor);

        orgInfoView = (LinearLayout) rootView.findViewById(R.id.wp_mychart_orgInfoView);
        orgIcon = (ImageView) rootView.findViewById(R.id.wp_mychart_orgIcon);
        orgName = (TextView) rootView.findViewById(R.id.wp_mychart_orgName);

        if (getButtonStyle() != ButtonStyle.NONE) {
            setHasOptionsMenu(true);
        }

        // After a browser jump nothing is loaded, because onResume will close the fragment;
        // otherwise web args start the session flow, or a direct URL is loaded with its own list
        // as the allowed URLs.
        if (!closeOnResume) {
            setupWebView();

            if (webArgs != null) {
                initWebSession();
            }
            else if (directUrlArgs != null) {
                handleUrl(directUrlArgs.getUrl(), directUrlArgs.getUrlList(), false, null);
            }
        }

        manager.onFragmentStart(this);

        // Runs once after the first layout, then removes itself and installs a scroll listener;
        // any scroll position below the top reports to the host that focus was lost.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (webView == null) {
                    return;
                }

                ViewTreeObserver obs = webView.getViewTreeObserver();

                obs.removeOnGlobalLayoutListener(this);
                obs.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        if (getComponentHost() == null) {
                            return;
                        }

                        if (webView.getScrollY() > 0) {
                            getComponentHost().onFocusChanged(false);
                        }
                    }
                });
            }
        });

        return rootView;
    }

    /**
     * Resumes the web session, then removes non-allowed cookies when the session has no direct
     * URL, or otherwise updates the session context. The pending timeout is cancelled and the
     * receiver unregistered. Clearing webView makes later asynchronous callbacks that check it
     * stop early.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (webArgs != null) {
            WebSessionManager.resumeSession();

            if (webArgs != null && !WebSessionManager.isDirectUrlAvailable(webArgs.getUserContext())) {
                // Without a direct URL, drop the cookies that are not on the allow list
                clearNonAllowedCookies();
            }
            else if (webArgs != null && !sessionClosed) {
                WebSessionManager.updateContext(getContext(), webArgs.getUserContext(), webArgs.getPatientContext(), webArgs.getEncounterContext());
            }
        }

        manager.onFragmentStop(this);

        if (webViewClient != null) {
            webViewClient.cancelTimeout();
            webViewClient = null;
        }

        if (refreshReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }

        webView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.wp_mychartweb_finishlater) {
            finishLater();
            return true;
        }
        else if (item.getItemId() == R.id.wp_mychartweb_close) {
            requestClose();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When the activity is finishing, the page is replaced by a blank one so its content stops;
     * otherwise the WebView is only paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        manager.onFragmentDetach(this);

        if (webView != null) {
            if (getActivity() != null && getActivity().isFinishing()) {
                webView.loadUrl("about:blank");
            }
            else {
                webView.onPause();
            }
        }
    }

    /**
     * Permission results are passed to FileUtil with the session's user context; direct-URL pages
     * without web args ignore them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (webArgs != null) {
            FileUtil.handleFragmentPermissionResult(requestCode, permissions, grantResults, this, webArgs.getUserContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            webView.onResume();
        }

        // After a browser jump on a web-session page, the home page is refreshed and this fragment
        // closed.
        manager.onFragmentRefresh(this);

        if (closeOnResume && webArgs != null) {
            IHomePageComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);

            if (api != null) {
                api.refreshHome(getContext());
            }

            if (getComponentHost() != null) {
                getComponentHost().dismissComponent(getId());
            }
        }
    }

    /**
     * restoreState reads these three values back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_WEBVIEW_ARGS, webArgs);
        outState.putBoolean(KEY_HIDE_BUTTON, buttonHidden);
        outState.putBoolean(KEY_CLOSE_ON_RESUME, closeOnResume);
    }

    public void reloadPage() {
        if (webView != null) {
            webView.reload();
        }
    }

    public void stopLoading() {
        if (webView != null) {
            webView.stopLoading();
        }
    }

    /**
     * A null title or a missing host shows nothing; the title is passed to the host as a message.
     */
    public void setTitle(String title) {
        IComponentHost host = getComponentHost();

        if (host != null) {
            if (title != null) {
                host.showMessage(title);
            }
        }
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Marks the flow finished before anything else so that later errors are not shown. The
     * optional secondary login setup starts first, then on the UI thread the page's logout link is
     * invoked and the fragment closes; posting to the UI thread lets this be called from other
     * threads.
     */
    @Override
    public void logout() {
        if (getActivity() == null) {
            return;
        }

        webFlowFinished = true;

        if (shouldRefreshAlerts) {
            IMyChartRefComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (api != null) {
                api.showSecondaryLoginSetup(getActivity());
            }
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyChartWebViewFragment.this.prepareWebSession(new OnAsyncActionCompleteListener<Void>() {
                            @Override
                            public void onComplete(Void data) {
                                if (getComponentHost() != null) {
                                    getComponentHost().dismissComponent(getId());
                                }
                            }
                        }
                );
            }
        });
    }

    /**
     * A blank page title falls back to the title stored in the arguments.
     */
    @Override
    public void onWebViewTitle(final String title) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!StringUtils.isBlank(title)) {
                    MyChartWebViewFragment.this.setTitle(title);
                }
                else {
                    Bundle arguments = MyChartWebViewFragment.this.getArguments();

                    if (arguments != null) {
                        MyChartWebViewFragment.this.setTitle(arguments.getString(MyChartWebViewFragment.KEY_TITLE));
                    }
                }
            }
        });
    }

    public PEOrganizationInfo getOrgInfo() {
        return orgInfo;
    }

    /**
     * Both are no-ops before onCreateView has bound the overlay.
     */
    void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * A blank URL reports an error. The cookie is set for the URI before classification. The host
     * is set only for web-session pages, and the allowed list is replaced only when one is given.
     * Without a web client (not yet set up or already detached), only currentUrl and the cookie
     * are updated.
     */
    private void handleUrl(String url, List<String> allowedUrls, boolean isSsoPost, String ssoParamsQuery) {
        if(StringUtils.isBlank(url)) {
            onError();
            return;
        }
        else {
            currentUrl = url;
        }

        Uri uri = Uri.parse(url);

        WebUtil.setCookieForUri(uri);

        if (webViewClient == null || uri == null) {
            return;
        }

        if (uri.getHost() != null && webArgs != null) {
            webViewClient.setHost(uri.getHost());
        }

        if (allowedUrls != null) {
            webViewClient.setAllowedUrls(allowedUrls);
        }

        // The web client's classification decides the action: session and other allowed sites load
        // here (true marks a logged-in link), epichttp URIs go to deep links, disallowed sites go
        // to the jump dialog, external apps and disallowed PDFs leave the app, and login redirects
        // retry or abandon the session.
        switch(webViewClient.classifyDestination(uri)) {
            case MyChartWebsite:
                loadWebSessionUrl(uri, true, isSsoPost, ssoParamsQuery);
                break;
            case OtherAllowedWebsite:
                loadWebSessionUrl(uri, false, isSsoPost, ssoParamsQuery);
                break;
            case EpicHttp:
                handleEpicHttpUri(uri);
                break;
            case DisallowedWebsite:
                blockUrl(uri);
                break;
            case ExternalApp:
            case DisallowedPdf:
                openExternalApp(uri);
                break;
            case AllowedPdf:
                openPdf(uri);
                break;
            case Error:
                onError();
                break;
            case LoginRedirect:
                onLoginRedirect();
                break;
            case LoginRedirectAbandonCurrent:
                abandonCurrentSession();
                break;
            default:
                break;
        }
    }

    /**
     * The manager may take the URI itself, in which case nothing loads. Direct-URL pages load
     * currentUrl at once. Session pages wait for the session to go idle, then post the SSO
     * parameters as the body (ssoParamsQuery must then be non-null) or load with the shared extra
     * headers; a detached WebView cancels the load.
     */
    private void loadWebSessionUrl(final Uri uri, final boolean isLoggedInLink, final boolean isSsoPost, final String ssoParamsQuery) {
        if (!manager.shouldOpenInApp(this, uri, isLoggedInLink)) {
            pageErrored = false;

            if (webArgs == null) {
                webView.loadUrl(currentUrl);
            }
            else {
                manager.onRefreshRequested(this);

                WebSessionManager.awaitSessionIdleAndRefresh(new WebSessionManager.IWebSessionEventListener() {
                    @Override
                    public void onComplete(boolean success) {
                        manager.onFragmentResume(MyChartWebViewFragment.this);

                        if (webView == null) {
                            return;
                        }

                        if (isSsoPost) {
                            webView.postUrl(currentUrl, ssoParamsQuery.getBytes());
                        }
                        else {
                            webView.loadUrl(currentUrl, HttpHeaderFieldsManager.getInstance().getHeaders());
                        }
                    }
                });
            }
        }
    }

    /**
     * Tries each handler in order, each an asynchronous page query: the page's mobile back
     * integration, its back handler, an open popup, a previous-step button, a cancel-workflow
     * button, the WebView history, and finally closing. Each answer is unboxed, so the page must
     * return a boolean.
     */
    private void handleBackPressedInPage() {
        javascriptInterface.hasMobileBackIntegration(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean hasMobileBack) {
                // Web side handles backward navigation
                if (hasMobileBack) {
                    javascriptInterface.callMobileBack();
                }
                // Web side doesn't handle backward navigation - check for a mobile back handler
                else {
                    javascriptInterface.hasMobileBackHandler(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean hasMobileBackHandler) {
                            if (hasMobileBackHandler) {
                                javascriptInterface.triggerMobileBack();
                            }
                            else {
                                javascriptInterface.hasPopup(new ValueCallback<Boolean>() {
                                    @Override
                                    public void onReceiveValue(Boolean isLightboxShowing) {
                                        if (isLightboxShowing) {
                                            javascriptInterface.dismissLightboxOverlays();
                                        }
                                        // Try to find if previous step button is shown
                                        else {
                                            javascriptInterface.isPreviousStepVisible(new ValueCallback<Boolean>() {
                                                @Override
                                                public void onReceiveValue(Boolean isPrevStepVisible) {
                                                    if (isPrevStepVisible) {
                                                        javascriptInterface.clickPreviousStep();
                                                    }
                                                    else {
                                                        javascriptInterface.isCancelWorkflowVisible(new ValueCallback<Boolean>() {
                                                            @Override
                                                            public void onReceiveValue(Boolean isCancelWorkflowVisible) {
                                                                if (isCancelWorkflowVisible) {
                                                                    javascriptInterface.cancelWorkflow();
                                                                }
                                                                // Otherwise go back in the WebView history, or close
                                                                else if (webView != null && webView.canGoBack()) {
                                                                    webView.goBack();
                                                                }
                                                                else {
                                                                    requestClose();
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Without web args the fragment simply closes. Otherwise the page's mobile close integration
     * is preferred, then its continue-later button, and only then a plain logout.
     */
    private void finishLater() {
        if (webArgs == null) {
            if (getComponentHost() != null) {
                getComponentHost().dismissComponent(getId());
            }

            return;
        }

        javascriptInterface.hasMobileCloseIntegration(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean hasMobileClose) {
                if (hasMobileClose) {
                    javascriptInterface.callMobileClose();
                }
                else {
                    javascriptInterface.hasContinueLaterButton(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean hasContinueLater) {
                            if (hasContinueLater) {
                                javascriptInterface.clickContinueLater();
                            }
                            else {
                                logout();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Direct-URL pages have no bridge and log out at once; otherwise the page's close integration
     * is used when it exists.
     */
    private void requestClose() {
        if (javascriptInterface == null) {
            logout();
        }
        else {
            javascriptInterface.hasMobileCloseIntegration(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean hasMobileClose) {
                    if (hasMobileClose) {
                        javascriptInterface.callMobileClose();
                    } else {
                        logout();
                    }
                }
            });
        }
    }

    /**
     * Returns the web client's allowed URL set, or null when no client exists.
     */
    public Set<String> getAllowListCookies() {
        return webViewClient != null ? webViewClient.getAllowedUrls() : null;
    }

    public boolean isEmbeddedMode() {
        return embeddedMode;
    }

    /**
     * Matches h2g_org_id ignoring case, unlike applyQueryParameters, which compares the name
     * exactly.
     */
    public boolean hasOrgIdParameter() {
        if (getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().hasExtra("queryparameters")) {
            List<Parameter> parameters = getActivity().getIntent().getParcelableArrayListExtra("queryparameters");

            if (parameters != null) {
                for (Parameter currentParameter : parameters) {
                    if (currentParameter.getName().equalsIgnoreCase("h2g_org_id")){
                           return true;
                    }
                }
            }
        }

        return false;
    }

    public MyChartWebArgs getWebArgs() {
        return webArgs;
    }

    @Override
    public boolean shouldKeepSession() {
        return manager != null && manager.shouldKeepSession();
    }

    /**
     * The dialog targets this fragment so its answer returns through onActionConfirmed or
     * onActionDeclined; without a fragment manager nothing is shown.
     */
    private void showExternalJumpDialog(ExternalJumpDialogFragment.Action action, Uri uri, FileDownloadArgs fileDownloadArgs) {
        if( getFragmentManager() == null ) {
            return;
        }

        ExternalJumpDialogFragment externalJumpDialogFragment = ExternalJumpDialogFragment.newInstance(action, uri, fileDownloadArgs);

        externalJumpDialogFragment.setTargetFragment(this, 0);
        externalJumpDialogFragment.show(getFragmentManager(), null);
    }

    /**
     * An app launch closes the fragment when no page has become visible since the last load began;
     * a confirmed download leaves it open.
     */
    @Override
    public void onActionConfirmed(ExternalJumpDialogFragment.Action action, Uri uri, FileDownloadArgs fileDownloadArgs) {
        switch(action) {
            case LAUNCH_APP:
                launchExternalApp(uri);

                if (!pageErrored && getComponentHost() != null) {
                    getComponentHost().dismissComponent(getId());
                }

                break;
            case DOWNLOAD_FILE:
                downloadFile(fileDownloadArgs);
                break;
            default:
                break;
        }
    }

    private void onNetworkErrorOk(DialogInterface dialog, int id) {
        if (getComponentHost() != null) {
            getComponentHost().dismissComponent(getId());
        }
    }

    private void onNetworkErrorDismiss(DialogInterface dialog) {
        if (getComponentHost() != null) {
            getComponentHost().dismissComponent(getId());
        }
    }

    /**
     * False when there is no generic link; otherwise true if it matches any EPIC_LINKS entry after
     * lowercasing.
     */
    private boolean isKnownEpicLink(Bundle arguments) {
        if (arguments != null && arguments.containsKey("KEY_GENERIC_LINK")) {
            final String genericLink = arguments.getString("KEY_GENERIC_LINK");

            return Arrays.stream(EPIC_LINKS).anyMatch(link -> matchesLink(genericLink, link));
        }

        return false;
    }

    private static boolean matchesLink(String genericLink, String link) {
        return StringUtils.sameUrlIgnoringScheme(link, genericLink.toLowerCase());
    }

    /**
     * The int codes are what populateArguments stores and getButtonStyle reads back; fromValue
     * maps any code other than 0, 1 or 2 to null.
     */
    public enum ButtonStyle {
        NONE(0),
        CLOSE(1),
        FINISH_LATER(2);

        private int _value;

        ButtonStyle(int Value) {
            this._value = Value;
        }

        private static ButtonStyle fromValue(int value) {
            switch (value) {
                case 0:
                    return NONE;
                case 1:
                    return CLOSE;
                case 2:
                    return FINISH_LATER;
                default:
                    return null;
            }
        }

        public int getValue() {
            return _value;
        }

        static ButtonStyle fromCode(int value) {
            return fromValue(value);
        }
    }
}
