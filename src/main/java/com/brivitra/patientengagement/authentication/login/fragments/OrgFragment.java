/*
 * Shows the login page for a single organization. The fragment keeps only the organization id and
 * a first-page flag in its arguments, and each time it needs the organization it looks it up in a
 * LoginLiveModel shared by the whole activity. populateViews rebuilds the card: layout margin,
 * banner, logo, login-method buttons, username container, help buttons and extra features. It runs
 * when the view is created, when the observed organization list changes, when this organization is
 * updated, when login methods change, and after a failed passcode or biometric run. It then
 * chooses which panel to show (secondary methods, username/password, or neither) and checks the
 * model's auto-start flags to launch biometrics, passcode or sign-up. Two local broadcasts and the
 * passcode dialog callbacks are turned into token logins through LoginHelper, and each one is
 * filtered by this page's organization id.
 */
package com.brivitra.patientengagement.authentication.login.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.activities.PreloginInternalWebViewFragment;
import com.brivitra.patientengagement.authentication.login.activities.SAMLLoginActivity;
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod;
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginHelper;
import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager;
import com.brivitra.patientengagement.authentication.login.views.UsernameAndLoginContainer;
import com.brivitra.patientengagement.authentication.utilities.RestrictedAccessTokenUtilities;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.ui.buttons.ButtonOrientation;
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority;
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import java.util.List;

/**
 * A fragment showing the login options of a single organization.
 */
public class OrgFragment extends Fragment implements Observer<List<OrganizationLogin>>, EnterPasscodeDialogFragment.IPasscodeListener, OrganizationLoginHelper.IOrganizationUpdateListener {

    //Local broadcast action carrying the result of prelogin extensibility
    public static String PRELOGIN_EXTENSIBILITY_BROADCAST = "PRELOGIN_RESULT";

    /**
     * Argument keys written by getInstance and read by getOrganization and isFirstOrg. Only the id
     * is stored, so every access gets the current organization object from the model.
     */
    private static final String KEY_ORG_ID = "Org_Id";
    private static final String KEY_FIRST_ORG = "First_Org";

    /**
     * Duration in milliseconds shared by fadeView and animateMethodContentSize, so the fade and
     * the height change run together.
     */
    private static final int CONTENT_CHANGE_DURATION = 300;

    private ScrollView _scrollView;
    private CardView _cardView;
    private TextView _headerImageText;
    private ImageLoaderImageView _headerImage;
    private View _bannerContainer;
    private TextView _bannerTextView;
    private ImageView _bannerIcon;

    /**
     * Parent of both login panels. animateMethodContentSize writes its height on every animation
     * frame.
     */
    private LinearLayout _methodContent;

    private View _secondaryLoginContainer;
    private LinearLayout _secondaryLoginList;
    private CoreButton _changeMode;
    private LinearLayout _helpFeaturesContainer;
    private LinearLayout _extraFeaturesContainer;

    /**
     * Username/password panel. showLoginOption swaps it with _secondaryLoginContainer.
     */
    private UsernameAndLoginContainer _loginWithUsernameContainer;

    /**
     * Panel currently chosen. NOTSET lets populateViews pick a default. showLoginOption records a
     * choice only when announce is true or a choice already exists, so default picks leave this at
     * NOTSET and are worked out again on every populate. User toggles stay fixed.
     */
    private LoginOption _showingLoginOption = LoginOption.NOTSET;

    /**
     * Makes launchPreLoginExtensibilityPage act at most once per fragment instance. It is set as
     * soon as the EULA is found accepted, even if no page opens.
     */
    private boolean _launchPreloginOnce = false;
    /**
     * True while the height animation runs. showLoginOption ignores requests during that time, and
     * the flag is cleared only in the animator's onAnimationEnd.
     */
    private boolean _animatingContent = false;

    //Broadcast receiver for deeplinking into results from SAML Login workflows.
    @Nullable
    private BroadcastReceiver _loginBroadcastReceiver;
    /**
     * Receives PRELOGIN_EXTENSIBILITY_BROADCAST and passes it to onHandlePreloginResult. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    @Nullable
    private BroadcastReceiver _preloginBroadcastReceiver;

    /**
     * Resolved in onCreate from the activity scope, so it stays null until then and
     * getOrganization returns null before that point.
     */
    private LoginLiveModel _loginModel;

    /**
     * Returns a new instance of this fragment for the given organization.
     */
    public static OrgFragment getInstance(OrganizationLogin org, boolean isFirst) {
        OrgFragment fragment = new OrgFragment();
        Bundle args = new Bundle();
        // Stores the id rather than the object so the fragment can be rebuilt from its arguments.
        // getOrganization later resolves it through the model.
        args.putString(KEY_ORG_ID, org.getOrgId());
        args.putBoolean(KEY_FIRST_ORG, isFirst);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // Activity scope means every OrgFragment page shares one model. Observing the
            // organization list with this fragment as lifecycle owner delivers each change to
            // onChanged, which repopulates the view.
            _loginModel = ViewModelProviders.of(getActivity()).get(LoginLiveModel.class);
            _loginModel.getOrganizations(getContext()).observe(this, this);
            if (getOrganization() != null) {
                // Registers for updates about this organization, which arrive at onOrgUpdated. It
                // is skipped when the id cannot be resolved yet.
                _loginModel.addListener(getOrganization(), this);
            }
        }

        // Without a context no receivers are registered. onDestroy also returns early in that
        // case, so registration and unregistration stay paired.
        if (getContext() == null) {
            return;
        }

        //This receiver listens for a local broadcast alerting the fragment
        //that the login is continuing the SAML workflow.
        _loginBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    performSAMLLogin(intent);
                }
            }
        };

        // The receivers live from onCreate to onDestroy, which is longer than the view. Both
        // handlers use only the model and LoginHelper, not views.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(_loginBroadcastReceiver,
                new IntentFilter(SAMLLoginActivity.ON_SAML_BROADCAST));

        //This receiver catches the result of prelogin extensibility sent via a local broadcast.
        _preloginBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    onHandlePreloginResult(intent);
                }
            }
        };

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(_preloginBroadcastReceiver,
                new IntentFilter(PRELOGIN_EXTENSIBILITY_BROADCAST));
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);

        // Setting the listener on attach, rather than when the dialog is shown, also covers a
        // dialog that the child fragment manager re-attaches after the fragment is recreated.
        if (childFragment instanceof EnterPasscodeDialogFragment) {
            EnterPasscodeDialogFragment passcodeDialog = (EnterPasscodeDialogFragment) childFragment;
            passcodeDialog.setOnPasscodeListener(this);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getViews must run before populateViews, which reads every field it fills.
        View rootView = inflater.inflate(R.layout.wp_login_org, container, false);

        getViews(rootView);
        populateViews();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Mirrors the context check in onCreate. Receivers are unregistered only if they were
        // created.
        if (getContext() == null) {
            return;
        }
        //Unregister the local broadcast receivers
        if (_loginBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_loginBroadcastReceiver);
        }

        if (_preloginBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_preloginBroadcastReceiver);
        }
    }


    /**
     * Acts only on the page whose organization id matches the broadcast exactly. The passcode flag
     * is checked before the biometric one, and each needs the method to be usable: pinned for
     * passcode, canOpen for biometrics. The method only sets a model flag. autoStartSecondaryLogin
     * acts on it at the next onResume or populateViews.
     */
    public void onHandlePreloginResult(Intent data) {
        OrganizationLogin currentOrg = getOrganization();
        if (currentOrg != null) {
            if (data.hasExtra(PreloginInternalWebViewFragment.ORG_ID_KEY)) {
                String orgId = data.getStringExtra(PreloginInternalWebViewFragment.ORG_ID_KEY);
                if (orgId.equals(currentOrg.getOrgId())) {
                    if (data.getBooleanExtra(PreloginInternalWebViewFragment.START_PASSCODE_KEY, false) && currentOrg.getPhonebookEntry().isPinned()) {
                        _loginModel.setShouldAutoStartPreloginPasscode(orgId);
                    } else if (data.getBooleanExtra(PreloginInternalWebViewFragment.START_BIOMETRIC_KEY, false) && currentOrg.getPhonebookEntry().canOpen(getContext())) {
                        _loginModel.setShouldAutoStartPreloginBiometics(orgId);
                    }
                }
            }
        }
    }

    /**
     * Only SECONDARY is reset. If the methods behind it disappear, populateViews picks the default
     * panel again. A username/password choice is kept.
     */
    public void onLoginMethodsChanged() {
        if (_showingLoginOption == LoginOption.SECONDARY) {
            _showingLoginOption = LoginOption.NOTSET;
        }
        populateViews();
    }

    @Override
    public void onOrgUpdated(OrganizationLogin org) {
        if (getOrganization() == null) {
            return;
        }
        // Compares case-insensitively. Updates for other organizations are ignored because every
        // page receives them.
        if (org.getOrgId().equalsIgnoreCase(getOrganization().getOrgId())) {
            populateViews();
        }
    }

    @Override
    public void onPasscodeOutOfAttempts() {
        // Shows an alert, then resets the panel to NOTSET and repopulates so the default is worked
        // out again from the current pinned state.
        AlertUtil.AlertDialogFragment alertDialogFragment = AlertUtil.newAlertDialog(getContext(), null, null, getResources().getString(R.string.wp_login_alert_passcode_wrong_no_more_tries), Boolean.TRUE);

        alertDialogFragment.setOkButton(getContext(), null);
        alertDialogFragment.show(getChildFragmentManager(), null);

        _showingLoginOption = LoginOption.NOTSET;
        populateViews();
    }

    @Override
    public void onPasscodeSuccess(String username, String token) {
        // Completes a passcode login with a device token. The last argument is false here; the
        // biometric path in onBiometricsSelected passes true.
        LoginHelper.performDeviceTokenLogin(getOrganization(), username, token, false);
    }

    @Override
    public void onResume() {
        // Rebuilds only the method buttons, not the whole card, so availability that changed while
        // paused is reflected. It then checks the auto-start flags again; the result is not used.
        super.onResume();
        if (getOrganization() != null) {
            populateLoginMethods(getOrganization());
            autoStartSecondaryLogin();
        }
    }

    /**
     * Ignores intents without an organization id or token. The id is matched case-insensitively
     * against this page. The username is passed through without a check.
     */
    public void performSAMLLogin(Intent data) {
        if (data == null) {
            return;
        }
        if (getOrganization() == null) {
            return;
        }

        String orgId = data.getStringExtra(SAMLLoginActivity.ON_SAML_BROADCAST_ORG_ID_KEY);
        String username = data.getStringExtra(SAMLLoginActivity.ON_SAML_BROADCAST_USERNAME_KEY);
        String token = data.getStringExtra(SAMLLoginActivity.ON_SAML_BROADCAST_TOKEN_KEY);

        if (!StringUtils.isBlank(orgId) && !StringUtils.isBlank(token) && getOrganization().getOrgId().equalsIgnoreCase(orgId)) {
            LoginHelper.performTokenLogin(getOrganization(), username, token, false);
        }
    }

    /**
     * Uses an exact, case-sensitive comparison, unlike onOrgUpdated and performSAMLLogin. It
     * returns false when the organization cannot be resolved.
     */
    public boolean isCorrectOrgId(String orgId) {
        OrganizationLogin org = getOrganization();
        if (org == null) {
            return false;
        }
        return org.getOrgId().equals(orgId);
    }

    /**
     * Returns without doing anything until a context exists and the organization resolves. The
     * order is: rebuild content, choose a default panel when NOTSET, maybe launch the prelogin
     * page, then auto-start. Sign-up is attempted only when no secondary auto-start fired.
     */
    public void populateViews() {
        if (getContext() == null || getOrganization() == null) {
            return;
        }
        //The first org fragment gets a larger start margin than the other pages
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) _cardView.getLayoutParams();
        // Example: the first page gets a 12dp start margin and later pages 4dp, each converted to
        // pixels and truncated to int.
        if (isFirstOrg()) {
            params.setMarginStart((int) UiUtil.dipToPixels(getContext(), 12));
        } else {
            params.setMarginStart((int) UiUtil.dipToPixels(getContext(), 4));
        }
        _cardView.setLayoutParams(params);

        populateBanner(getOrganization());
        //Fall back to the brand name text when the logo is not shown
        _headerImage.setLoadingListener(() -> {
            _headerImageText.setVisibility(View.VISIBLE);
            _headerImage.setVisibility(View.GONE);
        });
        _headerImageText.setText(getOrganization().getPhonebookEntry().getMyChartBrandName());
        _headerImageText.setVisibility(View.GONE);

        _headerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _headerImage.setContentDescription(getOrganization().getPhonebookEntry().getMyChartBrandName());
        _headerImage.setVisibility(View.VISIBLE);
        _headerImage.loadImageWithProgress(getOrganization().getOrgLogo(getContext()), null, null, null, null, false);
        populateLoginMethods(getOrganization());

        _loginWithUsernameContainer.bind(getOrganization());
        populateHelpFeatures(getOrganization());

        populateExtraFeatures(getOrganization());

        if (_showingLoginOption == LoginOption.NOTSET) {
            // Secondary panel if secondary methods are available, or if custom methods exist and
            // the entry is not both default and expired. Otherwise the username panel is shown if
            // the entry is expired, and no panel if not. Example: no secondary methods, custom
            // methods present, entry default and expired, gives USERNAME_PASSWORD.
            boolean useSecondaryLogin = getOrganization().areSecondaryLoginMethodsAvailable(getContext());
            if (!useSecondaryLogin && getOrganization().areCustomLoginMethodsAvailable() && !(getOrganization().getPhonebookEntry().isDefault() && getOrganization().getPhonebookEntry().isExpired())) {
                //use custom login
                useSecondaryLogin = true;
            }

            if (useSecondaryLogin) {
                // Passes animated and announce as false, so this pick is applied but not stored in
                // _showingLoginOption.
                showLoginOption(LoginOption.SECONDARY, false, false);
            } else if (getOrganization().getPhonebookEntry().isExpired()) {
                showLoginOption(LoginOption.USERNAME_PASSWORD, false, false);
            } else {
                showLoginOption(LoginOption.HIDE_ALL, false, false);
            }
        }

        // When the extensibility page opens, the model is marked with markAutoStartSecondaryLogin
        // before the auto-start checks below run.
        if (launchPreLoginExtensibilityPage()) {
            _loginModel.markAutoStartSecondaryLogin();
        }

        // Stops here so a sign-up auto-start is not launched on top of a biometric or passcode
        // prompt.
        if (autoStartSecondaryLogin()) {
            return;
        }

        autoStartSignUp();

    }

    public void putFocusBackBeforeLoginAttempt() {
        _loginWithUsernameContainer.putFocusBackBeforeLoginAttempt();
    }

    public void scrollToTop() {
        // Scrolls the card's ScrollView back to its top edge.
        _scrollView.fullScroll(View.FOCUS_UP);
    }


    /**
     * Asks the organization to disable the secondary method for the last attempt. The view is
     * rebuilt only when that call returns true, through onLoginMethodsChanged, which also resets a
     * SECONDARY choice.
     */
    public void disableSecondaryLoginMethodForLastAttempt() {
        OrganizationLogin currentOrg = getOrganization();
        if (currentOrg == null) {
            return;
        }

        boolean secondaryMethodAvailable = currentOrg.disableSecondaryLoginMethodForLastAttempt(getActivity());

        if (secondaryMethodAvailable) {
            onLoginMethodsChanged();
        }
    }

    public void handlePreloginDeeplink(String uri) {
        // Shared entry point for the feature and method buttons. It passes the activity and this
        // page's organization with the URI.
        PreloginDeeplinkManager.handleDeeplink(getActivity(), getOrganization(), uri);
    }

    /**
     * Resolves every view field from the inflated wp_login_org layout. It runs once per
     * onCreateView.
     */
    private void getViews(View root) {
        _scrollView = root.findViewById(R.id.wp_org_scroll_view);
        _cardView = root.findViewById(R.id.wp_org_card);

        _bannerContainer = root.findViewById(R.id.wp_info_banner);
        _bannerTextView = root.findViewById(R.id.wp_info_banner_text);
        _bannerIcon = root.findViewById(R.id.wp_info_banner_icon);

        _headerImage = root.findViewById(R.id.wp_org_logo);
        _headerImageText = root.findViewById(R.id.wp_org_backup_name);

        _secondaryLoginContainer = root.findViewById(R.id.wp_secondary_login_group);
        _secondaryLoginList = root.findViewById(R.id.wp_secondary_login_list);
        _changeMode = root.findViewById(R.id.wp_change_modes);

        _methodContent = root.findViewById(R.id.wp_method_content);
        _loginWithUsernameContainer = root.findViewById(R.id.wp_username_password);

        _helpFeaturesContainer = root.findViewById(R.id.wp_help_container);
        _extraFeaturesContainer = root.findViewById(R.id.wp_feature_container);
    }

    /**
     * Defaults to false when the arguments or the key are missing, which gives the 4dp margin.
     */
    private boolean isFirstOrg(){
        if (getArguments() != null && getArguments().containsKey(KEY_FIRST_ORG)) {
            return getArguments().getBoolean(KEY_FIRST_ORG);
        }
        return false;
    }

    /**
     * Returns null until onCreate has set the model, or when no id argument exists. Nearly every
     * public entry point checks for that null first.
     */
    private OrganizationLogin getOrganization() {
        if (_loginModel == null) {
            return null;
        }
        if (getArguments() != null && getArguments().containsKey(KEY_ORG_ID)) {
            return _loginModel.getOrganization(getArguments().getString(KEY_ORG_ID));
        }
        return null;
    }

    /**
     * Requires that it has not run before, that a hosting application exists and that the EULA is
     * accepted; the once-flag is set at that point. The page opens only if analytics is enabled,
     * the installation id equals this organization id, and the entry has a nonblank extensibility
     * URL. That URL is appended as a query parameter to a deeplink handled by
     * PreloginDeeplinkManager.
     */
    private boolean launchPreLoginExtensibilityPage() {
        if (_launchPreloginOnce) {
            return false;
        }
        IAuthenticationComponentHostingApplication hostingApplication =
                IAuthenticationComponentHostingApplication.getInstance();
        if (hostingApplication != null && hostingApplication.isEULAAccepted(getContext())) {
            _launchPreloginOnce = true;
            IApplicationComponentAPI applicationApi = ComponentAPIProvider.getInstance().getComponentAPI(
                    ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (applicationApi != null && applicationApi.isAnalyticsEnabled()
                    && applicationApi.getInstallationId(getContext()).equals(getOrganization().getOrgId())
                    && !StringUtils.isBlank(getOrganization().getPhonebookEntry().getPreloginExtensibilityUrl())) {
                String preloginUrl = getOrganization().getPhonebookEntry().getPreloginExtensibilityUrl();
                PreloginDeeplinkManager.handleDeeplink(getContext(), getOrganization(), "epichttp://preloginpage?url=" + preloginUrl);
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when the organization has more-info content, matching the clickable state set in
     * populateBanner.
     */
    private void onBannerSelected() {
        if (getOrganization() == null) {
            return;
        }
        if (!getOrganization().hasMoreInfo()) {
            return;
        }
        PreloginDeeplinkManager.handleDeeplink(getContext(), getOrganization(), getOrganization().getMoreInfoEpicHttp());
    }

    /**
     * Shows the system biometric prompt titled with the organization's brand name. The callbacks
     * below handle failure, lockout and success.
     */
    private void onBiometricsSelected() {
        OrganizationLogin currentOrg = getOrganization();
        if (currentOrg == null) {
            return;
        }
        BiometricUtils.showBiometricPrompt(this, currentOrg.getPhonebookEntry().getMyChartBrandName(), new BiometricUtils.IOnBiometricLogin() {
            @Override
            public void onFailure() {
                // Any failure is handled like running out of attempts.
                onMaxAttempts();
            }

            @Override
            public void onMaxAttempts() {
                IAuthenticationComponentHostingApplication hostingApplication =
                        IAuthenticationComponentHostingApplication.getInstance();
                if (hostingApplication == null) {
                    return;
                }
                // Tells the hosting application which organization hit the limit, shows an alert,
                // then resets the panel and repopulates so the default is chosen again.
                hostingApplication.onMaxAttemptsReachedForBiometrics(getActivity(), getOrganization().getOrgId());
                AlertUtil.AlertDialogFragment alertDialogFragment = AlertUtil.newAlertDialog(getContext(), null, null, getResources().getString(R.string.wp_login_new_alert_biometric_changed_error), Boolean.TRUE);
                alertDialogFragment.setOkButton(getContext(), null);
                alertDialogFragment.show(getChildFragmentManager(), null);
                _showingLoginOption = LoginOption.NOTSET;
                populateViews();
            }

            @Override
            public void onSuccess() {
                IAuthenticationComponentHostingApplication hostingApplication =
                        IAuthenticationComponentHostingApplication.getInstance();
                if (hostingApplication == null) {
                    return;
                }
                // Logs in with the username and device token that the hosting application holds
                // for this organization id. The true argument marks the biometric path.
                LoginHelper.performDeviceTokenLogin(getOrganization(),
                        hostingApplication.getDeviceTokenLoginUsername(getOrganization().getOrgId()),
                        hostingApplication.getDeviceLoginToken(getOrganization().getOrgId()), true);
            }
        });
    }

    private void onNeedHelpSelected() {
        // Opens support options for this organization in the activity's fragment manager, with no
        // second argument.
        SupportOptionsFragment.getInstance(getOrganization().getOrgId(), null).show(getActivity().getSupportFragmentManager(), null);
    }

    private void onPasscodeSelected() {
        OrganizationLogin currentOrg = getOrganization();
        if (currentOrg == null) {
            return;
        }
        // Tints the dialog with the organization's TINT_COLOR. It is shown in the child fragment
        // manager so that onAttachFragment connects this fragment as its listener.
        EnterPasscodeDialogFragment.getInstance(currentOrg.getLoginTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR), currentOrg.getOrgId())
                .show(getChildFragmentManager(), null);
    }

    private void onSignUpSelected() {
        if (getOrganization() == null) {
            return;
        }
        IAuthenticationComponentHostingApplication hostingApplication =
                IAuthenticationComponentHostingApplication.getInstance();
        if (hostingApplication == null) {
            return;
        }
        // Hands sign-up to the hosting application with this organization's phonebook entry and
        // login theme.
        hostingApplication.launchSignUpWorkflow(getActivity(), getOrganization().getPhonebookEntry(), getOrganization().getLoginTheme());
    }

    private void populateBanner(OrganizationLogin org) {
        //Only the banner container is exposed to accessibility services
        _bannerIcon.setFocusable(false);
        _bannerIcon.setFocusableInTouchMode(false);
        _bannerIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        _bannerTextView.setFocusable(false);
        _bannerTextView.setFocusableInTouchMode(false);
        _bannerTextView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        _bannerContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        if (org.hasInfoBanner()) {
            Context context = getContext();
            _bannerContainer.setVisibility(View.VISIBLE);

            SpannableString text;
            if (org.hasMoreInfo()) {
                // The link text is the same format string filled with an empty argument. indexOf
                // finds where it sits in the full string. Example: for a format "%1$s Learn more"
                // and banner "Closed today", the full string is "Closed today Learn more" and the
                // styled span covers " Learn more". If it is not found, start is -1 and no span is
                // applied.
                String bannerText = org.getInfoBannerText(getContext());
                String contentString = getResources().getString(R.string.wp_login_banner_tap_for_more, bannerText);
                String linkText = getResources().getString(R.string.wp_login_banner_tap_for_more, "");

                text = new SpannableString(contentString);
                int start = contentString.indexOf(linkText);
                int end = start + linkText.length();
                if (start != -1) {
                    text.setSpan(new ForegroundColorSpan(
                            org.getLoginTheme().getBrandedColor(
                                    context, IPETheme.BrandedColor.LINK_COLOR)),
                            start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }

                // The banner is clickable only when more-info content exists. The else branch
                // removes the listener and the clickable state.
                _bannerContainer.setOnClickListener((View v) -> onBannerSelected());
                _bannerContainer.setClickable(true);
            } else {
                text = new SpannableString(org.getInfoBannerText(getContext()));
                _bannerContainer.setOnClickListener(null);
                _bannerContainer.setClickable(false);
            }

            _bannerTextView.setText(text);
            // The warning flag selects both the background colour and the icon, each from the
            // organization's login theme or resources.
            _bannerContainer.setBackgroundColor(org.isBannerWarning() ? org.getLoginTheme().getBrandedColor(context, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR)
                    : org.getLoginTheme().getBrandedColor(context, IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR));

            _bannerIcon.setImageDrawable(getResources().getDrawable(org.isBannerWarning() ? R.drawable.warning_banner_icon : R.drawable.wp_informationcircle_outline));
            if (org.isBannerWarning()) {
                //Include the warning type in the content description read by screen readers
                _bannerContainer.setContentDescription(getResources().getString(R.string.wp_login_warning_banner_accessibility, text));
            } else {
                _bannerContainer.setContentDescription(text);
            }

            // Sets text direction from the app locale, not from the banner text.
            if (LocaleUtil.isRightToLeft(getContext())) {
                _bannerTextView.setTextDirection(View.TEXT_DIRECTION_RTL);
            } else {
                _bannerTextView.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
        } else {
            // Hides the banner, clears its text and drops its click listener.
            _bannerContainer.setVisibility(View.GONE);
            _bannerTextView.setText("");
            _bannerContainer.setOnClickListener(null);
        }
    }

    /**
     * The container is cleared first because populateViews runs many times. An infection-control
     * view with a 2px divider above it is added only when this organization holds the restricted
     * access token and that component is available. The login features follow it.
     */
    private void populateExtraFeatures(final OrganizationLogin org) {
        _extraFeaturesContainer.removeAllViews();

        if (RestrictedAccessTokenUtilities.hasRestrictedAccessToken(
                IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus,
                org.getOrgId())) {
            LiveModel preloginCovidLiveModel = org.getPreloginCovidLiveModel();
            IInfectionControlComponentAPI infectionControlApi = ComponentAPIProvider.getInstance().getComponentAPI(
                    ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
            if (infectionControlApi != null) {
                View preloginCovidView = infectionControlApi.createInfectionActivityView(getContext(), getActivity(), org.getPhonebookEntry(),
                        org.getLoginTheme(), preloginCovidLiveModel);
                if (preloginCovidView != null) {
                    //Set up a divider between the existing feature containers and the covid feature view
                    View horizontalDivider = new View(getContext());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
                    horizontalDivider.setLayoutParams(layoutParams);
                    horizontalDivider.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.wp_VeryLightGrey,  null));
                    _extraFeaturesContainer.addView(horizontalDivider);

                    addLoginFeatureButton(preloginCovidView);

                    // On the first build the view's own live model is stored on the organization.
                    // Later rebuilds pass it back into createInfectionActivityView instead of
                    // null.
                    if (preloginCovidLiveModel == null && preloginCovidView instanceof LiveModel.ILiveModelHolder) {
                        org.setPreloginCovidLiveModel(((LiveModel.ILiveModelHolder) preloginCovidView).getLiveModel());
                    }
                }
            }
        }

        for (LoginFeature feature : org.getLoginFeatures()) {
            // Fills missing feature details before use. The context-based icon source is
            // preferred, and the no-argument getIcon is used when it returns null.
            LoginFeature pop = LoginHelper.populateMissingInfo(getContext(), feature);
            View buttonView;
            if (pop.getIcon(requireContext()) != null) {
                buttonView = createLoginFeatureView(pop.getName(), org, pop.getIcon(requireContext()));
            } else {
                buttonView = createLoginFeatureView(pop.getName(), org, pop.getIcon());

            }
            addLoginFeatureButton(buttonView);

            buttonView.setOnClickListener((View v) -> {
                // Each feature button opens that feature's URI through handlePreloginDeeplink.
                handlePreloginDeeplink(pop.getUri());
            });
        }
    }

    private View createLoginFeatureView(String name, OrganizationLogin org, IImageDataSource imageDataSource) {
        // Inflated without a parent, so the layout params come from addLoginFeatureButton. The
        // icon is tinted with the organization's TINT_COLOR after it loads.
        View rootFeatureView = LayoutInflater.from(getContext()).inflate(R.layout.wp_login_extra_features, null);
        ImageLoaderImageView icon = rootFeatureView.findViewById(R.id.wp_feature_icon);
        icon.loadImage(imageDataSource, null, null, null, new ImageLoaderImageView.IImageProcessor() {
            @Override
            public Drawable processImage(BitmapDrawable b) {
                UiUtil.applyTint(b, org.getLoginTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
                return b;
            }
        });
        TextView featureName = rootFeatureView.findViewById(R.id.wp_feature_name);
        featureName.setText(name);
        if (LocaleUtil.isRightToLeft(getContext())) {
            featureName.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            featureName.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        return rootFeatureView;
    }

    private void addLoginFeatureButton(View feature) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Feature rows fill the container width and wrap their content height.
        _extraFeaturesContainer.addView(feature, params);
    }

    private void populateHelpFeatures(OrganizationLogin org) {
        // The container is cleared even when the hosting application is missing, in which case no
        // help buttons are added. "Need help" requires support options. Sign-up requires the
        // hosting application to allow it for this entry.
        _helpFeaturesContainer.removeAllViews();
        IAuthenticationComponentHostingApplication hostingApplication =
                IAuthenticationComponentHostingApplication.getInstance();
        if (hostingApplication == null){return;}
        if (org.hasSupportOptions()) {
            CoreButton needHelpView = createLoginHelpView(getResources().getString(R.string.wp_login_need_help_button), new LocalImageDataSource(requireContext(), R.drawable.wp_circle_with_question_mark));
            addLoginHelpButton(needHelpView);

            needHelpView.setOnClickListener((View v) -> onNeedHelpSelected());
        }

        if (hostingApplication.canLaunchSignUpWorkflow(org.getPhonebookEntry())) {
            CoreButton signUpButton = createLoginHelpView(getResources().getString(R.string.wp_login_sign_up), new LocalImageDataSource(requireContext(), R.drawable.wp_person_with_plus));
            addLoginHelpButton(signUpButton);
            signUpButton.setOnClickListener((View v) -> onSignUpSelected());
        }
    }

    private CoreButton createLoginHelpView(String name, IImageDataSource imageDataSource) {
        // Help buttons use fixed dark grey tone and icon colours with black text, a custom tone,
        // tertiary priority and a vertical layout, rather than the organization theme.
        Context context = requireContext();
        CoreButton helpButton = new CoreButton(context);
            helpButton.setToneColorOverride(ContextCompat.getColor(context,R.color.wp_DarkGrey));
            helpButton.setIconColorOverride(ContextCompat.getColor(context,R.color.wp_DarkGrey));
            helpButton.setTextColorOverride(ContextCompat.getColor(context,R.color.wp_Black));

        helpButton.setTone(ButtonTone.CUSTOM);
        helpButton.setPriority(ButtonPriority.TERTIARY);
        helpButton.setOrientation(ButtonOrientation.VERTICAL);

        helpButton.setText(name);
        helpButton.loadIcon(imageDataSource,true,null);
        return helpButton;
    }

    private void addLoginHelpButton(View helpButton) {
        // Help buttons wrap their content in both directions, so they sit side by side at their
        // natural size.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        _helpFeaturesContainer.addView(helpButton, params);
    }

    private boolean autoStartSignUp() {
        // Waits until branding data exists. The model decides whether sign-up should open
        // automatically for this organization.
        if (!getOrganization().hasBrandingData()) {
            return false;
        }

        if (_loginModel.shouldAutoStartSignUp(getOrganization())) {
            onSignUpSelected();
            return true;
        }

        return false;
    }

    private boolean autoStartSecondaryLogin() {
        // Waits for branding data. When the model's secondary flag is set, biometrics is preferred
        // over passcode. If neither is usable, the prelogin flags are checked next; these need the
        // stored org id to match case-insensitively. Example: flag set, canOpen false, pinned
        // true, so the passcode dialog opens.
        if (!getOrganization().hasBrandingData()) {
            return false;
        }

        if (_loginModel.shouldAutoStartSecondaryLogin(getOrganization())) {
            if (getOrganization().getPhonebookEntry().canOpen(getContext())) {
                onBiometricsSelected();
                return true;
            } else if (getOrganization().getPhonebookEntry().isPinned()) {
                onPasscodeSelected();
                return true;
            }
        }

        if (_loginModel.shouldAutoStartPreloginBiometrics() && getOrganization().getOrgId().equalsIgnoreCase(_loginModel.getAutoStartPreloginOrgId())) {
            //prelogin auto start
            onBiometricsSelected();
            return true;
        } else if (_loginModel.shouldAutoStartPreloginPasscode() && getOrganization().getOrgId().equalsIgnoreCase(_loginModel.getAutoStartPreloginOrgId())) {
            onPasscodeSelected();
            return true;
        }

        return false;
    }

    private void populateLoginMethods(OrganizationLogin org) {
        // Rebuilds the list in a fixed order: biometrics, passcode, then the organization's
        // methods. Order matters because the first child gets no top spacing and receives
        // accessibility focus in showLoginOption.
        _secondaryLoginList.removeAllViews();

        if (org.getPhonebookEntry().canOpen(getContext())) {
            BitmapDrawable d = ((BitmapDrawable)getResources().getDrawable(R.drawable.wp_icon_biometric));
            // mutate gives this drawable its own state, so tinting it white does not change other
            // users of the same resource.
            d.mutate();
            d.setTint(getResources().getColor(R.color.wp_White));
            CoreButton biometricsButton = createLoginMethodButton(org, getResources().getString(R.string.wp_login_login_with_biometrics), new LocalImageDataSource(d), true);
            biometricsButton.setOnClickListener((View v) -> onBiometricsSelected());
            addLoginMethodButton(biometricsButton);
        }

        if (org.getPhonebookEntry().isPinned()) {
            BitmapDrawable d = ((BitmapDrawable)getResources().getDrawable(R.drawable.wp_icon_keypad));
            d.mutate();
            d.setTint(getResources().getColor(R.color.wp_White));
            View passcodeButton = createLoginMethodButton(org, getResources().getString(R.string.wp_login_login_with_passcode), new LocalImageDataSource(d), true);
            passcodeButton.setOnClickListener((View v) -> onPasscodeSelected());
            addLoginMethodButton(passcodeButton);
        }

        for (LoginMethod method : org.getLoginMethods()) {
            // Skips SAML methods that SAMLLoginActivity says to hide. SAML and OIDC methods get
            // the POSITIVE tone, and all others get NEUTRAL.
            if (SAMLLoginActivity.shouldHideSamlLoginMethod(method)) {
                continue;
            }
            boolean isPopular = SAMLLoginActivity.isSamlLoginMethod(method) || SAMLLoginActivity.uriIsForOIDCLogin(method.getUri());
            View methodButton = createLoginMethodButton(org, method.getName(), method.getIcon(requireContext()), isPopular);
            addLoginMethodButton(methodButton);

            methodButton.setOnClickListener((View v) -> {
                handlePreloginDeeplink(method.getUri());
            });
        }

    }

    private CoreButton createLoginMethodButton(OrganizationLogin org, String name, IImageDataSource imageDataSource, boolean isPopular) {
        // Method buttons take the organization's theme, with tone chosen by isPopular. Biometrics
        // and passcode are always passed as popular.
        Context context = requireContext();
        CoreButton methodButton = new CoreButton(context);
        methodButton.setThemeOverride(org.getLoginTheme());
        methodButton.setTone(isPopular ? ButtonTone.POSITIVE : ButtonTone.NEUTRAL);
        methodButton.loadIcon(imageDataSource,false,null);
        methodButton.setText(name);

        return methodButton;
    }

    private void addLoginMethodButton(View methodButton) {
        // Example: with three buttons, the first gets top margin 0 and the next two get the
        // spacing dimension. All three share the same side margins and have no bottom margin.
        int sideMargins = getResources().getDimensionPixelSize(R.dimen.wp_login_button_margin);
        int spacing = getResources().getDimensionPixelSize(R.dimen.wp_login_button_spacing);

        if (_secondaryLoginList.getChildCount() == 0) {
            spacing = 0;
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(sideMargins, spacing, sideMargins, 0);

        _secondaryLoginList.addView(methodButton, params);
    }

    private void showLoginOption(final LoginOption loginOption, boolean animated, boolean announce) {
        // Calls made during the height animation, or for the panel already shown, are dropped
        // without queuing.
        if (_animatingContent) {
            //In cases where the content is actively being animated let it animate
            //before switching again
            return;
        }

        if (_showingLoginOption == loginOption) {
            return;
        }

        // These hold heights, not widths. Each container's height is read before and after the
        // visibility swap. A container not laid out since it became visible reports its last
        // laid-out height, or 0 if it never was, and then the height animation is skipped.
        int endWidth = 0;
        int startWidth = 0;

        String changeModeText = "";
        if (loginOption == LoginOption.USERNAME_PASSWORD) {
            //Fade content first
            startWidth = _secondaryLoginContainer.getHeight();
            _loginWithUsernameContainer.setVisibility(View.VISIBLE);
            _secondaryLoginContainer.setVisibility(View.GONE);

            endWidth = _loginWithUsernameContainer.getHeight();
            if (animated) {
                fadeView(_loginWithUsernameContainer, true);
            }

            changeModeText = getResources().getString(R.string.wp_login_use_other_options);
            // In the username panel the toggle shows only if other login methods exist. In the
            // secondary panel it shows only when the entry is expired.
            _changeMode.setVisibility(getOrganization().areOtherLoginMethodsAvailable(getContext()) ? View.VISIBLE : View.GONE);

            if (announce && AccessibilityUtil.isAccessibilityEnabled(getContext())) {
                _loginWithUsernameContainer.getUsernameHeaderTextField().sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        } else if (loginOption == LoginOption.SECONDARY) {
            //fade content
            startWidth = _loginWithUsernameContainer.getHeight();
            _loginWithUsernameContainer.setVisibility(View.GONE);
            _secondaryLoginContainer.setVisibility(View.VISIBLE);

            endWidth = _secondaryLoginContainer.getHeight();
            if (animated) {
                fadeView(_secondaryLoginContainer, true);
            }

            // Fills the toggle label with the organization's own labels for username and password.
            changeModeText = getResources().getString(R.string.wp_login_use_username_or_password,
                    getOrganization().getUsernameText(getContext()), getOrganization().getPasswordText(getContext()));
            _changeMode.setVisibility(getOrganization().getPhonebookEntry().isExpired() ? View.VISIBLE : View.GONE);

            if (announce && AccessibilityUtil.isAccessibilityEnabled(getContext())) {
                // Announces the first button in the list, which is biometrics or passcode when
                // either is available.
                _secondaryLoginList.getChildAt(0).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        } else if (loginOption == LoginOption.HIDE_ALL) {
            _loginWithUsernameContainer.setVisibility(View.GONE);
            _secondaryLoginContainer.setVisibility(View.GONE);
            _changeMode.setVisibility(View.GONE);
        }

        //animate frame change
        if (animated && startWidth != 0 && endWidth != 0) {
            animateMethodContentSize(startWidth, endWidth);
        }
        _changeMode.setText(changeModeText);
        if (getOrganization() != null) {
            _changeMode.setThemeOverride(getOrganization().getLoginTheme());
        }
        _changeMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyboardIfOpen();
                // Closes the keyboard first. From the username panel the toggle goes to SECONDARY;
                // from any other panel, HIDE_ALL included, it goes to USERNAME_PASSWORD with
                // animation and announcement.
                showLoginOption(loginOption == LoginOption.USERNAME_PASSWORD ? LoginOption.SECONDARY : LoginOption.USERNAME_PASSWORD, true, true);
            }
        });

        //Save the state of the current login.
        if (announce || _showingLoginOption != LoginOption.NOTSET) {
            // Default picks from populateViews pass announce false while still NOTSET, so they are
            // not saved and are worked out again each time. Toggles pass announce true and are
            // kept.
            _showingLoginOption = loginOption;
        }

    }

    private void fadeView(final View view, final boolean fadeIn) {
        // Made visible before the alpha animation starts. Only a fade-out hides the view again, at
        // the end. Every call in this class passes fadeIn true.
        view.setVisibility(View.VISIBLE);

        AlphaAnimation alphaAnimation;
        if (fadeIn) {
            alphaAnimation = new AlphaAnimation(0, 1);
        } else {
            alphaAnimation = new AlphaAnimation(1, 0);
        }

        alphaAnimation.setDuration(CONTENT_CHANGE_DURATION);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!fadeIn) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(alphaAnimation);
    }

    private void animateMethodContentSize(int from, int to) {
        // Sets the busy flag before starting. On each frame the animated value is written into
        // _methodContent's layout height in pixels.
        _animatingContent = true;
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = _methodContent.getLayoutParams();
                layoutParams.height = val;
                _methodContent.setLayoutParams(layoutParams);
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Only this callback clears the flag, so showLoginOption accepts new switches once
                // the animation has ended.
                _animatingContent = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animator.setDuration(CONTENT_CHANGE_DURATION);
        animator.start();
    }

    private enum LoginOption {
        /**
         * NOTSET means no saved choice. HIDE_ALL hides both panels and the toggle button.
         */
        NOTSET, SECONDARY, USERNAME_PASSWORD, HIDE_ALL
    }

    @Override
    public void onChanged(List<OrganizationLogin> orgs) {
        // Any change to the observed organization list rebuilds the whole card.
        populateViews();
    }

    private void closeKeyboardIfOpen() {
        // Uses the window token of the view that has focus. Nothing happens when the activity is
        // gone or no view has focus.
        if (getActivity() != null && getActivity().getWindow().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
        }
    }
}
