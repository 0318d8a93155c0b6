package com.brivitra.patientengagement.core.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;

/**
 * Dialog that plays a video URL inside a WebView iframe, sized to roughly 16:9 and hidden until
 * the page has finished loading.
 */
public class EmbeddedVideoFragment extends DialogFragment {

    private static final String ARG_VideoURL = "Video_VideoURL";
    private static final double heightPercentage = 0.75;
    private static final double widthPercentage = 0.75;
    private static final int minAllowedDimension = 180;

    private WebView videoPlayer;
    private CardView videoContainer;
    private String videoUrl;
    private RelativeLayout rootLayout;

    /**
     * Outside classes should use newInstance instead of this directly.
     */
    public EmbeddedVideoFragment() {
    }

    /**
     * Leaves videoUrl null when no arguments were set; loadVideo then fails on the contains check,
     * so instances should come from newInstance.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            videoUrl = args.getString(ARG_VideoURL);
        }
    }

    /**
     * Creates a new EmbeddedVideoFragment.
     *
     * @param url   The URL of the video to play
     * @return A new EmbeddedVideoFragment video fragment
     */
    public static EmbeddedVideoFragment newInstance(String url) {
        EmbeddedVideoFragment fragment = new EmbeddedVideoFragment();
        Bundle args = createArguments(url);
        fragment.setArguments(args);
        return fragment;
    }

    private static Bundle createArguments(String url) {
        Bundle args = new Bundle();
        args.putString(ARG_VideoURL, url);
        return args;
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    /**
     * Sizes the player to 75% of the screen along its short side, clamped to at least 180 px, with
     * the other side derived at 16:9. Skipped until onCreateView has found the player.
     */
    private void updateVideoSize() {
        if (videoPlayer == null) {
            return;
        }

        int width;
        int height;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Attempts to use 16x9, but takes into account different aspect ratio
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait example: a 1080x1920 screen gives min(810, 1920*0.75*9/16 = 810) = 810
            // wide, so the height is 810*16/9 = 1440.
            width = (int)Math.min(displayMetrics.widthPixels * widthPercentage, displayMetrics.heightPixels * heightPercentage * (9.0 / 16.0));
            width = Math.max(width, minAllowedDimension);
            height = (int)(width * (16.0 / 9.0));
        } else {
            // Landscape swaps the axes, so a 1920x1080 screen gives
            // min(810, 1920*0.75*9/16 = 810) = 810 high and 1440 wide.
            height = (int)Math.min(displayMetrics.heightPixels * heightPercentage, displayMetrics.widthPixels * widthPercentage * (9.0 / 16.0));
            height = Math.max(height, minAllowedDimension);
            width = (int)(height * (16.0 / 9.0));
        }

        ViewGroup.LayoutParams layoutParams = videoPlayer.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = width;
        videoPlayer.setLayoutParams(layoutParams);
    }

    /**
     * Recomputes the size on rotation, because the orientation branch and the display metrics both
     * change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateVideoSize();
    }

    /**
     * JavaScript is needed for the embedded iframe player to run.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (RelativeLayout)inflater.inflate(R.layout.wp_embedded_video_fragment, container, false);
        readArguments();

        videoContainer = rootLayout.findViewById(R.id.wp_embedded_video_container);
        videoPlayer = rootLayout.findViewById(R.id.wp_embedded_video_player);
        CoreButton closeButton = rootLayout.findViewById(R.id.wp_video_close_button);

        videoPlayer.getSettings().setJavaScriptEnabled(true);
        videoPlayer.setWebChromeClient(new WebChromeClient() {
            // Holds the fullscreen view from the last onShowCustomView so that onHideCustomView
            // can remove that same view.
            View customView;

            /**
             * If the backing WebView hits a fullscreen video, we will attempt to transition to fullscreen
             *
             * @param view the view showing the video
             * @param callback called when exiting fullscreen
             */
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                customView = view;
                dispatchShowCustomView(customView);
                // The card is hidden while the fullscreen view is shown on top of the root layout,
                // and restored in onHideCustomView.
                getVideoContainer().setVisibility(View.GONE);
            }

            /**
             * When we are done with a fullscreen video, collapse
             */
            @Override
            public void onHideCustomView() {
                // A hide can arrive without a preceding show; in that case there is nothing to
                // remove.
                if (customView == null) {
                    return;
                }

                dispatchHideCustomView(customView);
                getVideoContainer().setVisibility(View.VISIBLE);
            }
        });

        videoPlayer.setWebViewClient(new WebViewClient() {

            /**
             * When the page is finished loading, show the player and the close button
             *
             * @param view WebView showing the video
             * @param url URL of the video
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                getVideoPlayer().setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
            }

            /**
             * When the page starts loading, make sure the player and the close button are not visible
             *
             * @param view WebView showing the video
             * @param url URL of the video
             * @param favicon The favicon of the page
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Hiding with INVISIBLE rather than GONE keeps the player's computed size in the
                // layout while the page loads.
                getVideoPlayer().setVisibility(View.INVISIBLE);
                closeButton.setVisibility(View.INVISIBLE);
            }
        });

        closeButton.setText(getResources().getString(R.string.wp_generic_ok));
        closeButton.setOnClickListener(this::onCloseClicked);

        // The size must be set before loading so the iframe's 100% dimensions resolve against the
        // final player size.
        updateVideoSize();
        loadVideo();

        return rootLayout;
    }

    /**
     * Loads the video URL into a full-size iframe, appending the player size and caption parameters.
     */
    private void loadVideo() {
        if (videoPlayer == null) {
            return;
        }
        // The %% escapes keep the literal percent signs in the iframe width and height. The query
        // string is extended with & when the URL already has a ?, otherwise it is started with ?.
        String data = String.format("<body style=\"margin: 0; padding: 0\">" +
                "<iframe width=\"100%%\" height=\"100%%\" src=\"%s\" frameborder=\"0\" allow=\"accelerometer; " +
                "autoplay; encrypted-media; gyroscope; picture-in-picture\" allowfullscreen></iframe></body>",
                (videoUrl.contains("?") ? videoUrl + "&" : videoUrl + "?") + "w=100%&h=100%&cc_load_policy=1");
        videoPlayer.loadData(data, "text/html", "utf-8");
        // Called after loadData; the initial scale is given in percent, so 300 means 3x.
        videoPlayer.setInitialScale(300);
    }

    private CardView getVideoContainer() {
        return videoContainer;
    }

    private WebView getVideoPlayer() {
        return videoPlayer;
    }

    private void removeCustomView(View view) {
        view.setVisibility(View.GONE);
        rootLayout.removeView(view);
    }

    private void dispatchHideCustomView(View view) {
        removeCustomView(view);
    }

    /**
     * Turns the dialog window background black so no gaps show around the fullscreen view, then
     * adds the view full size and brings it in front of the card.
     */
    private void addCustomView(View view) {
        Dialog parentDialog = getDialog();
        if (parentDialog != null && parentDialog.getWindow() != null) {
            parentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }

        rootLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setVisibility(View.VISIBLE);
        rootLayout.bringChildToFront (view);
    }

    private void dispatchShowCustomView(View view) {
        addCustomView(view);
    }

    /**
     * Every pause of this dialog reports a backgrounding to the application component, if one is
     * registered.
     */
    @Override
    public void onPause() {
        super.onPause();
        //Let interested party know the app is entering a backgrounded state.
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationComponentAPI != null) {
            applicationComponentAPI.onAppBackground();
        }
    }

    /**
     * Every resume refreshes the session through the application component, if one is registered.
     */
    @Override
    public void onResume() {
        super.onResume();
        //Let interested party know the app is entering a reactive state.
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationComponentAPI != null) {
            applicationComponentAPI.refreshSession();
        }
    }
}
