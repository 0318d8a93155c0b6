/*
 * Runs the pager-based organization login. The launch intent, the organization list's result or
 * the saved state supplies the servers and the starting page, and showContent builds one page per
 * server through the adapter. Each page's form is bound by the view handler and calls back into
 * the package-private login methods. A single loginInProgress flag, together with the loading
 * view, keeps two logins from starting at once. The login result comes back through the listener's
 * four-argument onActivityResult, which either opens the main screen and finishes or shows the
 * error and clears the password. The hosts map ties each live page view to its position, so back,
 * text and rotation events reach the page on screen.
 */
package epic.mychart.android.library.prelogin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.interfaces.IWPDeepLink;
import epic.mychart.android.library.api.interfaces.listeners.IWPOnLoginListener;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The organization login screen used when the new login page is turned off. Each preferred
 * organization is a page of a pager; {@link LoginViewHandler} binds the login form of each page and
 * this activity runs the logins it asks for.
 */
public class LoginActivity extends MyChartActivity implements TextWatcher, IWPOnLoginListener {

    /**
     * How the user logs in without typing a password.
     */
    public enum SecondaryLoginMethod {
        /**
         * The int values are the stored form of each method, and toSecondaryLoginMethod maps them
         * back.
         */
        NONE(0),
        PASSCODE(1),
        BIOMETRIC(2);

        private final int intValue;

        SecondaryLoginMethod(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * Unknown values such as 7 or -1 fall back to NONE instead of failing.
         */
        public static SecondaryLoginMethod toSecondaryLoginMethod(int intValue) {
            for (SecondaryLoginMethod method : values()) {
                if (method.intValue == intValue) {
                    return method;
                }
            }
            return NONE;
        }
    }

    /**
     * The position and server keys are shared by the launch intent, the organization list's result
     * and the saved bundle, so all three are read the same way.
     */
    private static final String EXTRA_POSITION = "epic.mychart.android.library.prelogin.LoginActivity#position";
    private static final String EXTRA_SERVERS = "epic.mychart.android.library.prelogin.LoginActivity#servers";
    private static final String STATE_SKIP_KEYPAD = "epic.mychart.android.library.prelogin.LoginActivity#skipKeypad";
    /**
     * These request codes keep login results and organization list results apart between the two
     * onActivityResult overloads.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_ORGANIZATIONS = 2;

    /**
     * Set by the organization list when it hands a new list back, so the pages are rebuilt.
     */
    public static boolean pendingRedirect = false;

    /**
     * Hidden while a web login is on screen or can go back, and shown otherwise; the web view
     * callbacks below toggle it.
     */
    View switchOrgButton;

    /**
     * Servers in page order: the page at position i always shows servers.get(i).
     */
    private final ArrayList<WebServer> servers = new ArrayList<>();
    /**
     * Live page views keyed by pager position. Entries are added in instantiateItem and removed in
     * destroyItem, so only pages the pager currently holds are found.
     */
    private final SparseArray<View> hosts = new SparseArray<>();
    private LoginViewHandler loginViewHandler;
    private ViewPager pager;
    private LoginPagerAdapter pagerAdapter;
    private View loadingView;
    /**
     * Page to open once the adapter is set. readServers clamps it to at least zero, and
     * showContent ignores values past the end of servers.
     */
    private int startPosition = 0;
    private boolean skipKeypad = false;
    private boolean biometricEnabled = true;
    /**
     * Set by startLogin and cleared by finishLogin; while it is set, the three login entry points
     * return at once, so a double tap cannot start two logins.
     */
    private boolean loginInProgress = false;
    /**
     * Set by a page before it asks for the browser confirmation, and used in place of the url
     * handed to the dialog.
     */
    private String pendingExternalUrl;

    /**
     * Creates the intent that opens the login screen on the given page of the given organizations.
     *
     * @param position the page to show, or -1 for the first
     */
    public static Intent createIntent(Context context, int position, ArrayList<WebServer> servers) {
        // A position of -1 is stored as given; readServers later raises it to 0, so the first page
        // shows.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putParcelableArrayListExtra(EXTRA_SERVERS, servers);
        return intent;
    }

    /**
     * Whether the web view shows a page the SAML login has already completed.
     */
    public static boolean isSamlLoggedInUrl(WebView webView) {
        if (webView == null || webView.getUrl() == null) {
            return false;
        }
        // The whole URL is lowercased first, so the parameter name matches in any case, and a
        // value such as FALSE compares as false.
        String url = webView.getUrl().toLowerCase(Locale.US);
        String loggedIn = Uri.parse(url).getQueryParameter("samlloggedin");
        // Any value other than 0 or false counts as logged in, for example samlloggedin=1 or
        // samlloggedin=yes; a missing parameter does not.
        return loggedIn != null && !loggedIn.equals("0") && !loggedIn.equalsIgnoreCase("false");
    }

    //region Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_login);
        loginViewHandler = new LoginViewHandler(this);
        // Fills servers and startPosition from the launch intent; with no server list in it,
        // servers stays empty and hasData reports false.
        readServers(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The static flag is consumed once. notifyDataSetChanged then rebuilds every page, because
        // getItemPosition always answers POSITION_NONE.
        if (pendingRedirect) {
            pendingRedirect = false;
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the organization list's result is handled here; login results arrive through the
        // four-argument overload.
        if (requestCode == REQUEST_ORGANIZATIONS) {
            // A returned list replaces the servers and the start page, then rebuilds the pages. If
            // no list comes back and none are held, there is nothing to log in to, so the screen
            // closes.
            if (data != null && data.hasExtra(EXTRA_SERVERS)) {
                readServers(data);
                showContent();
            } else if (servers.isEmpty()) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        View host = getCurrentHost();
        WebServer server = getCurrentServer();
        // The page gets the first chance at back, for example to step back in its web login; only
        // when it declines does the activity handle back itself.
        if (host != null && server != null && loginViewHandler.handleBack(host, server)) {
            return;
        }
        super.onBackPressed();
    }
    //endregion

    //region Load cycle
    @Override
    protected void initialize() {
        pager = findViewById(R.id.wp_Login_Pager);
        loadingView = findViewById(R.id.wp_Login_Loading);
        switchOrgButton = findViewById(R.id.wp_Login_SwitchOrg);
        switchOrgButton.setOnClickListener(v -> switchOrganizations());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // On each page change only the selected page stays important for accessibility, so
                // a screen reader skips the neighbouring pages the pager keeps alive.
                for (int i = 0; i < hosts.size(); i++) {
                    loginViewHandler.setAccessibilityImportant(hosts.valueAt(i), hosts.keyAt(i) == position);
                }
            }
        });
    }

    @Override
    protected boolean hasData() {
        return !servers.isEmpty();
    }

    @Override
    protected boolean isContentLoaded() {
        // True only once showContent has put this adapter on the pager.
        return pagerAdapter != null && pager.getAdapter() == pagerAdapter;
    }

    @Override
    protected void showContent() {
        // Rebuilds every page from servers: the page map is emptied, and a fresh adapter
        // instantiates the pages anew.
        hosts.clear();
        pagerAdapter = new LoginPagerAdapter();
        pager.setAdapter(pagerAdapter);
        // Position 0 needs no move. With three servers, a startPosition of 2 opens the last page,
        // while 5 is ignored and the first page shows.
        if (startPosition > 0 && startPosition < servers.size()) {
            pager.setCurrentItem(startPosition, false);
        }
        loadingView.setVisibility(View.GONE);
    }

    @Override
    protected void loadContent() {
        // Loading means asking the user for organizations; the list's answer arrives in
        // onActivityResult with REQUEST_ORGANIZATIONS.
        switchOrganizations();
    }

    @Override
    protected void showUnavailable() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    protected void saveState(Bundle state) {
        state.putBoolean(STATE_SKIP_KEYPAD, skipKeypad);
        // Saves the page on screen rather than the launch position, so a rebuilt screen returns to
        // where the user was.
        state.putInt(EXTRA_POSITION, pager != null ? pager.getCurrentItem() : startPosition);
        state.putParcelableArrayList(EXTRA_SERVERS, servers);
    }

    @Override
    protected void restoreState(Bundle state) {
        skipKeypad = state.getBoolean(STATE_SKIP_KEYPAD, false);
        ArrayList<WebServer> saved = state.getParcelableArrayList(EXTRA_SERVERS);
        // A missing saved list keeps whatever servers already holds.
        if (saved != null) {
            servers.clear();
            servers.addAll(saved);
        }
        startPosition = state.getInt(EXTRA_POSITION, 0);
    }

    @Override
    protected Object getRetainedState() {
        // No object is carried across a rebuild; state comes only from the saved bundle.
        return null;
    }

    @Override
    protected boolean handleRetainedState(Object retainedState) {
        return false;
    }
    //endregion

    //region Called by the login pages
    /**
     * Logs in with the username and password typed on a page.
     */
    void attemptLogin(WebServer server, TextView usernameText, TextView passwordText) {
        if (loginInProgress) {
            return;
        }
        // The username is trimmed, but the password is sent as typed, spaces included. If either
        // is blank, the empty-fields alert shows and no login starts.
        String username = usernameText.getText().toString().trim();
        String password = passwordText.getText().toString();
        if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
            showMessageResource(R.string.wp_login_alert_emptyfields);
            return;
        }
        // startLogin must run before the request, so the flag is set and the fields are disabled
        // while the request is in flight; the result returns with REQUEST_LOGIN.
        startLogin();
        AuthenticationService.loginWithServer(this, username, password, server, REQUEST_LOGIN);
    }

    /**
     * Logs in with the token saved for the passcode or biometric login.
     */
    void loginWithSecondaryMethod(WebServer server, String username, SecondaryLoginMethod method, String token, LoginViewHandler handler, LoginViewHandler.LoginViewCallback callback) {
        if (loginInProgress) {
            return;
        }
        startLogin();
        // Sends the saved token with the chosen method; the result takes the same REQUEST_LOGIN
        // path as a password login.
        AuthenticationService.secondaryLogin(this, username, token, server, method, REQUEST_LOGIN);
    }

    /**
     * Logs in with the token a web login page handed back.
     */
    void loginWithToken(WebServer server, String username, String token, boolean fromDeepLink) {
        if (loginInProgress) {
            return;
        }
        startLogin();
        // fromDeepLink is passed to the service unchanged.
        AuthenticationService.loginWithFlag(this, username, token, server, REQUEST_LOGIN, fromDeepLink);
    }

    /**
     * The saved username for the organization, or an empty string when none is kept.
     */
    String getUsername(WebServer server) {
        // The subtitle serves as the saved username only for a visible server; a hidden server or
        // a null subtitle yields an empty string.
        String username = server.isVisible() ? server.getSubtitle() : "";
        return username == null ? "" : username;
    }

    boolean isSkipKeypad() {
        return skipKeypad;
    }

    void setSkipKeypad(boolean skipKeypad) {
        this.skipKeypad = skipKeypad;
    }

    boolean isBiometricEnabled() {
        return biometricEnabled;
    }

    void setBiometricEnabled(boolean biometricEnabled) {
        this.biometricEnabled = biometricEnabled;
    }

    int getSelectedServerIndex() {
        // Gives -1 until initialize has found the pager.
        return pager != null ? pager.getCurrentItem() : -1;
    }

    /**
     * Runs the back handling of the page that is showing.
     */
    void handleBackInPager() {
        View host = getCurrentHost();
        WebServer server = getCurrentServer();
        if (host != null && server != null) {
            // Unlike onBackPressed, this ignores whether the page handled back, so the activity
            // never closes from here.
            loginViewHandler.handleBack(host, server);
        }
    }

    /**
     * The pages can be swiped only while their native form shows; a page showing its web login
     * keeps the swipe for the web view.
     */
    void onWebViewVisibilityChanged(WebView webView, boolean visible) {
        switchOrgButton.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Called as a web login page navigates; a page that can go back hides the organization switch.
     */
    void updateBackNavigation(WebView webView, boolean canGoBack) {
        if (webView != null && webView.getVisibility() == View.VISIBLE) {
            // Hiding the button needs both the reported flag and the web view's own history; a web
            // view that is not visible leaves the button unchanged.
            switchOrgButton.setVisibility(canGoBack && webView.canGoBack() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Opens the list of preferred organizations.
     */
    void switchOrganizations() {
        // The list is told whether no servers are held yet, and its answer comes back with
        // REQUEST_ORGANIZATIONS.
        startActivityForResult(PreferredProvidersActivity.createIntent(this, servers.isEmpty()), REQUEST_ORGANIZATIONS);
    }

    void setPendingExternalUrl(String url) {
        pendingExternalUrl = url;
    }

    void showMessage(String message, String title, boolean finishOnDismiss) {
        showAlert(message, title, finishOnDismiss);
    }

    void showMessageResource(int messageResId) {
        showAlert(messageResId);
    }

    /**
     * Asks whether to open the pending external url in the browser.
     */
    void showConfirmationDialog(int messageResId, int titleResId, int yesResId, int noResId, String url, String appName) {
        // Returns early while finishing, so no dialog is attached to a closing window.
        if (isFinishing()) {
            return;
        }
        // The message resource is formatted with appName as its argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(getString(messageResId, appName))
                .setPositiveButton(yesResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A url set through setPendingExternalUrl wins over the one passed in.
                        // Either button clears it, so it does not carry over into a later dialog.
                        String target = pendingExternalUrl != null ? pendingExternalUrl : url;
                        pendingExternalUrl = null;
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                    }
                })
                .setNegativeButton(noResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pendingExternalUrl = null;
                    }
                });
        // A title id of 0 means the dialog has no title.
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        builder.show();
    }
    //endregion

    //region TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after any edit in a field this activity watches, and refreshes the remember-user
        // state of the page on screen only.
        View host = getCurrentHost();
        WebServer server = getCurrentServer();
        if (host != null && server != null) {
            loginViewHandler.refreshRememberUser(host, server);
        }
    }
    //endregion

    //region IWPOnLoginListener
    @Override
    public Fragment getFragment() {
        // No fragment hosts the login; callers reach the activity through the next two methods.
        return null;
    }

    @Override
    public FragmentActivity getFragmentActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, IWPDeepLink deepLink) {
        // Codes other than REQUEST_LOGIN return at once.
        if (requestCode != REQUEST_LOGIN) {
            return;
        }
        // finishLogin runs first in every case, so the flag clears and the fields are enabled
        // again even after a failure.
        finishLogin();
        if (resultCode == Activity.RESULT_OK) {
            // On success, the main screen opens with any deep link, the result data is passed to
            // the caller and this screen closes.
            startActivity(MyChartManager.getMainActivityIntentInternal(this, deepLink));
            setResult(Activity.RESULT_OK, data);
            finish();
            return;
        }
        AuthenticationService.LoginResult result = AuthenticationService.getLoginResultFromIntent(data);
        // A user cancel ends quietly; any other failure shows its message under the generic title.
        if (result != AuthenticationService.LoginResult.UserCanceled) {
            showAlert(result.getErrorMessage(this), getString(R.string.wp_generic_alert_title), false);
        }
        View host = getCurrentHost();
        if (host != null) {
            // The password on the page showing is cleared after every failed or canceled login.
            loginViewHandler.clearPassword(host);
        }
    }
    //endregion

    private void readServers(Intent intent) {
        if (intent == null) {
            return;
        }
        ArrayList<WebServer> list = intent.getParcelableArrayListExtra(EXTRA_SERVERS);
        // A missing list keeps the current servers, so a result carrying only a position still
        // changes the start page.
        if (list != null) {
            servers.clear();
            servers.addAll(list);
        }
        // A negative position from the intent becomes 0.
        startPosition = Math.max(intent.getIntExtra(EXTRA_POSITION, 0), 0);
    }

    private void startLogin() {
        loginInProgress = true;
        // The loading view covers the screen, and only the page on screen has its fields disabled.
        loadingView.setVisibility(View.VISIBLE);
        View host = getCurrentHost();
        if (host != null) {
            loginViewHandler.setFieldsEnabled(host, false);
        }
    }

    private void finishLogin() {
        loginInProgress = false;
        loadingView.setVisibility(View.GONE);
        View host = getCurrentHost();
        if (host != null) {
            loginViewHandler.setFieldsEnabled(host, true);
        }
    }

    private View getCurrentHost() {
        // Null when the pager is not yet set or the current page has not been instantiated.
        return pager != null ? hosts.get(pager.getCurrentItem()) : null;
    }

    private WebServer getCurrentServer() {
        // Returns null instead of throwing when the current item falls outside servers.
        if (pager == null || pager.getCurrentItem() < 0 || pager.getCurrentItem() >= servers.size()) {
            return null;
        }
        return servers.get(pager.getCurrentItem());
    }

    /**
     * One login page per organization.
     */
    private class LoginPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return servers.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each page is inflated, registered in hosts under its position and bound to its
            // server with the current orientation; only the selected page is marked important for
            // accessibility.
            View host = LayoutInflater.from(LoginActivity.this).inflate(R.layout.wp_login_item, container, false);
            container.addView(host);
            hosts.put(position, host);
            loginViewHandler.bindServer(host, servers.get(position), getResources().getConfiguration().orientation);
            loginViewHandler.setAccessibilityImportant(host, position == pager.getCurrentItem());
            return host;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removing the entry keeps hosts limited to the pages the pager still holds.
            hosts.remove(position);
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, which
            // onResume relies on.
            return POSITION_NONE;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each live page refreshes for the new orientation; pages created later get it when they
        // are bound.
        for (int i = 0; i < hosts.size(); i++) {
            loginViewHandler.refreshOrientation(hosts.valueAt(i));
        }
    }
}
