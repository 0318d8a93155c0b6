/*
 * Fragment that assembles the home page from a header, a quick-link strip, a feed in a nested
 * frame and an optional full-screen menu overlay, all kept on one current person. onCreate settles
 * that person and reports it to the application component. onCreateView binds every view to the
 * person and wires the menus model to the quick links. selectPerson is the single path that moves
 * a new person to every view and the feed model. When the proxy splash screen is shown, the feed
 * is held back until onSelectionComplete. A local broadcast receiver, registered per view and
 * removed in onDestroyView, refreshes the header and feed when personal preferences change.
 */
package com.brivitra.patientengagement.homepage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.header.HeaderView;
import com.brivitra.patientengagement.homepage.itemfeed.FeedView;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedLiveModel;
import com.brivitra.patientengagement.homepage.menu.HomeMenuItem;
import com.brivitra.patientengagement.homepage.menu.MenuActionListener;
import com.brivitra.patientengagement.homepage.menu.MenuView;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinkListener;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinksView;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.splashscreen.ProxySplashScreenView;

import java.util.Map;

/**
 * The home page shown after login: the header with the current person, the quick links, the
 * item feed and the full menu. For users who can act for others it can open on the proxy
 * selection screen.
 */
public class HomePageFragment extends Fragment implements IComponentFragment, QuickLinkListener, MenuActionListener, ProxySplashScreenView.Listener {

    /**
     * Argument keys for the Bundle built in newInstance and read back in onCreate.
     */
    private static final String USER_CONTEXT_KEY = "HomePageFragment.userContext";
    private static final String OVERLAY_TYPE_KEY = "HomePageFragment.overlayType";
    /**
     * Menu items whose launch URI equals this value, ignoring case, open the in-page menu overlay
     * instead of navigating.
     */
    private static final String MENU_LAUNCH_URI = "epichttp://menu";
    /**
     * Local broadcast action that triggers personalPreferencesReceiver.
     */
    private static final String PERSONAL_PREFERENCES_UPDATED = "personalPreferencesUpdated";

    private UserContext userContext;
    private IHomePageComponentAPI.HomepageOverlayType overlayType;
    /**
     * The person the whole page currently shows. It can stay null when the user context has no
     * person, and the menu and navigation fall back to it.
     */
    private IPEPerson person;

    private FrameLayout topLevelFrame;
    private HeaderView headerView;
    private QuickLinksView quickLinksView;
    private FeedView feedView;
    private ProxySplashScreenView proxySplashScreenView;
    /**
     * Non-null only while the menu overlay is attached to topLevelFrame. showMenu and
     * handleBackPressed use it as the open flag.
     */
    private MenuView menuView;
    private MenusLiveModel menusLiveModel;
    /**
     * One listener instance serves both the feed and this fragment's own navigate and menu
     * callbacks.
     */
    private final FeedView.DefaultFeedListener feedListener = new FeedView.DefaultFeedListener();
    private final BroadcastReceiver personalPreferencesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-binding the header picks up the person's refreshed name and text color. The null
            // checks cover a broadcast arriving before the view or a person exists.
            if (headerView != null && person != null) {
                headerView.setPerson(person);
            }
            refreshComponent();
        }
    };

    public static HomePageFragment newInstance(UserContext userContext, IHomePageComponentAPI.HomepageOverlayType overlayType, @Nullable IPEPerson loggedInUser) {
        HomePageFragment fragment = new HomePageFragment();
        Bundle args = new Bundle();
        args.putParcelable(USER_CONTEXT_KEY, userContext);
        // A null overlay type is stored as USE_DEFAULT_LOGIC, so onCreate always finds a valid id.
        args.putInt(OVERLAY_TYPE_KEY, overlayType != null ? overlayType.getId() : IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC.getId());
        fragment.setArguments(args);
        if (loggedInUser != null) {
            // The logged-in user is recorded as the current person before the fragment is created.
            // This makes onCreate pick that user and stops shouldShowProxySplashScreen's default
            // logic from showing the chooser.
            HomePagePersonHelper.setCurrentPerson(userContext, loggedInUser);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            userContext = args.getParcelable(USER_CONTEXT_KEY);
            overlayType = IHomePageComponentAPI.HomepageOverlayType.fromId(args.getInt(OVERLAY_TYPE_KEY));
        }
        // Takes the stored current person first and falls back to the first person in the list.
        // With an empty list, person stays null and handOnPerson does nothing.
        person = HomePagePersonHelper.getCurrentPerson(userContext);
        if (person == null && userContext != null && !userContext.getPersonList().isEmpty()) {
            person = userContext.getPersonList().get(0);
        }
        handOnPerson(person);
    }

    private void handOnPerson(IPEPerson person) {
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // The application component is told only when both it and a person exist. Otherwise
        // selection is silently not reported.
        if (applicationComponentAPI != null && person != null) {
            applicationComponentAPI.onPersonSelected(getContext(), person);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_hmp_home_fragment, container, false);
        topLevelFrame = root.findViewById(R.id.wp_top_level);
        headerView = root.findViewById(R.id.wp_home_header);
        quickLinksView = root.findViewById(R.id.wp_home_quick_links);
        proxySplashScreenView = root.findViewById(R.id.wp_home_proxy_splash_screen);
        FrameLayout feedContainer = root.findViewById(R.id.wp_home_feed_container);

        // The header is bound before the feed so the header shows the same person the feed is
        // loaded for.
        headerView.bind(userContext, person);

        FeedLiveModel feedLiveModel = ViewModelProviders.of(this).get(FeedLiveModel.class);
        // Feed and menus models come from ViewModelProviders scoped to this fragment, so they
        // survive view recreation and only the person is pushed again here.
        feedLiveModel.updatePerson(person, userContext.getPersonList());
        feedView = new FeedView(getContext());
        feedContainer.addView(feedView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The two zero offsets are placeholders. The real expanded offset arrives later through
        // onQuickLinksBottomChanged.
        feedView.bindFeed(getViewLifecycleOwner(), userContext, 0, 0, feedLiveModel, feedListener);

        menusLiveModel = ViewModelProviders.of(this).get(MenusLiveModel.class);
        quickLinksView.setQuickLinksListener(this);
        quickLinksView.setSelectedPerson(person);
        quickLinksView.setMenus(getContext(), userContext, menusLiveModel);
        // Each emission of quick-link menus redraws the strip and makes it visible. The strip may
        // stay hidden until the first emission.
        menusLiveModel.getQuickLinkMenus(getContext(), userContext).observe(getViewLifecycleOwner(),
                menus -> {
                    quickLinksView.setMenus(getContext(), userContext, menusLiveModel);
                    quickLinksView.setQuickLinksVisible(true);
                });

        // While the proxy chooser is shown, the feed stays not ready for display.
        // onSelectionComplete hides the chooser and releases it.
        if (shouldShowProxySplashScreen()) {
            proxySplashScreenView.setVisibility(View.VISIBLE);
            proxySplashScreenView.bind(userContext, this);
        } else {
            proxySplashScreenView.setVisibility(View.GONE);
            feedView.setReadyForDisplay(true);
        }
        // Registered on every view creation and paired with the unregister in onDestroyView, so
        // the receiver is never registered twice.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(personalPreferencesReceiver, new IntentFilter(PERSONAL_PREFERENCES_UPDATED));
        return root;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(personalPreferencesReceiver);
        super.onDestroyView();
    }

    /**
     * An explicit PROXY_SPLASH_SCREEN always shows the chooser. USE_DEFAULT_LOGIC shows it only
     * when no current person was stored and there is more than one person to choose from. Any
     * other type hides it.
     */
    private boolean shouldShowProxySplashScreen() {
        if (overlayType == IHomePageComponentAPI.HomepageOverlayType.PROXY_SPLASH_SCREEN) {
            return true;
        }
        return overlayType == IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC
                && HomePagePersonHelper.getCurrentPerson(userContext) == null
                && userContext.getPersonList().size() > 1;
    }

    /**
     * Order matters: the field is updated first so later fallbacks in onNavigate and onMenuAction
     * use the new person, then the application, header, quick links and feed model follow.
     */
    private void selectPerson(IPEPerson person) {
        this.person = person;
        handOnPerson(person);
        headerView.setPerson(person);
        quickLinksView.setSelectedPerson(person);
        feedView.getLiveModel().updatePerson(person, userContext.getPersonList());
    }

    private void showMenu() {
        // Reads the cached value of the menus LiveData without observing it, so before menus have
        // loaded this returns early and the tap does nothing.
        Map<String, MenuGroup[]> menus = menusLiveModel.getMenus(getContext(), userContext).getValue();
        // The menuView check keeps a second overlay from being stacked over an open one.
        if (menus == null || person == null || menuView != null) {
            return;
        }
        // Menus are keyed by person identifier. A person with no entry gets an empty menu rather
        // than none.
        MenuGroup[] groups = menus.get(person.getIdentifier());
        if (groups == null) {
            groups = new MenuGroup[0];
        }
        String title = menusLiveModel.getMenuTitles() != null ? menusLiveModel.getMenuTitles().get(person.getIdentifier()) : null;
        menuView = new MenuView(getContext(), userContext, person, groups, title, this);
        topLevelFrame.addView(menuView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void hideMenu() {
        if (menuView != null) {
            topLevelFrame.removeView(menuView);
            // Clearing the field lets showMenu open the overlay again and makes handleBackPressed
            // stop consuming back presses.
            menuView = null;
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Back closes an open menu and reports the press as handled. Otherwise it is left to the
        // host.
        if (menuView != null) {
            hideMenu();
            return true;
        }
        return false;
    }

    @Override
    public void refreshComponent() {
        // feedView is null before onCreateView, for example when a refresh comes in early.
        if (feedView != null) {
            feedView.refreshItems();
        }
    }

    @Override
    public void onNavigate(Context context, IPEPerson person, String uri, String accessibilityHint) {
        // A null person from the caller falls back to the fragment's current person.
        feedListener.onNavigate(context, person != null ? person : this.person, uri, accessibilityHint);
    }

    @Override
    public void onMenuAction(Context context, IPEPerson person, HomeMenuItem menuItem) {
        // The menu-launch item toggles the overlay open and is not forwarded. Any other item
        // closes the overlay first, then is passed to the feed listener.
        if (menuItem != null && MENU_LAUNCH_URI.equalsIgnoreCase(menuItem.getLaunchUri())) {
            showMenu();
            return;
        }
        hideMenu();
        feedListener.onMenuAction(context, person != null ? person : this.person, menuItem);
    }

    @Override
    public void onMenuCancel() {
        hideMenu();
    }

    @Override
    public void onQuickLinksBottomChanged(float quickLinksBottom) {
        if (feedView != null) {
            // The quick-links bottom edge, truncated to whole pixels, becomes the feed's fully
            // expanded offset, so the expanded feed starts just below the strip.
            feedView.setFullyExpandedOffset((int) quickLinksBottom);
        }
    }

    @Override
    public void onPersonChosen(@NonNull IPEPerson person) {
        selectPerson(person);
    }

    @Override
    public void onSelectionComplete() {
        // Ends the proxy chooser shown in onCreateView and lets the feed display.
        proxySplashScreenView.setVisibility(View.GONE);
        feedView.setReadyForDisplay(true);
    }
}
