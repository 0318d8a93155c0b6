package epic.mychart.android.library.general;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * A singleton wrapper around the default branding configuration for MyChart for use as an IPETheme.
 */
public class DefaultBrandingTheme implements IPETheme {

    /**
     * Eagerly created, so one default configuration is shared by all users of the theme.
     */
    private static DefaultBrandingTheme instance = new DefaultBrandingTheme();

    private MyChartBrandingConfiguration configuration = new MyChartBrandingConfiguration();

    /**
     * Gets the shared instance of the DefaultBrandingTheme.
     */
    public static DefaultBrandingTheme getInstance() {
        return instance;
    }

    @Override
    public int getBrandedColor(Context context, BrandedColor brandedColor) {
        return configuration.resolveColor(context, brandedColor);
    }

    @Override
    public String getBackgroundImageUrl() {
        // The default theme never supplies a background image.
        return null;
    }

    @Override
    public boolean shouldTurnOffToDoTheme(Context context) {
        return false;
    }
}
