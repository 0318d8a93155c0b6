/*
 * Shows a series of onboarding fragments in a ViewPager with a header and a row of dot indicators,
 * and reports completion to registered listeners. The caller sets the fragment list, then calls
 * bind or bindWithFragmentManager. Binding finds the child views, builds the adapter, draws the
 * dots and starts listening for page changes. In right-to-left locales the fragment list is
 * reversed and paging starts at the last pager item, so moving forward lowers the index. Swipes,
 * the header's back and skip actions, and fragment callbacks all end up either moving the pager or
 * calling onFinished.
 */
package com.brivitra.patientengagement.core.onboarding;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * UI for displaying onboarding pages
 */
public class OnboardingView extends RelativeLayout implements ViewPager.OnPageChangeListener, IOnboardingHeaderListener, IOnboardingPageFragmentListener {

    private ViewPager viewPager;
    /**
     * Pager index of the shown page, not the logical step: in a right-to-left locale the first
     * step is index count - 1.
     */
    private int currentPage = 0;
    protected UserContext userContext;
    private List<IOnboardingListener> listeners;
    /**
     * Held by reference, so the in-place reversal on the first right-to-left load also reverses
     * the caller's list.
     */
    private List<Fragment> fragments;
    private OnboardingHeaderView headerView;
    private ViewGroup dotContainer;
    protected OnboardingAdapter adapter;
    /**
     * Set only by bindWithFragmentManager; when null, setUpAdapter falls back to the hosting
     * activity's support fragment manager.
     */
    protected FragmentManager fragmentManager;
    protected IComponentHost componentHost;

    public OnboardingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setComponentHost(context);
    }

    public OnboardingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setComponentHost(context);
    }

    /**
     * Leaves componentHost null unless the inflating context itself implements IComponentHost.
     */
    private void setComponentHost(Context context) {
        if (context instanceof IComponentHost) {
            this.componentHost = (IComponentHost) context;
        }
    }

    /**
     * The list exists only after bind, so listeners must be added after binding.
     */
    public void addListener(IOnboardingListener listener) {
        listeners.add(listener);
    }

    /**
     * Gets current position in the onboarding view.
     *
     * @return current position
     */
    public int getCurrentPosition() {
        // Clamps a stale index to the last page; with an empty adapter this yields -1.
        if (currentPage >= adapter.getCount()) {
            currentPage = adapter.getCount() - 1;
        }
        return currentPage;
    }

    /**
     * Gets the header view.
     *
     * @return {@link OnboardingHeaderView} used in this page
     */
    public OnboardingHeaderView getHeaderView() {
        return headerView;
    }

    /**
     * Suggests the title for the header view.
     *
     * @param title suggested title for the header view
     */
    public void setHeaderTitle(String title) {
        headerView.showSkipButton(title);
    }

    public boolean tryPreviousPage() {
        if (viewPager == null) {
            return false;
        }

        // The first logical page is item 0 left-to-right and the last item right-to-left;
        // returning false there lets the caller handle back itself instead of onBack finishing
        // onboarding.
        if (!LocaleUtil.isRightToLeft(getContext()) && (viewPager.getCurrentItem() == 0) || (LocaleUtil.isRightToLeft(getContext()) && viewPager.getCurrentItem() == (adapter.getCount() - 1))) {
            return false;
        }

        onBack();
        return true;
    }

    /**
     * Sets the component header margin. Useful if you need to receive inset sizes from a CoordinatorLayout or similar
     * @param left desired left margin in pixels
     * @param top desired top margin in pixels
     * @param right desired right margin in pixels
     * @param bottom desired bottom margin in pixels
     */
    public void setHeaderMargins(int left, int top, int right, int bottom) {
        headerView.setHeaderPadding(left, top, right, bottom);
    }

    /**
     * Binds components in the view.
     *
     * @param userContext active {@link UserContext}
     * @param listener    {@link IOnboardingListener}
     */
    public void bind(UserContext userContext, IOnboardingListener listener) {
        this.userContext = userContext;
        // A new list on each bind, so listeners from an earlier bind or addListener call are
        // dropped.
        listeners = new ArrayList<>();
        listeners.add(listener);

        // setAdapterFragmentList must have been called before this, because the adapter is filled
        // from that list.
        initViews();
    }

    private void initViews() {
        // These ids are looked up within this view, so bind has to run after its content is
        // inflated.
        headerView = (OnboardingHeaderView) findViewById(R.id.wp_onboarding_header);
        viewPager = (ViewPager) findViewById(R.id.wp_onboarding_pager);
        dotContainer = (ViewGroup) findViewById(R.id.wp_dot_container);

        applyThemeBackground();
        // The adapter must exist before the pager position is set below.
        setUpAdapter(true);
        //Initially set to last page (rtl)
        if (LocaleUtil.isRightToLeft(getContext())) {
            // Set before the page-change listener is added, so this jump does not run
            // onPageSelected and currentPage is assigned by hand; with 4 pages both become 3.
            viewPager.setCurrentItem(adapter.getCount() - 1);
            currentPage = adapter.getCount() - 1;
        }
        // Drawn after currentPage is final so the correct dot starts filled.
        createDotIndicators();
        viewPager.addOnPageChangeListener(this);
        headerView.setVisibility(VISIBLE);

        if (userContext != null) {
            headerView.bind(userContext, this);
        }
    }

    private void createDotIndicators() {
        dotContainer.removeAllViews();
        dotContainer.setVisibility(VISIBLE);

        int paddingDp = 2;
        final float scale = getResources().getDisplayMetrics().density;
        // The cast truncates the density before multiplying, so a density of 2.625 gives 2 * 2 = 4
        // pixels.
        int paddingPixel = (int) scale * paddingDp;

        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView imageView = new ImageView(getContext());
            if (LocaleUtil.isRightToLeft(getContext())) {
                // Mirrors the pager index onto the dot row: with 4 pages and currentPage 3, dot 0
                // is filled.
                if (i == ((adapter.getCount() - 1) - currentPage))
                    imageView.setImageResource(R.drawable.wp_dot_indicator_full);
                else
                    imageView.setImageResource(R.drawable.wp_dot_indicator_empty);
            } else {
                if (i == currentPage)
                    imageView.setImageResource(R.drawable.wp_dot_indicator_full);
                else
                    imageView.setImageResource(R.drawable.wp_dot_indicator_empty);
            }
            imageView.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
            dotContainer.addView(imageView);
        }
        updatePageIndicators();
    }

    private void applyThemeBackground() {
        // Without an organization or theme, the layout keeps its own background.
        if (userContext == null || userContext.getOrganization() == null)
            return;

        IPETheme theme = userContext.getOrganization().getTheme();
        if (theme == null)
            return;

        this.setBackgroundColor(theme.getBrandedColor(getContext(),
                IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the adapter without reversing again, since the list was already reversed on the
        // first load, then returns the pager to the saved page.
        setUpAdapter(false);
        viewPager.setCurrentItem(currentPage);
    }

    private void setUpAdapter(boolean addFragments) {
        FragmentManager fm = fragmentManager;
        if (fm == null) {
            // Requires the context to be an AppCompatActivity when no fragment manager was given.
            fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        }
        adapter = new OnboardingAdapter(fm);
        addFragmentsToAdapter(addFragments);
        viewPager.setAdapter(adapter);
    }

    private void addFragmentsToAdapter(boolean adapterInit) {
        // Reversing only when adapterInit is true keeps configuration rebuilds from flipping the
        // order back.
        if (LocaleUtil.isRightToLeft(getContext()) && adapterInit) // reverse on first load
            Collections.reverse(fragments);

        for (Fragment fragment : fragments) {
            adapter.addFragment(fragment);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Ignores selection of the page already recorded, such as the initial right-to-left jump
        // set by hand in initViews.
        if (position == this.currentPage)
            return;

        // getCurrentPosition still returns the old page here, mirrored in right-to-left to find
        // its dot; with 4 pages, moving from index 3 to 2 empties dot 0 and fills dot 1.
        int previousCurrentItem = getCurrentPosition();
        if (LocaleUtil.isRightToLeft(getContext()))
            previousCurrentItem = adapter.getCount() - 1 - getCurrentPosition();

        ImageView previousCurrentPageImageView = (ImageView) dotContainer.getChildAt(previousCurrentItem);
        // getChildAt returns null for an index outside the dot row, so an empty container is
        // tolerated.
        if (previousCurrentPageImageView != null)
            previousCurrentPageImageView.setImageResource(R.drawable.wp_dot_indicator_empty);

        this.currentPage = position;

        int currentItem = getCurrentPosition();
        if (LocaleUtil.isRightToLeft(getContext()))
            currentItem = adapter.getCount() - 1 - getCurrentPosition();

        //set the current page indicator dot to full
        ImageView currentPageImageView = (ImageView) dotContainer.getChildAt(currentItem);
        if (currentPageImageView != null)
            currentPageImageView.setImageResource(R.drawable.wp_dot_indicator_full);
        updatePageIndicators();
        headerView.focusSkipButton();
    }

    private void updatePageIndicators() {
        // announcer reads out for e.g. page 1 of 4
        dotContainer.setContentDescription(getResources().getString(R.string.wp_core_accessibility_onboarding_page_control, Integer.toString(this.currentPage + 1), Integer.toString(adapter.getCount())));

        // Tints apply only when a theme exists: the current dot gets dark gray and the others
        // gray, mirrored the same way as in createDotIndicators.
        if (this.userContext != null && this.userContext.getOrganization() != null) {
            IPETheme theme = this.userContext.getOrganization().getTheme();
            if (theme == null)
                return;
            for (int i = 0; i < adapter.getCount(); i++) {
                // Relies on one dot child per page, as createDotIndicators builds them.
                ImageView currentIndicator = (ImageView) dotContainer.getChildAt(i);
                if (LocaleUtil.isRightToLeft(getContext())) {
                    if (i == ((adapter.getCount() - 1) - currentPage))
                        currentIndicator.setColorFilter(Color.DKGRAY);
                    else
                        currentIndicator.setColorFilter(Color.GRAY);
                } else {
                    if (i == currentPage)
                        currentIndicator.setColorFilter(Color.DKGRAY);
                    else
                        currentIndicator.setColorFilter(Color.GRAY);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onBack() {
        if (LocaleUtil.isRightToLeft(getContext())) {
            // At the first logical page, back ends onboarding with false instead of moving.
            if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
                onFinished(false);
                return;
            }
        } else if (viewPager.getCurrentItem() == 0) {
            onFinished(false);
            return;
        }

        // Back steps toward the first logical page, which is a higher index in right-to-left.
        if (LocaleUtil.isRightToLeft(getContext()))
            viewPager.setCurrentItem(currentPage + 1);
        else
            viewPager.setCurrentItem(currentPage - 1);
    }

    @Override
    public void onSkip() {
        onFinished(false);
    }

    @Override
    public void onFinished(boolean alertPwf) {
        // Every listener gets the same flag; within this class, onSkip and onBack always pass
        // false.
        if (!listeners.isEmpty()) {
            for (IOnboardingListener listener : listeners) {
                listener.onOnboardingComplete(alertPwf);
            }
        }
    }

    @Override
    public void next() {
        // Forward is a lower index in right-to-left because the fragment list was reversed.
        if (LocaleUtil.isRightToLeft(getContext()))
            viewPager.setCurrentItem(currentPage - 1);
        else
            viewPager.setCurrentItem(currentPage + 1);
    }

    /**
     * Binds components in the view, same as {@link #bind(UserContext, IOnboardingListener)}, but allows
     * the fragments in the ViewPager to be hosted in a fragment manager other than that hosting the OnboardingViewController's view.
     * @param userContext active {@link UserContext}
     * @param listener    {@link IOnboardingListener}
     * @param fragmentManager the fragment manager to use when hosting the onboarding screen fragments
     */
    public void bindWithFragmentManager(UserContext userContext, IOnboardingListener listener, FragmentManager fragmentManager) {
        // Stored before bind so setUpAdapter uses it instead of the activity's manager.
        this.fragmentManager = fragmentManager;
        bind(userContext, listener);
    }

    /**
     * Set the fragments to be added to the viewpager.
     * @param fragments the List<Fragment> to be added to this view's viewpager.
     */
    public void setAdapterFragmentList(List<Fragment> fragments) {
        // Must be set before bind; the same list is read again on each adapter rebuild.
        this.fragments = fragments;
    }

}
