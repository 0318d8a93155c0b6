package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Color;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.color.ColorConverter;
import com.brivitra.patientengagement.core.utilities.color.ColorUtil;
import com.brivitra.patientengagement.core.utilities.color.HuslColor;
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.UrlEncoder;

import java.io.Serializable;

/**
 * A class for managing information related to a MyChart branding configuration.
 */
public class MyChartBrandingConfiguration implements Serializable {
    private String baseUrl;
    private String instancePath;
    private BrandingAssets assets;
    private BrandingSettings stylesheet;

    private Integer backgroundColor;
    private Integer barTintColor;
    private Integer tintColor;
    private Integer headerTextColor;

    public MyChartBrandingConfiguration() {
    }

    /**
     * Construct and initialize the MyChartBrandingConfiguration.
     *
     * @param baseUrl - The base URL needed to construct the actual assets for the configuration.
     * @param instancePath - The instance path needed to construct the actual assets for the configuration.
     * @param assets - The BrandingAssets class that has the URLs to the assets of the configuration.
     * @param brandingStyleSheet - the contents of the branding stylesheet from the web server.
     */
    public MyChartBrandingConfiguration(String baseUrl, String instancePath, BrandingAssets assets, String brandingStyleSheet) {

        try {
            // A blank stylesheet leaves every field null, so isValid() stays false and every
            // getter that checks it returns its empty result.
            if (StringUtils.isBlank(brandingStyleSheet)) {
                return;
            }

            this.baseUrl = baseUrl;
            this.instancePath = instancePath;
            this.assets = assets;
            // When the stylesheet fails this check, stylesheet stays null and the object is
            // invalid even though the URL fields are set.
            if (!UrlEncoder.isInvalid(brandingStyleSheet)) {
                stylesheet = BrandingSettings.parse(brandingStyleSheet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int resolveStatusBarTintColor(HuslColor tintColor) {
        // Darken the color.
        double hue = tintColor.getHue();
        double saturation = tintColor.getSaturation();
        double lightness = Math.min(tintColor.getLightness() - 15, 61);
        return ColorConverter.toColor(new HuslColor(hue, saturation, lightness));
    }

    /**
     * Derive the background, bar tint, header text and tint colors from a base color.
     *
     * @param baseColor A color to use as a basis for the more granular branding colors.
     */
    public void applyBaseColor(int baseColor) {
        // -1 (white) leaves the colors unchanged
        if (baseColor == -1) {
            return;
        }
        // HUSL channels here use a 0-100 scale for saturation and lightness, which all of the
        // following clamps assume.
        HuslColor baseHue = ColorConverter.fromColor(baseColor);

        // All four colors share the base hue, so they differ only in saturation and lightness.
        backgroundColor = resolveBackgroundColor(baseHue);
        barTintColor = resolveBarTintColor(baseHue);
        headerTextColor = resolveHeaderTextColor(baseHue);
        tintColor = resolveTintColor(baseHue);
    }

    private static int resolveBackgroundColor(HuslColor baseColor) {
        double hue = baseColor.getHue();
        // Saturation is at least 75 and lightness is fixed at 96, so the background is always a
        // very light tint of the base hue. For example, saturation 40 becomes 75.
        double saturation = Math.max(baseColor.getSaturation(), 75);
        double lightness = 96;
        return ColorConverter.toPastelColor(new HuslColor(hue, saturation, lightness));
    }

    private static int resolveBarTintColor(HuslColor baseColor) {
        double hue = baseColor.getHue();
        double saturation = baseColor.getSaturation();
        // Lightness is capped at 76 so the bar is never near white. For example, a base lightness
        // of 90 gives 76, and 50 stays 50.
        double lightness = Math.min(baseColor.getLightness(), 76);
        return ColorConverter.toColor(new HuslColor(hue, saturation, lightness));
    }

    private static int resolveHeaderTextColor(HuslColor baseColor) {
        double hue = baseColor.getHue();
        double saturation = Math.min(baseColor.getSaturation(), 60);
        // Lightness is shifted down by 10 and clamped to the range 20-45 for readable header text.
        // For example, 80 gives 45, 50 gives 40 and 25 gives 20.
        double lightness = Math.min(Math.max(baseColor.getLightness() - 10, 20), 45);
        return ColorConverter.toColor(new HuslColor(hue, saturation, lightness));
    }

    private static int resolveTintColor(HuslColor baseColor) {
        double hue = baseColor.getHue();
        double saturation = Math.max(baseColor.getSaturation(), 75);
        // Lightness is shifted down by 10 and clamped to 30-60, and saturation is at least 75, so
        // the tint stays vivid. For example, lightness 90 gives 60 and 35 gives 30.
        double lightness = Math.min(Math.max(baseColor.getLightness() - 10, 30), 60);
        return ColorConverter.toColor(new HuslColor(hue, saturation, lightness));
    }

    /**
     * Darken a color for legibility or display as a visual element like text or a border.
     *
     * @param color The color to be transformed.
     * @return The darkened color.
     */
    public static int darkenColor(int color) {
        HuslColor baseColor = ColorConverter.fromColor(color);
        double hue = baseColor.getHue();
        double saturation = baseColor.getSaturation();
        // Only lightness changes, capped at 35. Colors already darker than that are returned with
        // the same HUSL values.
        double lightness = Math.min(baseColor.getLightness(), 35);
        return ColorConverter.toColor(new HuslColor(hue, saturation, lightness));
    }

    private Integer getWebCssColor(String cssKey) {
        if (!isValid()) {
            return null;
        }
        // A stylesheet without a color section, or without the key, gives null so the caller falls
        // back to the next source.
        if (stylesheet.getThemeColors() != null
                && stylesheet.getThemeColors().getColors() != null
                && stylesheet.getThemeColors().getColors().containsKey(cssKey)) {
            // The value is cast to String, so a non-string entry in the color map would throw a
            // ClassCastException here.
            return ColorUtil.parseColor((String) stylesheet.getThemeColors().getColors().get(cssKey));
        } else {
            return null;
        }
    }

    /**
     * Get the base image directory needed to construct a URL for an image resource complete with the API base URL.
     *
     * @return The base image directory.
     */
    public String getImageDirectory() {
        if (!isValid()) {
            return null;
        }
        // The server-provided directory takes precedence. When it is blank, the path is built from
        // instancePath, for example baseUrl + instancePath + "/images/".
        if (!StringUtils.isBlank(assets.getBaseImageDirectory())) {
            return baseUrl + assets.getBaseImageDirectory();
        }
        return baseUrl + instancePath + "/images/";
    }

    /**
     * Retrieve a color from the current theme, with a fallback to a default when a color is unknown.
     *
     * @param context The context to resolve the color against
     * @param brandedColor The branded color to be retrieved
     * @return The resolved color.
     */
    public int resolveColor(Context context, IPETheme.BrandedColor brandedColor) {
        Integer color = null;
        // The lookup order is the app color resource, then the stylesheet's CSS color, then a
        // color from applyBaseColor, then the mapping's default provider. The first non-null value
        // wins, so an app resource always overrides server branding.
        final BrandedColorsMap mapping = BrandedColorsMap.getMapping(brandedColor);
        if (mapping != null) {
            final Integer brandedAppColorRes = mapping.getBrandedAppColorRes();
            if (brandedAppColorRes != null) {
                try {
                    // A missing resource throws and leaves color null, which drops through to the
                    // stylesheet lookup instead of failing.
                    color = context.getResources().getColor(brandedAppColorRes);
                } catch (Exception e) {
                    // Resource was not found
                }
            }
            final String webCSSColorKey = mapping.getWebCSSColorKey();
            if (color == null && webCSSColorKey != null) {
                color = getWebCssColor(webCSSColorKey);
            }
            // Only background, bar tint, header text, tint and tab bar selected item have derived
            // colors, and these stay null until applyBaseColor has run with a value other than -1.
            if (color == null) {
                switch (brandedColor) {
                    case BACKGROUND_COLOR:
                        color = backgroundColor;
                        break;
                    case BAR_TINT_COLOR:
                        color = barTintColor;
                        break;
                    case HEADER_TEXT_COLOR:
                        color = headerTextColor;
                        break;
                    case TINT_COLOR:
                    case TAB_BAR_SELECTED_ITEM_COLOR:
                        color = tintColor;
                        break;
                }
            }
            if (color == null) {
                // Default providers can call back into resolveColor, as with header background
                // through the legacy key, status bar tint through bar tint, and person text colors
                // through person colors. A provider must never resolve its own color, directly or
                // through a chain, or the recursion has no end.
                color = mapping.getDefaultColor(context, this); // Resolve to default value
            }
        }
        // When no mapping exists, or the default provider gives null because context is null, the
        // result is black. In that null-context case this line also dereferences context.
        return color != null ? color : context.getResources().getColor(R.color.wp_Black);
    }

    public int resolveDarkenedColor(IPETheme.BrandedColor brandedColor, Context appContext) {
        return MyChartBrandingConfiguration.darkenColor(resolveColor(appContext, brandedColor));
    }

    /**
     * Get a person color by index (1 through 7).
     *
     * @param context   The context to resolve the color against.
     * @param colorNum  The index of the person color set to return, 1-indexed (1 - 7)
     * @return          The person color that corresponds to the colorNum argument.
     */
    public int getPersonColor(Context context, int colorNum) {
        // Out-of-range indexes return 0, which is transparent black, rather than throwing.
        if (colorNum < 1 || colorNum > 7) {
            return 0;
        }

        return getPersonColors(context)[colorNum - 1];
    }

    /**
     * Get the 1-indexed person color index (1 - 7) for a specific color int.
     *
     * @param context   The context to resolve the colors against.
     * @param colorInt  The color to resolve to an index.
     * @return          The 1-indexed index of the color (1 - 7), or 0 if color does not match one of the configured person colors.
     */
    public int indexOfPersonColor(Context context, int colorInt) {
        // Each step resolves all seven colors again, so this can take up to 49 lookups. When two
        // person colors are equal, the lower index is returned.
        for (int i=1; i<=7; ++i) {
            int candidateColor = getPersonColor(context, i);
            if (candidateColor == colorInt) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Get the 1-indexed person color index (1 - 7) for a 0-indexed position in {@link #getPersonColors(Context)}.
     *
     * @return The 1-indexed color index, or 0 if the position is out of range.
     */
    public int getColorResourceIndex(Context context, int position) {
        return (position >= 0 && position < getPersonColors(context).length) ? position + 1 : 0;
    }

    /**
     * Get the Person Colors of the current theme.
     *
     * @param context   The context to resolve the colors against
     * @return An array of ints representing a list of colors for Proxy Accounts or Birthdays
     */
    public int[] getPersonColors(Context context) {
        return new int[]{
                resolveColor(context, IPETheme.BrandedColor.PERSON_COLOR_1),
                resolveColor(context, IPETheme.BrandedColor.PERSON_COLOR_2),
                resolveColor(context, IPETheme.BrandedColor.PERSON_COLOR_3),
                resolveColor(context, IPETheme.BrandedColor.PERSON_COLOR_4),
                resolveColor(context, IPETheme.BrandedColor.PERSON_COLOR_5),
                resolveColor(context, IPETheme.BrandedColor.PERSON_COLOR_6),
                resolveColor(context, IPETheme.BrandedColor.PERSON_COLOR_7)
        };
    }

    /**
     * Get the color that signifies the person for the proxy accounts.
     *
     * @param context   The context to resolve the color against
     * @param person    The person to resolve to a color
     * @return The int value for the color of the person in the proxy accounts.
     */
    public int getColorForPerson(Context context, IPEPerson person) {
        // indexOf returns -1 for a person not in the list, and such a person gets the first color.
        int index = Math.max(ContextProvider.getInstance().createUserContext(ServiceLocator.getServer(), ServiceLocator.getUser()).getPersonList().indexOf(person), 0);
        int[] personColors = getPersonColors(context);
        // The index wraps, so the 8th person reuses the first color.
        return personColors[index % personColors.length];
    }

    /**
     * Get the color of the text of the proxy account for the person.
     *
     * @param context   The context to resolve the color against
     * @param person    The person to resolve to a text color
     * @return The int value for the text color of the person in the proxy accounts.
     */
    public int getTextColorForPerson(Context context, IPEPerson person) {
        // This uses the same wrapping as getColorForPerson, so a person's text color lines up with
        // that person's background color.
        int index = Math.max(ContextProvider.getInstance().createUserContext(ServiceLocator.getServer(), ServiceLocator.getUser()).getPersonList().indexOf(person), 0);
        int[] personColors = getPersonTextColors(context);
        return personColors[index % personColors.length];
    }

    /**
     * Gets the background image that is specific to this environment.
     *
     * @return Full path to the background image for this environment.
     */
    public String getBackgroundImageUrl() {
        if (!isValid()) {
            return null;
        }
        return baseUrl + assets.getBackgroundImage();
    }

    /**
     * Get a person text color by index (1 through 7).
     *
     * @param context   The context to resolve the color against
     * @param colorNum  The index of the person color set to return, 1-indexed (1 - 7)
     * @return          The person color that corresponds to the colorNum argument.
     */
    public int getPersonTextColor(Context context, int colorNum) {
        if (colorNum < 1 || colorNum > 7) {
            return 0;
        }

        return getPersonTextColors(context)[colorNum - 1];
    }

    /**
     * Get the Person Text Colors of the current theme.
     *
     * @param context   The context to resolve the color against
     * @return An array of ints representing a list of text colors for Proxy Accounts or Birthdays
     */
    public int[] getPersonTextColors(Context context) {
        return new int[]{
                resolveColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_1),
                resolveColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_2),
                resolveColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_3),
                resolveColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_4),
                resolveColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_5),
                resolveColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_6),
                resolveColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_7)
        };
    }

    /**
     * If the theme has authorization for the acordex login option, return as such. False otherwise.
     *
     * @return If the theme has authorization for the acordex login option.
     */
    public boolean hasAcordexLicense() {
        if (!isValid()) {
            return false;
        }
        return assets.hasAcordexLicense();
    }

    /**
     * Check the assets to see if they are all set or at least their dependencies are set.
     *
     * @return True if the assets are set and the dependencies are set, false otherwise.
     */
    public boolean isValid() {
        // Every asset getter depends on this check. A configuration made with the no-argument
        // constructor is invalid until the fields are set, for example through deserialization.
        return !StringUtils.isBlank(baseUrl) && instancePath != null && assets != null && stylesheet != null;
    }

    /**
     * Each constant ties a theme color to an optional app resource, an optional stylesheet key and
     * a default provider. Its first argument should be unique, because getMapping returns the
     * first match.
     */
    private enum BrandedColorsMap {
        UNKNOWN(IPETheme.BrandedColor.UNKNOWN, null, null,
                (context, config) -> (context.getResources().getColor(R.color.wp_Black))
        ),
        PERSON_COLOR_1(IPETheme.BrandedColor.PERSON_COLOR_1, null, "WPColor-ProxyIndicator1",
                (context, config) -> (context.getResources().getColor(R.color.wp_default_person_color_1))),
        PERSON_COLOR_2(IPETheme.BrandedColor.PERSON_COLOR_2, null, "WPColor-ProxyIndicator2",
                (context, config) -> (context.getResources().getColor(R.color.wp_default_person_color_2))),
        PERSON_COLOR_3(IPETheme.BrandedColor.PERSON_COLOR_3, null, "WPColor-ProxyIndicator3",
                (context, config) -> (context.getResources().getColor(R.color.wp_default_person_color_3))),
        PERSON_COLOR_4(IPETheme.BrandedColor.PERSON_COLOR_4, null, "WPColor-ProxyIndicator4",
                (context, config) -> (context.getResources().getColor(R.color.wp_default_person_color_4))),
        PERSON_COLOR_5(IPETheme.BrandedColor.PERSON_COLOR_5, null, "WPColor-ProxyIndicator5",
                (context, config) -> (context.getResources().getColor(R.color.wp_default_person_color_5))),
        PERSON_COLOR_6(IPETheme.BrandedColor.PERSON_COLOR_6, null, "WPColor-ProxyIndicator6",
                (context, config) -> (context.getResources().getColor(R.color.wp_default_person_color_6))),
        PERSON_COLOR_7(IPETheme.BrandedColor.PERSON_COLOR_7, null, "WPColor-ProxyIndicator7",
                (context, config) -> (context.getResources().getColor(R.color.wp_default_person_color_7))),
        /**
         * When the stylesheet has no text key, the text color is the matching person color
         * darkened to lightness 35 at most.
         */
        PERSON_TEXT_COLOR_1(IPETheme.BrandedColor.PERSON_TEXT_COLOR_1, null, "WPColor-ProxyTextIndicator1",
                (context, config) ->
                        config.resolveDarkenedColor(IPETheme.BrandedColor.PERSON_COLOR_1, context)
        ),
        PERSON_TEXT_COLOR_2(IPETheme.BrandedColor.PERSON_TEXT_COLOR_2, null, "WPColor-ProxyTextIndicator2",
                (context, config) ->
                        config.resolveDarkenedColor(IPETheme.BrandedColor.PERSON_COLOR_2, context)
        ),
        PERSON_TEXT_COLOR_3(IPETheme.BrandedColor.PERSON_TEXT_COLOR_3, null, "WPColor-ProxyTextIndicator3",
                (context, config) ->
                        config.resolveDarkenedColor(IPETheme.BrandedColor.PERSON_COLOR_3, context)
        ),
        PERSON_TEXT_COLOR_4(IPETheme.BrandedColor.PERSON_TEXT_COLOR_4, null, "WPColor-ProxyTextIndicator4",
                (context, config) ->
                        config.resolveDarkenedColor(IPETheme.BrandedColor.PERSON_COLOR_4, context)
        ),
        PERSON_TEXT_COLOR_5(IPETheme.BrandedColor.PERSON_TEXT_COLOR_5, null, "WPColor-ProxyTextIndicator5",
                (context, config) ->
                        config.resolveDarkenedColor(IPETheme.BrandedColor.PERSON_COLOR_5, context)
        ),
        PERSON_TEXT_COLOR_6(IPETheme.BrandedColor.PERSON_TEXT_COLOR_6, null, "WPColor-ProxyTextIndicator6",
                (context, config) ->
                        config.resolveDarkenedColor(IPETheme.BrandedColor.PERSON_COLOR_6, context)
        ),
        PERSON_TEXT_COLOR_7(IPETheme.BrandedColor.PERSON_TEXT_COLOR_7, null, "WPColor-ProxyTextIndicator7",
                (context, config) ->
                        config.resolveDarkenedColor(IPETheme.BrandedColor.PERSON_COLOR_7, context)
        ),

        BACKGROUND_COLOR(IPETheme.BrandedColor.BACKGROUND_COLOR, R.color.Branding_BackgroundColor, "WPColor-ThemedFadedContainerBack",
                (context, config) -> Color.parseColor("#edf3f9")
        ),
        BAR_BUTTON_COLOR(IPETheme.BrandedColor.BAR_BUTTON_COLOR, R.color.Branding_BarButtonColor, null,
                (context, config) ->
                        context.getResources().getColor(R.color.wp_White)
        ),
        BAR_TEXT_COLOR(IPETheme.BrandedColor.BAR_TEXT_COLOR, R.color.Branding_BarTextColor, null,
                (context, config) -> context.getResources().getColor(R.color.wp_White)
        ),
        BAR_TINT_COLOR(IPETheme.BrandedColor.BAR_TINT_COLOR, R.color.Branding_BarTintColor, "WPColor-BrandPrimary",
                (context, config) -> Color.parseColor("#246fb5")),
        /**
         * The legacy entry is used as a fallback, so a server with only the older background key
         * still brands the header.
         */
        HEADER_BACKGROUND_COLOR(IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR, R.color.Branding_HeaderBackgroundColor, "WPColor-BrandMobileBackground",
                (context, config) ->
                        config.resolveColor(context, IPETheme.BrandedColor.LEGACY_HEADER_BACKGROUND_COLOR)
        ),
        LEGACY_HEADER_BACKGROUND_COLOR(IPETheme.BrandedColor.LEGACY_HEADER_BACKGROUND_COLOR, R.color.Branding_HeaderBackgroundColor, "WPColor-BrandBackground",
                (context, config) -> Color.parseColor("#246fb5")
        ),
        HEADER_TEXT_COLOR(IPETheme.BrandedColor.HEADER_TEXT_COLOR, R.color.Branding_HeaderTextColor, "WPColor-ThemedHeader",
                (context, config) -> Color.parseColor("#246fb5")),
        INCONCLUSIVE_BUTTON_COLOR(IPETheme.BrandedColor.INCONCLUSIVE_BUTTON_COLOR, R.color.Branding_InconclusiveButtonColor, "WPColor-ActionButtonInconclusiveBack",
                (context, config) -> Color.parseColor("#a67cde")),
        INFORMATIONAL_BACKGROUND_COLOR(IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR, null, "WPColor-InformationalWarningBack",
                (context, config) -> Color.parseColor("#e0f1ff")),
        LINK_COLOR(IPETheme.BrandedColor.LINK_COLOR, R.color.Branding_LinkColor, "WPColor-BrandTertiary",
                (context, config) -> Color.parseColor("#00a1db")),
        LOGIN_BUTTON_COLOR(IPETheme.BrandedColor.LOGIN_BUTTON_COLOR, R.color.Branding_LoginButtonColor, "WPColor-ActionButtonPositiveBack",
                (context, config) -> Color.parseColor("#09aa71")),
        LOGIN_BUTTON_TEXT_COLOR(IPETheme.BrandedColor.LOGIN_BUTTON_TEXT_COLOR, R.color.Branding_LoginButtonTextColor, null,
                (context, config) ->
                        context.getResources().getColor(R.color.wp_White)
        ),
        NEGATIVE_BACKGROUND_COLOR(IPETheme.BrandedColor.NEGATIVE_BACKGROUND_COLOR, null, "WPColor-NegativeFaint",
                (context, config) -> Color.parseColor("#ffe8e8")),
        NEGATIVE_BUTTON_COLOR(IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR, R.color.Branding_NegativeButtonColor, "WPColor-ActionButtonNegativeBack",
                (context, config) -> Color.parseColor("#d75e56")),
        NEGATIVE_BUTTON_TEXT_COLOR(IPETheme.BrandedColor.NEGATIVE_BUTTON_TEXT_COLOR, R.color.Branding_NegativeButtonTextColor, null,
                (context, config) ->
                        context.getResources().getColor(R.color.wp_White)
        ),
        NEGATIVE_TEXT_COLOR(IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR, null, "WPColor-NegativeBright",
                (context, config) -> Color.parseColor("#d80000")),
        NEUTRAL_BUTTON_COLOR(IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR, R.color.Branding_NeutralButtonColor, "WPColor-ActionButtonDefaultBack",
                (context, config) -> Color.parseColor("#0091ea")),
        NEUTRAL_BUTTON_TEXT_COLOR(IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR, R.color.Branding_NeutralButtonTextColor, null,
                (context, config) ->
                        context.getResources().getColor(R.color.wp_White)
        ),
        POSITIVE_BACKGROUND_COLOR(IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR, null, "WPColor-PositiveFaint",
                (context, config) -> Color.parseColor("#ccffd8")),
        POSITIVE_BUTTON_COLOR(IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR, R.color.Branding_PositiveButtonColor, "WPColor-ActionButtonPositiveBack",
                (context, config) -> Color.parseColor("#09aa71")),
        POSITIVE_BUTTON_TEXT_COLOR(IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR, R.color.Branding_PositiveButtonTextColor, null,
                (context, config) ->
                        context.getResources().getColor(R.color.wp_White)
        ),
        POSITIVE_TEXT_COLOR(IPETheme.BrandedColor.POSITIVE_TEXT_COLOR, null, "WPColor-PositiveDim",
                (context, config) -> Color.parseColor("#0f784a")),
        SIGNUP_BUTTON_COLOR(IPETheme.BrandedColor.SIGNUP_BUTTON_COLOR, R.color.Branding_SignUpButtonColor, null,
                (context, config) -> Color.parseColor("#eeeeee")
        ),
        SIGNUP_BUTTON_TEXT_COLOR(IPETheme.BrandedColor.SIGNUP_BUTTON_TEXT_COLOR, R.color.Branding_SignUpButtonTextColor, null,
                (context, config) ->
                        context.getResources().getColor(R.color.wp_Black)
        ),
        /**
         * There is no CSS key, so unless an app resource is set, this is derived from the resolved
         * bar tint using resolveStatusBarTintColor.
         */
        STATUS_BAR_TINT_COLOR(IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR, R.color.Branding_StatusBarTintColor, null,
                (context, config) ->
                        MyChartBrandingConfiguration.resolveStatusBarTintColor(ColorConverter.fromColor(
                                config.resolveColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR)))
        ),
        TAB_BAR_SELECTED_ITEM_COLOR(IPETheme.BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR, R.color.Branding_TabBarSelectedItemColor, "WPColor-BrandPrimary",
                (context, config) -> Color.parseColor("#246fb5")),
        TINT_COLOR(IPETheme.BrandedColor.TINT_COLOR, R.color.Branding_TintColor, "WPColor-BrandPrimary",
                (context, config) -> Color.parseColor("#246fb5")),
        UNREAD_INDICATOR_COLOR(IPETheme.BrandedColor.UNREAD_INDICATOR_COLOR, R.color.Branding_UnreadIndicatorColor, "WPColor-BrandPrimary",
                (context, config) -> Color.parseColor("#246fb5")),
        UNREAD_INDICATOR_DOT_COLOR(IPETheme.BrandedColor.UNREAD_INDICATOR_DOT_COLOR, null, "WPColor-UnviewedIndicatorBack",
                (context, config) -> Color.parseColor("#41a0ff")),
        WARNING_BACKGROUND_COLOR(IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR, null, "WPColor-VerySoftWarningBack",
                (context, config) -> Color.parseColor("#ffffd0"));

        private final IPETheme.BrandedColor _brandedColor;
        private final Integer _brandedAppColorRes;
        private final String _webCSSColorKey;
        private final DefaultColorProvider _defaultColorProvider;

        private interface DefaultColorProvider {
            int provide(Context context, MyChartBrandingConfiguration config);
        }

        BrandedColorsMap(
                IPETheme.BrandedColor brandedColor,
                Integer brandedAppColorRes,
                String webCSSColorKey,
                DefaultColorProvider defaultColorProvider
        ) {
            _brandedColor = brandedColor;
            _brandedAppColorRes = brandedAppColorRes;
            _webCSSColorKey = webCSSColorKey;
            _defaultColorProvider = defaultColorProvider;
        }

        /**
         * This is a linear scan over all constants, called for every color resolution. It returns
         * null for theme colors that have no entry.
         */
        public static BrandedColorsMap getMapping(IPETheme.BrandedColor mapKey) {
            final BrandedColorsMap[] allVals = BrandedColorsMap.values();
            for (BrandedColorsMap brandedColorsMap : allVals) {
                // This throws NullPointerException if a constant was built with a null theme
                // color.
                if (brandedColorsMap._brandedColor.equals(mapKey)) {
                    return brandedColorsMap;
                }
            }
            return null;
        }

        public Integer getBrandedAppColorRes() {
            return _brandedAppColorRes;
        }

        public Integer getDefaultColor(Context context, MyChartBrandingConfiguration config) {
            // A null context yields null here, which makes resolveColor's final fallback run.
            return _defaultColorProvider != null && context != null ? _defaultColorProvider.provide(context, config) : null;
        }

        public String getWebCSSColorKey() {
            return _webCSSColorKey;
        }
    }

    /**
    * Class used to handle assets from the server.
    */
    public static class BrandingAssets implements Serializable {
        /**
         * The alternate names let Gson accept both camelCase and PascalCase server payloads.
         */
        @SerializedName(value = "backgroundImage", alternate = {"BackgroundImage"})
        private String backgroundImage;
        @SerializedName(value = "baseImageDirectory", alternate = {"BaseImageDirectory"})
        private String baseImageDirectory;
        @SerializedName(value = "brandingSettings", alternate = {"BrandingSettings"})
        private String brandingSettingsCss;
        @SerializedName(value = "hasAcordexLicense", alternate = {"HasAcordexLicense"})
        private boolean acordexLicense;

        /**
         * Build the asset URLs from a base URL. This class is normally deserialized using Gson.
         *
         * @param baseUrl The base URL.
         */
        public BrandingAssets(String baseUrl) {
            // The URLs are concatenated without separator normalization, so baseUrl should not end
            // with "/" or the paths get "//".
            this.brandingSettingsCss = baseUrl + "/styles/brandingsettings.css";
            this.backgroundImage = baseUrl + "/images/background_mobile.png";
            this.baseImageDirectory = baseUrl + "/images/";
        }

        /**
         * Build the asset listing endpoint URL
         * @param baseUrl The base URL needed to construct the actual assets for the configuration.
         * @param culture   The culture to get the assets in
         * @return  The fully qualified endpoint to the assets
         */
        public static String buildAssetsUrl(String baseUrl, String culture) {
            // This assumes baseUrl ends with "/", unlike the BrandingAssets constructor. The
            // culture value is appended without URL encoding.
            return baseUrl + "api/MobileAssets/LoadMobileAssets?lang=" + culture;
        }

        /**
         * Gets the base image directory.
         *
         * @return The base image directory.
         */
        public String getBaseImageDirectory() {
            return baseImageDirectory;
        }

        public String getBrandingSettings() {
            return brandingSettingsCss;
        }

        /**
         * Gets the url to the background image.
         *
         * @return The url to the background image.
         */
        public String getBackgroundImage() {
            return backgroundImage;
        }

        /**
         * Gets a boolean representing if the Acordex Login is licensed.
         *
         * @return If the Acordex Login is licensed.
         */
        public boolean hasAcordexLicense() {
            return acordexLicense;
        }
    }
}
