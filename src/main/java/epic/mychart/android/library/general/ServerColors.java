/*
 * Works out the login screen's bar tint, status bar and background colors once, in the
 * constructor, from a web server's login background color. When the server supplies a color, the
 * two bar colors are derived from it in HUSL space by keeping hue and saturation and capping
 * lightness. Otherwise all three come from branding color resources with fixed fallbacks. The
 * theme is always light.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.content.res.Resources;

import com.brivitra.patientengagement.core.utilities.color.ColorConverter;
import com.brivitra.patientengagement.core.utilities.color.HuslColor;

import epic.mychart.android.library.R;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.ColorUtil2;

/**
 * Manager for the server colors
 */
public class ServerColors {
    private final Theme theme = Theme.LIGHT;
    private int barTintColor;
    private int statusBarColor;
    private int loginBackgroundColor;

    public ServerColors(Context context, WebServer webServer) {
        int loginBackgroundColorVal = webServer.getLoginBackgroundColor();
        // -1 marks an unset color; as an ARGB int it is also opaque white, so that color takes the
        // resource path.
        if (loginBackgroundColorVal != -1) {
            HuslColor husl = ColorConverter.fromColor(loginBackgroundColorVal);
            applyBarTint(husl);
            applyStatusBar(husl);
            setLoginBackgroundColor(loginBackgroundColorVal);
        } else {
            // The same default is the fallback for both the bar tint and the status bar.
            int defaultBarTintColor = R.color.wp_DefaultLoginBarTint;
            setBarTintColor(resolveColorResource(context, R.color.Branding_BarTintColor, defaultBarTintColor));
            setStatusBarColor(resolveColorResource(context, R.color.Branding_StatusBarTintColor, defaultBarTintColor));
            setLoginBackgroundColor(resolveColorResource(context, R.color.Branding_LoginBackground, R.color.wp_White));
        }
    }

    /**
     * Returns the first resource's color, or the second's when the first raises NotFoundException.
     */
    private static int resolveColorResource(Context context, int first, int second) {
        int color;
        try {
            color = ColorUtil2.getColor(context, first);
        } catch (Resources.NotFoundException notFoundException) {
            color = ColorUtil2.getColor(context, second);
        }
        return color;
    }

    private void setBarTintColor(int barTintColor) {
        this.barTintColor = barTintColor;
    }

    private void applyBarTint(HuslColor husl) {
        double hue = husl.getHue();
        double saturation = husl.getSaturation();
        // Caps lightness at 76: a lightness of 90 becomes 76, while 50 stays 50.
        double huslLightness = Math.min(husl.getLightness(), 76.0D);
        HuslColor huslColor = new HuslColor(hue, saturation, huslLightness);
        setBarTintColor(ColorConverter.toColor(huslColor));
    }

    private void setLoginBackgroundColor(int loginBackgroundColor) {
        this.loginBackgroundColor = loginBackgroundColor;
    }

    private void setStatusBarColor(int statusBarColor) {
        this.statusBarColor = statusBarColor;
    }

    private void applyStatusBar(HuslColor husl) {
        double hue = husl.getHue();
        double saturation = husl.getSaturation();
        // Subtracts 15 and then caps at 61, so the status bar is always at least 15 lighter-units
        // darker than the bar tint: 90 becomes 61 and 50 becomes 35.
        double huslLightness = Math.min(husl.getLightness() - 15, 61.0D);
        HuslColor huslColor = new HuslColor(hue, saturation, huslLightness);
        setStatusBarColor(ColorConverter.toColor(huslColor));
    }

    public int getBarTintColor() {
        return barTintColor;
    }

    public int getLoginBackgroundColor() {
        return loginBackgroundColor;
    }

    public int getStatusBarColor() {
        return statusBarColor;
    }

    public Theme getTheme() {
        return theme;
    }

    /**
     * Each constant supplies the style resource for its theme.
     */
    public enum Theme {
        LIGHT {
            @Override
            public int getThemeResource() {
                return R.style.MyChartTheme_Light;
            }
        };

        public abstract int getThemeResource();
    }
}
