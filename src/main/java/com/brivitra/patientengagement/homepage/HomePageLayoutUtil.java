package com.brivitra.patientengagement.homepage;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowInsets;

import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * Class containing layout logic for the home page.
 */
public class HomePageLayoutUtil {
    /**
     * Both values stay 0 until their setters run, which makes the status bar offset 0 and
     * isLargeScreen true.
     */
    private static int statusBarHeight;
    private static float aspectRatio;

    /**
     * Returns the general margin in pixels
     */
    public static int getGeneralMarginPx(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
    }

    /**
     * Returns the general margin in pixels
     */
    public static int getDefaultMarginPx(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
    }

    public static int getProxyStackSpacing(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_default_proxy_stack_spacing);
    }

    public static int getProxySelectionPaddingTop(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_proxy_selection_padding_top);
    }

    /**
     * Returns the size of the expanded header image.
     */
    public static int getHeaderImageHeight(Context context) {
        // 140 dp on large screens, 95 dp otherwise; fractional dp values are truncated to whole dp
        // first.
        return (int)UiUtil.dipToPixels(context, pickByAspect(140.0f, 95.0f));
    }

    /**
     * Returns the height of the collapsed header.
     */
    public static int getCollapsedHeaderHeight(Context context) {
        return (int)UiUtil.dipToPixels(context, 108.0f);
    }

    /**
     * Returns the vertical offset of the header and related menus
     */
    public static int getHeaderTitleOffset(Context context) {
        // Header height less 56 dp on large screens or 20 dp otherwise, so the title sits near the
        // header's bottom.
        return (int)(getHeaderHeight(context) - UiUtil.dipToPixels(context, pickByAspect(56.0f, 20.0f)));
    }

    /**
     * Returns the height of the header, including the status bar offset.
     */
    public static int getHeaderHeight(Context context) {
        return (int)UiUtil.dipToPixels(context, pickByAspect(140.0f, 95.0f)) + getStatusBarOffset(context);
    }

    /**
     * Method that returns the width that the header image extends horizontally beyond the sides of the screen.
     */
    public static int getHeaderImageOverflowWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_header_background_image_overflow_width);
    }

    public static int getHeaderPatientImageRightMargin(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_header_patient_image_collapsed_right_margin);
    }

    public static int getPatientImageWidth(Context context) {
        // The float menu size is cast to int inside pickByAspect, dropping any fractional pixel.
        return pickByAspect(getPatientImageExpandedSize(context), getQuicklinkMenuExpandedSize(context));
    }

    /**
     * Returns the size of the expanded patient image.
     */
    public static int getPatientImageExpandedSize(Context context) {
        return (int)UiUtil.dipToPixels(context, 136.0f);
    }

    /**
     * Returns the size of the expanded quicklink menu.
     */
    public static float getQuicklinkMenuExpandedSize(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_quicklink_menu_expanded);
    }

    /**
     * Returns the size of the small patient image.
     */
    public static int getPatientImageSmallSize(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_header_patient_image_small);
    }

    /**
     * Returns the size of the small quicklink menu.
     */
    public static float getQuicklinkMenuSmallSize(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_quicklink_menu_small);
    }

    /**
     * Chooses between two values based on the cached screen aspect ratio.
     */
    private static int pickByAspect(float largeValue, float smallValue) {
        // Both arguments are truncated toward zero, so 95.7 becomes 95.
        return isLargeScreen() ? (int)largeValue : (int)smallValue;
    }

    public static boolean isLargeScreen() {
        // Ratio is height over width, so only a screen wider than it is tall counts as large;
        // 1920 by 1080 portrait giving 1.78 does not.
        return aspectRatio < 1.0f;
    }

    /**
     * Returns the vertical offset that needs to be applied to the header and related elements,
     * to account for the status bar.
     */
    public static int getStatusBarOffset(Context context) {
        // For a 72 px inset and 56 px action bar the offset is 16 px; with no inset cached it is
        // 0, and it can go negative.
        return statusBarHeight > 0 ? statusBarHeight - HomePageLayoutUtil.getActionBarSize(context) : 0;
    }

    /**
     * Caches the current height that should be applied to the header for the status bar.
     * @param windowInsets Insets that were calculated for the window.
     */
    public static void setStatusBarInset(WindowInsets windowInsets) {
        // Must be called again when insets change, since the cached value is static and shared.
        HomePageLayoutUtil.statusBarHeight = windowInsets.getSystemWindowInsetTop();
    }

    /**
     * Caches the screen's height-to-width ratio.
     */
    public static void setScreenAspectRatio(DisplayMetrics displayMetrics) {
        // A zero widthPixels gives infinity or NaN, and NaN makes isLargeScreen false.
        aspectRatio = (float)displayMetrics.heightPixels / (float)displayMetrics.widthPixels;
    }

    /**
     * Resolves the theme's system actionBarSize attribute in pixels, or 0 if it can't be resolved.
     */
    private static int getActionBarSize(Context context) {
        int actionBarSize = 0;
        TypedValue typedValue = new TypedValue();
        // Passing true resolves references, so an attribute pointing to a dimension resource still
        // yields its value.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            actionBarSize = TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        }
        return actionBarSize;
    }
}
