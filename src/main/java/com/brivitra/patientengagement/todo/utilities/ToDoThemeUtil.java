/*
 * Gives the to-do screens their colours and animation resources from one process-wide theme.
 * applyTheme stores the branding and picks the theme, and the colour getters then read that stored
 * branding. A colour getter uses the branded colour only when the caller passes BRANDED and a
 * branding has been stored. In every other case it falls back to a colour resource, so calling a
 * getter before applyTheme is harmless.
 */
package com.brivitra.patientengagement.todo.utilities;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.todo.R;

/**
 * Colours and artwork of the to-do screens, taken from the organisation's branding once
 * {@link #applyTheme(Context, IPETheme)} has been called.
 */
public final class ToDoThemeUtil {

    /**
     * The to-do themes: the organisation's branded colours, or the built-in colours when the
     * organisation has no branding.
     */
    public enum ToDoTheme {
        DEFAULT,
        BRANDED
    }

    /**
     * Process-wide state, shared by every caller. It stays DEFAULT until applyTheme is first
     * called.
     */
    private static ToDoTheme currentTheme = ToDoTheme.DEFAULT;
    private static IPETheme brandedTheme;

    private ToDoThemeUtil() {
    }

    /**
     * Passing null clears the stored branding and goes back to DEFAULT, so an earlier branded
     * theme does not linger.
     */
    public static void applyTheme(Context context, IPETheme theme) {
        brandedTheme = theme;
        currentTheme = theme != null ? ToDoTheme.BRANDED : ToDoTheme.DEFAULT;
    }

    /**
     * This getter and the three after it all return the same stored value.
     */
    public static ToDoTheme getCurrentTheme() {
        return currentTheme;
    }

    public static ToDoTheme getTheme() {
        return currentTheme;
    }

    public static ToDoTheme getThemeStyle() {
        return currentTheme;
    }

    public static ToDoTheme getThemeId() {
        return currentTheme;
    }

    /**
     * Both conditions are needed. For example, a caller passing BRANDED before applyTheme finds
     * brandedTheme null and gets the colour resource defaultColorRes instead.
     */
    private static int brandedColor(Context context, ToDoTheme theme, IPETheme.BrandedColor color, int defaultColorRes) {
        if (theme == ToDoTheme.BRANDED && brandedTheme != null) {
            return brandedTheme.getBrandedColor(context, color);
        }
        return ContextCompat.getColor(context, defaultColorRes);
    }

    /**
     * This uses the same branded colour and the same fallback resource as getTintColor, so the two
     * always return equal values.
     */
    public static int getPrimaryColor(Context context, ToDoTheme theme) {
        return brandedColor(context, theme, IPETheme.BrandedColor.TINT_COLOR, R.color.wp_todo_primary_color);
    }

    public static int getSecondaryColor(Context context, ToDoTheme theme) {
        return brandedColor(context, theme, IPETheme.BrandedColor.LINK_COLOR, R.color.wp_todo_secondary_color);
    }

    public static int getTintColor(Context context, ToDoTheme theme) {
        return brandedColor(context, theme, IPETheme.BrandedColor.TINT_COLOR, R.color.wp_todo_primary_color);
    }

    public static int getLightTintColor(Context context, ToDoTheme theme) {
        int tint = getTintColor(context, theme);
        // The alpha is 64 out of 255, about a quarter opacity, and the hue is kept. For example, a
        // tint of 0xFF3366CC becomes 0x403366CC.
        return Color.argb(64, Color.red(tint), Color.green(tint), Color.blue(tint));
    }

    public static int getOffColor(Context context, ToDoTheme theme) {
        // This ignores both the theme and the branding, so it always returns the colour resource.
        return ContextCompat.getColor(context, R.color.wp_todo_off_color);
    }

    public static int getThemeColor(Context context, ToDoTheme theme) {
        return brandedColor(context, theme, IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR, R.color.wp_todo_primary_color);
    }

    public static int getBackgroundColor(Context context, ToDoTheme theme) {
        return brandedColor(context, theme, IPETheme.BrandedColor.BACKGROUND_COLOR, R.color.wp_todo_background_color);
    }

    public static int getTextColor(Context context, ToDoTheme theme) {
        return brandedColor(context, theme, IPETheme.BrandedColor.HEADER_TEXT_COLOR, R.color.wp_todo_text_color);
    }

    /**
     * The theme does not affect any of the animation getters; each always returns one raw
     * resource.
     */
    public static int getHeaderAnimation(ToDoTheme theme) {
        return R.raw.wp_todo_header_animation;
    }

    public static int getHeaderBaseAnimation(ToDoTheme theme) {
        return R.raw.wp_todo_header_base_animation;
    }

    public static int getHeaderFeatureAnimation(ToDoTheme theme) {
        return R.raw.wp_todo_header_feature_animation;
    }

    public static int getFooterFeatureAnimation(ToDoTheme theme) {
        return R.raw.wp_todo_footer_feature_animation;
    }

    public static int getFooterImage(ToDoTheme theme) {
        // It always returns 0, which Android treats as no resource id.
        return 0;
    }
}
