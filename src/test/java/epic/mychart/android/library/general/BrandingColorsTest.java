/*
 * Checks how BrandingSettings.parse turns a branding stylesheet into a colour map, and how
 * resolveColor picks each branded colour from the app's resources, that map or a fallback. The
 * resolve test builds its configuration from the same stylesheet text.
 */
package epic.mychart.android.library.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;

@RunWith(RobolectricTestRunner.class)
public class BrandingColorsTest {

    /**
     * A colour outside any block and a fonts block come before the colours block, so the expected
     * map of two shows that both are skipped.
     */
    private static final String CSS = "--WPColor-Stray: #000000;\n"
            + "#_BrandingSettings-Fonts {\n"
            + "    --WPFont-Body: Arial;\n"
            + "}\n"
            + "#_BrandingSettings-Colors {\n"
            + "    --WPColor-ProxyIndicator1: #123456;\n"
            + "    --WPColor-BrandPrimary: #abc;\n"
            + "}\n";

    @Test
    public void onlyTheColorsSectionOfTheStylesheetIsKept() {
        Map<String, String> colors = BrandingSettings.parse(CSS).getThemeColors().getColors();

        assertEquals(2, colors.size());
        // Keys lose their leading dashes and values stay as written, so #abc is not expanded to
        // six digits.
        assertEquals("#123456", colors.get("WPColor-ProxyIndicator1"));
        assertEquals("#abc", colors.get("WPColor-BrandPrimary"));
        assertTrue(BrandingSettings.parse("").getThemeColors().getColors().isEmpty());
    }

    @Test
    public void colorsResolveFromAppResourceThenStylesheetThenDefault() {
        Context context = RuntimeEnvironment.getApplication();
        MyChartBrandingConfiguration config = new MyChartBrandingConfiguration("https://host.example", "/en-US",
                new MyChartBrandingConfiguration.BrandingAssets("https://host.example/en-US"), CSS);

        assertEquals(Color.parseColor("#123456"), config.resolveColor(context, IPETheme.BrandedColor.PERSON_COLOR_1));
        // The tint is expected to come from the app's resource even though a stylesheet is
        // present.
        assertEquals(context.getColor(R.color.Branding_TintColor),
                config.resolveColor(context, IPETheme.BrandedColor.TINT_COLOR));
        // The stylesheet has no entry for this colour, so the expected value is the fixed
        // fallback.
        assertEquals(Color.parseColor("#ffffd0"), config.resolveColor(context, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        // The text colour is expected to be the stylesheet's person colour passed through
        // darkenColor.
        assertEquals(MyChartBrandingConfiguration.darkenColor(Color.parseColor("#123456")),
                config.resolveColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_1));

        // With no stylesheet, the person colour is expected from the app's default resource.
        MyChartBrandingConfiguration unbranded = new MyChartBrandingConfiguration();
        assertEquals(context.getColor(R.color.wp_default_person_color_1),
                unbranded.resolveColor(context, IPETheme.BrandedColor.PERSON_COLOR_1));
    }
}
