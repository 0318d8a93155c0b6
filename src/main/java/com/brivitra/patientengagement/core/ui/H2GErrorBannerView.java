/*
 * Wraps an inflated banner layout in a FrameLayout that shows an error message and forwards taps
 * to an IH2GErrorBannerListener. Taps on the banner body and on the dismiss button go to separate
 * callbacks, and nothing happens until setListener supplies a listener. setBannerText fills both
 * the normal text and a large-font variant. After layout it shows the large-font container with a
 * tap-for-details line whenever the normal text runs past three lines.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.UiUtil;

public class H2GErrorBannerView extends FrameLayout {

    private View bannerRoot;
    private TextView bannerText;
    private IH2GErrorBannerListener listener;

    private ImageView dismissButton;
    private LinearLayout largeFontContainer;
    private TextView largeFontText;
    private TextView tapForDetailText;


    public interface IH2GErrorBannerListener {
        void onBannerClicked();

        void onDismissClicked();
    }


    public H2GErrorBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public H2GErrorBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        // The layout's root must be a FrameLayout for this cast; it is inflated without a parent
        // and then added with match-parent params so it fills this view.
        bannerRoot = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.wp_h2g_banner, null);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(bannerRoot, layoutParams);

        ImageView banner = (ImageView) bannerRoot.findViewById(R.id.wp_warning_image);
        dismissButton = (ImageView) bannerRoot.findViewById(R.id.wp_dismiss_button);
        bannerText = (TextView) bannerRoot.findViewById(R.id.wp_banner_text);
        largeFontContainer = (LinearLayout) bannerRoot.findViewById(R.id.wp_banner_text_large_font_container);
        largeFontText = (TextView) bannerRoot.findViewById(R.id.wp_banner_text_large_font);
        tapForDetailText = (TextView) bannerRoot.findViewById(R.id.wp_banner_text_tap_for_detail);

        // The action_x drawable is tinted grey and then given a spoken description, so the
        // icon-only button can be read out.
        Drawable dismissDrawable = getResources().getDrawable(R.drawable.action_x);
        UiUtil.applyTint(dismissDrawable, getResources().getColor(R.color.wp_Grey));

        dismissButton.setContentDescription(getResources().getString(R.string.wp_community_dismiss_error));
        dismissButton.setImageDrawable(dismissDrawable);
        dismissButton.setTag("ACCESSIBILITY_H2G_ERROR_BANNER_DISMISS");

        bannerRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are dropped while no listener is set.
                if (listener != null) {
                    listener.onBannerClicked();
                }
            }
        });

        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onDismissClicked();
                }
            }
        });
    }

    /**
     * Set the text to display in the banner
     */
    public void setBannerText(String text) {
        bannerText.setText(text);
        largeFontText.setText(text);
        tapForDetailText.setText(R.string.wp_community_tap_for_details_message);
        // Line count is only known after layout, so the choice between the two text views waits
        // for a global layout pass; a four-line message, for example, hides bannerText and shows
        // the large-font container.
        bannerText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (bannerText.getLineCount() > 3) {
                    bannerText.setVisibility(View.GONE);
                    largeFontContainer.setVisibility(View.VISIBLE);
                } else {
                    largeFontContainer.setVisibility(GONE);
                    bannerText.setVisibility(VISIBLE);
                }
            }
        });
    }

    /**
     * Set the listener to handle dismiss/click events
     */
    public void setListener(IH2GErrorBannerListener listener) {
        this.listener = listener;
    }
}
