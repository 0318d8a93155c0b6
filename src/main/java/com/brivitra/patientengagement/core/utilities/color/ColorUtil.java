package com.brivitra.patientengagement.core.utilities.color;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Parses, blends and compares colours.
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    /**
     * Parses a CSS-style colour: {@code #RGB}, {@code #RRGGBB}, {@code #AARRGGBB} or a colour name. Returns
     * null for a blank or unreadable value.
     */
    @Nullable
    public static Integer parseColor(@Nullable String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String color = value.trim();
        if (color.length() == 4 && color.charAt(0) == '#') {
            color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3);
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static int getColor(Resources resources, @ColorRes int colorRes) {
        return ResourcesCompat.getColor(resources, colorRes, null);
    }

    /**
     * Mixes two colours; a ratio of 0 gives the first colour and 1 the second.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        float inverse = 1f - ratio;
        int a = Math.round(Color.alpha(color1) * inverse + Color.alpha(color2) * ratio);
        int r = Math.round(Color.red(color1) * inverse + Color.red(color2) * ratio);
        int g = Math.round(Color.green(color1) * inverse + Color.green(color2) * ratio);
        int b = Math.round(Color.blue(color1) * inverse + Color.blue(color2) * ratio);
        return Color.argb(a, r, g, b);
    }

    /**
     * White or black, whichever reads better on the given background colour.
     */
    public static int getContrastColor(Context context, int backgroundColor) {
        double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor) + 0.114 * Color.blue(backgroundColor)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
