package com.brivitra.patientengagement.homepage.menu.quicklink;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.homepage.HomePageLayoutUtil;
import com.brivitra.patientengagement.homepage.HomeMenuItems;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.HomeMenuItem;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The QuickLinksView displays floating menu action buttons that facilitate navigation to
 * different parts of the app.
 */
public class QuickLinksView extends FrameLayout implements View.OnLayoutChangeListener {

    private List<QuickLinkButton> buttons = new ArrayList<>();
    private MenusLiveModel menusLiveModel;
    private QuickLinkListener listener;
    private float spacing = HomePageLayoutUtil.getDefaultMarginPx(getContext()) * 2;

    private IPEPerson person;
    private UserContext userContext;
    private QuickLinkMetrics layoutMetrics;
    private Animation.AnimationListener hideAnimationListener;

    private float quickLinksBottom;

    private class QuickLinkLayout {
        private float width;
        private float[] positions;
        private boolean stacked;

        private QuickLinkLayout(float width, float[] positions, boolean stacked) {
            this.width = width;
            this.positions = positions;
            this.stacked = stacked;
        }

        private float getWidth() {
            return this.width;
        }

        private float[] getPositions() {
            return this.positions;
        }

        private boolean isStacked() {
            return this.stacked;
        }
    }

    private class QuickLinkMetrics {
        private float rowOffset;
        private float iconSpacing;
        private float textSpacing;

        private QuickLinkMetrics(float rowOffset, float iconSpacing, float textSpacing) {
            this.rowOffset = rowOffset;
            this.iconSpacing = iconSpacing;
            this.textSpacing = textSpacing;
        }
    }

    /**
     * Constructs a QuickLinksView with the given parameters.
     * @param context The context in which this view is being presented.
     * @param attrs A collection of attributes.
     */
    public QuickLinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupButtons();
    }

    /**
     * Constructs a QuickLinksView with the given parameters.
     * @param context Interface to global information about an application environment.
     * @param attrs A collection of attributes.
     * @param defStyleAttr An attribute in the current theme that contains a reference to the style
     *                     to use for this view. 0, if the style in not wanted.
     */
    public QuickLinksView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupButtons();
    }

    /**
     * Returns a {@link QuickLinkLayout} with the desired properties.
     * @param buttonSize The size of the buttons.
     * @param allowWrapping Whether or not wrapping is allowed.
     * @return A {@link QuickLinkLayout} with the desired properties.
     */
    private QuickLinkLayout createLayout(float buttonSize, boolean allowWrapping) {
        float[] buttonOffsets = new float[5];

        float containerWidth = getMeasuredWidth();
        // Three buttons share the width with four equal gaps. Example: a 360px container with 80px
        // buttons gives gaps of (360 - 240) / 4 = 30px.
        float spaceBetweenButtons = (containerWidth - 3 * buttonSize) / 4.0f;

        float xOffset = spaceBetweenButtons / 2.0f;

        float maxSpaceBetweenButtons = buttonSize / 2.0f + spacing / 2.0f;
        // Wrapping is needed when half a gap is smaller than half a button plus half the spacing,
        // because the interleaved buttons 1 and 3 would then overlap their neighbours.
        boolean shouldWrap = (xOffset < maxSpaceBetweenButtons) ? true : false;


        // When the buttons don't fit in one row, they are either split into two rows (if wrapping
        // is allowed) or squeezed together in a single row
        if (shouldWrap) {
            if (allowWrapping) {
                // When stacked, three buttons per row must fit with four spacing gaps, so the
                // button is shrunk only if the natural gap falls below the spacing.
                float maxButtonSize = (containerWidth - spacing * 4.0f) / 3.0f;
                if (spaceBetweenButtons < spacing) {
                    buttonSize = maxButtonSize;
                    xOffset = spacing / 2.0f;
                    spaceBetweenButtons = spacing;
                }
            } else {
                // In a single row, xOffset is raised to the minimum that keeps neighbours apart
                // and the outer gap pays for it. If that gap drops below the spacing, five buttons
                // are shrunk to share the row with four spacing gaps.
                float xOffsetIncrease = maxSpaceBetweenButtons - xOffset;
                xOffset += xOffsetIncrease;
                spaceBetweenButtons -= 2.0f * xOffsetIncrease;
                if (spaceBetweenButtons < spacing) {
                    buttonSize = (containerWidth - spacing * 4.0f) / 5.0f;
                    xOffset = buttonSize / 2.0f + spacing / 2.0f;
                    spaceBetweenButtons = spacing;
                }
            }
        }

        // Slots 0, 2 and 4 sit at the three-button positions and slots 1 and 3 fall halfway
        // between them. Example: with gap 30, xOffset 15 and size 80, the offsets are 30, 85, 140,
        // 195 and 250.
        buttonOffsets[0] = spaceBetweenButtons +  0.0f * buttonSize;
        buttonOffsets[1] = spaceBetweenButtons +  1.0f * xOffset + 0.5f * buttonSize;
        buttonOffsets[2] = spaceBetweenButtons +  2.0f * xOffset + 1.0f * buttonSize;
        buttonOffsets[3] = spaceBetweenButtons +  3.0f * xOffset + 1.5f * buttonSize;
        buttonOffsets[4] = spaceBetweenButtons +  4.0f * xOffset + 2.0f * buttonSize;

        // The layout counts as stacked only when wrapping was both needed and allowed. A squeezed
        // single row is never stacked.
        return new QuickLinkLayout(buttonSize, buttonOffsets, shouldWrap && allowWrapping);
    }

    /**
     * Returns the root view of the given view.
     * @param view A view in the desired view hierarchy.
     * @return The root view of the given view.
     */
    private View findRootView(View view) {
        // getRootView is followed until it returns the view itself, so the result is the topmost
        // view of the hierarchy.
        if (view.getRootView() != null && view.getRootView() != view) {
            return findRootView(view.getRootView());
        } else {
            return view;
        }
    }

    /**
     * Computes the vertical offset of a button placed along an arc.
     * @param xOffset The horizontal distance of the button from the center.
     * @return The offset for an arced element.
     */
    private float computeArcOffset(float xOffset, float containerHeight, float iconSpacing, float animationProgress) {
        // acos requires xOffset / iconSpacing to lie in [-1, 1]; outside that range the result is
        // NaN. The arc height is scaled by animationProgress and shifted up by containerHeight,
        // less a margin capped at a fifth of the height.
        return (float) (Math.sin(Math.acos(xOffset / iconSpacing)) * animationProgress - containerHeight
                + Math.min(HomePageLayoutUtil.getDefaultMarginPx(getContext()), containerHeight / 5.0f));
    }

    /**
     * Sets up the quick link buttons and layout change listener.
     */
    private void setupButtons() {
        // Exactly five buttons are created. The layout code indexes positions 0 to 4 and the
        // "More" button is expected at index 2.
        for (int i = 0; i < 5; i++) {
            QuickLinkButton b = new QuickLinkButton(getContext());
            buttons.add(b);
            addView(b, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            b.button.addOnLayoutChangeListener(this);
        }
        // The view starts invisible and is revealed by setQuickLinksVisible.
        setVisibility(View.INVISIBLE);
        if (AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            // Screen-reader order is header, 0, 1, 3, 4, then 2, so the middle "More" button is
            // read last. Its tag lets other views chain their traversal after it.
            ViewCompat.setAccessibilityDelegate(buttons.get(0).button, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(final View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    View headerLastButton = findRootView(QuickLinksView.this)
                            .findViewWithTag("ACCESSIBILITY_HEADER_LAST_ITEM");
                    info.setTraversalAfter(headerLastButton);
                }
            });
            ViewCompat.setAccessibilityDelegate(buttons.get(1).button, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(final View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setTraversalAfter(buttons.get(0).button);
                }
            });
            ViewCompat.setAccessibilityDelegate(buttons.get(3).button, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(final View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setTraversalAfter(buttons.get(1).button);
                }
            });
            ViewCompat.setAccessibilityDelegate(buttons.get(4).button, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(final View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setTraversalAfter(buttons.get(3).button);
                }
            });
            ViewCompat.setAccessibilityDelegate(buttons.get(2).button, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(final View host, AccessibilityNodeInfoCompat info){
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setTraversalAfter(buttons.get(4).button);
                }
            });
            buttons.get(2).button.setTag("ACCESSIBILITY_QUICKLINK_LAST_ITEM");
        }
        addOnLayoutChangeListener(this);
    }

    /**
     * Populates the quick link buttons with the items in menusLiveModel.
     */
    private void populateButtons(IPEPerson person, UserContext userContext) {
        MenuItem[] quickLinksArray = menusLiveModel.getQuickLinks(person.getIdentifier());

        if(quickLinksArray != null) {
            List<HomeMenuItem> quickLinks = new ArrayList<>();
            for(MenuItem quickLink : quickLinksArray) {
                quickLinks.add(quickLink);
            }

            // We want a "More" button in the third menu position
            int numberNeededAfterThirdButton = Math.min(2, quickLinks.size());
            int indexToAddDummy = 0 + numberNeededAfterThirdButton;

            quickLinks.add(indexToAddDummy, HomeMenuItems.createMoreMenuItem(getContext()));

            for(int i = 0; i < buttons.size(); i++) {
                if (i < quickLinks.size()) {
                    HomeMenuItem item = quickLinks.get(i);

                    // The "More" item is recognised by its launch URI. It takes the person colour
                    // as its background, while other links use it for the icon.
                    if (item.getLaunchUri().equalsIgnoreCase(HomeMenuItems.createMoreMenuItem(getContext()).getLaunchUri())) {
                        buttons.get(i).bind(new QuickLinkData(item, person.getColor(getContext()), -1));
                    } else {
                        buttons.get(i).bind(new QuickLinkData(item, -1, person.getColor(getContext())));
                    }
                } else {
                    buttons.get(i).unbind();
                }
            }

            // The button list order itself is swapped, so later indexing (layout, accessibility)
            // treats the "More" button as slot 2. Repeated calls swap again against the current
            // order.
            Collections.swap(buttons, 2, indexToAddDummy);
        } else {
            for(QuickLinkButton button : buttons) {
                button.unbind();
            }

            // With no quick links at all, only the "More" button in slot 2 is shown.
            QuickLinkData quickLinkData = new QuickLinkData(HomeMenuItems.createMoreMenuItem(getContext()), person.getColor(getContext()), -1);
            buttons.get(2).bind(quickLinkData);
        }

        // The layout is replayed only after updateLayout has stored metrics at least once.
        if (layoutMetrics != null) {
            updateLayout(layoutMetrics.rowOffset, layoutMetrics.iconSpacing, layoutMetrics.textSpacing);
        }
    }

    /**
     * Positions the buttons at their small size along an arc.
     */
    private void layoutButtonsVertically(float iconSpacing, float textSpacing) {
        QuickLinkLayout smallLayout = createLayout(HomePageLayoutUtil.getQuicklinkMenuSmallSize(getContext()), false);
        float width = getMeasuredWidth();
        for(int i = 0; i < 5; i++) {
            // The horizontal distance from the view centre to the button centre is the input to
            // the arc.
            float xOffset = width / 2.0f - (smallLayout.getPositions()[i] + smallLayout.getWidth() / 2.0f);
            float yOffset = computeArcOffset(xOffset, smallLayout.getWidth(), iconSpacing, textSpacing) + smallLayout.getWidth() / 2.0f;

            buttons.get(i).setStartFrame(smallLayout.getPositions()[i], yOffset, smallLayout.getWidth());
        }
    }

    /**
     * Positions the buttons for full size.
     * @param offsetY The offset from the top of the y-axis.
     */
    private void positionButtons(float offsetY) {
        QuickLinkLayout expandedLayout = createLayout(HomePageLayoutUtil.getQuicklinkMenuExpandedSize(getContext()) +
                getResources().getDimensionPixelSize(R.dimen.wp_quicklink_text_padding) * 2,
                 HomePageLayoutUtil.isLargeScreen());

        for(int i = 0; i < 5; i++) {
            buttons.get(i).setEndFrame(expandedLayout.getPositions()[i], offsetY, expandedLayout.getWidth());
        }

        if (expandedLayout.isStacked()) {
            // the buttons in positions 1 and 3 are moved to a second row below the first one
            float maxTopRowHeight = Math.max(
                    buttons.get(0).getStartFrameHeight(),
                    Math.max(buttons.get(2).getStartFrameHeight(), buttons.get(4).getStartFrameHeight()));
            QuickLinkButton buttonAtPosition2 = buttons.get(1);
            buttonAtPosition2.setEndFrame(expandedLayout.getPositions()[1], offsetY + maxTopRowHeight +
                HomePageLayoutUtil.getGeneralMarginPx(getContext()), expandedLayout.getWidth());

            QuickLinkButton buttonAtPosition4 = buttons.get(3);
            buttonAtPosition4.setEndFrame(expandedLayout.getPositions()[3], offsetY + maxTopRowHeight +
                    HomePageLayoutUtil.getGeneralMarginPx(getContext()), expandedLayout.getWidth());
        }
    }

    /**
     * Sets the progress of every quick link button.
     * @param percentDone The progress to apply to the buttons.
     */
    public void setButtonProgress(float percentDone) {
        for (QuickLinkButton button : buttons) {
            button.setProgress(percentDone);
        }
    }

    public void setMenus(Context context, UserContext userContext, MenusLiveModel menusLiveModel) {
        this.menusLiveModel = menusLiveModel;
        this.userContext = userContext;
        // Buttons are filled only once a person has been selected and the quick-link menus have a
        // loaded value. setSelectedPerson covers the other order.
        if (person != null && this.menusLiveModel != null && (this.menusLiveModel.getQuickLinkMenus(context, userContext) != null && this.menusLiveModel.getQuickLinkMenus(context, userContext).getValue() != null)) {
            populateButtons(person, userContext);
        }
    }

    /**
     * Controls whether the quickLinksView is visible with a fade-in / fade-out animation.
     * @param visible Whether or not to show the view.
     */
    public void setQuickLinksVisible(boolean visible) {
        // Nothing is shown or hidden while menus are unset or failed to load, so the view keeps
        // its current visibility.
        if (menusLiveModel == null || menusLiveModel.getLoadingStatus() == LiveModel.LoadingStatus.FAILURE) {
            return;
        }
        // The running fade is cancelled and its hide callback is invoked by hand, so an
        // interrupted fade-out still ends invisible before the new state applies.
        if (getAnimation() != null && !getAnimation().hasEnded()) {
            getAnimation().setAnimationListener(null);
            getAnimation().cancel();
            if (hideAnimationListener != null) {
                hideAnimationListener.onAnimationEnd(getAnimation());
            }
        }

        hideAnimationListener = null;

        if (visible && getVisibility() != VISIBLE) {
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(300);
            setVisibility(View.VISIBLE);
            startAnimation(fadeIn);
        } else if (!visible && getVisibility() != INVISIBLE) {
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(300);
            fadeOut.setAnimationListener(hideAnimationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            startAnimation(fadeOut);
        }
    }

    /**
     * Positions the menu buttons at their full size & height and their
     * arced offsets for their vertical positions.
     * @param offsetY The offset from the top of the y axis.
     */
    public void updateLayout(float offsetY, float iconSpacing, float textSpacing) {
        // The metrics are kept so populateButtons can redo the layout after the items change.
        layoutMetrics = new QuickLinkMetrics(offsetY, iconSpacing, textSpacing);
        positionButtons(offsetY);
        layoutButtonsVertically(iconSpacing, textSpacing);

        float newQuickLinksBottom = 0.0f;
        for (QuickLinkButton button : buttons) {
            newQuickLinksBottom = Math.max(button.getStartFrameBottom(), newQuickLinksBottom);
        }

        // The listener is notified only when the lowest start-frame bottom actually changes.
        if (quickLinksBottom != newQuickLinksBottom) {
            quickLinksBottom = newQuickLinksBottom;
            if (listener != null) {
                listener.onQuickLinksBottomChanged(quickLinksBottom);
            }
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only size changes trigger a rebind. Pure moves are ignored, which avoids loops caused by
        // the relayout that this method itself triggers.
        if (Math.abs(left - right) != Math.abs(oldLeft - oldRight)
                || Math.abs(bottom - top) != Math.abs(oldBottom - oldTop)) {
            if(menusLiveModel != null) {
                if (person != null && userContext != null && menusLiveModel.getQuickLinkMenus(getContext(), userContext) != null && menusLiveModel.getQuickLinkMenus(getContext(), userContext).getValue() != null) {
                    populateButtons(person, userContext);
                }
            }
        }
    }

    /**
     * Sets a listener to detect feature selection via the quick link bar.
     * @param quickLinkListener A listener to detect feature selection via the quick link bar.
     */
    public void setQuickLinksListener(QuickLinkListener quickLinkListener) {
        listener = quickLinkListener;
        for (QuickLinkButton button : buttons) {
            button.setFeatureSelectionListener(listener);
        }
    }

    public void setSelectedPerson(IPEPerson selectedPerson) {
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // When the application forbids person selection, the current person and buttons are kept
        // unchanged.
        if (applicationComponentAPI != null && !applicationComponentAPI.isPersonSelectionAllowed()) {
            return;
        }

        person = selectedPerson;
        if (menusLiveModel != null) {
            populateButtons(selectedPerson, userContext);
        }
    }
}
