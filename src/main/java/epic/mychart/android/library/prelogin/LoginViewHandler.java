/*
 * Builds and drives the login page shown for one server inside a host view: a native
 * username/password form, a server-supplied login page in a WebView, and a four-digit passcode
 * keypad with a biometric option. bindServer is the entry point; it caches the host's child views
 * in a LoginViewCallback stored as the host's tag, then styles, fills and wires them. Every later
 * call (back handling, orientation refresh, clearing fields, the WebView animation) finds that
 * cache through the host tag, so it does nothing useful before bindServer has run. Login attempts,
 * passcode and biometric logins, and back navigation in the pager are handed to the owning
 * LoginActivity.
 */
package epic.mychart.android.library.prelogin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.authentication.login.utilities.SamlSessionManager;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.DefaultBrandingTheme;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.accountsettings.DeviceSettingsHelper;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.utilities.NetworkUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.WebServerView;

/**
 * Holds no per-server state of its own apart from the screen-size flag; per-host state lives in
 * the LoginViewCallback tagged on each host view, so one handler can serve several hosts bound to
 * different servers.
 */
class LoginViewHandler {
    /**
     * Hold references to the views that we have to mess around with so we don't have to do a bunch of
     * {@link View#findViewById(int)} calls over and over
     */
    class LoginViewCallback {
        ViewGroup loginRoot;
        ScrollView loginScroll;
        ScrollView backgroundScroll;
        ViewGroup loginContainer;
        WebView webView;
        LoginWebViewClient webViewClient;
        ViewGroup loginControls;
        ProgressBar urlLoading;
        TextView nameText;
        LinearLayout usernameRoot;
        TextView usernameText;
        TextView passwordText;
        ImageView bannerImage;
        ProgressBar bannerLoading;
        View loadingContainer;
        Button loginButton;
        Button signUpButton;
        TextView signUpLabel;
        Button forgotButton;
        CheckBox rememberUserCheckBox;
        /**
         * In getCallback this is set to the same object as loginControls, so showing or hiding
         * either one changes the same layout.
         */
        LinearLayout passwordControls;
        Button passcodeButton;
        Button fingerprintButton;
        LinearLayout passcodeContainer;
        LinearLayout passcodeRoot;
        RelativeLayout passcodeLayout;
        EditText passcodeText;
        ImageButton passcodeClearButton;
        TextView passcodePrompt;
        View secondaryLoginDivider;
        LinearLayout secondaryLoginGroup;
        ImageButton passcodeFingerprintButton;
        /**
         * Login image URL of the server the host was last bound to; getCallback refreshes it on
         * every call that passes a server, and the banner download only applies its bitmap when
         * this still matches.
         */
        String bannerUrl;
        ViewGroup covidWidgetHolder;
        /**
         * Read once when the cache is built; the one-attempt-left dialog uses it to decide between
         * the SAML path and the password form.
         */
        String orgId;
        /**
         * Filled by configureSecondaryLogin when passcode or biometric login is shown; sent with
         * the secondary login token for both methods.
         */
        String savedUsername;
        /**
         * Compared against the four typed digits in onPasscodeDigitPressed; it stays null when
         * passcode login is not shown.
         */
        String savedPasscode;
        LinearLayout signUpRoot;
        View acctMgmtDivider;

        /**
         * Lets code that only holds the cache reach the handler that created it.
         */
        LoginViewHandler getHandler() {
            return LoginViewHandler.this;
        }
    }

    /**
     * Owning screen; it supplies usernames, login calls, pager back handling and the keypad-skip
     * flag that the passcode logic reads and writes.
     */
    private final LoginActivity activity;
    // Whether the screen layout size is extra large
    private boolean largeScreen;

    LoginViewHandler(LoginActivity activity) {
        this.activity = activity;
    }


    /**
     * AUTO lets the system decide, while NO_HIDE_DESCENDANTS hides the login root and its whole
     * subtree from accessibility services. Does nothing if the host has not been bound yet and so
     * has no cache tag.
     */
    public void setAccessibilityImportant(View host, boolean isImportant) {
        if (host == null) {
            return;
        }
        LoginViewCallback callback = (LoginViewCallback) host.getTag();
        if (callback != null) {
            if (isImportant) {
                callback.loginRoot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            } else {
                callback.loginRoot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    /**
     * Sets up one host view for one server. The cache comes first because every later step reads
     * views from it and because refreshOrientation looks it up through the host tag. Whether the
     * WebView or the native form is shown is decided first, because the biometric auto-prompt at
     * the end only fires when the native scroll view is visible.
     */
    public void bindServer(View host, final WebServer server, final int screenOrientation) {
        // Masks out the screen-size bits; only the extra-large size bucket passes, so large and
        // smaller screens count as not large. The flag is shared by every host this handler binds.
        largeScreen = (host.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
        LoginViewCallback callback = getCallback(host, server);
        ServerColors colors = new ServerColors(activity, server);
        IPETheme theme = DefaultBrandingTheme.getInstance();

        loadWebView(server, callback, screenOrientation);

        bindListeners(server, callback);
        showLoginControls(callback);
        populateFields(server, callback);
        loadBanner(server, callback, host);

        assignViewIds(callback);

        addCovidWidget(server, callback);

        callback.backgroundScroll.setEnabled(false);

        bindButtonTint(callback, server, theme, host);

        // Focus goes to the password field when the username was prefilled, so a returning user
        // can type the password straight away.
        if (StringUtils.isBlank(callback.usernameText.getText().toString())) {
            callback.usernameText.requestFocus();
        } else {
            callback.passwordText.requestFocus();
        }

        // One colour with enough contrast against the server's login background; it is used for
        // the sign-up label, the forgot button, both dividers and the passcode and biometric
        // buttons.
        int secondaryButtonColor = DensityUtil.getContrastingColor(colors.getLoginBackgroundColor());

        // Without a sign-up URL the button, its label and the account-management divider are
        // hidden together.
        if (StringUtils.isBlank(server.getSignupUrl())) {
            callback.signUpButton.setVisibility(View.GONE);
            callback.signUpLabel.setVisibility(View.GONE);
            callback.acctMgmtDivider.setVisibility(View.GONE);
        } else {
            UiUtil.applyTint(callback.signUpButton.getBackground(),
                    theme.getBrandedColor(host.getContext(), IPETheme.BrandedColor.SIGNUP_BUTTON_COLOR));
            callback.signUpButton.setTextColor(theme.getBrandedColor(host.getContext(), IPETheme.BrandedColor.SIGNUP_BUTTON_TEXT_COLOR));
            callback.signUpLabel.setTextColor(secondaryButtonColor);
        }

        //Forgot Username/Password button
        Drawable forgotButtonDrawable = host.getContext().getDrawable(R.drawable.wp_password_forgot_icon);
        UiUtil.applyTint(forgotButtonDrawable, secondaryButtonColor);
        // getDimension returns pixels as a float and the cast drops the fraction.
        // setCompoundDrawables uses the drawable's bounds as given, so they must be set first or
        // the icon would not have a usable size.
        int forgotButtonDimension = (int) host.getContext().getResources().getDimension(R.dimen.wp_card_button);
        forgotButtonDrawable.setBounds(0, 0, forgotButtonDimension, forgotButtonDimension);
        callback.forgotButton.setCompoundDrawables(forgotButtonDrawable, null, null, null);
        callback.forgotButton.setTextColor(secondaryButtonColor);
        callback.acctMgmtDivider.setBackgroundColor(secondaryButtonColor);
        callback.secondaryLoginDivider.setBackgroundColor(secondaryButtonColor);

        // The label follows which recovery URLs exist, the same three cases the click listener in
        // bindListeners tests. With neither URL the forgot button and both dividers are hidden.
        if (!StringUtils.isBlank((server.getPasswordRecoveryUrl()))
                && !StringUtils.isBlank((server.getUsernameRecoveryUrl()))) {
            // Both recovery urls, offer to recover password and username
            callback.forgotButton.setText(activity.getString(R.string.wp_login_recover_usernamepassword_button_title,
                    server.getPasswordLabel(activity), server.getUsernameLabel(activity)));
        } else if (!StringUtils.isBlank((server.getPasswordRecoveryUrl()))) {
            // Password recovery url
            callback.forgotButton.setText(activity.getString(R.string.wp_prelogin_recover_username_or_password,
                    server.getPasswordLabel(activity)));
        } else if (!StringUtils.isBlank(server.getUsernameRecoveryUrl())) {
            // Username recovery url
            callback.forgotButton.setText(activity.getString(R.string.wp_prelogin_recover_username_or_password,
                    server.getUsernameLabel(activity)));
        } else {
            // No recovery url at all
            callback.forgotButton.setVisibility(View.GONE);
            callback.acctMgmtDivider.setVisibility(View.GONE);
            callback.secondaryLoginDivider.setVisibility(View.GONE);
        }

        // The checkbox state comes from server.isVisible(), while a click writes
        // server.setFavorited(); refreshRememberUser reads the same isVisible() value.
        callback.rememberUserCheckBox.setChecked(server.isVisible());
        // The activity watches username edits; removeUsernameWatcher detaches it from the same
        // field.
        callback.usernameText.addTextChangedListener(activity);

        Drawable passcodeButtonDrawable = host.getContext().getDrawable(R.drawable.wp_icon_keypad);
        UiUtil.applyTint(passcodeButtonDrawable, secondaryButtonColor);
        // The minimum touch size, used as the icon size for both the passcode and fingerprint
        // buttons.
        int passcodeClickDimension = (int) host.getContext().getResources().getDimension(R.dimen.wp_general_mintouchable);
        passcodeButtonDrawable.setBounds(0, 0, passcodeClickDimension, passcodeClickDimension);
        callback.passcodeButton.setCompoundDrawables(null, passcodeButtonDrawable, null, null);
        callback.passcodeButton.setTextColor(secondaryButtonColor);

        Drawable fingerprintButtonDrawable = host.getContext().getDrawable(R.drawable.wp_icon_biometric);
        UiUtil.applyTint(fingerprintButtonDrawable, secondaryButtonColor);
        fingerprintButtonDrawable.setBounds(0, 0, passcodeClickDimension, passcodeClickDimension);
        callback.fingerprintButton.setCompoundDrawables(null, fingerprintButtonDrawable, null, null);
        callback.fingerprintButton.setTextColor(secondaryButtonColor);

        callback.passcodeFingerprintButton.setColorFilter(secondaryButtonColor);
        // Works here because getCallback already stored the cache as the host tag.
        refreshOrientation(host);
        configureSecondaryLogin(callback, server);
        // The auto-prompt needs the activity flag, biometric login to be available for this
        // server, and the native form on screen (not hidden behind a custom login WebView).
        if (activity.isBiometricEnabled() && DeviceSettingsHelper.isBiometricLoginAvailable(host.getContext(), server)
                && callback.loginScroll.getVisibility() == View.VISIBLE) {
            // The flag is cleared before prompting, so a later bindServer call does not prompt a
            // second time.
            activity.setBiometricEnabled(false);
            startBiometricLogin(callback, server);
        }
    }

    /**
     * Wires checkbox, keyboard action and button clicks; each listener captures this server and
     * cache, so the wiring is only correct while the host stays bound to that server.
     */
    private void bindListeners(final WebServer server, final LoginViewCallback callback) {
        callback.rememberUserCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                server.setFavorited(cb.isChecked());
            }
        });
        callback.passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A soft-keyboard action arrives with a null event. For a hardware Enter key only
                // ACTION_DOWN passes, so the down and up events of one key press do not start two
                // login attempts.
                if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                        && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_NULL)) {
                    activity.attemptLogin(server, callback.usernameText, callback.passwordText);
                    return true;
                }
                return false;
            }
        });

        callback.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.attemptLogin(server, callback.usernameText, callback.passwordText);
            }
        });
        callback.signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = AccountManagementWebViewActivity.createIntent(activity, server, AccountManagementWebViewActivity.AcctManagementType.SignUp, null);
                activity.startActivity(intent);
            }
        });
        callback.forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same URL tests as the label in bindServer. With both URLs the user
                // picks from a dialog; with none the button is already hidden.
                if (!StringUtils.isBlank((server.getPasswordRecoveryUrl()))
                        && !StringUtils.isBlank((server.getUsernameRecoveryUrl()))) {
                    // Both recovery urls, let the user choose
                    showRecoveryOptions(server);
                } else if (!StringUtils.isBlank((server.getPasswordRecoveryUrl()))) {
                    // Password recovery url
                    openPasswordRecovery(server);
                } else if (!StringUtils.isBlank(server.getUsernameRecoveryUrl())) {
                    // Username recovery url
                    openUsernameRecovery(server);
                }
            }
        });
    }

    /**
     * Login button colours come from the branding theme rather than the server colours used for
     * the secondary buttons.
     */
    private void bindButtonTint(LoginViewCallback callback, WebServer server, IPETheme theme, View host) {
        int loginButtonColor = theme.getBrandedColor(host.getContext(), IPETheme.BrandedColor.LOGIN_BUTTON_COLOR);
        int loginButtonTextColor = theme.getBrandedColor(host.getContext(), IPETheme.BrandedColor.LOGIN_BUTTON_TEXT_COLOR);

        UiUtil.applyTint(callback.loginButton.getBackground(), loginButtonColor);
        callback.loginButton.setTextColor(loginButtonTextColor);

        // A ColorStateList uses the first row that matches. A disabled box matches row one even
        // when checked; an enabled checked box gets the login button colour; the empty last row
        // catches every other state.
        int[][] checkBoxColorStates = new int[][]{
                new int[]{-android.R.attr.state_enabled}, //Disabled
                new int[]{android.R.attr.state_checked}, //Checked
                new int[]{}  //fallthrough
        };
        int[] checkboxColors = new int[]{
                host.getResources().getColor(R.color.wp_DisabledButtonColor),
                loginButtonColor,
                host.getResources().getColor(R.color.wp_DisabledButtonColor)
        };
        ColorStateList csl = new ColorStateList(checkBoxColorStates, checkboxColors);
        callback.rememberUserCheckBox.setBackgroundTintList(csl);
        UiUtil.tintCheckBox(callback.rememberUserCheckBox, loginButtonTextColor);
        callback.rememberUserCheckBox.setTextColor(loginButtonTextColor);
    }

    /**
     * Generated IDs do not collide with any ID in the view tree, so the focus links below point
     * only at these three views. The resulting order is username, then password, then login
     * button, in both directions.
     */
    private void assignViewIds(LoginViewCallback callback) {
        // Assign a bunch of new view IDs so that we can set up next-focus behavior without worrying
        // about any IDs given to us by the layout file
        int usernameViewId = View.generateViewId();
        int passwordViewId = View.generateViewId();
        int loginButtonId = View.generateViewId();
        callback.usernameText.setId(usernameViewId);
        callback.passwordText.setId(passwordViewId);
        callback.loginButton.setId(loginButtonId);
        callback.usernameText.setNextFocusDownId(passwordViewId);
        callback.usernameText.setNextFocusRightId(passwordViewId);
        callback.passwordText.setNextFocusUpId(usernameViewId);
        callback.passwordText.setNextFocusLeftId(usernameViewId);
        callback.passwordText.setNextFocusDownId(loginButtonId);
        callback.passwordText.setNextFocusRightId(loginButtonId);
        callback.loginButton.setNextFocusUpId(passwordViewId);
        callback.loginButton.setNextFocusLeftId(passwordViewId);
    }

    /**
     * The widget is added only when both component APIs are registered and the authentication
     * component holds the restricted prelogin status token for this server's organization.
     */
    private void addCovidWidget(WebServer server, LoginViewCallback callback) {
        IAuthenticationComponentAPI authComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        IInfectionControlComponentAPI icComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        if (authComponentAPI != null &&
                icComponentAPI != null &&
                authComponentAPI.hasRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, server.getOrgId())
        ) {
            // It fills its holder; the holder's share of the row is set later in
            // updateLayoutWeights.
            View widget = icComponentAPI.createInfectionActivityView(activity, activity, server, DefaultBrandingTheme.getInstance(), null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            callback.covidWidgetHolder.addView(widget, layoutParams);
            callback.covidWidgetHolder.setVisibility(View.VISIBLE);
        }
    }

    private void showLoginControls(LoginViewCallback callback) {
        // Show the controls
        callback.loginControls.setVisibility(View.VISIBLE);
    }

    /**
     * With a custom login URL the server's page replaces the native form: the WebView is shown and
     * the form is made invisible but keeps its space. Without one the WebView is hidden and the
     * form is shown.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebView(WebServer server, LoginViewCallback callback, int orientation) {
        WebView webView = callback.webView;
        if (server.hasCustomLoginUrl(activity)) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            webSettings.setDomStorageEnabled(true);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                    onGeolocationPermission(activity, origin, callback);
                }
            });
            // Kept in the cache so fallBackToPassword can ask it to clear history after the next
            // page load.
            callback.webViewClient = new LoginWebViewClient(activity, callback, server, orientation);
            webView.setWebViewClient(callback.webViewClient);
            webView.setVisibility(View.VISIBLE);
            callback.loginScroll.setVisibility(View.INVISIBLE);

            String authUrl = server.getCustomLoginUrl(activity);
            String samlProvider = SamlSessionManager.getIdpNameForSAMLSession();

            // When a SAML session exists, its identity provider name is added as the samlloggedin
            // query parameter before the first load.
            if (!StringUtils.isBlank(samlProvider)) {
                // Pass along the identity provider of the current SAML session
                authUrl = WebUtil.appendQueryParam(authUrl, "samlloggedin", samlProvider);
            }

            webView.loadUrl(authUrl);
        } else {
            webView.setVisibility(View.INVISIBLE);
            callback.loginScroll.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Tries sources in order: a bitmap already cached on the server, then the server's login
     * banner when there is no login image URL or it equals the image handle, then the built-in
     * banner when there is no image handle, and otherwise a download.
     */
    private void loadBanner(final WebServer server, final LoginViewCallback callback, final View parent) {
        if (server.getHeaderBitmap() != null) {
            showBanner(callback.bannerImage, callback.loadingContainer, server.getHeaderBitmap());
        } else if (server.getLoginBanner() != null && (StringUtils.isBlank(server.getLoginImageUrl())
                || (server.getLoginImageUrl().equalsIgnoreCase(server.getImageHandle())))) {
            showBanner(callback.bannerImage, callback.loadingContainer, server.getLoginBanner());
        } else if (StringUtils.isBlank(server.getImageHandle())) {
            showBannerResource(callback.bannerImage, callback.loadingContainer, R.drawable.branding_login_banner);
        } else {
            // No image is cached, so download it
            loadBannerImage(parent, server, callback.bannerImage, callback.loadingContainer);
        }
        // Set in every branch, including while a download is still running.
        callback.bannerImage.setContentDescription(activity.getString(
                R.string.wp_login_orglogo_accessibility_text, server.getMyChartBrandName(), server.getName()));
    }

    private void showBannerResource(ImageView bannerImage, View loadingContainer, int resourceId) {
        bannerImage.setImageResource(resourceId);
        loadingContainer.setVisibility(View.GONE);
        bannerImage.setVisibility(View.VISIBLE);
    }

    /**
     * A null bitmap leaves the loading container showing instead of an empty image.
     */
    private void showBanner(ImageView bannerImage, View loadingContainer, Bitmap image) {
        if (image != null) {
            bannerImage.setImageBitmap(image);
            loadingContainer.setVisibility(View.GONE);
            bannerImage.setVisibility(View.VISIBLE);
        } else {
            loadingContainer.setVisibility(View.VISIBLE);
            bannerImage.setVisibility(View.GONE);
        }
    }

    /**
     * Passes a null server, so it relies on the cache already being on the host's tag; onSuccess
     * only calls it after checking that the tag is not null.
     */
    private void applyBanner(View parent, Bitmap image) {
        LoginViewCallback callback = getCallback(parent, null);
        showBanner(callback.bannerImage, callback.loadingContainer, image);
    }

    /**
     * The loading container stays visible until the download returns; the view is then updated
     * through the host's tag rather than through the views captured here.
     */
    private void loadBannerImage(final View parent, final WebServer server, final ImageView loginOrgImage, final View loadingContainer) {
        loadingContainer.setVisibility(View.VISIBLE);
        loginOrgImage.setVisibility(View.GONE);

        CustomAsyncTask<Bitmap> task = new CustomAsyncTask<>(activity, new WebServerView<Bitmap>(parent, server) {
            @Override
            public void onSuccess(Bitmap result) {
                boolean visibleBanner = false;
                // The tag is read again when the result arrives, because the host may have been
                // rebound while the download ran.
                LoginViewCallback callback = (LoginViewCallback) parent.getTag();
                if (result != null) {
                    // The bitmap is cached on the server even when it is not shown, so the next
                    // loadBanner for this server takes the first branch and skips the download.
                    server.setHeaderBitmap(result);

                    // Applies the image only if the host is still bound to a server with this
                    // login image URL; otherwise the banner area is collapsed.
                    if (callback != null
                            && !StringUtils.isBlank(callback.bannerUrl)
                            && callback.bannerUrl.equals(server.getLoginImageUrl())) {
                        applyBanner(parent, result);
                        visibleBanner = true;
                    }
                }

                // A missing or stale image and a failed request all end the same way: banner and
                // spinner hidden and the name centred.
                if (!visibleBanner) {
                    centerLoginControls(callback);
                }
            }

            @Override
            public void onError(ServiceError errorMessage) {
                centerLoginControls((LoginViewCallback) parent.getTag());
            }
        });

        task.setShowDialog(false);
        // The height is in pixels from resources, and the width of -1 makes the image scale to
        // that height.
        int imageHeight = parent.getContext().getResources().getDimensionPixelSize(R.dimen.wp_server_banner_image_height);
        // use -1 for image width so that it will honor the imageHeight param
        task.getImage(server.getLoginImageUrl(), -1, imageHeight);
    }

    /**
     * Hides the login banner and its progress indicator and centers the organization name vertically.
     */
    private void centerLoginControls(LoginViewCallback callback) {
        // Hide the image view and the progress bar
        callback.bannerImage.setVisibility(View.GONE);
        callback.bannerLoading.setVisibility(View.GONE);

        // Use RelativeLayout.CENTER_VERTICAL to center the organization name
        RelativeLayout.LayoutParams originalParams = (RelativeLayout.LayoutParams) callback.nameText.getLayoutParams();
        // The existing layout params are changed in place; setLayoutParams is what makes the view
        // lay out again with the new rule.
        originalParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        callback.nameText.setLayoutParams(originalParams);
    }

    /**
     * Fills in the username and password fields and the organization name for the supplied server
     */
    private void populateFields(WebServer server, LoginViewCallback callback) {
        // attempt to set the username, saved or unsaved
        callback.usernameText.setHint(server.getUsernameLabel(activity));
        callback.passwordText.setHint(server.getPasswordLabel(activity));
        // The activity decides which username to prefill, saved or not, for this server.
        callback.usernameText.setText(activity.getUsername(server));

        // Both the username row and the password field follow the app locale's direction, so hint
        // and typed text line up on the same side.
        if (LocaleUtil.isRightToLeft(activity)) {
            callback.usernameRoot.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            callback.usernameText.setTextDirection(View.TEXT_DIRECTION_RTL);
            callback.passwordText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            callback.passwordText.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            callback.usernameRoot.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            callback.usernameText.setTextDirection(View.TEXT_DIRECTION_LTR);
            callback.passwordText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            callback.passwordText.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        // The remember-user checkbox is shown only when a username was prefilled.
        if (!StringUtils.isBlank(callback.usernameText.getText())) {
            applyRememberUserVisibility(callback, true);
        } else {
            applyRememberUserVisibility(callback, false);
        }

        callback.nameText.setText(server.getName());
    }

    /**
     * Tolerates a null cache so callers can pass a host tag straight through.
     */
    private void applyRememberUserVisibility(LoginViewCallback callback, boolean visible) {
        if (callback != null) {
            callback.rememberUserCheckBox.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Despite its name, this scrolls only when onlyScrollToPassword is true and the host exists;
     * the cache is built if missing, so a non-null server is needed on a first call.
     */
    void scrollToUsernameField(View host, WebServer server, boolean onlyScrollToPassword) {
        if (!onlyScrollToPassword || host == null) {
            return;
        }
        final LoginViewCallback callback = getCallback(host, server);
        // Posted so the scroll runs after layout, when getTop() holds the field's real position;
        // the target leaves the field's top 10 pixels below the top of the visible area.
        callback.loginScroll.post(new Runnable() {
            @Override
            public void run() {
                callback.loginScroll.scrollTo(0, callback.usernameText.getTop() - 10);
            }
        });
    }

    /**
     * Request LOCATION permission
     *
     * @param activity activity
     * @param origin   origin
     * @param callback exec call back
     */
    public void onGeolocationPermission(MyChartActivity activity, final String origin,
                                        final GeolocationPermissions.Callback callback) {
        // The WebView callback's third argument is false in every branch, so the answer is not
        // retained for the origin; only onGranted allows location access.
        PermissionUtil.PermissionDeniedListener listener = new PermissionUtil.PermissionDeniedListener() {
            @Override
            public void onGranted() {
                callback.invoke(origin, true, false);
            }

            @Override
            public void onDeclined() {
                callback.invoke(origin, false, false);
            }

            @Override
            public void onAccepted() {
                callback.invoke(origin, false, false);
            }

            @Override
            public void onDismissed() {

            }
        };

        PermissionUtil.requestPermissionsWithDialog(activity, PermissionGroup.LOCATION,
                PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN, 0, 0, listener);
    }

    /**
     * Given the current orientation, update the weights on the login container and the COVID widget holder.
     *
     * @param callback          The current view callback to  use
     * @param orientation       The screen orientation
     */
    private void updateLayoutWeights(LoginViewCallback callback, int orientation) {
        // Both views get zero width, so their widths come from their weights in a horizontal
        // parent. In portrait, 100 and 100 give each half. In landscape, 3 and 3 also split
        // evenly, but with the passcode keypad visible on a screen that is not extra large it
        // becomes 100 to 3, so the login side takes about 97 percent.
        LinearLayout.LayoutParams loginContainerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams covidParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                loginContainerParams.weight = 100;
                covidParams.weight = 100;
                callback.loginScroll.setScrollbarFadingEnabled(true);
                break;
            default:
                // The keypad test reads passcodeRoot's current visibility, so setLoginType must
                // change visibility before it calls this method.
                if (callback.passcodeRoot.getVisibility() == View.VISIBLE && !largeScreen) {
                    // Give the passcode keypad the whole page
                    loginContainerParams.weight = 100;
                } else {
                    loginContainerParams.weight = 3;
                }
                covidParams.weight = 3;
                callback.loginScroll.setScrollbarFadingEnabled(false);
        }
        callback.loginContainer.setLayoutParams(loginContainerParams);
        callback.covidWidgetHolder.setLayoutParams(covidParams);
    }

    /**
     * Clear the password field for the supplied view. If it has no tag, do nothing.
     *
     * @param parent The parent viewset
     */
    void clearPassword(View parent) {
        if (parent != null) {
            LoginViewCallback cb = (LoginViewCallback) parent.getTag();
            if (cb != null) {
                cb.passwordText.setText("");
            }
        }
    }

    /**
     * Called by bindServer and available to the activity after a configuration change; both layout
     * steps read the orientation from the current configuration.
     */
    public void refreshOrientation(View host) {
        if (host == null) {
            return;
        }
        LoginViewCallback cb = (LoginViewCallback) host.getTag();
        if (cb == null) {
            return;
        }
        updateLayoutWeights(cb, activity.getResources().getConfiguration().orientation);
        updateOrientation(cb, activity.getResources().getConfiguration().orientation);
    }

    /**
     * Refresh the state of the supplied host to match the associated server
     *
     * @param host   the host view group
     * @param server the server to retrieve state from
     */
    void refreshRememberUser(View host, WebServer server) {
        // Reads server.isVisible(), the same value bindServer uses for the initial checkbox state.
        if (host != null) {
            LoginViewCallback cb = (LoginViewCallback) host.getTag();
            if (cb != null) {
                cb.rememberUserCheckBox.setChecked(server.isVisible());
            }
        }
    }

    /**
     * Set the visibility of the remember user checkbox
     *
     * @param host the host view group
     */
    void setRememberUserVisible(View host, boolean visible) {
        if (host != null) {
            LoginViewCallback cb = (LoginViewCallback) host.getTag();
            applyRememberUserVisibility(cb, visible);
        }
    }

    /**
     * Configure the secondary login buttons (fingerprint/passcode) based on the information in the server and whether or not this is a prelogin session.
     *
     * @param cb           The callback containing the group of buttons/images/text
     * @param organization The server being shown
     */
    void configureSecondaryLogin(LoginViewCallback cb, WebServer organization) {
        // PreLogin just hide the section altogether
        boolean isPrelogin = organization.hasPreloginBuild();

        // Passcode is only shown if passcode is enabled for the current server
        boolean showPasscode = !isPrelogin && DeviceUtil2.isPasscodeEnabled(organization.getOrgId());

        // Availability on the device and enablement for this organization are checked separately;
        // both must hold, and the build must not be prelogin, for the biometric button to show.
        boolean isBiometricAvailable = BiometricUtils.isBiometricAvailable(activity);
        boolean biometricEnabledForOrgId = DeviceUtil2.isBiometricEnabled(organization.getOrgId());
        boolean showBiometric = !isPrelogin && isBiometricAvailable && biometricEnabledForOrgId;

        // Remove the biometrics configuration for the current org if the biometrics are not currently available
        if (biometricEnabledForOrgId && !isBiometricAvailable) {
            // A stored biometric setting for an organization is removed once the device can no
            // longer use biometrics.
            DeviceUtil2.removeBiometric(activity, organization.getOrgId());
        }

        // Passcode mode loads the saved username and passcode, wires the clear and switch buttons
        // and tints the keypad, then opens the keypad unless the activity's skip flag is set.
        if (showPasscode) {
            // if passcode is enabled, retrieve saved username and passcode
            cb.savedUsername = DeviceUtil2.getSavedUsername(organization.getOrgId());
            cb.savedPasscode = DeviceUtil2.getSavedPasscode(organization.getOrgId());
            cb.passcodePrompt.setText(R.string.wp_login_passcode_label_text);
            cb.passcodeClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deletePasscodeDigit(cb);
                }
            });

            cb.passcodeButton.setVisibility(View.VISIBLE);
            cb.passcodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setLoginType(cb, LoginViewType.PASSCODE);
                }
            });

            tintPasscodeKeypad(cb, cb.passcodeLayout, organization);

            // The skip flag is set by setLoginType(PASSWORD), so after the user switches to the
            // password form, a reconfigure keeps that form instead of reopening the keypad.
            if (!activity.isSkipKeypad()) {
                setLoginType(cb, LoginViewType.PASSCODE);
            } else {
                setLoginType(cb, LoginViewType.PASSWORD);
            }

        } else {
            cb.passcodeButton.setVisibility(View.GONE);
            cb.passcodeRoot.setVisibility(View.GONE);
            // Without passcode, a SAML organization reloads the custom login page and lets the
            // activity handle back in the pager; other organizations show the native password
            // controls.
            if (WebServer.isSamlLogin(organization.getOrgId())){
                cb.webView.loadUrl(organization.getCustomLoginUrl(activity));
                activity.handleBackInPager();
            } else {
                cb.passwordControls.setVisibility(View.VISIBLE);
            }
        }


        if (showBiometric) {
            // Only fetched here if the passcode branch did not already load it.
            if (cb.savedUsername == null) {
                cb.savedUsername = DeviceUtil2.getSavedUsername(organization.getOrgId());
            }
            cb.fingerprintButton.setVisibility(View.VISIBLE);
            cb.fingerprintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startBiometricLogin(cb, organization);
                }
            });
            if (showPasscode) {
                cb.passcodeFingerprintButton.setVisibility(View.VISIBLE);
                cb.passcodeFingerprintButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startBiometricLogin(cb, organization);
                    }
                });
            }
        } else {
            cb.fingerprintButton.setVisibility(View.GONE);
            cb.passcodeFingerprintButton.setVisibility(View.GONE);
            // With neither biometric nor passcode, the whole secondary login row and its divider
            // are hidden.
            if (!showPasscode) {
                cb.secondaryLoginDivider.setVisibility(View.GONE);
                cb.secondaryLoginGroup.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the system biometric prompt titled with the app name. On success the stored secondary
     * login token for the organization is sent with the saved username; on failure or too many
     * attempts the biometric setting is removed, the buttons are rebuilt, the custom login page is
     * reloaded and an alert explains why.
     */
    public void startBiometricLogin(final LoginViewCallback cb, final WebServer server) {
        BiometricUtils.showBiometricPrompt(activity, activity.getString(R.string.app_name), new BiometricUtils.IOnBiometricLogin() {
            @Override
            public void onSuccess() {
                activity.loginWithSecondaryMethod(server, cb.savedUsername, LoginActivity.SecondaryLoginMethod.BIOMETRIC, DeviceUtil2.getSecondaryLoginToken(server.getOrgId()), LoginViewHandler.this, cb);
            }

            @Override
            public void onFailure() {
                DeviceUtil2.removeBiometric(activity, server.getOrgId());
                // Runs after removeBiometric, so the rebuild reads the updated setting for this
                // organization.
                configureSecondaryLogin(cb, server);
                cb.webView.loadUrl(server.getCustomLoginUrl(activity));
                AlertDialogs.showAlertFromResource(activity, R.string.wp_login_alert_disabled_error);
            }

            @Override
            public void onMaxAttempts() {
                DeviceUtil2.removeBiometric(activity, server.getOrgId());
                configureSecondaryLogin(cb, server);
                cb.webView.loadUrl(server.getCustomLoginUrl(activity));
                AlertDialogs.showAlertFromResource(activity, R.string.wp_login_new_alert_biometric_changed_error);
            }
        });
    }

    /**
     * Same call as the biometric path, differing only in the method passed.
     */
    private void loginWithPasscode(LoginViewCallback cb, WebServer server) {
        activity.loginWithSecondaryMethod(server, cb.savedUsername, LoginActivity.SecondaryLoginMethod.PASSCODE, DeviceUtil2.getSecondaryLoginToken(server.getOrgId()), this, cb);
    }

    /**
     * Removes the last character, for example "123" becomes "12"; an empty field is left
     * unchanged.
     */
    private void deletePasscodeDigit(LoginViewCallback cb) {
        String passcode = cb.passcodeText.getText().toString();
        if (passcode.length() == 0) {
            return;
        } else {
            cb.passcodeText.setText(passcode.substring(0, passcode.length() - 1));
        }
    }

    /**
     * The cleared field appears 300 ms after the fourth digit, so the full entry is visible
     * briefly. The Handler uses the looper of the calling thread, here the UI thread that handles
     * the key press.
     */
    private void clearPasscodeDelayed(final LoginViewCallback cb) {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                cb.passcodeText.setText("");
            }
        }, 300);
    }

    /**
     * Maps the pressed key's ID to a digit and appends it. When the fourth digit lands, the entry
     * is checked against the saved passcode and the field is cleared after a delay.
     */
    private void onPasscodeDigitPressed(LoginViewCallback cb, View v, final WebServer server) {
        String passcodeDigit;
        String entry = cb.passcodeText.getText().toString();
        // A fourth digit is already in the field while the delayed clear is pending, so further
        // presses in that window are ignored.
        if (entry.length() >= 4) {
            return;
        }

        int id = v.getId();
        if (id == R.id.Passcode_Button0) {
            passcodeDigit = "0";
        } else if (id == R.id.Passcode_Button1) {
            passcodeDigit = "1";
        } else if (id == R.id.Passcode_Button2) {
            passcodeDigit = "2";
        } else if (id == R.id.Passcode_Button3) {
            passcodeDigit = "3";
        } else if (id == R.id.Passcode_Button4) {
            passcodeDigit = "4";
        } else if (id == R.id.Passcode_Button5) {
            passcodeDigit = "5";
        } else if (id == R.id.Passcode_Button6) {
            passcodeDigit = "6";
        } else if (id == R.id.Passcode_Button7) {
            passcodeDigit = "7";
        } else if (id == R.id.Passcode_Button8) {
            passcodeDigit = "8";
        } else if (id == R.id.Passcode_Button9) {
            passcodeDigit = "9";
        } else {
            // An unknown key appends nothing, and the length check below then sees the same length
            // as before.
            passcodeDigit = "";
        }

        cb.passcodeText.append(passcodeDigit);
        String passcode = cb.passcodeText.getText().toString();
        // Only a complete four-digit entry is checked; shorter entries just wait for more digits.
        if (passcode.length() == 4) {
            if (passcode.equals(cb.savedPasscode)) {
                // Passcode matched Saved Passcode
                DeviceUtil2.setFailedPasscodeAttempts(0, server.getOrgId());
                // A match resets the stored failure count for the organization before logging in.
                loginWithPasscode(cb, server);

            } else {
                // The failure count is stored per organization and reset only by a correct entry,
                // so it carries over across visits. For example, three earlier failures plus this
                // one give 4 failures and 1 attempt left.
                int failedAttempts = DeviceUtil2.getFailedPasscodeAttempts(server.getOrgId());
                // Update number of failed passcode attempts
                failedAttempts++;

                DeviceUtil2.setFailedPasscodeAttempts(failedAttempts, server.getOrgId());

                // On the fifth failure the saved passcode is removed and the page falls back to
                // the password form, so the keypad is not offered again until a new passcode is
                // saved.
                if (failedAttempts == 5) {
                    // Failed passcode max times, show alert and switch to login with credentials
                    activity.showMessageResource(R.string.wp_login_alert_passcode_wrong_no_try);
                    // Falls back to login view for this server
                    fallBackToPassword(cb, server);
                } else {
                    // Update passcode prompt so user knows how many failed attempts left
                    int attemptsLeft = 5 - failedAttempts;
                    // The remaining count is filled into the localized message, then the prompt is
                    // focused for accessibility and read aloud, so screen-reader users hear how
                    // many tries are left.
                    String prompt = String.format(activity.getString(R.string.wp_login_wrongpasscode_attempts_remaining), String.valueOf(attemptsLeft));
                    cb.passcodePrompt.setText(prompt);
                    cb.passcodePrompt.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    cb.passcodePrompt.announceForAccessibility(prompt);

                    // With one try left (four failures), a dialog also offers to switch login
                    // methods.
                    if (attemptsLeft == 1) {
                        showPasscodeOneAttemptWarning(cb);
                    }
                }
            }
            // Runs after both outcomes, so a wrong entry is wiped before the next try.
            clearPasscodeDelayed(cb);
        }
    }

    /**
     * Try again only dismisses the dialog. Switching login methods goes to the pager back handling
     * for SAML organizations, which have no native password form, and to the password form
     * otherwise.
     */
    private void showPasscodeOneAttemptWarning(final LoginViewCallback cb) {
        // Show alert saying only one attempt remaining, continue or fall back to switching to login with credentials

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder
                .setTitle(R.string.wp_login_passcode_oneattemptremaining_alert_title)
                .setMessage(activity.getString(R.string.wp_login_alert_passcode_wrong_can_try))
                .setPositiveButton(R.string.wp_login_alert_tryagain, null)
                .setNegativeButton(R.string.wp_login_alert_switch_login_method, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (WebServer.isSamlLogin(cb.orgId)) {
                            activity.handleBackInPager();
                        } else {
                            setLoginType(cb, LoginViewType.PASSWORD);
                        }
                    }
                });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Show either the password or the passcode keypad login
     *
     * @param cb       The current view callback
     * @param loginType The login type which is either PASSWORD or PASSCODE
     */
    void setLoginType(LoginViewCallback cb, LoginViewType loginType) {
        // The password form clears the password field, shows sign-up and the secondary buttons,
        // and sets the skip flag so later reconfiguration keeps this form.
        if (loginType == LoginViewType.PASSWORD) {
            cb.passcodeRoot.setVisibility(View.GONE);
            cb.passwordControls.setVisibility(View.VISIBLE);
            cb.signUpRoot.setVisibility(View.VISIBLE);
            cb.secondaryLoginGroup.setVisibility(View.VISIBLE);
            cb.passwordText.setText("");
            activity.setSkipKeypad(true);
        } else if (loginType == LoginViewType.PASSCODE) {
            // Hiding the keyboard fails when nothing has focus, since getCurrentFocus() then
            // returns null; the exception is swallowed so the switch to the keypad still happens.
            try {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow((activity.getCurrentFocus().getWindowToken()), 0);
            } catch (Exception e) {
            }
            cb.passwordControls.setVisibility(View.GONE);
            cb.passcodeRoot.setVisibility(View.VISIBLE);
            cb.signUpRoot.setVisibility(View.GONE);
            cb.secondaryLoginGroup.setVisibility(View.GONE);
            cb.passcodeText.setText("");
            activity.setSkipKeypad(false);
        }
        // Runs after the visibility changes, because both layout steps test whether the keypad is
        // visible.
        updateLayoutWeights(cb, activity.getResources().getConfiguration().orientation);
        updateOrientation(cb, activity.getResources().getConfiguration().orientation);
    }

    /**
     * Update the passcodeContainer to be horizontal or vertical depending on the device orientation and the size of the device.
     */
    private void updateOrientation(LoginViewCallback cb, int screenOrientation) {
        // Only acts when the keypad is shown on a screen that is not extra large: digits and entry
        // are stacked vertically in portrait and placed side by side otherwise.
        if (cb.passcodeRoot.getVisibility() == View.VISIBLE && !largeScreen) {
            int orientation;
            switch (screenOrientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    orientation = LinearLayout.VERTICAL;
                    break;
                default:
                    orientation = LinearLayout.HORIZONTAL;
                    break;
            }
            cb.passcodeContainer.setOrientation(orientation);
            cb.passcodeContainer.invalidate();
        }
    }

    /**
     * apply theme color to passcode keypad
     */
    private void tintPasscodeKeypad(LoginViewCallback cb, ViewGroup keypad, WebServer server) {
        // The same contrasting colour as the other secondary controls. Only direct children of the
        // keypad layout are visited, and the digit buttons get their click handlers here, not in
        // the layout.
        ServerColors colors = new ServerColors(activity, server);
        int keypadColor = DensityUtil.getContrastingColor(colors.getLoginBackgroundColor());
        int keypadChildren = keypad.getChildCount();
        for (int i = 0; i < keypadChildren; i++) {
            View keypadChildView = keypad.getChildAt(i);
            // Order matters: Button and EditText are both TextView subclasses, so they are tested
            // before TextView, and the divider ID is checked only for views that match none of
            // these types.
            if (keypadChildView instanceof Button) {
                ((Button) keypadChildView).setTextColor(keypadColor);
                if (keypadChildView.getId() == R.id.Passcode_Button0
                        || keypadChildView.getId() == R.id.Passcode_Button1
                        || keypadChildView.getId() == R.id.Passcode_Button2
                        || keypadChildView.getId() == R.id.Passcode_Button3
                        || keypadChildView.getId() == R.id.Passcode_Button4
                        || keypadChildView.getId() == R.id.Passcode_Button5
                        || keypadChildView.getId() == R.id.Passcode_Button6
                        || keypadChildView.getId() == R.id.Passcode_Button7
                        || keypadChildView.getId() == R.id.Passcode_Button8
                        || keypadChildView.getId() == R.id.Passcode_Button9) {
                    keypadChildView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onPasscodeDigitPressed(cb, v, server);
                        }
                    });
                }
            } else if (keypadChildView instanceof ImageButton) {
                ((ImageButton) keypadChildView).setColorFilter(keypadColor);
                // The switch-to-keyboard key is shown only for organizations that do not use SAML,
                // because its handler opens the native password form.
                if (keypadChildView.getId() == R.id.Passcode_Button_Keyboard && !WebServer.isSamlLogin(server.getOrgId())) {
                    keypadChildView.setVisibility(View.VISIBLE);
                    keypadChildView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setLoginType(cb, LoginViewType.PASSWORD);
                        }
                    });
                }

            } else if (keypadChildView instanceof EditText) {
                ((EditText) keypadChildView).setTextColor(keypadColor);
            } else if (keypadChildView instanceof TextView) {
                ((TextView) keypadChildView).setTextColor(keypadColor);
            } else if (keypadChildView.getId() == R.id.passcode_divider) {
                keypadChildView.setBackgroundColor(keypadColor);
            }
        }

        cb.passcodeText.setTextColor(keypadColor);
        // The password variation masks the digits while they are typed.
        cb.passcodeText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        cb.passcodeClearButton.setColorFilter(keypadColor);
    }

    /**
     * Removes the organization's saved passcode and hides the passcode button. SAML organizations
     * also reload the custom login page, with history cleared once it finishes loading, and go
     * back in the pager before the password form is shown.
     */
    private void fallBackToPassword(LoginViewCallback cb, WebServer server) {
        String currentOrg = server.getOrgId();
        // Remove saved passcode for org
        DeviceUtil2.removePasscode(activity, currentOrg);

        cb.passcodeButton.setVisibility(View.GONE);
        if (WebServer.isSamlLogin(currentOrg)) {
            if (cb.webViewClient != null) {
                cb.webViewClient.setClearHistoryOnFinish(true);
            }

            cb.webView.loadUrl(server.getCustomLoginUrl(activity));
            activity.handleBackInPager();
        }
        setLoginType(cb, LoginViewType.PASSWORD);
    }

    // lets the user choose between password and username recovery
    private void showRecoveryOptions(final WebServer server) {
        // The order of the options matches the switch below: index 0 is password recovery and
        // index 1 is username recovery.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String[] options = new String[]{activity.getString(R.string.wp_prelogin_recover_username_or_password,
                server.getPasswordLabel(activity)), activity.getString(R.string.wp_prelogin_recover_username_or_password,
                server.getUsernameLabel(activity))};
        builder.setTitle(activity.getString(R.string.wp_login_recover_usernamepassword_selector_title));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        openPasswordRecovery(server);
                        break;
                    case 1:
                        openUsernameRecovery(server);
                        break;
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Both recovery paths and sign-up open the same account-management activity, differing only in
     * the type passed.
     */
    private void openPasswordRecovery(WebServer server) {
        Intent intent = AccountManagementWebViewActivity.createIntent(activity, server, AccountManagementWebViewActivity.AcctManagementType.PasswordRecovery, null);
        activity.startActivity(intent);
    }

    private void openUsernameRecovery(WebServer server) {
        Intent intent = AccountManagementWebViewActivity.createIntent(activity, server, AccountManagementWebViewActivity.AcctManagementType.UsernameRecovery, null);
        activity.startActivity(intent);
    }

    /**
     * Returns true when the back press was used here. If the native form is covering the WebView,
     * the WebView is brought back. Otherwise the WebView goes back one page, unless it shows the
     * SAML logged-in page. Returns false when offline, without a custom login URL, or before the
     * host has a cache.
     */
    public boolean handleBack(View host, WebServer server) {
        if (isWebViewAvailable(host, server)) {
            WebView webView = ((LoginViewCallback) host.getTag()).webView;
            if (isWebViewHidden(host, server)) {
                animateToWebView(host);
                // The switch-organization button is shown for builds that are not branded, or for
                // builds that pass the submitted-app check when the custom server type is the
                // phonebook type.
                if (!MyChartManager.isBrandedApp() || (MyChartManager.isEpicSubmittedApp() && WebServer.getCustomServerType()
                        == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK)) {
                    activity.switchOrgButton.setVisibility(View.VISIBLE);
                }
                return true;
            } else {
                // The SAML logged-in page is excluded, so back does not leave it through WebView
                // history.
                if (webView.canGoBack() && !LoginActivity.isSamlLoggedInUrl(webView)) {
                    // At index 1 the step back lands on the first page, so the activity is told
                    // the WebView is back at its start. At index 0 canGoBack is already false.
                    boolean isInitialPage = webView.copyBackForwardList().getCurrentIndex() <= 1;
                    webView.goBack();
                    if (isInitialPage) {
                        activity.onWebViewVisibilityChanged(webView, false);
                        if (!MyChartManager.isBrandedApp()
                                || (MyChartManager.isEpicSubmittedApp()
                                && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK)) {
                            activity.switchOrgButton.setVisibility(View.VISIBLE);
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Uses the same rules as handleBack, but also refuses the hidden-WebView case while the SAML
     * logged-in page is showing, so the two can give different answers in that state.
     */
    boolean canHandleBack(View host, WebServer server) {
        if (isWebViewAvailable(host, server)) {
            WebView webView = ((LoginViewCallback) host.getTag()).webView;
            // Allow back if the webview can go back or is hidden, unless it shows the SAML logged-in URL
            if ((webView.canGoBack() || isWebViewHidden(host, server)) && !LoginActivity.isSamlLoggedInUrl(webView)) {
                return true;
            }
        }

        return false;
    }

    /**
     * An animation state stored in the WebView's tag takes precedence over visibility, because
     * during animateToWebView the WebView is marked visible before the cross-fade ends. DONE or no
     * state falls back to the actual visibility.
     */
    boolean isWebViewHidden(View host, WebServer server) {
        if (isWebViewAvailable(host, server)) {
            LoginViewCallback cb = (LoginViewCallback) host.getTag();
            WebViewAnimationState state = (WebViewAnimationState) cb.webView.getTag();

            if (state != null) {
                switch (state) {
                    case BECOMING_VISIBLE:
                        return false;
                    case BECOMING_INVISIBLE:
                        return true;
                }
            }

            return cb.webView.getVisibility() != View.VISIBLE;
        } else {
            return false;
        }
    }

    /**
     * Disables only the two text fields, not the buttons.
     */
    void setFieldsEnabled(View host, boolean enabled) {
        if (host != null) {
            LoginViewCallback cb = (LoginViewCallback) host.getTag();
            if (cb != null) {
                cb.usernameText.setEnabled(enabled);
                cb.passwordText.setEnabled(enabled);
            }
        }
    }

    void removeUsernameWatcher(View parent) {
        if (parent != null) {
            LoginViewCallback callback = (LoginViewCallback) parent.getTag();
            if (callback != null) {
                callback.usernameText.removeTextChangedListener(activity);
            }
        }
    }

    /**
     * Cross-fades from the native form back to the WebView. The form's animation makes the WebView
     * visible when it starts and hides the form when it ends. The WebView's own animation starts
     * halfway through and marks the state DONE when it ends.
     */
    void animateToWebView(View parent) {
        if (parent == null) {
            return;
        }

        final LoginViewCallback callback = (LoginViewCallback) parent.getTag();

        if (callback == null) {
            return;
        }

        Animation visibleAnimation = AnimationUtils.loadAnimation(activity, R.anim.wp_pseudo_backing_activity);

        visibleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                callback.webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                callback.loginScroll.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        callback.loginScroll.startAnimation(visibleAnimation);

        Animation hideAnimation = AnimationUtils.loadAnimation(activity, R.anim.wp_pseudo_backed_to_activity);

        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                callback.webView.setTag(WebViewAnimationState.DONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Starting half a form-animation later makes the two animations overlap only in their
        // second half.
        hideAnimation.setStartOffset(visibleAnimation.getDuration() / 2);

        // The state is set before the animations run, so isWebViewHidden reports false immediately
        // rather than waiting for the visibility change.
        callback.webView.setTag(WebViewAnimationState.BECOMING_VISIBLE);
        callback.webView.setAnimation(hideAnimation);
        // The activity is told the same way as after other returns to the WebView's start page.
        activity.onWebViewVisibilityChanged(callback.webView, false);
    }

    void goBackWebView(View host, WebServer server) {
        if (isWebViewAvailable(host, server)) {
            WebView webView = ((LoginViewCallback) host.getTag()).webView;
            // Moving by minus the current index lands on the first history entry; for example, at
            // index 3 this moves back three entries to index 0.
            webView.goBackOrForward(-webView.copyBackForwardList().getCurrentIndex());
            activity.onWebViewVisibilityChanged(webView, false);
        }
    }

    /**
     * Every WebView back and animation helper depends on this: a host with a cache tag, a custom
     * login URL for the server, and a network connection.
     */
    private boolean isWebViewAvailable(View parent, WebServer server) {
        return parent != null && server.hasCustomLoginUrl(parent.getContext())
                && parent.getTag() != null && parent.getTag() instanceof LoginViewCallback
                && NetworkUtil.isNetworkConnected(activity);
    }

    /**
     * Builds the cache only the first time a host is seen. That first call needs a non-null
     * server, because the organization ID is read from it. Later calls reuse the tag and only
     * refresh bannerUrl.
     */
    private LoginViewCallback getCallback(View parent, WebServer server) {
        // Return a view cache to avoid constant calls to findViewById()
        LoginViewCallback callback = (LoginViewCallback) parent.getTag();
        if (callback == null) {
            callback = new LoginViewCallback();
            callback.backgroundScroll = parent.findViewById(R.id.wp_Loginitem_Background_Scrollview);
            callback.usernameRoot = parent.findViewById(R.id.wp_LoginItem_UsernameRoot);
            callback.usernameText = parent.findViewById(R.id.wp_LoginItem_txtUserName);
            // The username field only accepts characters allowed by this input filter, which is
            // set once when the cache is built.
            callback.usernameText.setFilters(new InputFilter[]{new CharacterSetInputFilter(activity)});
            callback.passwordText = parent.findViewById(R.id.wp_LoginItem_txtPassword);
            callback.nameText = parent.findViewById(R.id.wp_LoginItem_Name);
            callback.loginButton = parent.findViewById(R.id.wp_LoginItem_btnLogin);
            callback.bannerImage = parent.findViewById(R.id.wp_LoginItem_BannerImg);
            callback.loadingContainer = parent.findViewById(R.id.wp_LoginItem_LoadingContainer);
            callback.bannerLoading = parent.findViewById(R.id.wp_LoginItem_ImageLoading);
            callback.rememberUserCheckBox = parent.findViewById(R.id.wp_loginitem_rememberuser);
            callback.loginScroll = parent.findViewById(R.id.wp_LoginItem_ScrollView);
            callback.webView = parent.findViewById(R.id.wp_LoginItem_WebView);
            callback.loginContainer = parent.findViewById(R.id.wp_LoginItem_Container);
            callback.loginRoot = parent.findViewById(R.id.wp_LoginItem_Root);
            callback.loginControls = parent.findViewById(R.id.wp_loginitem_logincontrols);
            callback.urlLoading = parent.findViewById(R.id.wp_LoginItem_UrlLoading);
            // The password controls are the login controls view itself, cast to LinearLayout, not
            // a separate lookup.
            callback.passwordControls = (LinearLayout) callback.loginControls;
            callback.passcodeButton = parent.findViewById(R.id.wp_LoginItem_btnPasscode);
            callback.fingerprintButton = parent.findViewById(R.id.wp_LoginItem_btnFingerprint);
            callback.passcodeFingerprintButton = parent.findViewById(R.id.Passcode_Button_FingerPrint);
            callback.passcodeContainer = parent.findViewById(R.id.wp_LoginItem_PasscodeContainer);
            callback.passcodeRoot = parent.findViewById(R.id.wp_LoginItem_PasscodeRoot);
            callback.passcodeLayout = parent.findViewById(R.id.Passcode_Layout);
            callback.passcodeText = parent.findViewById(R.id.Passcode_Text);
            callback.passcodeClearButton = parent.findViewById(R.id.Passcode_Button_Clear);
            callback.passcodePrompt = parent.findViewById(R.id.Passcode_Prompt);
            callback.secondaryLoginDivider = parent.findViewById(R.id.wp_sec_login_divider);
            callback.secondaryLoginGroup = parent.findViewById(R.id.wp_secondarylogin_btn_group);
            callback.orgId = server.getOrgId();
            server.getMyChartBrandName();
            // Setting the tag partway through is harmless because the remaining lookups run on the
            // same thread before any caller reads the tag.
            parent.setTag(callback);
            callback.covidWidgetHolder = parent.findViewById(R.id.wp_LoginItem_prelogin_covid_widget_holder);
            callback.signUpButton = parent.findViewById(R.id.wp_LoginItem_btnSignUp);
            callback.forgotButton = parent.findViewById(R.id.wp_LoginItem_btnForgotUsernamePassword);
            callback.signUpLabel = parent.findViewById(R.id.wp_LoginItem_signUpLabel);
            callback.signUpRoot = parent.findViewById(R.id.wp_LoginItem_SignUpRoot);
            callback.acctMgmtDivider = parent.findViewById(R.id.acct_mgmgt_divider);
        }

        // A null server, as passed by applyBanner, leaves the last known banner URL in place.
        if (server != null) {
            callback.bannerUrl = server.getLoginImageUrl();
        }

        return callback;
    }

    /**
     * Stored in the WebView's tag while animateToWebView runs, so isWebViewHidden can answer
     * before the visibility settles.
     */
    enum WebViewAnimationState {
        DONE,
        BECOMING_VISIBLE,
        BECOMING_INVISIBLE
    }

    /**
     * Selects which form setLoginType shows: the native password fields or the passcode keypad.
     */
    public enum LoginViewType {
        PASSWORD,
        PASSCODE
    }
}
