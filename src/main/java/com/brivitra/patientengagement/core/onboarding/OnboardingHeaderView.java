/*
 * Header strip for the onboarding screens that inflates a layout holding a skip button and a logo
 * image. bind stores the user context and skip listener, then restyles the skip button white on
 * transparent. It starts the branded logo load only when the component API reports that login is
 * not required, and then sets the skip text. A skip click is forwarded to the bound listener.
 * Callers can also show, focus or query the skip button for screen readers.
 */
package com.brivitra.patientengagement.core.onboarding;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.BitmapUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Header for the Onboarding to hold the Skip button and display the branded logo.
 */
public class OnboardingHeaderView extends LinearLayout {
    private UserContext userContext;
    private IOnboardingHeaderListener listener;
    private ImageView logoView;
    private TextView skipButton;
    private FrameLayout headerLayout;

    public OnboardingHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public OnboardingHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void loadBrandLogo() {
        skipButton.setTextColor(getResources().getColor(R.color.wp_White));
        skipButton.setBackgroundColor(Color.TRANSPARENT);
        // The skip button is restyled before this check, so it gets its colors even when there is
        // no user context or organization to load a logo from.
        if (userContext == null || userContext.getOrganization() == null) {
            return;
        }

        // The logo is requested only when the reference component API is registered and says login
        // is not required. Otherwise the logo view keeps what the layout gave it.
        IMyChartRefComponentAPI myChartAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartAPI != null && !myChartAPI.isLoginRequired()) {
            userContext.getOrganization().getBrandLogo(
                    getContext(), new IImageLoaderListener() {
                        @Override
                        public void onImageLoadFailed(IImageDataSource dataSource) {
                            // On failure the logo is hidden but still takes its space, since
                            // INVISIBLE, unlike GONE, stays in layout.
                            logoView.setVisibility(INVISIBLE);
                        }

                        @Override
                        public void onImageLoaded(BitmapDrawable drawable, IImageDataSource dataSource) {
                            // The organization is read again from userContext when the image
                            // arrives, so the theme comes from whatever context is bound at that
                            // moment.
                            logoView.setImageBitmap(BitmapUtil.combineWithLogo(drawable.getBitmap(), userContext.getOrganization().getTheme(), getContext()));
                        }
                    }, false);
        }
    }
    private void notifySkip() {
        // Clicks before bind, or after a null listener was bound, are dropped.
        if (listener == null) {
            return;
        }

        listener.onSkip();
    }

    private void setSkipText() {
        skipButton.setText(R.string.wp_core_onboarding_skip);
    }

    private void initViews() {
        // Inflated with no parent, so the layout root's own params are ignored and the explicit
        // MATCH_PARENT by WRAP_CONTENT params below apply.
        headerLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.wp_core_onboarding_header, null);
        addView(headerLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        skipButton = headerLayout.findViewById(R.id.wp_skip_button);
        logoView = headerLayout.findViewById(R.id.wp_logo_view);

        // Clicks are wired at construction, but they only reach a listener once bind has stored
        // one.
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                notifySkip();
            }
        });
    }

    /**
     * Displays the skip button.
     *
     * @param contentDescription the content description for screen readers.
     */
    public void showSkipButton(String contentDescription) {
        skipButton.setVisibility(VISIBLE);
        // A blank description leaves the existing content description in place.
        if (!StringUtils.isBlank(contentDescription)) {
            skipButton.setContentDescription(contentDescription);
        }
    }

    public void focusSkipButton() {
        if (skipButton != null) {
            // Only sends a focus accessibility event. The null check covers a layout without the
            // skip button id.
            skipButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

    public boolean isSkipButtonHidden() {
        // A missing button reports false and so counts as shown. Both GONE and INVISIBLE count as
        // hidden.
        return skipButton != null && skipButton.getVisibility() != VISIBLE;
    }

    /**
     * Sets the custom padding for the header layout.
     *
     * @param left   The left padding in pixels
     * @param top    The top padding in pixels
     * @param right  The right padding in pixels
     * @param bottom The bottom padding in pixels
     */
    public void setHeaderPadding(int left, int top, int right, int bottom) {
        headerLayout.setPadding(left, top, right, bottom);
    }

    /**
     * Binds listeners to the view. Loads the brand logo and applies the theme.
     *
     * @param userContext the user context
     * @param listener    the parent Onboarding View listener
     */
    public void bind(UserContext userContext, IOnboardingHeaderListener listener) {
        // Each call replaces the stored context and listener and starts another logo load.
        this.userContext = userContext;
        this.listener = listener;
        loadBrandLogo();
        setSkipText();
    }
}
