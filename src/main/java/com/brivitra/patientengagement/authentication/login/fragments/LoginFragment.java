/*
 * Drives the login start screen: a ViewPager2 of login cards, one per favorited organization plus
 * an optional add-organization card, with indicator dots, a themed background and a status bar
 * color that follow the visible card. Organization data comes from an activity-scoped
 * LoginLiveModel and arrives in onChanged, which rebuilds the pager, picks the first page to show
 * and starts any pending token login. Local broadcasts carry login progress, foreground,
 * organization-select and phonebook-loaded events into handleLoginEvent and related handlers.
 * Login events are held back while the fragment is paused and replayed in onResume. Several shared
 * flags decide when organization selection is launched and when an organization-not-found popup
 * appears, which waits until the EULA has been accepted.
 */
package com.brivitra.patientengagement.authentication.login.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.utilities.KeyboardObserver;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.authentication.login.utilities.OrgViewPagerAdapter;
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginHelper;
import com.brivitra.patientengagement.authentication.login.utilities.SamlSessionManager;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.model.ReportableIssue;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.MyChartOrgToOrgJumpManager;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contains the OrgFragments
 * Handles the entire initial page
 * A ViewPager2 with each page being a login card.
 */
public class LoginFragment extends Fragment implements Observer<List<OrganizationLogin>>, KeyboardObserver.IKeyboardListener, OrganizationLoginHelper.IOrganizationUpdateListener {
    /**
     * Local broadcast actions and extras this fragment reacts to; senders use these strings to
     * reach the receiver registered in onCreate. SELECTED_ORG_ID is instead read from the
     * organization-selection activity's result in onActivityResult.
     */
    public static final String APP_FOREGROUND_EVENT = "LoginFragment.AppForegroundEvent";
    public static final String ORG_SELECT_EVENT = "LoginFragment.OrgSelectEvent";
    public static final String ORG_SELECT_ORG_ID_EXTRA = "LoginFragment.OrgSelectOrgIDExtra";
    public static final String SELECTED_ORG_ID = "LoginFragment.Extras_Selected_Org_Id";
    public static final String PHONEBOOK_DATA_LOADED_EVENT = "LoginFragment.PhonebookDataLoadedEvent";
    /**
     * Extras key under which a login-error intent carries a ReportableIssue parcelable; it is
     * passed to the error alert, where it picks the message text and enables the Get Help button.
     */
    private static final String LOGIN_REPORTABLE_ISSUE_KEY = "LoginHelper.ReportableIssue";
    /**
     * Query parameter names read from an organization-jump URI in handleTokenLogin. They are
     * matched ignoring case, so "OrgID" and "orgid" are treated alike.
     */
    private static final String LOGIN_TOKEN_AUTH_TOKEN_KEY = "authtoken";
    private static final String LOGIN_TOKEN_FEDERATED_LOGIN_KEY = "federatedlogout";
    private static final String LOGIN_TOKEN_OAUTH_TOKEN_KEY = "oauthtoken";
    private static final String LOGIN_TOKEN_ORG_ID_KEY = "orgid";
    private static final String LOGIN_TOKEN_USERNAME_KEY = "username";
    /**
     * Request code for the organization-selection activity; onActivityResult acts on a result only
     * when it carries this code.
     */
    private final int ORG_SELECTION_REQUEST = 1001;

    private ViewPager2 _orgPager; // The main highest-level pager, for all the user's servers
    private OrgViewPagerAdapter _orgAdapter;
    private ImageLoaderImageView _orgBackground;
    private LinearLayout _indicatorDots;
    private HorizontalScrollView _indicatorDotsParent;
    private LinearLayout _indicatorDotsClickControls;
    private View _indicatorDotsClickControlsIncrement;
    private View _indicatorDotsClickControlsDecrement;
    private View _moreInfoView;
    private CoreButton _manageOrgButton;
    private BroadcastReceiver _loginBroadcastReceiver;
    private BroadcastReceiver _preferencesBroadcastReceiver;
    /**
     * Main-thread handler used by handleLoginEvent to retry every 100 ms while organizations are
     * loading; clearing it cancels every pending retry at once.
     */
    private Handler _loginListenerHandler = new Handler(Looper.getMainLooper());
    private KeyboardObserver _keyboardObserver;
    /**
     * Cache of what the dot strip was last built for: the page count and the selected org,
     * compared by reference. setUpIndicatorDots skips a rebuild when both match, and
     * onKeyboardVisibilityChanged uses the count to keep the strip hidden for fewer than two
     * pages.
     */
    private int _dotsSetUpForNumber;
    private OrganizationLogin _dotsSetUpForOrg;
    /**
     * Set once the initial page has been chosen, so selectFirstOrgToShow picks a page on the first
     * successful load and not again. Removing the custom server while on page 0 clears it, so the
     * choice is made again on the next load.
     */
    private boolean _preselectedOrg = false;

    private LoginLiveModel _loginModel;

    private View _loadingView;
    private View _loadingPhonebookView;
    private ImageView _mychartByEpicLogo;

    private TextView _loadingTokenName;
    private ImageLoaderImageView _loadingTokenOrg;
    private View _loadingTokenView;

    /**
     * While paused, the latest login-event intent is kept here and handled in onResume; an earlier
     * one not yet handled is overwritten.
     */
    private boolean _isPaused = false;
    private Intent _pausedLoginEvent = null;
    /**
     * Set by foreground and phonebook-change broadcasts. The next successful onChanged clears it
     * and asks each visible card to repopulate its fields without replacing pages.
     */
    private boolean _orgDataNeedsReload = false;
    /**
     * Org id of the page chosen because of a push notification. If the user then swipes to another
     * card, showPushNotificationPagingPopUp shows a one-time notice, returns to this page and
     * clears the value.
     */
    private String _scrolledToPushNotificationOrg;
    /**
     * True from the moment the not-found popup is requested until its OK button is pressed. While
     * set, onChanged does not open organization selection and onPhonebookDataLoaded does not
     * request the popup again.
     */
    private boolean _suppressOrgSelectLaunchUntilAfterOrgNotFoundPopup = false;
    /**
     * Marks a not-found popup that was postponed because the EULA had not been accepted. While it
     * is set, each successful onChanged asks for the popup again, and the popup's OK button clears
     * it.
     */
    private boolean _shouldShowOrgNotFoundPopupAfterEULAAccepted = false;
    /**
     * The phonebook-failure dialog currently on screen, if any; while it is non-null, onChanged
     * shows no second one. Its retry button sets it back to null.
     */
    private AlertUtil.AlertDialogFragment _pbFailedToLoad;

    /**
     * Returns an initialized instance of LoginFragment
     * @return initialized instance of LoginFragment
     */
    public static LoginFragment getInstance(){
        return new LoginFragment();
    }

    //region Debug
    private int _debugCurrentImage = 0;

    @SuppressWarnings("SpellCheckingInspection")
    private void DEBUGIncrementTheBackgroundImage() {
    }

    private String _debugBaseUrl = "";
    private String[] _debugImageNames = new String[] {
            "Abstract Floral",
            "Appalachian Exploration",
            "Arctic Beauty",
            "Beach Days",
            "Beirut Skyline",
            "Boston Skyline",
            "Bubble Up",
            "Canyon Mood",
            "Celebration",
            "Chalk Stars",
            "Chicago Skyline",
            "Conventional Contours",
            "Cosmos",
            "Cozy Neighborhood",
            "Dallas Skyline",
            "Desert Vista",
            "Detroit Skyline",
            "Dimensional Decor",
            "Enchanted Forest",
            "Everglades Hang Out",
            "Farmscape",
            "Flower Field",
            "Fruit Explosion",
            "Fun Forest",
            "Geo Flower Power",
            "Gradient Black",
            "Gradient White",
            "Handdrawn Floral",
            "Happy Hearts",
            "Helsinki Skyline",
            "Houston Skyline",
            "Just Dots",
            "Los Angeles Skyline",
            "Madison Skyline",
            "Medical Pattern",
            "Minneapolis Skyline",
            "Modern Blocks",
            "My Community",
            "New Orleans Skyline",
            "New York City Skyline",
            "Pediatric Planets",
            "Philadelphia Skyline",
            "Playful Palms",
            "Rockies",
            "Saint Louis Skyline",
            "San Francisco Skyline",
            "Seattle Skyline",
            "Serenity Lake",
            "Staccato Scores",
            "Starburst",
            "Sunflowers",
            "Thick Zig Zag",
            "Triangles",
            "Under The Sea",
            "Upward Paths",
            "Valley Shores",
            "Washington DC Skyline",
            "Watercolor Paper",
    };
    //endregion

    /** Called when the fragment is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The model comes from the activity's provider, so it outlives this fragment's view and is
        // shared with anything else in the activity that asks for LoginLiveModel. Observing with
        // this fragment as owner routes each list update to onChanged, and the model reports
        // single-org changes to onOrgUpdated.
        if (getActivity() != null) {
            _loginModel = ViewModelProviders.of(getActivity()).get(LoginLiveModel.class);
            _loginModel.getOrganizations(getContext()).observe(this, this);
            _loginModel.listenForOrgUpdates(this);
        }

        // Without a context no receivers are registered; onDestroy then finds both fields null and
        // has nothing to unregister.
        if (getContext() == null) {
            return;
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
        IntentFilter loginBroadcastFilter = new IntentFilter();
        loginBroadcastFilter.addAction(LoginHelper.LOGIN_EVENT_NOTIFY);
        loginBroadcastFilter.addAction(APP_FOREGROUND_EVENT);
        loginBroadcastFilter.addAction(ORG_SELECT_EVENT);
        loginBroadcastFilter.addAction(PHONEBOOK_DATA_LOADED_EVENT);
        // Foreground events invalidate the model's orgs and flag a field-level refresh, org-select
        // events go through the deep-link path, and phonebook-loaded events may auto-launch a
        // login. Every intent, whatever its action, then reaches the paused check below.
        _loginBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null)
                    return;

                if (intent.getAction().equals(APP_FOREGROUND_EVENT)){
                    _orgDataNeedsReload = true;
                    _loginModel.invalidateLoginModelOrgs();
                    updateOrgData();
                } else if(intent.getAction().equals(ORG_SELECT_EVENT)) {
                    String orgId = intent.getStringExtra(ORG_SELECT_ORG_ID_EXTRA);
                    handleOrgSelectDeepLink(orgId);
                } else if (intent.getAction().equals(PHONEBOOK_DATA_LOADED_EVENT) ) {
                    onPhonebookDataLoaded();
                }

                // The action-specific work above runs even while paused. Only the login-event
                // handling is deferred, and only the most recent login intent is kept, to be
                // replayed in onResume.
                if (_isPaused) {
                    if (LoginHelper.LOGIN_EVENT_NOTIFY.equals(intent.getAction()))
                        _pausedLoginEvent = intent;
                } else
                    handleLoginEvent(intent);
            }
        };

        // Registered through LocalBroadcastManager, so only broadcasts sent through it inside this
        // process arrive; both receivers are unregistered in onDestroy.
        lbm.registerReceiver(_loginBroadcastReceiver, loginBroadcastFilter);


        IntentFilter preferencesBroadcastFilter = new IntentFilter();
        preferencesBroadcastFilter.addAction("MyChart.Preferences.CustomServerStatusChanged");
        preferencesBroadcastFilter.addAction("MyChart.Preferences.InternalPhonebookChanged");
        // Reacts to preference changes about a custom server and the internal phonebook. Its
        // handlers use the pager and adapter, which exist only after onCreateView has run.
        _preferencesBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null)
                    return;

                String action = intent.getAction();
                if (action == null)
                    return;
                if (action.equals("MyChart.Preferences.CustomServerStatusChanged")) {
                    // A missing status extra reads as true, so an intent without it is handled as
                    // turning the custom server on.
                    boolean usingCustomServer = intent.getBooleanExtra("MyChart.Preferences.CustomServerStatus", true);
                    if (usingCustomServer){

                        // When the model reports that it added the custom server, the pager moves
                        // to page 0.
                        if (_loginModel.tryAddCustomServer(context, LoginFragment.this)){
                            _orgPager.setCurrentItem(0);
                        }
                    } else {
                        // When the model reports a removal after a failed phonebook load, the
                        // pager is emptied. Otherwise the current page moves back by one, e.g.
                        // from page 3 to page 2; on page 0 nothing moves and _preselectedOrg is
                        // cleared so the next successful load chooses the first page again.
                        if (_loginModel.tryRemoveCustomServer(context)){
                            if (_loginModel.getLoadingStatus() == LiveModel.LoadingStatus.FAILURE) {
                                // Clear the orgs when the phonebook failed to load
                                _orgAdapter.setOrgs(new ArrayList<>());
                            }else {
                                int curSelected = _orgPager.getCurrentItem();
                                if (curSelected == 0) {
                                    _preselectedOrg = false;
                                } else {
                                    _orgPager.setCurrentItem(curSelected - 1);
                                }
                            }
                        }
                    }
                } else if (action.equals("MyChart.Preferences.InternalPhonebookChanged")) {
                    // Clear the login cards, refresh the lists
                    _orgDataNeedsReload = true; // Request a field-by-field update of all the pages

                    // The model will update its own orgs and write to the live model
                    _loginModel.onPhonebookChanged(getContext());
                    // Re-observing the model's list makes onChanged run with the reloaded orgs,
                    // and the reload flag set above makes it refresh the visible cards' fields.
                    updateOrgData();
                }
            }
        };
        lbm.registerReceiver(_preferencesBroadcastReceiver, preferencesBroadcastFilter);
    }

    /** Called to create the layout for the fragment. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getViews must run before initViews, since initViews works on the fields that getViews
        // fills.
        View v = inflater.inflate(R.layout.wp_login_fragment, container, false);
        getViews(v);
        initViews(v);
        return v;
    }

    private void getViews(View v){
        _orgPager = v.findViewById(R.id.wp_org_pager);
        _orgBackground = v.findViewById(R.id.wp_org_background);
        _manageOrgButton = v.findViewById(R.id.wp_manage_organizations);
        _mychartByEpicLogo = v.findViewById(R.id.wp_mychart_header_icon);
        _loadingView = v.findViewById(R.id.wp_loading_view);
        _loadingPhonebookView = v.findViewById(R.id.wp_loading_phonebook_view);
        _loadingTokenView = v.findViewById(R.id.wp_token_loading_view);
        _loadingTokenName = v.findViewById(R.id.wp_token_loading_name);
        _loadingTokenOrg = v.findViewById(R.id.wp_token_loading_org);
        _indicatorDots = v.findViewById(R.id.wp_org_indicator_dots);
        _indicatorDotsParent = v.findViewById(R.id.wp_org_indicator_dots_parent);
        _moreInfoView = v.findViewById(R.id.wp_more_info);
        _indicatorDotsClickControls = v.findViewById(R.id.wp_org_indicator_dots_click_controls);
        _indicatorDotsClickControlsIncrement = v.findViewById(R.id.wp_org_indicator_dots_click_increment);
        _indicatorDotsClickControlsDecrement = v.findViewById(R.id.wp_org_indicator_dots_click_decrement);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View v){
        // Runs after each layout pass of the dot strip and scrolls the strip so the selected org's
        // dot is in view.
        ViewTreeObserver vto = _indicatorDots.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(_dotListener);

        // KeyboardObserver reports keyboard show and hide events to onKeyboardVisibilityChanged.
        _keyboardObserver = new KeyboardObserver(v, this);

        // Called before the adapter exists, so the item count is taken as zero: the default status
        // bar tint and faded default background apply, and the dot strip stays hidden until orgs
        // load.
        onOrgSelected(null);

        // The add-org card and the manage button are shown unless the hosting application asks to
        // hide organization selection; with no hosting application both stay shown.
        boolean showOrganizationSelectionButton = true;
        IAuthenticationComponentHostingApplication hostingApplication = IAuthenticationComponentHostingApplication.getInstance();
        if (hostingApplication != null)
            showOrganizationSelectionButton = !hostingApplication.shouldHideOrgSelection(getContext());

        _orgAdapter = new OrgViewPagerAdapter(this, showOrganizationSelectionButton);
        _orgPager.setAdapter(_orgAdapter);
        // On each page change the soft keyboard is closed, using the focused view's window token
        // when the activity has a focused view and the pager's token otherwise. The status bar,
        // background and dots then follow the new card, and the push-notification notice may
        // appear.
        _orgPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback(){

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                if (getContext() != null) {
                    Activity activity = getActivity();
                    if(activity != null && activity.getWindow().getCurrentFocus() != null) {
                        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), 0);
                    }else {
                        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(_orgPager.getWindowToken(), 0);
                    }
                }

                OrganizationLogin selectedOrg = _orgAdapter.getOrgAtPosition(position);
                onOrgSelected(selectedOrg);
                showPushNotificationPagingPopUp(selectedOrg);
            }
        });

        if (hostingApplication != null) {
            _manageOrgButton.setVisibility(hostingApplication.shouldHideOrgSelection(getContext()) ? View.GONE : View.VISIBLE);
        }
        // The manage button opens organization selection, which launchOrgSelection does only after
        // the EULA has been accepted.
        _manageOrgButton.setOnClickListener(v1 -> launchOrgSelection());

        // The button's layout direction follows the locale so its icon and text mirror for
        // right-to-left languages.
        if (LocaleUtil.isRightToLeft(getContext())) {
            _manageOrgButton.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            _manageOrgButton.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        // Overflow menu whose preferences item opens app preferences; any other item id is left
        // unconsumed by returning false.
        _moreInfoView.setOnClickListener(v1 -> {
            if (getActivity() == null) return;
            PopupMenu moreInfoMenu = new PopupMenu(getActivity(), v1);
            moreInfoMenu.getMenuInflater().inflate(R.menu.wp_login_menu_options, moreInfoMenu.getMenu());
            moreInfoMenu.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.wp_login_option_preferences) {
                    launchAppPreferences();
                    return true;
                }
                return false;
            });
            moreInfoMenu.show();
        });
        _moreInfoView.setContentDescription(getResources().getString(R.string.wp_login_accessibility_more_options));

        // The overflow button is shown only when the reference component reports that biometrics
        // can be used; with no component registered it stays hidden.
        IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        boolean canUseBiometrics = false;
        if(myChartRefAPI != null){
            canUseBiometrics = myChartRefAPI.canUseBiometrics(getContext());
        }
        _moreInfoView.setVisibility(canUseBiometrics ? View.VISIBLE : View.GONE);

        _loadingView.setOnTouchListener((v1, event) -> true); // Catch touches so the loading screen is modal
        _loadingPhonebookView.setOnTouchListener((v1, event) -> true); // Catch touches so the loading screen is modal
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getContext() == null) {
            return;
        }

        // Unregisters both receivers registered in onCreate; the null checks cover the case where
        // onCreate returned before creating them.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
        if (_loginBroadcastReceiver != null)
            lbm.unregisterReceiver(_loginBroadcastReceiver);
        if (_preferencesBroadcastReceiver != null)
            lbm.unregisterReceiver(_preferencesBroadcastReceiver);
    }

    private ViewTreeObserver.OnGlobalLayoutListener _dotListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            View selectedDot = null;
            // When a specific org's dots are built, that org's index in the favorited list picks
            // the dot and the strip scrolls horizontally to the dot's x. An org missing from the
            // favorites gives index -1, for which getChildAt returns null, so nothing scrolls; a
            // null org also causes no scroll.
            if (_dotsSetUpForOrg != null) {
                int indexSelected;
                if (_dotsSetUpForOrg == null) {
                    indexSelected = _dotsSetUpForNumber - 1;
                } else {
                    indexSelected = _loginModel.getFavoritedOrgs(getContext()).indexOf(_dotsSetUpForOrg);
                }
                if (_indicatorDots.getChildCount() > indexSelected) {
                    selectedDot = _indicatorDots.getChildAt(indexSelected);
                }
            }
            if(selectedDot != null && _indicatorDotsParent != null)
                _indicatorDotsParent.scrollTo((int)selectedDot.getX(), 0);
        }
    };

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        // With fewer than two pages the dots and arrows stay hidden whatever the keyboard does.
        // Otherwise the strip hides while the keyboard is up, and the arrow controls also hide
        // whenever accessibility is on, since the dots themselves are clickable then.
        if (_dotsSetUpForNumber < 2){
            _indicatorDotsParent.setVisibility(View.GONE);
            _indicatorDotsClickControls.setVisibility(View.GONE);
            return;
        }
        _indicatorDotsParent.setVisibility(visible ? View.GONE : View.VISIBLE);
        _indicatorDotsClickControls.setVisibility(visible || AccessibilityUtil.isAccessibilityEnabled(getContext()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Handles a login event broadcast by LoginHelper
     * @param intent the login event
     */
    private void handleLoginEvent(Intent intent){
        // Events whose code is UNKNOWN are dropped before anything else happens.
        LoginHelper.LoginEventCode eventCode = LoginHelper.getEventCode(intent);
        if (eventCode == LoginHelper.LoginEventCode.UNKNOWN)
            return;

        // If the organizations are loading, wait
        if (_loginModel.getLoadingStatus() == LiveModel.LoadingStatus.LOADING) {
            // While the org list is loading, the same intent is posted again every 100 ms until
            // loading has finished.
            _loginListenerHandler.postDelayed(() -> {
                handleLoginEvent(intent);
            }, 100);
            return;
        }

        // When several events queued retries during loading, the first retry to run handles its
        // event and removes the others' pending retries.
        _loginListenerHandler.removeCallbacksAndMessages(null); // Remove any delayed messages that may callBack this function later, we are handling it now

        switch (eventCode){
            case START_LOGIN:
                // START_LOGIN shows a loading overlay and closes the soft keyboard when some view
                // in the activity has focus.
                showLoadingIndicator(intent);

                if (getActivity() != null && getActivity().getWindow().getCurrentFocus() != null) {
                    ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
                }
                break;
            case LOGIN_SUCCESS:
                // On success the component's cached credentials are cleared, the favorited orgs'
                // phonebook entries are handed to the authentication API in favorites order, and
                // the main activity starts with the event's deep link in place of this task.
                IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
                if (myChartRefAPI != null)
                    myChartRefAPI.clearCachedCredentials();

                hideLoadingIndicator();
                IAuthenticationComponentAPI myAuthAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
                if (myAuthAPI != null){
                    List<IAuthenticationComponentAPI.IPhonebookEntry> entries = new ArrayList<>();
                    List<OrganizationLogin> logins = _loginModel.getFavoritedOrgs(getContext());
                    for (OrganizationLogin login : logins){
                        entries.add(login.getPhonebookEntry());
                    }
                    myAuthAPI.setFavoritedOrgs(entries);
                }

                launchMainActivity(LoginHelper.getDeepLink(intent));
                break;
            case LOGIN_ERROR:
                // On error the application session is refreshed, an alert explains the failure,
                // and each visible card is told its login methods may have changed, e.g. after a
                // secondary method was disabled for the failed attempt.
                hideLoadingIndicator();

                IApplicationComponentAPI appAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                if (appAPI != null) {
                    appAPI.refreshSession();
                }
                LoginHelper.LoginResultCode resultCode = LoginHelper.getResultCode(intent);
                String orgId = LoginHelper.getOrgId(intent);
                if (intent.getExtras() != null) {
                    showLoginErrorAlert(resultCode, orgId, intent.getExtras().getParcelable(LOGIN_REPORTABLE_ISSUE_KEY));
                } else {
                    showLoginErrorAlert(resultCode, orgId, null);
                }
                onLoginMethodsChanged();
                break;
            default:
                break;
        }
    }

    private void handleOrgSelectDeepLink(String orgId) {
        // Support-options dialogs in the parent fragment manager are dismissed first, allowing
        // state loss, before the organization is shown.
        for(Fragment f : getParentFragmentManager().getFragments()) {
            if (f instanceof SupportOptionsFragment) {
                ((SupportOptionsFragment) f).dismissAllowingStateLoss();
            }
        }
        // A blank id cannot be looked up, so the not-found popup appears without an id.
        if (StringUtils.isBlank(orgId)) {
            showOrgNotFoundPopup(null);
            return;
        }

        // For a known org, the loading overlay is hidden, the org is added to the pager with its
        // login set to auto-launch, and the pager scrolls to it. For an unknown org, addOrgToPager
        // may show the not-found popup and the scroll finds no page.
        hideLoadingIndicator();
        addOrgToPager(orgId, true);
        scrollToOrgPage(orgId);
    }

    private void handleTokenLogin(){
        // Runs only after the phonebook has loaded, because the org named in the URI has to be
        // looked up there; until then the pending URI is not taken, and onResume or onChanged call
        // this again later.
        if (_loginModel.getLoadingStatus() != LiveModel.LoadingStatus.SUCCESS)
            return;

        Uri uri = MyChartOrgToOrgJumpManager.takePendingUri();
        if (uri == null) {
            return;
        }

        String authTokenUser = null;
        String authTokenKey = null;
        String oAuthToken = null;
        String orgId = null;
        // Federated logout defaults to true when the parameter is absent. Boolean.parseBoolean
        // yields true only for "true" in any letter case, so "federatedlogout=1" or an empty value
        // counts as false and clears the stored external logout URL.
        boolean federatedLogout = true;
        for (String paramName : uri.getQueryParameterNames()){
            if (StringUtils.areEqualIgnoreCase(paramName, LOGIN_TOKEN_USERNAME_KEY)) {
                authTokenUser = Uri.decode(uri.getQueryParameter(paramName));
            } else if (StringUtils.areEqualIgnoreCase(paramName, LOGIN_TOKEN_AUTH_TOKEN_KEY)) {
                authTokenKey = Uri.decode(uri.getQueryParameter(paramName));
            } else if (StringUtils.areEqualIgnoreCase(paramName, LOGIN_TOKEN_OAUTH_TOKEN_KEY)) {
                oAuthToken = Uri.decode(uri.getQueryParameter(paramName));
            } else if (StringUtils.areEqualIgnoreCase(paramName, LOGIN_TOKEN_ORG_ID_KEY)) {
                orgId = Uri.decode(uri.getQueryParameter(paramName));
            } else if (StringUtils.areEqualIgnoreCase(paramName, LOGIN_TOKEN_FEDERATED_LOGIN_KEY)) {
                federatedLogout = Boolean.parseBoolean(uri.getQueryParameter(paramName));
            }
        }

        // This runs before the org and token checks below, so the logout URL is cleared even when
        // no login follows.
        if (!federatedLogout) {
            SamlSessionManager.clearExternalLogoutUrl();
        }

        if (_loginModel == null)
            return;

        if (StringUtils.isBlank(orgId))
            return;

        // A login needs an org id and at least one of the two tokens; the username is optional.
        if (StringUtils.isBlank(authTokenKey) && StringUtils.isBlank(oAuthToken))
            return;

        OrganizationLogin login = _loginModel.getOrganization(orgId);
        if (login == null)
            return;

        // An OAuth token takes precedence; the username and auth token pair is used only when no
        // OAuth token is present.
        if (!StringUtils.isBlank(oAuthToken)) {
            LoginHelper.performOAuthTokenLogin(login, oAuthToken);
        } else {
            LoginHelper.performTokenLogin(login, authTokenUser, authTokenKey, true);
        }

        // After either login call the org is made a favorite, so its card appears in the pager.
        _loginModel.ensureOrgIsFavorited(getContext(), login);
    }

    private void showLoadingIndicator(Intent intent){
        // Marks the model as logging in, then picks an overlay. A token login to a known org gets
        // a branded view showing the org logo and an accessibility announcement naming the org;
        // any other login gets the plain modal overlay.
        _loginModel.setIsLoggingIn(true);
        boolean isTokenLogin = LoginHelper.isTokenAuthEvent(intent);
        String orgId = LoginHelper.getOrgId(intent);
        OrganizationLogin log = _loginModel.getOrganization(orgId);
        if (isTokenLogin && log != null){
            _loadingTokenView.setVisibility(View.VISIBLE);
            // When the logo view's loading listener fires, the brand name text replaces the logo.
            _loadingTokenOrg.setLoadingListener(() -> {
                _loadingTokenName.setVisibility(View.VISIBLE);
                _loadingTokenOrg.setVisibility(View.GONE);
            });
            _loadingTokenName.setText(log.getPhonebookEntry().getMyChartBrandName());
            _loadingTokenName.setVisibility(View.GONE);
            _loadingTokenOrg.setVisibility(View.VISIBLE);
            _loadingTokenOrg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            _loadingTokenOrg.setContentDescription(log.getPhonebookEntry().getMyChartBrandName());
            _loadingTokenOrg.setVisibility(View.VISIBLE);
            _loadingTokenOrg.loadImageWithProgress(log.getOrgLogo(getContext()), null, null, null, null, false);

            AccessibilityUtil.announceText(getContext(), getContext().getResources().getString(R.string.wp_login_logging_in_user_ax, log.getPhonebookEntry().getMyChartBrandName()));
        } else {
            _loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingIndicator(){
        // Clears the logging-in mark and both login overlays; the phonebook overlay is handled
        // separately.
        _loginModel.setIsLoggingIn(false);
        _loadingView.setVisibility(View.GONE);
        _loadingTokenView.setVisibility(View.GONE);
    }

    private void showLoadingPhonebookIndicator(){
        _loadingPhonebookView.setVisibility(View.VISIBLE);
    }

    private void hideLoadingPhonebookIndicator(){
        _loadingPhonebookView.setVisibility(View.GONE);
    }

    private void showLoginErrorAlert(LoginHelper.LoginResultCode resultCode, String orgId, @Nullable ReportableIssue reportableIssue){
        // A login the user canceled and a failed two-factor check produce no alert.
        if (resultCode == LoginHelper.LoginResultCode.USER_CANCELED) {
            return;
        }

        if (resultCode == LoginHelper.LoginResultCode.TWO_FACTOR_FAILED) {
            return;
        }

        // An invalid auth token on a secondary login disables that method on the org's visible
        // card before the alert appears.
        if(resultCode == LoginHelper.LoginResultCode.SECONDARY_LOGIN_INVALID_AUTH_TOKEN){
            // The secondary login failed with an invalid auth token, so disable that login method
            disableSecondaryLoginMethodForLastAttempt(orgId);
        }

        // With no reportable issue the general failure text is used, with one the server-error
        // text, and neither has a title. When the org is known, the result code's own message and
        // title replace both.
        Context context = requireContext();
        String message = context.getResources().getString(reportableIssue == null ? R.string.wp_login_failed_general : R.string.wp_generic_failed_servererror);
        String title = null;
        OrganizationLogin org = null;
        if (!StringUtils.isBlank(orgId)) {
            org = _loginModel.getOrganization(orgId);
            if (org != null) {
                message = resultCode.getErrorMessage(context, org);
                title = resultCode.getErrorTitle(context, org);
            }
        }

        // For an unknown org a plain OK alert is shown; OK tries to restore focus on the card for
        // orgId, which does nothing when no visible card matches.
        AlertUtil.AlertDialogFragment alert = AlertUtil.newAlertDialog(context, null, title, message, true);
        if (org == null) {
            alert.setOkButton(context, (dialog, which) -> {
                putFocusBackBeforeLoginAttempt(orgId);
            });
            alert.show(getChildFragmentManager(), null);
            return;
        }
        showLoginErrorAlertHelper(resultCode, org, message, title, reportableIssue);
    }

    private void showLoginErrorAlertHelper(LoginHelper.LoginResultCode resultCode, OrganizationLogin org, String message, String title, ReportableIssue reportableIssue){
        // Builds the alert for a known org; a null message means there is nothing to show.
        if(org == null || message == null){
            return;
        }

        Context context = requireContext();
        IAuthenticationComponentHostingApplication hostingApplication = IAuthenticationComponentHostingApplication.getInstance();

        AlertUtil.AlertDialogFragment alert = AlertUtil.newAlertDialog(context, null, title, message, true);

        // When the maximum password attempts were exceeded and the host can launch a reset for
        // this org, the alert offers Reset and Cancel instead of OK. The reset label includes the
        // org's own password wording.
        if (resultCode == LoginHelper.LoginResultCode.MAX_PASSWORD_EXCEEDED_CAN_RESET
                && hostingApplication != null && hostingApplication.canLaunchResetPasswordWorkflow(getContext(), org.getPhonebookEntry())) {
            alert.setPositiveButton(getString(R.string.wp_login_max_attempts_exceeded_can_reset_password_button, org.getPasswordText(getContext())),
                    (dialog, which) -> hostingApplication.launchResetPasswordWorkflow(getContext(), org.getPhonebookEntry(), org.getLoginTheme()));
            alert.setNegativeButton(getString(R.string.wp_generic_cancel), null);
        } else {
            alert.setOkButton(context, (dialog, which) -> {
                if (!StringUtils.isBlank(org.getOrgId())) {
                    // Restore the focus the org's page had before the login attempt
                    putFocusBackBeforeLoginAttempt(org.getOrgId());
                }
            });

            // Get Help appears only when a reportable issue exists and the org offers support
            // options.
            if (reportableIssue != null && org.hasSupportOptions()) {
                alert.setNeutralButton(getString(R.string.wp_login_get_help_button), (dialog, which) -> showGetHelp(org, reportableIssue));
            }
        }
        alert.show(getChildFragmentManager(), null);
    }

    private void showGetHelp(OrganizationLogin login, ReportableIssue reportableIssue) {
        // Opens the org's support options, carrying the reportable issue, as a dialog in the
        // activity's fragment manager.
        SupportOptionsFragment supportOptionsFragment = SupportOptionsFragment.getInstance(login.getOrgId(), reportableIssue);
        supportOptionsFragment.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Ensure the Organization with the specified ID is part of the Organizations in the pager.
     * If the organization is unknown once the phonebook has loaded, the not-found popup is shown.
     * @param orgId The ID to look for and add to the pager.
     * @param shouldStartLoginWorkflow Whether to auto launch the login for this organization.
     */
    private void addOrgToPager(String orgId, boolean shouldStartLoginWorkflow) {
        Context c = requireContext();
        // A known org is added to the preferred list, optionally marked to auto-launch its login,
        // and onChanged is re-run with the model's current list so the pager picks it up. An
        // unknown org while the phonebook is still loading leads to nothing here.
        if (_loginModel.getOrganization(orgId) != null) {
            OrganizationLoginHelper.addWebServerToPreferred(c, orgId);
            if (shouldStartLoginWorkflow) {
                _loginModel.setOrgIdForAutoLaunchLogin(orgId);
            }
            onChanged(_loginModel.getOrganizations(c).getValue());
        } else if (_loginModel.getLoadingStatus() == LiveModel.LoadingStatus.SUCCESS) {
            showOrgNotFoundPopup(orgId);
        }
    }

    private void showOrgNotFoundPopup(String orgId) {
        // Without a hosting application no popup is shown and no flags change.
        IAuthenticationComponentHostingApplication hostingApplication = IAuthenticationComponentHostingApplication.getInstance();
        if (hostingApplication == null) {
            return;
        }

        Context context = requireContext();
        // Set before the EULA check, so org selection stays suppressed whether the popup shows now
        // or is deferred.
        _suppressOrgSelectLaunchUntilAfterOrgNotFoundPopup = true;

        // With the EULA accepted the popup is shown now; the dialog is added through a transaction
        // that allows state loss.
        if (hostingApplication.isEULAAccepted(context)) {
            String message;
            if (StringUtils.isBlank(orgId)) {
                message = context.getString(R.string.wp_login_organization_not_found_null_message);
            } else {
                message = context.getString(R.string.wp_login_organization_not_found_message, orgId);
            }
            AlertUtil.AlertDialogFragment alert = AlertUtil.newAlertDialog(context,
                    null,
                    context.getString(R.string.wp_login_organization_not_found_title),
                    message,
                    true);
            // OK clears the auto-launch id and both popup flags. If the phonebook loaded and no
            // org is favorited, organization selection opens; the login overlay is hidden in every
            // case.
            alert.setOkButton(context, (dialog, which) -> {
                _loginModel.setOrgIdForAutoLaunchLogin(null);
                _shouldShowOrgNotFoundPopupAfterEULAAccepted = false;
                _suppressOrgSelectLaunchUntilAfterOrgNotFoundPopup = false;
                if (_loginModel.getLoadingStatus() == LiveModel.LoadingStatus.SUCCESS
                        && _loginModel.getFavoritedOrgs(requireContext()).isEmpty()) {
                    launchOrgSelection();
                }

                hideLoadingIndicator();
            });
            // The dialog is added with a commit that allows state loss rather than show(), so it
            // can run after state has been saved.
            getChildFragmentManager().beginTransaction().add(alert, null).commitAllowingStateLoss();
        } else {
            // Before the EULA is accepted the popup is deferred: the flag makes a later successful
            // onChanged request it again, and the id is kept in the auto-launch slot so that
            // request can name it.
            _shouldShowOrgNotFoundPopupAfterEULAAccepted = true;
            _loginModel.setOrgIdForAutoLaunchLogin(orgId);
        }
    }

    /**
     * Launches the app preferences, once the EULA has been accepted.
     */
    private void launchAppPreferences(){
        IMyChartRefComponentAPI myChartRefAPI;
        myChartRefAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);

        IAuthenticationComponentHostingApplication hostingApplication = IAuthenticationComponentHostingApplication.getInstance();
        // Nothing starts when the reference component or hosting application is missing, or when
        // the EULA has not been accepted.
        if (myChartRefAPI != null && hostingApplication != null && hostingApplication.isEULAAccepted(getContext()))
            startActivity(myChartRefAPI.createLoginIntent(getContext()));
    }

    private void launchOrgSelection(){
        IAuthenticationComponentHostingApplication hostingApplication = IAuthenticationComponentHostingApplication.getInstance();
        // Started for a result, which returns to onActivityResult under ORG_SELECTION_REQUEST;
        // nothing starts before the EULA has been accepted.
        if (hostingApplication != null && hostingApplication.isEULAAccepted(getContext()))
            startActivityForResult(hostingApplication.getOrgSelectionIntent(getContext(), false), ORG_SELECTION_REQUEST);
    }

    private void launchMainActivity(IDeepLink deepLink){
        IMyChartRefComponentAPI myChartRefAPI;
        myChartRefAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);

        if (myChartRefAPI != null) {
            Intent intent = myChartRefAPI.createDeepLinkIntent(getContext(), deepLink);
            // NEW_TASK with CLEAR_TASK clears the existing task before the main activity starts,
            // and the hosting activity is finished as well. Without the reference component
            // nothing happens and the login screen stays.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
        }
    }

    private void onOrgSelected(OrganizationLogin org){
        // A null org, which the dot strip treats as the last page, gets the default status bar
        // tint and the faded default background. A real org applies its login theme's bar tint to
        // the status bar and its theme to the manage button.
        if (org != null) {
            Context context = getContext();
            requireActivity().getWindow().setStatusBarColor(org.getLoginTheme().getBrandedColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR));
            _manageOrgButton.setThemeOverride(org.getLoginTheme());
        } else {
            requireActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.wp_DefaultLoginStatusBarTint));
        }

        updateBackground(org);
        // The pencil icon is set again on each call, after any theme override above.
        _manageOrgButton.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.wp_pencil));
        setUpIndicatorDots(org);
    }

    private void onPhonebookDataLoaded() {
        // Acts only when an org id is waiting for auto-launch. A known org goes through the same
        // path as an org-select broadcast and starts its login.
        String orgId = _loginModel.getOrgIdForAutoLaunchLogin();
        if (StringUtils.isBlank(orgId)) {
            return;
        }

        OrganizationLogin org = _loginModel.getOrganization(orgId);
        if (org == null) {
            // An unknown org gets the not-found popup only after a successful load, and only when
            // no popup is already pending or deferred.
            if (_loginModel.getLoadingStatus() == LiveModel.LoadingStatus.SUCCESS
                    && !_suppressOrgSelectLaunchUntilAfterOrgNotFoundPopup
                    && !_shouldShowOrgNotFoundPopupAfterEULAAccepted) {
                showOrgNotFoundPopup(orgId);
            }
        } else {
            handleOrgSelectDeepLink(orgId);
        }
    }

    public void setShouldShowOrgNotFoundPopupAfterEULAAccepted(boolean shouldShow) {
        // Lets a caller mark the not-found popup as pending until the EULA is accepted; onChanged
        // then requests the popup on the next successful load.
        _shouldShowOrgNotFoundPopupAfterEULAAccepted = shouldShow;
    }

    private void setUpIndicatorDots(OrganizationLogin org){
        // The page count is the adapter's item count, including the add-org card when shown. A
        // null org selects the last page; otherwise the org's index among the favorites picks the
        // filled dot.
        int size = _orgAdapter == null ? 0 : _orgAdapter.getItemCount();

        int selectedIndex;
        if (org == null) {
            selectedIndex = size - 1;
        } else {
            selectedIndex = _loginModel.getFavoritedOrgs(getContext()).indexOf(org);
        }

        int indicatorSize = getResources().getDimensionPixelSize(R.dimen.wp_indictor_dot_size);
        int spacing = getResources().getDimensionPixelSize(R.dimen.wp_general_margin);

        // Nothing is rebuilt when the count and the org, compared by reference, match the last
        // build.
        if (_dotsSetUpForNumber == size && _dotsSetUpForOrg == org)
            return;
        _dotsSetUpForNumber = size;
        _dotsSetUpForOrg = org;
        _indicatorDots.removeAllViews();
        _indicatorDotsClickControls.setVisibility(View.GONE);

        // With fewer than two pages there is nothing to page between, so the strip and arrows are
        // hidden.
        if (size < 2) {
            _indicatorDotsParent.setVisibility(View.GONE);
            _indicatorDotsClickControls.setVisibility(View.GONE);
            return;
        }

        _indicatorDotsParent.setVisibility(View.VISIBLE);

        String selectedName = org == null ? getResources().getString(R.string.wp_login_accessibility_add_org_card) : org.getPhonebookEntry().getMyChartBrandName();
        // The description gives the selected card's name and the page count as text, e.g. "3" for
        // three pages.
        _indicatorDots.setContentDescription(getResources().getString(R.string.wp_login_accessibility_view_pager, selectedName, "" + size));

        for (int i = 0; i < size; i++){
            ImageView tmp = new ImageView(getContext());
            // The dot at the selected index is filled; all others are outlined.
            tmp.setImageDrawable(i == selectedIndex ? getResources().getDrawable(R.drawable.wp_indicator_filled) : getResources().getDrawable(R.drawable.wp_indicator_outline));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
            tmp.setElevation(spacing);

            // Each dot gets the spacing on left, top and bottom; the right margin is half the
            // spacing except on the last dot. With 16 px spacing the gap between dots is 8 + 16 =
            // 24 px, and the last dot ends with 16 px.
            params.setMargins(spacing, spacing, i == size - 1 ? spacing : (spacing / 2), spacing);
            _indicatorDots.addView(tmp, params);

            // With accessibility on, every dot other than the selected one jumps to its page when
            // clicked and is described by that card's name, or by the add-card text when no org is
            // at that position.
            if (AccessibilityUtil.isAccessibilityEnabled(getContext())) {
                if (i != selectedIndex) {
                    int finalI = i;
                    tmp.setOnClickListener((v) -> {
                        _orgPager.setCurrentItem(finalI, true);
                    });

                    OrganizationLogin item = _orgAdapter.getOrgAtPosition(i);
                    String itemName = item != null ? item.getPhonebookEntry().getMyChartBrandName() : getResources().getString(R.string.wp_login_accessibility_add_org_card);
                    tmp.setContentDescription(getResources().getString(R.string.wp_login_accessibility_view_pager_dot_selection, itemName));
                }
            }
        }

        // If accessibility is enabled, then dots are clickable and the below functionality can be ignored
        if (!AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            // Without accessibility, arrow controls page through instead; their listeners are
            // replaced on each rebuild.
            _indicatorDotsClickControls.setVisibility(View.VISIBLE);

            // Moves forward one page, stopping at the last page, e.g. with 4 pages on page 3
            // nothing happens.
            _indicatorDotsClickControlsIncrement.setOnClickListener(v -> {
                int currentPosition = _orgPager.getCurrentItem();
                int itemCount = _orgAdapter.getItemCount();
                int newIndex = currentPosition + 1;
                if(newIndex < itemCount) {
                    _orgPager.setCurrentItem(newIndex, true);
                }
            });

            // Moves back one page, stopping at page 0.
            _indicatorDotsClickControlsDecrement.setOnClickListener(v -> {
                int currentPosition = _orgPager.getCurrentItem();
                int newIndex = currentPosition - 1;
                if(newIndex >= 0) {
                    _orgPager.setCurrentItem(newIndex, true);
                }
            });
        }
    }


    private void disableSecondaryLoginMethodForLastAttempt(String orgId){
        // Acts only when the org's card is among the visible child fragments; otherwise the
        // request is dropped.
        OrgFragment fragment = getOrgFragment(orgId);
        if (fragment == null)
            return;

        fragment.disableSecondaryLoginMethodForLastAttempt();
    }


    private void putFocusBackBeforeLoginAttempt(String orgId){
        // Acts only when the org's card is among the visible child fragments; otherwise the
        // request is dropped.
        OrgFragment fragment = getOrgFragment(orgId);
        if (fragment == null)
            return;

        fragment.putFocusBackBeforeLoginAttempt();
    }

    private OrgFragment getOrgFragment(String orgId){
        // A null id matches no card. Visible child fragments are searched in order and the first
        // OrgFragment that accepts the id is returned.
        if (orgId == null)
            return null;

        for(Fragment f : getVisibleFragments()){
            if (f instanceof  OrgFragment){
                OrgFragment org = (OrgFragment)f;
                if (org.isCorrectOrgId(orgId))
                    return org;
            }
        }

        return null;
    }

    public List<Fragment> getVisibleFragments() {
        // Child fragments of every type whose isVisible is true; callers filter for OrgFragment.
        // An empty or null list gives an empty result.
        List<Fragment> allFragments = getChildFragmentManager().getFragments();
        if (allFragments == null || allFragments.isEmpty()) {
            return Collections.emptyList();
        }

        List<Fragment> visibleFragments = new ArrayList<>();
        for (Fragment fragment : allFragments) {
            if (fragment.isVisible()) {
                visibleFragments.add(fragment);
            }
        }
        return visibleFragments;
    }

    public void updateOrgFragments() {
        // Each visible card re-reads its org's fields into its views; pages are not replaced.
        for(Fragment f : getVisibleFragments()){
            if(f instanceof OrgFragment){
                OrgFragment org = (OrgFragment) f;
                org.populateViews();
            }
        }
    }

    private void updateOrgData(){
        // Re-observes only while this fragment is visible, so onChanged can run with whatever the
        // model publishes.
        if (isVisible()) {
            _loginModel.getOrganizations(getContext()).observe(this, this);
        }
    }

    @Override
    public void onChanged(List<OrganizationLogin> organizationLogins) {
        IAuthenticationComponentHostingApplication hostingApp = IAuthenticationComponentHostingApplication.getInstance();
        Context context = getContext();
        // The pager is rebuilt only when the list is present and the model reports a successful
        // load; the loading and failure states are handled further down.
        if (organizationLogins != null && _loginModel.getLoadingStatus() == LiveModel.LoadingStatus.SUCCESS) {
            if (hostingApp != null && context != null) {
                boolean shouldHideOrgSelection = hostingApp.shouldHideOrgSelection(context);
                _manageOrgButton.setVisibility(shouldHideOrgSelection ? View.GONE : View.VISIBLE);
                _orgAdapter.setShowAddOrg(!shouldHideOrgSelection);
            }
            // The auto-launch id both feeds a deferred not-found popup and, when set, stops
            // organization selection from opening on an empty favorites list.
            String orgIdToSelect = _loginModel.getOrgIdForAutoLaunchLogin();
            if (_shouldShowOrgNotFoundPopupAfterEULAAccepted) {
                showOrgNotFoundPopup(orgIdToSelect);
            }
            // The pager shows the favorited orgs, not the whole phonebook list passed in.
            List<OrganizationLogin> orgs = _loginModel.getFavoritedOrgs(getContext());

            // If no orgs are added, launch the org selection activity.
            if (orgs.size() == 0) {
                // With no favorites, organization selection opens unless an org is waiting for
                // auto-launch or the not-found popup is pending.
                if (StringUtils.isBlank(orgIdToSelect) && !_suppressOrgSelectLaunchUntilAfterOrgNotFoundPopup) {
                    launchOrgSelection();
                }
            } else {
                if (_orgDataNeedsReload) {
                    // Request a field-by-field update, without changing the pages.
                    _orgDataNeedsReload = false;
                    updateOrgFragments();
                }

                // The model is asked to ensure its orgs are loaded before the pages are set.
                _loginModel.ensureOrganizationsAreLoaded(getContext());
                // The offscreen limit is one more than the favorites count, e.g. 3 favorites give
                // 4, so every page including the add-org card stays attached instead of being
                // recreated when swiping.
                _orgPager.setOffscreenPageLimit(orgs.size() + 1);
                _orgAdapter.setOrgs(orgs);
                // The initial page is chosen once; later updates keep whichever page the user is
                // on.
                selectFirstOrgToShow();
                // Status bar, background and dots are refreshed for the current page even when the
                // page did not change.
                onOrgSelected(_orgAdapter.getOrgAtPosition(_orgPager.getCurrentItem()));

                // The auto-start flag is cleared before launching, so a single request opens
                // organization selection once.
                if (_loginModel.shouldAutoStartOrgSelection()){
                    _loginModel.setAutoStartOrgSelection(false);
                    launchOrgSelection();
                }

                IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
                boolean hasAppLink = deepLinkComponentAPI != null && deepLinkComponentAPI.getLastDeepLink() != null;
                // A pending org-to-org jump or a stored app link triggers handleTokenLogin, which
                // itself does nothing when no pending URI is found.
                if (MyChartOrgToOrgJumpManager.hasPendingJump() || hasAppLink) {
                    handleTokenLogin();
                }
            }
        } else if (_loginModel.getLoadingStatus() == LiveModel.LoadingStatus.FAILURE
                && hostingApp != null && context != null && hostingApp.isEULAAccepted(context) && _pbFailedToLoad == null) {
            /* The org data failed to load. Offer to load it again. */
            _pbFailedToLoad = AlertUtil.newAlertDialog(context, null, getResources().getString(R.string.wp_login_server_error_title), getResources().getString(R.string.wp_login_failed_to_load_phonebook), false);
            // Reached when loading failed, the EULA is accepted and no failure dialog is showing.
            // The retry button clears the stored dialog so a later failure can show a new one,
            // hides the phonebook overlay and asks the model to reload.
            _pbFailedToLoad.setNeutralButton(getResources().getString(R.string.wp_login_failed_to_load_phonebook_try_again), (dialog, which) -> {
                _pbFailedToLoad = null;
                dialog.dismiss();
                hideLoadingPhonebookIndicator();
                _loginModel.tryToReloadOrganizations(context);
            });

            IApplicationComponentAPI application = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            IMyChartRefComponentAPI myChart = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            // The phonebook overlay is hidden so the failure dialog is not covered.
            hideLoadingPhonebookIndicator();
            _pbFailedToLoad.show(getChildFragmentManager(), "");
        }

        // The phonebook overlay follows the load status: shown while loading, hidden on success or
        // any other state, and left alone on failure, where the failure branch above hides it.
        LiveModel.LoadingStatus status = _loginModel.getLoadingStatus();
        if (status == LiveModel.LoadingStatus.LOADING) {
            showLoadingPhonebookIndicator();
        } else if (status != LiveModel.LoadingStatus.FAILURE) {
            hideLoadingPhonebookIndicator();
        }
    }

    private void selectFirstOrgToShow() {
        // Runs once per _preselectedOrg reset, trying in order: the push-notification org, the org
        // waiting for auto-launch, then the last org logged into.
        if (_preselectedOrg) {
            return;
        }
        _preselectedOrg = true;

        if (scrollToPushNotification()) {
            return;
        }

        String orgId = _loginModel.getOrgIdForAutoLaunchLogin();
        if (!StringUtils.isBlank(orgId)) {
            // The auto-launch org is added without starting its login; if no page matches it, the
            // last login org is tried instead.
            addOrgToPager(orgId, false);
            if (scrollToOrgPage(orgId)) {
                return;
            }
        }

        // A null last-login org leaves the pager on its current page.
        orgId = LoginHelper.getLastLoginOrg(getContext());
        if (orgId != null) {
            scrollToOrgPage(orgId);
        }
    }

    private boolean scrollToPushNotification() {
        // The deep-link component's current screen is read as an org id; with no component
        // registered nothing happens and false is returned.
        IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkComponentAPI != null) {
            String orgId = deepLinkComponentAPI.getCurrentScreen();
            if (!StringUtils.isBlank(orgId) && scrollToOrgPage(orgId)) {
                // On a match the org is remembered for the paging notice, pending links are
                // cleared, and setAutoStartLoginForOrg is called with false for it.
                _scrolledToPushNotificationOrg = orgId;
                deepLinkComponentAPI.clearPendingLinks();
                _loginModel.setAutoStartLoginForOrg(getContext(), orgId, false);
                return true;
            }
        }
        return false;
    }

    private boolean scrollToOrgPage(String orgId) {
        // Scans pages in order and stops at the first match.
        for(int i = 0; i < _orgAdapter.getItemCount(); i++) {
            OrganizationLogin tmp = _orgAdapter.getOrgAtPosition(i);
            // An id matches exactly or as a prefix before a dash: "ABC" matches "ABC" and "ABC-2"
            // but not "ABCD".
            if (tmp != null && tmp.getOrgId() != null && (tmp.getOrgId().equals(orgId) || tmp.getOrgId().startsWith(orgId + "-"))) {
                _orgPager.setCurrentItem(i);

                // The page fragment is looked up by the tag "f" plus the position, the tag
                // FragmentStateAdapter gives when item ids equal positions; if it is an
                // OrgFragment, its content scrolls to the top.
                Fragment fragment = getChildFragmentManager().findFragmentByTag("f" + i);
                if (fragment instanceof OrgFragment) {
                    ((OrgFragment) fragment).scrollToTop();
                }

                return true;
            }
        }

        return false;
    }

    public void onLoginMethodsChanged(){
        // Each visible card is told to refresh its login methods.
        for(Fragment f : getVisibleFragments()) {
            if (f instanceof  OrgFragment)
                ((OrgFragment)f).onLoginMethodsChanged();
        }
    }

    @Override
    public void onOrgUpdated(OrganizationLogin org) {
        if (_orgAdapter == null || _orgPager == null || getContext() == null)
            return;

        // Only an update to the org on the current page refreshes the status bar, background and
        // dots; updates to other orgs are ignored here.
        OrganizationLogin visibleOrg = _orgAdapter.getOrgAtPosition(_orgPager.getCurrentItem());
        if (visibleOrg != null && visibleOrg.getOrgId().equals(org.getOrgId())) {
            onOrgSelected(org);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on login events are stored instead of handled, until onResume.
        _isPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        _isPaused = false;

        // On resume a pending token login is tried first, then the stored login event is replayed
        // and cleared, then the pager scrolls to any push-notification org.
        handleTokenLogin();
        if (_pausedLoginEvent != null) {
            handleLoginEvent(_pausedLoginEvent);
            _pausedLoginEvent = null;
        }
        scrollToPushNotification();
    }

    private void showPushNotificationPagingPopUp(@Nullable OrganizationLogin org) {
        // Nothing to do unless a push-notification org was scrolled to, or when the new page is
        // that org itself, matched exactly or by the dash prefix rule.
        if (StringUtils.isBlank(_scrolledToPushNotificationOrg)) {
            return;
        }
        if (org != null
                && (org.getOrgId().equals(_scrolledToPushNotificationOrg)
                    || org.getOrgId().startsWith(_scrolledToPushNotificationOrg + "-"))) {
            return;
        }

        // The notice names the push-notification org, the pager returns to it, and the stored id
        // is cleared so the notice appears once. If that org no longer has a page, nothing is
        // shown and the id is kept.
        OrganizationLogin pushNotificationOrg = getOrgForOrgId(_scrolledToPushNotificationOrg);
        Context context = getContext();
        if (pushNotificationOrg != null && context != null) {
            AlertUtil.AlertDialogFragment alertPushNotificationOrgMsg = AlertUtil.newAlertDialog(context, null, getResources().getString(R.string.wp_login_organization_change_title),
                    getResources().getString(R.string.wp_login_organization_change_message, pushNotificationOrg.getPhonebookEntry().getMyChartBrandName()), true);
            alertPushNotificationOrgMsg.setOkButton(context, null);
            alertPushNotificationOrgMsg.show(getParentFragmentManager(), null);
            scrollToOrgPage(_scrolledToPushNotificationOrg);
            _scrolledToPushNotificationOrg = null;
        }
    }

    private OrganizationLogin getOrgForOrgId(String orgId) {
        // Same matching as scrollToOrgPage, returning the first matching org instead of scrolling
        // to it.
        for(int i = 0; i < _orgAdapter.getItemCount(); i++) {
            OrganizationLogin tmp = _orgAdapter.getOrgAtPosition(i);
            if (tmp != null && tmp.getOrgId() != null && (tmp.getOrgId().equals(orgId) || tmp.getOrgId().startsWith(orgId + "-"))) {
                return tmp;
            }
        }

        return null; // No matching org found
    }

    private void setUpBackground(int tintColor, IImageDataSource backgroundData){
        // The tint color shows through the background view at once, and the window background is
        // reset to white, before any image arrives.
        _orgBackground.setVisibility(View.VISIBLE);
        _orgBackground.setBackgroundColor(tintColor);
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // Without image data the plain tinted view stays as the background.
        if (backgroundData == null)
            return;

        ImageLoader.loadImage(getContext(), backgroundData, new IImageLoaderListener() {
            @Override
            public void onImageLoaded(BitmapDrawable drawable, IImageDataSource source) {
                // The image loads asynchronously; a result whose URL differs, ignoring case, from
                // the current page's background is dropped, so an image finishing after the user
                // swiped away does not replace the new page's background.
                OrganizationLogin currentOrg = _orgAdapter.getOrgAtPosition(_orgPager.getCurrentItem());
                if (currentOrg == null || currentOrg.getBackgroundImage() == null || !currentOrg.getBackgroundImage().getImageURL().equalsIgnoreCase(source.getImageURL())) {
                    return;
                }

                if (drawable.getBitmap() == null || getActivity() == null || getActivity().getWindow() == null)
                    return;

                // The bitmap is combined with the tint into a full-screen drawable set on the
                // window, and the plain view is hidden. If no drawable is produced, or loading
                // fails, the tinted view remains.
                Drawable cdrawable  = UiUtil.createFullScreenBackground(getActivity(), drawable.getBitmap(), tintColor);

                if (cdrawable != null) {
                    _orgBackground.setVisibility(View.GONE);
                    getActivity().getWindow().setBackgroundDrawable(cdrawable);
                }
            }

            @Override
            public void onImageLoadFailed(IImageDataSource imageDataSource) {
            }
        });
    }

    private IPETheme getDefaultTheme(){
        IMyChartRefComponentAPI myChartRefAPI;
        myChartRefAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // Returns the reference component's theme, or null when the component is not registered.
        if (myChartRefAPI != null)
            return myChartRefAPI.getPETheme();

        return null;
    }

    private void updateBackground(OrganizationLogin org){
        // An org uses its theme's header background color and its background image. With no org
        // the default theme's bar tint, passed through getFadedColor with 10, is used and no image
        // is loaded.
        if (org != null)
            setUpBackground(org.getLoginTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR), org.getBackgroundImage());
        else {
            setUpBackground(OrganizationLoginHelper.getFadedColor(getDefaultTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BAR_TINT_COLOR), 10), null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After organization selection returns, the pager is rebuilt from the model's current list
        // and the visible cards refresh their login methods.
        if (requestCode == ORG_SELECTION_REQUEST){
            // Refresh the pager with the current organizations
            onChanged(_loginModel.getOrganizations(getContext()).getValue());
            onLoginMethodsChanged();

            if (data != null && data.hasExtra(SELECTED_ORG_ID)) {
                String org = data.getStringExtra(SELECTED_ORG_ID);

                int position;
                // The selected org's page is looked up; -1 means no page, and then the pager stays
                // where it is.
                if ((position = _orgAdapter.getPositionOfOrg(org)) != -1){
                    // The move runs 100 ms later on the current thread's looper, after the pages
                    // set by onChanged above.
                    new Handler().postDelayed(() -> _orgPager.setCurrentItem(position), 100);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The current page's background is reapplied right away for the new configuration.
        int currentItem = _orgPager.getCurrentItem();
        updateBackground(_orgAdapter.getOrgAtPosition(currentItem));

        // After 200 ms the pager jumps to page 0 and back without animation, so a page change is
        // reported for the current page, e.g. 2 to 0 to 2, and onPageSelected reapplies its theme.
        // On page 0 both calls keep the same page.
        new Handler().postDelayed(() -> {
            _orgPager.setCurrentItem(0, false);
            _orgPager.setCurrentItem(currentItem, false);
        }, 200);
    }
}
