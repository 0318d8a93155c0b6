/*
 * Shows the health summary as a tab bar above a pager with one page per enabled HealthSummaryType.
 * onCreate reads the right-to-left flag and an optional "tab" query parameter. initialize then
 * builds the tabs before the pager, because the pager's page-change listener needs tabLayout.
 * Selecting a tab moves the pager and repaints the tab colours, and paging updates the tab through
 * TabLayoutOnPageChangeListener. Attached pages that implement HealthSummaryActions are refreshed
 * when a local community-connection broadcast arrives or when a request-code-1 activity returns
 * RESULT_OK.
 */
package epic.mychart.android.library.healthsummary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customviews.LockingViewPager;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.List;

public class HealthSummaryActivity extends TitledMyChartActivity implements IComponentHost {
    private LockingViewPager pager;
    private HealthSummaryPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private LinearLayout container;

    /**
     * Set in onCreate from the "tab" query parameter. It stays null when that parameter is missing
     * or unrecognised, and computeInitialTabIndex then falls back to a default.
     */
    private HealthSummaryType initialTab = null;

    /**
     * Read once in onCreate from a boolean resource. It is passed to the pager adapter and to
     * getOrderedValues so that tabs and pages are mirrored together.
     */
    private boolean rightToLeft;

    /**
     * Returns the target tab's position among the enabled tabs in left-to-right order. For
     * example, with Allergies disabled and Immunizations and HealthIssues enabled, a HealthIssues
     * target gives 1. setupPager mirrors the result for right-to-left layouts.
     */
    private int computeInitialTabIndex() {
        // Uses the requested tab if it is enabled. Otherwise it takes the first enabled of
        // Allergies and Immunizations, and otherwise HealthIssues, which is chosen even if it is
        // disabled.
        HealthSummaryType tabToEnsure = (initialTab != null && initialTab.isEnabled() ? initialTab : (HealthSummaryType.Allergies.isEnabled() ? HealthSummaryType.Allergies : (HealthSummaryType.Immunizations.isEnabled() ? HealthSummaryType.Immunizations : HealthSummaryType.HealthIssues)));

        // Every branch below overwrites this starting value.
        int indexToSelect = 1;
        if (tabToEnsure == HealthSummaryType.Allergies) {
            indexToSelect = 0;
        } else if (tabToEnsure == HealthSummaryType.Immunizations) {
            if (HealthSummaryType.Allergies.isEnabled()) {
                indexToSelect = 1;
            } else {
                indexToSelect = 0;
            }
        } else {
            if (HealthSummaryType.Allergies.isEnabled()) {
                if (HealthSummaryType.Immunizations.isEnabled()) {
                    indexToSelect = 2;
                } else {
                    indexToSelect = 1;
                }
            } else {
                if (HealthSummaryType.Immunizations.isEnabled()) {
                    indexToSelect = 1;
                } else {
                    indexToSelect = 0;
                }
            }
        }
        return indexToSelect;
    }

    private void refreshFragments() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList == null) {
            return;
        }

        for (Fragment frag : fragmentList) {
            // Skips fragments with no context, which are not attached to an activity, so onRefresh
            // never runs on a detached page.
            if (frag != null && frag instanceof HealthSummaryActions && frag.getContext() != null) {
                ((HealthSummaryActions)frag).onRefresh();
            }
        }
    }

    private void setupTabs() {
        // Setup the tabs
        int itemColor = ColorUtil2.getColor(this, R.color.wp_TabBarItemColor);
        // Used as the selected colour when no theme is available; a current theme replaces it with
        // its branded colour.
        int selectedColor = ColorUtil2.getColor(this, R.color.wp_Black);
        IPETheme theme = ContextProvider.getCurrentTheme();
        if(theme != null) {
            selectedColor = theme.getBrandedColor(this, IPETheme.BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR);
        }

        tabLayout = findViewById(R.id.wp_healthsummary_tab_layout);
        tabLayout.setBackground(DensityUtil.getTabBarBackground(this));

        tabLayout.setSelectedTabIndicatorColor(selectedColor);

        // In right-to-left mode the array is reversed, so HealthIssues comes first.
        HealthSummaryType[] tabs = HealthSummaryType.getOrderedValues(rightToLeft);

        // Marks which array entry gets the selected colour on first paint. It starts at the first
        // entry (left-to-right) or the last entry (right-to-left) and moves one step inward for
        // each disabled entry passed. For example, in left-to-right mode with Allergies disabled,
        // i becomes 1 and Immunizations is painted as selected.
        int i = (rightToLeft ? tabs.length - 1 : 0);

        for (int tabIndex = 0; tabIndex < tabs.length; tabIndex++) {
            // Disabled types get no tab, so tab positions count only enabled types and match the
            // indices from computeInitialTabIndex.
            if (!tabs[tabIndex].isEnabled()) {
                i += (rightToLeft ? -1 : 1);
                continue;
            }

            TabLayout.Tab newTab = tabLayout.newTab();
            View view = LayoutInflater.from(this).inflate(R.layout.wp_hsu_tab_bar, null);

            TextView textView = (TextView) view.findViewById(R.id.wp_healthsumamry_tabbar_textview);
            ImageView imageView = (ImageView) view.findViewById(R.id.wp_healthsumamry_tabbar_icon);

            textView.setText(tabs[tabIndex].getText(this));
            imageView.setImageResource(tabs[tabIndex].getIcon());

            newTab.setCustomView(view);
            if (tabIndex == i) {
                UiUtil.applyTint(imageView.getDrawable(), selectedColor);
                textView.setTextColor(selectedColor);
            } else {
                UiUtil.applyTint(imageView.getDrawable(), itemColor);
                textView.setTextColor(itemColor);
            }

            tabLayout.addTab(newTab);
        }

        // selectedColor is assigned twice, so it is not effectively final and cannot be captured
        // by the anonymous listener; this copy can be.
        int selectedTabColor = selectedColor;
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View tabView = tab.getCustomView();
                ImageView imageView = (ImageView) tabView.findViewById(R.id.wp_healthsumamry_tabbar_icon);
                TextView textView = (TextView) tabView.findViewById(R.id.wp_healthsumamry_tabbar_textview);
                UiUtil.applyTint(imageView.getDrawable(), selectedTabColor);
                textView.setTextColor(selectedTabColor);

                // The tab position is used directly as the pager item, so the adapter's pages must
                // be in the same order as the added tabs.
                int tabPosition = tab.getPosition();
                if (pager != null) {
                    pager.setCurrentItem(tabPosition);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View tabView = tab.getCustomView();
                ImageView imageView = (ImageView) tabView.findViewById(R.id.wp_healthsumamry_tabbar_icon);
                TextView textView = (TextView) tabView.findViewById(R.id.wp_healthsumamry_tabbar_textview);
                // Re-read from resources because the outer itemColor is a local of setupTabs.
                int itemColor = ColorUtil2.getColor(HealthSummaryActivity.this, R.color.wp_TabBarItemColor);
                UiUtil.applyTint(imageView.getDrawable(), itemColor);
                textView.setTextColor(itemColor);
            }
        });
    }

    /**
     * Must run after setupTabs, because the page-change listener below is built from tabLayout.
     */
    private void setupPager() {
        pagerAdapter = new HealthSummaryPagerAdapter(getSupportFragmentManager(), rightToLeft);
        pager = (LockingViewPager) findViewById(R.id.wp_healthsummary_pager);
        pager.setAdapter(pagerAdapter);

        // Keeps the other pages alive while switching tabs.
        pager.setOffscreenPageLimit(2);

        // Keeps the tab bar selection in step with the pager, including the initial setCurrentItem
        // at the end of this method.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        pager.setLocked(true);


        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            pager.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        int indexToSelect = computeInitialTabIndex();

        // Mirrors the left-to-right index across the adapter's page count. For example, with three
        // pages, index 0 becomes 2.
        if (rightToLeft) {
            indexToSelect = pagerAdapter.getCount() - 1 - indexToSelect;
        }
        pager.setCurrentItem(indexToSelect);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_hsu_health_summary;
    }

    @Override
    protected void restoreState(Bundle bundle) {

    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected void saveState(Bundle bundle) {

    }

    @Override
    protected boolean handleRetainedState(Object o) {
        return false;
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initialize() {
        setupTabs();
        setupPager();

        container = (LinearLayout) findViewById(R.id.wp_health_summary_container);

        String titleToSet = BaseFeatureType.HEALTH_SUMMARY.getName(HealthSummaryActivity.this);

        // With a single page the tab bar is hidden, and the title becomes the first enabled type's
        // name in declaration order, provided it is non-empty.
        if (pagerAdapter.getCount() == 1) {
            tabLayout.setVisibility(View.GONE);
            for (HealthSummaryType type : HealthSummaryType.values()) {
                if (type.isEnabled()) {
                    String sectionTitle = type.getText(HealthSummaryActivity.this);
                    if (!StringUtil.isNullOrEmpty(sectionTitle)) {
                        titleToSet = sectionTitle;
                    }
                    break;
                }
            }
        }
        // Resolves to the CharSequence overload; the int overload is overridden below to do
        // nothing.
        setTitle(titleToSet);
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    public void onRefresh() {

    }

    @Override
    protected boolean hasData() {
        return false;
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        // Only DRILLDOWN opens anything: it wraps the fragment in a ComponentActivity intent. All
        // other navigation types are ignored.
        switch (navigationType) {
            case DRILLDOWN:
                Intent intent = ComponentActivity.createIntent(this, fragment);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (this.appBarLayout != null) {
            if (visible) {
                this.appBarLayout.setVisibility(View.VISIBLE);
            } else {
                this.appBarLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        // Does nothing without an app bar, when the bar is already in the requested expanded
        // state, or while an animation is already running.
        if (appBarLayout == null || hasFocus == isAppBarExpanded || isAppBarAnimating) {
            return;
        }

        // Sets the flag before animating so that repeated focus changes are ignored until it is
        // cleared.
        isAppBarAnimating = true;
        // Makes the app bar visible before expanding or collapsing it, so a hidden bar can
        // animate.
        onVisibilityChanged(true);
        appBarLayout.setExpanded(hasFocus, true);
    }

    @Override
    public void setTitle(int i) {

    }

    @Override
    public void setComponentTitle(String title) {

    }

    @Override
    public boolean handleError(WebServiceFailedException e) {
        return false;
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException e) {
        return false;
    }

    @Override
    public void showMessage(String s) {

    }

    @Override
    public void setLoading(boolean b) {

    }

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType navigationType, Pair<View, String>[] pairs) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK refreshes the pages, and that case is not passed to
        // super. All other results go to the superclass.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            refreshFragments();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        super.onOffsetChanged(appBarLayout, offset);
        if (container != null && appBarLayout != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
            // Sets the container's bottom margin to the app bar's height plus its offset.
            // AppBarLayout offsets are zero or negative, so a 56px bar gives a 56px margin when
            // fully expanded and 0 when scrolled fully away.
            params.setMargins(0, 0, 0, appBarLayout.getMeasuredHeight() + offset);
            container.requestLayout();
        }
    }

    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action is mapped to "" because switching on a null String throws
            // NullPointerException.
            String action = intent.getAction() == null ? "" : intent.getAction();
            switch (action) {
                case "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE":
                    HealthSummaryActivity.this.refreshFragments();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rightToLeft = getResources().getBoolean(R.bool.wp_is_right_to_left);

        List<Parameter> paramList = getIntent().getParcelableArrayListExtra("queryparameters");
        if (paramList != null) {
            for (Parameter parameter : paramList) {
                if (parameter == null) {
                    continue;
                }

                String name = parameter.getName();

                // If several "tab" parameters are present, the last one wins. An unknown value
                // stores null.
                if ("tab".equals(name)) {
                    HealthSummaryType initialTabType = HealthSummaryType.getFromQueryParameter(parameter.getValue());
                    this.initialTab = initialTabType;
                }
            }
        }

        // Registered here and unregistered in onDestroy, so broadcasts are only handled between
        // these two calls.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, new IntentFilter("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
        super.onDestroy();
    }

    @Override
    protected void showContent() {
    }

    @Override
    protected void showUnavailable() {
    }
}
