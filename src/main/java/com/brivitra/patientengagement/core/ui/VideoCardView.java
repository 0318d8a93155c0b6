/*
 * Shows one of three fixed how-to videos as a card whose details row can be collapsed, and routes
 * taps to playback, collapsing or the feature library. Both constructors inflate the layout at
 * once, so views exist before binding. bindResponse then picks the title, description and
 * thumbnail by the response's video key, applies the response's collapsed state, shows the
 * watch-more row only when the feature library is enabled, and applies the theme color. The
 * analytics key set during binding is what collapse and video taps report to
 * VideoResponseViewModel. setComponentHost must be called before video taps have any effect.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * A card that shows a how-to video's title, description and thumbnail, and can be collapsed.
 */
public class VideoCardView extends CardView {
    /**
     * Set by bindResponse; while blank, onVideoClick does nothing, so a card that was never bound
     * ignores video taps.
     */
    private String videoUrl = "";
    /**
     * Records which state was applied last, so onCollapseToggleClick knows whether to expand or
     * collapse.
     */
    private boolean collapsed = false;
    /**
     * Holds the most recently created video fragment; each accepted video tap replaces it.
     */
    private EmbeddedVideoFragment videoFragment;
    /**
     * Stays null until setComponentHost is called, and video taps are ignored while it is null.
     */
    private IComponentHost componentHost;
    /**
     * Set only when bindResponse matches a known video key; it is the key that collapse and video
     * taps pass to VideoResponseViewModel.
     */
    private String analyticsKey = "";

    /**
     * Each view field is assigned once in initViews and reused by every later bind.
     */
    private TextView titleView;
    private TextView descriptionView;
    private ImageView thumbnailView;
    private CoreButton collapseButton;
    private CoreButton watchMoreButton;
    private LinearLayout collapseContainer;
    private LinearLayout watchMoreContainer;

    public VideoCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VideoCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * If no theme is available, the title keeps its current color; bindResponse calls this last,
     * so every successful bind applies the theme color again.
     */
    public void applyBrandedTextColor() {
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            titleView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    /**
     * @return  true if the response was bound successfully. False if the response is null or in an invalid state.
     */
    public boolean bindResponse(@Nullable VideoResponse response) {
        if (response == null) {
            return false;
        }
        // The URL is stored before any check, so a response rejected for a blank URL or an unknown
        // key still replaces the previous URL.
        videoUrl = response.getVideoUrl();
        if (StringUtils.isBlank(videoUrl)) {
            return false;
        }

        // Only the three listed keys bind the card; any other key returns false and leaves the
        // labels and thumbnail from an earlier bind. A null key throws NullPointerException from
        // the string switch.
        switch (response.getVideoKey()) {
            case "COVIDCredentialsHowToMobile":
                analyticsKey = "COVIDCredentialsHowToMobile";
                titleView.setText(getContext().getString(R.string.wp_how_to_vaccination_credential_access_video_title));
                descriptionView.setText(getContext().getString(R.string.wp_how_to_vaccination_credential_access_video_description));
                thumbnailView.setBackground(getContext().getDrawable(R.drawable.thumbnail_covidcredentials));
                break;
            case "ShareEverywhereHowToMobile":
                analyticsKey = "ShareEverywhereHowToMobile";
                titleView.setText(getContext().getString(R.string.wp_how_to_video_share_everywhere_title));
                descriptionView.setText(getContext().getString(R.string.wp_how_to_video_share_everywhere_description));
                thumbnailView.setBackground(getContext().getDrawable(R.drawable.thumbnail_shareeverywhere));
                break;
            case "VideoVisitHowToMobile":
                analyticsKey = "VideoVisitHowToMobile";
                titleView.setText(getContext().getString(R.string.wp_how_to_video_video_visit_title));
                descriptionView.setText(getContext().getString(R.string.wp_how_to_video_video_visit_description));
                thumbnailView.setBackground(getContext().getDrawable(R.drawable.thumbnail_videovisit));
                break;
            default:
                return false;
        }
        // The response decides the collapsed state on every bind, overriding any toggle the user
        // made; collapse also reports the key as collapsed.
        if (response.isCollapsed()) {
            collapse();
        } else {
            expand();
        }

        // isLibraryFeatureEnabled requires the feature for both the organization and the user
        // before the row is shown.
        if (isLibraryFeatureEnabled()) {
            watchMoreContainer.setVisibility(VISIBLE);
        } else {
            watchMoreContainer.setVisibility(GONE);
        }

        applyBrandedTextColor();
        return true;
    }

    /**
     * onVideoClick navigates through this host, so a card without one cannot play its video.
     */
    public void setComponentHost(IComponentHost componentHost) {
        this.componentHost = componentHost;
    }

    /**
     * Returns true only when the application API and its user context exist, the organization
     * reports FEATURE_LIBRARY as available, and the user holds the "FeatureLibrary" security
     * point; any missing piece gives false.
     */
    private boolean isLibraryFeatureEnabled() {
        boolean isEnabled = false;
        IApplicationComponentAPI appAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (appAPI != null && appAPI.getUserContext() != null) {
            UserContext userContext = appAPI.getUserContext();
            boolean isFeatureLibraryAvailableForOrg = userContext.getOrganization() != null
                    && userContext.getOrganization().isFeatureAvailable(SupportedFeature.FEATURE_LIBRARY);
            boolean isFeatureLibraryForUser = (userContext.getUser() != null
                    && userContext.getUser().hasSecurityPoint("FeatureLibrary"));
            isEnabled = isFeatureLibraryAvailableForOrg && isFeatureLibraryForUser;
        }
        return isEnabled;
    }

    /**
     * A collapse from a user tap is reported to VideoResponseViewModel in the same way as a
     * collapse applied during binding.
     */
    private void collapse() {
        collapseContainer.setVisibility(GONE);
        collapseButton.setText(R.string.wp_how_to_see_more);
        collapseButton.setIcon(R.drawable.chevrondown);
        VideoResponseViewModel.setVideoCollapsed(analyticsKey);
        collapsed = true;
    }

    /**
     * Unlike collapse, expand reports nothing to VideoResponseViewModel.
     */
    private void expand() {
        collapseContainer.setVisibility(VISIBLE);
        collapseButton.setText(R.string.wp_how_to_see_less);
        // Flip the chevron so it points up
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.chevrondown);
        // A new bitmap of the same size is drawn through a canvas rotated 180 degrees about its
        // center; for a 24x24 source the pivot is (12.0, 12.0), so the image lands in the same
        // bounds, upside down.
        Bitmap returnBitmap = Bitmap.createBitmap(bm.getWidth(),
                bm.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnBitmap);
        canvas.rotate(180,bm.getWidth()/2.0f,bm.getHeight()/2.0f);
        canvas.drawBitmap(bm, 0, 0, null);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), returnBitmap);

        collapseButton.setIcon(drawable);
        collapsed = false;
    }

    /**
     * Toggles based on the collapsed flag that collapse and expand keep up to date.
     */
    private void onCollapseToggleClick(View v) {
        if (collapsed) {
            expand();
        } else {
            collapse();
        }
    }

    private void onVideoClick(View v) {
        // Playback needs both a URL from binding and a host; after navigation the key is reported
        // as both collapsed and watched.
        if (!StringUtils.isBlank(videoUrl) && componentHost != null) {
            videoFragment = EmbeddedVideoFragment.newInstance(videoUrl);
            videoFragment.setStyle(1, 0);

            componentHost.navigateTo(videoFragment, NavigationType.ALERT);
            VideoResponseViewModel.setVideoCollapsed(analyticsKey);
            VideoResponseViewModel.setVideoWatched(analyticsKey);
        }
    }

    /**
     * Opens the feature library through the deep-link manager; if the manager or the created link
     * is null, the tap does nothing.
     */
    private void onWatchMoreClick(View v) {
        IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkComponentAPI != null) {
            IDeepLink deepLink = deepLinkComponentAPI.createDeepLink(DeepLinkFeatureIdentifier.FEATURE_LIBRARY, null);
            if (deepLink != null) {
                deepLinkComponentAPI.openDeepLink(getContext(), deepLink);
            }
        }
    }

    private void initViews() {
        // The layout is inflated without a parent and then added with full width and wrapped
        // height; its root must be a CardView, or the cast throws ClassCastException.
        CardView rootView = (CardView)LayoutInflater.from(getContext()).inflate(R.layout.wp_video_card_view, null);
        addView(rootView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        titleView = (TextView)rootView.findViewById(R.id.wp_video_title);
        descriptionView = (TextView)rootView.findViewById(R.id.wp_video_description);
        thumbnailView = (ImageView)rootView.findViewById(R.id.wp_video_thumbnail);
        collapseButton = (CoreButton)rootView.findViewById(R.id.wp_video_collapse_row);
        // The collapse row toggles the details container shown by bindResponse.
        collapseButton.setOnClickListener(v -> onCollapseToggleClick(v));

        collapseContainer = rootView.findViewById(R.id.wp_video_collapse_container);

        LinearLayout videoContainer = (LinearLayout)rootView.findViewById(R.id.wp_video_container);
        // Taps anywhere in the video container start playback through onVideoClick.
        videoContainer.setOnClickListener(v -> onVideoClick(v));

        watchMoreButton = (CoreButton)rootView.findViewById(R.id.wp_video_watch_more_text);
        watchMoreContainer = (LinearLayout)rootView.findViewById(R.id.wp_video_watch_more_container);

        // The watch-more button stays clickable even while its container is hidden, but a hidden
        // view receives no taps.
        watchMoreButton.setOnClickListener(v -> onWatchMoreClick(v));
    }
}
