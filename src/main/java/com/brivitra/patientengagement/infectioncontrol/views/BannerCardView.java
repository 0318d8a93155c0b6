/*
 * Banner view that inflates its own layout, then lets callers set the title, subtext, icon,
 * colors, size and icon accessibility text. Both constructors inflate before any setter can run,
 * and every setter relies on the child views found there. showWarningBanner in
 * InfectionControlUtilities drives it through setContent, setupIconAx and setColors.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.infectioncontrol.R;

/**
 * A banner card with an icon, a title and subtext.
 */
public class BannerCardView extends LinearLayout {
    /**
     * Selects the icon and text sizes applied by setBannerSize.
     */
    public enum BannerSize {
        Small,
        Normal
    }

    private LinearLayout rootLayout;
    private ImageView iconView;

    private TextView titleView;
    private TextView subtextView;

    public BannerCardView(Context context, AttributeSet attr) {
        super(context, attr);
        initViews();
    }

    public BannerCardView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initViews();
    }

    /**
     * Inflating with this as the parent attaches the layout to the banner, so the lookups search
     * its own children.
     */
    private void initViews() {
        View mainView = LayoutInflater.from(getContext()).inflate(R.layout.wp_banner_card, this);
        rootLayout = mainView.findViewById(R.id.wp_banner_root);
        iconView = mainView.findViewById(R.id.wp_banner_icon);
        titleView = mainView.findViewById(R.id.wp_banner_title);
        subtextView = mainView.findViewById(R.id.wp_banner_subtext);
    }

    /**
     * Only the title color changes; the subtext keeps its layout color. The background is tinted
     * only when the root's background is a GradientDrawable, and any other drawable is left as it
     * is.
     */
    public void setColors(int backgroundColor, int textColor) {
        titleView.setTextColor(textColor);
        final Drawable background = rootLayout.getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(backgroundColor);
        }
    }

    /**
     * Passing a null icon clears the image.
     */
    public void setSubtextAndIcon(String subtext, Drawable icon) {
        subtextView.setText(subtext);
        iconView.setImageDrawable(icon);
    }

    public void setContent(String title, String subtext, Drawable icon) {
        titleView.setText(title);
        setSubtextAndIcon(subtext, icon);
    }

    public void hideTitle() {
        titleView.setVisibility(GONE);
    }

    /**
     * Small uses a 24dp icon with 13sp title and 11sp subtext. Normal and any other value use a
     * 30dp icon with 16sp and 13sp. The icon size goes through UiUtil.dipToPixels, is rounded, and
     * is applied to both height and width.
     */
    public void setBannerSize(BannerSize bannerSize) {
        int iconDp;
        float titleTextSize;
        float subtextTextSize;
        switch (bannerSize) {
            case Small:
                iconDp = 24;
                titleTextSize = 13.f;
                subtextTextSize = 11.f;
                break;
            case Normal:
            default:
                iconDp = 30;
                titleTextSize = 16.f;
                subtextTextSize = 13.f;
                break;
        }

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
        subtextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtextTextSize);
        int sizeInPx = Math.round(UiUtil.dipToPixels(getContext(), iconDp));
        iconView.getLayoutParams().height = sizeInPx;
        iconView.getLayoutParams().width = sizeInPx;
    }

    /**
     * Sets the icon's content description, which accessibility services read.
     */
    public void setupIconAx(String ax){
        iconView.setContentDescription(ax);
    }
}
