package epic.mychart.android.library.general;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.utilities.UrlEncoder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The representation of the settings for a branded MyChart
 *
 */
public class BrandingSettings implements Serializable {
    private ThemeColors themeColors;

    /**
     * Parses a String containing branding settings for coloring the theme
     * @param brandingSettings The String containing the branding settings
     * @return The parsed instance of BrandingSettings
     */
    public static BrandingSettings parse(String brandingSettings) {
        BrandingSettings settings = new BrandingSettings();
        settings.themeColors = new ThemeColors(brandingSettings);
        return settings;
    }

    /**
     * @return The colors for the MyChart theme
     */
    public ThemeColors getThemeColors() {
        return themeColors;
    }

    /**
     * Class representing the "ThemeColors" settings in MyChart branding
     */
    public static class ThemeColors implements Serializable {
        private Map<String, String> colors;

        /**
         * Blank or null input yields an empty map. Non-blank input with no "Colors" section leaves
         * colors null, so callers of getColors must handle both.
         */
        private ThemeColors(String settings) {
            if (StringUtils.isBlank(settings)) {
                this.colors = new HashMap<>();
            } else {
                Map<String, Map<String, String>> sections = new HashMap<>();
                String sectionTitle = null;
                Map<String, String> props = new HashMap<>();

                //Sections start with a "#_BrandingSettings" line, followed by "--WP...: value;" property lines
                String[] lines = settings.split("\n");
                for (String temp : lines) {
                    // Each line is normalized before matching, so the markers are checked against
                    // the normalized text rather than the raw line.
                    temp = UrlEncoder.normalize(temp);

                    //If this is a new section, add the last built section to the map of sections and create a new one
                    if (temp.contains("#_BrandingSettings")) {
                        // A section is stored only once a title exists, so property lines that
                        // appear before the first header are collected and then dropped.
                        if (!StringUtils.isBlank(sectionTitle)) {
                            sections.put(sectionTitle, props);
                        }
                        //Extract the section title and prep to collect properties
                        sectionTitle = UrlEncoder.normalize(temp.split("-")[1].replace("{", ""));
                        props = new HashMap<>();
                    } else if (temp.contains("--WP")) {
                        String[] pair = temp.split(":");
                        // The key is the text before the first ":" without "--", and the value is
                        // cut at the first ";". For example, "--WPPrimary: #fff;" gives
                        // "WPPrimary" mapped to "#fff". A line with no ":" throws, and a value
                        // containing ":" is truncated.
                        props.put(UrlEncoder.normalize(pair[0].replace("--", "")), UrlEncoder.normalize(pair[1].split(";")[0]));
                    }
                }

                //For the final section
                if (!StringUtils.isBlank(sectionTitle)) {
                    // The last section has no following header to trigger its save, so it is
                    // stored here.
                    sections.put(sectionTitle, props);
                }

                //This class only cares about the theme colors
                for (String key : sections.keySet()) {
                    if (key.equals("Colors")) {
                        this.colors = sections.get(key);
                    }
                }
            }
        }

        /**
         * @return The collection of colors and their hex strings represented for MyChart theme colors
         */
        public Map<String, String> getColors() {
            return colors;
        }
    }

}
