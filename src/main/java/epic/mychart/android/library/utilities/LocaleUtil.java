package epic.mychart.android.library.utilities;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.WebServer;

import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * Helper functions for handling localization correctly in android.
 */
public final class LocaleUtil {
    /**
     * Derived caches. clearCachedLocales resets all of them together, and they are rebuilt lazily
     * from the setting strings below.
     */
    private static Locale activeLocale;
    private static Locale systemLocale;
    private static Locale baseLocale;
    private static Locale formatterLocale;

    private static java.text.NumberFormat numberFormat;
    private static Character decimalSeparator;

    /**
     * defaultLanguage is a language code, and allowedLanguages is a comma-separated list of codes.
     * formatterLocaleTag has the form "lang-COUNTRY", e.g. "en-US".
     */
    private static String defaultLanguage;
    private static String allowedLanguages;
    private static String formatterLocaleTag;
    /**
     * Only applyServerSettings and the saved preference make this true. When it is false,
     * getLocaleTag returns "".
     */
    private static Boolean localeSet = false;

    /**
     * Saves locale preferences
     */
    public static void savePreferences() {
        PreferenceStore.putString("Preference_Allowed_Langs", allowedLanguages);
        String defaultLang;
        // The zy pseudo-locale is saved as "en", so the stored default language does not bring zy
        // back on the next load.
        if (isZyLocale()) {
            defaultLang = "en";
        } else {
            defaultLang = LocaleUtil.defaultLanguage;
        }
        PreferenceStore.putString("Preference_Default_Lang", defaultLang);
        PreferenceStore.putString("Preference_Format_Locale", LocaleUtil.formatterLocaleTag);
        PreferenceStore.putBooleanSync("Preference_Locale_Set", LocaleUtil.localeSet);
    }

    public static void initLocale(Context context) {
        loadLocale(context, false);
    }

    /**
     * Fills only values that are still null, so values applied earlier from the server win over
     * preferences and branding.
     */
    public static void loadLocale(Context context, boolean ignoreServer) {
        Resources res = context.getResources();

        if (LocaleUtil.defaultLanguage == null || LocaleUtil.allowedLanguages == null) {
            if (MyChartManager.isEpicSubmittedApp()) {
                loadBrandingLanguages(context);
            } else {
                LocaleUtil.defaultLanguage = PreferenceStore.getString("Preference_Default_Lang", "en");
                LocaleUtil.allowedLanguages = PreferenceStore.getString("Preference_Allowed_Langs", "ar,da,de,en,es,fr,fr,nl,fi,sv,nb");
            }
        }
        // Runs after the languages are loaded because isZyLocale reads defaultLanguage. Under zy
        // the allowed list and formatter tag are fixed, and preferences are skipped.
        if (!applyArabicDefaults()) {
            if (LocaleUtil.formatterLocaleTag == null) {
                if (MyChartManager.isEpicSubmittedApp()) {
                    loadFormatterLocale(context, ignoreServer);
                } else {
                    // Load last saved preference
                    LocaleUtil.formatterLocaleTag = PreferenceStore.getString("Preference_Format_Locale", ignoreServer ? null : "en-US");
                }
            }

            if (!LocaleUtil.localeSet) {
                localeSet = PreferenceStore.getBoolean("Preference_Locale_Set");
            }
        }

        // Caches are cleared before applying, so getActiveLocale rebuilds from the new strings.
        clearCachedLocales();
        applyLocaleToResources(res);
    }

    /**
     * Apply app specific locale information from the server, using defaults for missing values.
     * Note: This method does two things.
     * 1) overwrites the user locale preference with the new server information
     * 2) applies the locale overwrite from the server
     * @param ws The server whose options hold the locale settings
     * @param res The resources to receive the new locale information
     */
    public static void applyServerSettings(WebServer ws, Resources res) {

        // Becomes true only if the server sent at least one of the three options.
        localeSet = false;

        HashMap<String, String> options = ws.getOptions();

        if (options.containsKey("DEFAULTLANGUAGE")) {
            localeSet = true;
            LocaleUtil.defaultLanguage = options.get("DEFAULTLANGUAGE");
        } else {
            LocaleUtil.defaultLanguage = "en";
        }
        // If the server's default language is zy, the other server options are ignored, and
        // applyArabicDefaults sets localeSet back to false.
        if (!applyArabicDefaults()) {
            if (options.containsKey("ALLOWEDLANGUAGES")) {
                localeSet = true;
                LocaleUtil.allowedLanguages = options.get("ALLOWEDLANGUAGES");
            } else {
                // Without a list, only the default language is allowed; e.g. default "fr" gives
                // allowed "fr".
                LocaleUtil.allowedLanguages = LocaleUtil.defaultLanguage;
            }

            if (options.containsKey("FORMATTERLOCALE")) {
                localeSet = true;
                LocaleUtil.formatterLocaleTag = options.get("FORMATTERLOCALE");
            } else {
                LocaleUtil.formatterLocaleTag = "en-US";
            }
        }

        clearCachedLocales();
        applyLocaleToResources(res);
        // Saved after applying, so a later loadLocale from preferences restores the same values.
        savePreferences();
    }

    private static void setBaseLocale(Locale locale) {
        LocaleUtil.baseLocale = locale;
    }

    private static void loadFormatterLocale(Context context, boolean ignoreServer) {
        // Trimmed before the blank check, so a whitespace-only branding string falls back.
        String formatterLocaleString = context.getString(R.string.Branding_FormatterLocale).trim();
        if (StringUtils.isBlank(formatterLocaleString)) {
            if (ignoreServer) {
                formatterLocaleString = null;
            } else {
                formatterLocaleString = PreferenceStore.getString("Preference_Format_Locale", "en-US");
            }
        }
        LocaleUtil.formatterLocaleTag = formatterLocaleString;
    }

    private static void loadBrandingLanguages(Context context) {
        String defaultLanguage = context.getString(R.string.Branding_DefaultLanguage).trim();
        if (StringUtils.isBlank(defaultLanguage)) {
            defaultLanguage = PreferenceStore.getString("Preference_Default_Lang", "en");
        }
        LocaleUtil.defaultLanguage = defaultLanguage;

        String allowedLanguages = context.getString(R.string.Branding_AllowedLanguages).trim();
        if (StringUtils.isBlank(allowedLanguages)) {
            // If neither branding nor preferences have a list, only the default language is
            // allowed.
            allowedLanguages = PreferenceStore.getString("Preference_Allowed_Langs", defaultLanguage);
        }
        LocaleUtil.allowedLanguages = allowedLanguages;
    }

    /**
     * Captures the current system locale, and uses it as base locale if none is set
     */
    public static void captureSystemLocale() {
        // systemLocale is overwritten on every call, but the base locale is set only when none
        // exists; refreshLocale replaces it.
        systemLocale = Locale.getDefault();
        if (LocaleUtil.baseLocale == null) {
            setBaseLocale(systemLocale);
        }
    }

    /**
     * Applies fixed Arabic settings for the zy pseudo-locale.
     *
     * @return true if the zy pseudo-locale is active and the settings were applied
     */
    private static Boolean applyArabicDefaults() {
        // localeSet goes false, so getLocaleTag returns "", while getServerLocaleTag still returns
        // "zy-Epic".
        if (isZyLocale()) {
            LocaleUtil.allowedLanguages = "ar";
            LocaleUtil.formatterLocaleTag = "ar-AE";
            localeSet = false;
            return true;
        }
        return false;
    }

    /**
     * Update a resource context object with new locale information
     *
     * @param res The target resource to receive the new locale information
     */
    public static void applyLocaleToResources(Resources res) {
        Configuration config = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();

        // Setting the layout direction from the active locale turns Arabic layouts right-to-left.
        config.locale = getActiveLocale();
        config.setLayoutDirection(getActiveLocale());
        res.updateConfiguration(config, dm);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Context createLocalizedContext(Context target) {
        Configuration configuration = target.getResources().getConfiguration();
        configuration.setLocale(getActiveLocale());
        // Returns a new context and leaves target unchanged, unlike applyLocaleToContext, which
        // changes target's resources in place.
        return target.createConfigurationContext(configuration);
    }

    /**
     * Update a context object with new locale information
     *
     * @param target The target context to receive the new locale information
     */
    public static Context applyLocaleToContext(Context target) {
        applyLocaleToResources(target.getResources());
        return target;
    }

    /**
     * Returns "zy-Epic" for the zy pseudo-locale, otherwise the locale tag if the locale is set.
     */
    public static String getServerLocaleTag() {
        return getLocaleTagOrZy(localeSet);
    }

    /**
     * Returns "zy-Epic" for the zy pseudo-locale, otherwise the locale tag if localeSet is true.
     */
    public static String getLocaleTagOrZy(boolean localeSet) {
        // The zy check comes first, so "zy-Epic" is returned even when localeSet is false.
        if (isZyLocale()) {
            return "zy-Epic";
        } else {
            return formatLocaleTag(localeSet);
        }
    }

    public static int getFlagIconResource(String countryCode) {
        // Null and unrecognized codes both get the no-flag icon.
        if (countryCode == null) {
            return R.drawable.wp_flag_icon_none;
        }
        countryCode = countryCode.toLowerCase(Locale.getDefault());
        switch (StringUtil.extractCountryCode(countryCode)) {
            case "au":
                return R.drawable.wp_flag_icon_au;
            case "ca":
                return R.drawable.wp_flag_icon_ca;
            case "gb":
                return R.drawable.wp_flag_icon_gb;
            case "us":
                return R.drawable.wp_flag_icon_us;
            case "lb":
                return R.drawable.wp_flag_icon_lb;
            case "za":
                return R.drawable.wp_flag_icon_za;
            case "ae":
                return R.drawable.wp_flag_icon_ae;
            case "be":
                return R.drawable.wp_flag_icon_be;
            case "nl":
                return R.drawable.wp_flag_icon_nl;
            case "ch":
                return R.drawable.wp_flag_icon_ch;
            case "fi":
                return R.drawable.wp_flag_icon_fi;
            case "dk":
                return R.drawable.wp_flag_icon_dk;
            case "no":
                return R.drawable.wp_flag_icon_no;
            case "sa":
                return R.drawable.wp_flag_icon_sa;
            case "sg":
                return R.drawable.wp_flag_icon_sg;
            default:
                return R.drawable.wp_flag_icon_none;
        }
    }

    public static String getCountryDisplayName(String countryCode) {
        if (countryCode == null) {
            return null;
        }
        // getDisplayCountry uses the default display locale. A code with no known name comes back
        // as the code itself.
        return new Locale(Locale.getDefault().getLanguage(), countryCode).getDisplayCountry();
    }

    public static char getDecimalSeparator() {
        // Cached until clearCachedLocales, so a new formatter locale takes effect only after that
        // clear.
        if (LocaleUtil.decimalSeparator == null) {
            DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(getFormatterLocale());
            LocaleUtil.decimalSeparator = decimalFormatSymbols.getDecimalSeparator();
        }

        return LocaleUtil.decimalSeparator;
    }

    /**
     * Returns the formatter locale read from the settings file
     */
    public static Locale getFormatterLocale() {
        Locale localeOverride = null;

        // Under zy the formatter locale is always en_GB, and it is cached.
        if (isZyLocale()) {
            formatterLocale = new Locale("en", "GB");
            return formatterLocale;
        }

        // Make sure the formatter locale tag is loaded
        String formatterLocaleOverrideString = getFormatterLocaleTag();
        // Before getActiveLocale has run, activeLocale is null and the device default is returned
        // without caching.
        if (activeLocale == null || formatterLocaleOverrideString == null) {
            return Locale.getDefault();
        }

        String lang = activeLocale.getLanguage();
        // The country is the part after the first '-'; e.g. "en-US" gives "US".
        String country = formatterLocaleOverrideString.substring(formatterLocaleOverrideString.indexOf('-') + 1);

        //Example: activeLocale = "en_us", formatterLocale = "fi_us"
        formatterLocale = new Locale(lang, country);

        //Fall back to old formatter scheme if locale not available on device.
        if (!isLocaleAvailable()) {
            // The fallback uses the tag's own language as well, e.g. "fi-FI" gives fi_FI.
            lang = formatterLocaleOverrideString.substring(0, formatterLocaleOverrideString.indexOf('-'));

            //Example: activeLocale = "en_us", formatterLocale = "fi_fi"
            //         activeLocale = "fi_fi", formatterLocale = "en_fi"
            formatterLocale = new Locale(lang, country);
        }

        Locale result = formatterLocale;

        // Arabic formatter locales are returned as en_GB; the cached formatter locale keeps the Arabic tag.
        if (isArabicLocale()) {
            // Reads the formatterLocale just built. The caller gets en_GB, while the cached Arabic
            // locale stays for isRightToLeftLocale.
            result = new Locale("en", "GB");
        }

        // If client chooses to, they can override the current formatter locale
        localeOverride = getFormatterLocaleOverride();
        if (localeOverride != null) {
            formatterLocale = localeOverride;
            result = localeOverride;
        }
        return result;
    }

    private static Locale getFormatterLocaleOverride() {
        Locale localeOverride = null;
        // get user requested formatter locale

        try {
            // Any exception, e.g. no manager yet, is treated as no override.
            localeOverride = MyChartManager.getMyChartManager().getFormatterLocaleOverrideInternal();
        } catch (Exception e) {
            // no override available
        }
        return localeOverride;
    }

    /**
     * Returns the active locale read from the settings file
     */
    public static Locale getActiveLocale() {
        if (isZyLocale()) {
            // The zy pseudo-locale always uses Arabic (UAE)
            activeLocale = new Locale("ar", "AE");
            return activeLocale;
        }

        // Recomputes when the device locale has changed since the last capture.
        if (systemLocale == null || !systemLocale.equals(Locale.getDefault())) {
            captureSystemLocale();
            activeLocale = null;
        }

        if (activeLocale == null) {

            // start from the system locale, taking the country from the formatter locale tag if present
            String lang = systemLocale.getLanguage();
            String country = systemLocale.getCountry();
            if (!StringUtil.isNullOrEmpty(formatterLocaleTag)) {
                // Example: system fr_CA with tag "en-US" and "fr" allowed gives fr_US.
                country = formatterLocaleTag.substring(formatterLocaleTag.indexOf('-') + 1);
            }

            // Example: activeLocale = "zh", defaultLang = "en", this locale should be set to "en".
            if (!allowedLanguages.contains(lang)) {
                if (!StringUtils.isBlank(defaultLanguage)) {
                    lang = defaultLanguage;
                } else {
                    lang = "en";
                }
            }

            activeLocale = new Locale(lang, country);
        }

        // If client chooses to, they can override the current active language
        Locale localeOverride = getLanguageLocaleOverride();
        // The override is checked on every call, even when activeLocale is cached.
        if (localeOverride != null) {
            activeLocale = localeOverride;
        }
        return activeLocale;
    }

    private static Locale getLanguageLocaleOverride() {
        Locale localeOverride = null;
        // get user requested language locale

        try {
            localeOverride = MyChartManager.getMyChartManager().getLanguageLocaleOverrideInternal();
        } catch (Exception e) {
            // no override available
        }
        return localeOverride;
    }

    /**
     * Returns a String representation of the locale (example: "en-US"), or an empty string if the locale is not set
     */
    public static String getLocaleTag() {
        return formatLocaleTag(localeSet);
    }

    /**
     * Returns a String representation of the provided locale.
     *
     * @return A string representing the locale.
     */
    public static String toLocaleTag(Locale locale) {
        // A locale without a country gives a trailing dash, e.g. "en-".
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * Returns the tag of the active locale if isLocaleSet is true, and an empty string otherwise.
     *
     * @return the Locale tag
     */
    public static String formatLocaleTag(boolean isLocaleSet) {
        String formatLocaleTag;
        if (isLocaleSet) {
            formatLocaleTag = toLocaleTag(getActiveLocale());
        } else {
            formatLocaleTag = "";
        }
        return formatLocaleTag;
    }


    /**
     * Returns true if the locale is set using our API
     *
     * @return true if locale is set using our API
     */
    public static boolean isLocaleSet() {
        return localeSet;
    }

    /**
     * Returns a NumberFormat instance with the formatter locale
     */
    public static java.text.NumberFormat getNumberFormat() {
        if (LocaleUtil.numberFormat == null) {
            LocaleUtil.numberFormat = java.text.NumberFormat.getNumberInstance(getFormatterLocale());
            // Up to 10 fraction digits survive formatting. The instance is cached until
            // clearCachedLocales.
            LocaleUtil.numberFormat.setMaximumFractionDigits(10);
        }

        return LocaleUtil.numberFormat;
    }

    /**
     * Returns the formatter locale string read from the settings file
     */
    public static String getFormatterLocaleTag() {
        if (LocaleUtil.formatterLocaleTag == null) {
            // The tag cached here is kept by loadLocale, which only fills a null tag. Only
            // applyServerSettings, the zy defaults or branding replace it.
            if (PreferenceStore.isInitialized()) {
                LocaleUtil.formatterLocaleTag = PreferenceStore.getString("Preference_Format_Locale", "en-US");
            } else {
                LocaleUtil.formatterLocaleTag = "en-US";
            }
        }
        return LocaleUtil.formatterLocaleTag;
    }

    /**
     * Sets locale back to base locale and loads saved preferences
     *
     * @param context context in current screen
     */
    public static void resetLocale(Context context) {
        refreshLocale(context, false);
    }

    /**
     * Loads locale preferences and forces view objects to pull new locale values
     *
     * @param context context in current screen
     * @param ignoreServer flag to ignore latest server preferences
     */
    public static void refreshLocale(Context context, boolean ignoreServer) {
        Resources res = context.getResources();
        // Order matters. The base locale is taken first, applyBaseLocale then clears
        // defaultLanguage, and that makes loadLocale reload the languages.
        setBaseLocale(res.getConfiguration().locale);
        applyBaseLocale(res);
        loadLocale(context, ignoreServer);
    }

    /**
     * Clears locale objects to reset cached values
     */
    private static void clearCachedLocales() {
        // Only derived values are cleared. formatterLocaleTag, allowedLanguages, defaultLanguage
        // and localeSet are kept.
        LocaleUtil.formatterLocale = null;
        LocaleUtil.activeLocale = null;
        LocaleUtil.systemLocale = null;
        LocaleUtil.numberFormat = null;
        LocaleUtil.decimalSeparator = null;
    }

    public static boolean isArabicLocale() {
        String formatterLocaleTag = null;
        // The cached formatterLocale is preferred over the raw tag. toLanguageTag joins the parts
        // with '-'.
        if (LocaleUtil.formatterLocale != null && !StringUtils.isBlank(LocaleUtil.formatterLocale.toLanguageTag())) {
            formatterLocaleTag = LocaleUtil.formatterLocale.toLanguageTag();
        } else if (!StringUtils.isBlank(LocaleUtil.formatterLocaleTag)) {
            formatterLocaleTag = LocaleUtil.formatterLocaleTag;
        } else {
            return false;
        }
        // English tags with these regions also count, so they get en_GB formatting too.
        switch (formatterLocaleTag) {
            case "ar-SA":
            case "ar-AE":
            case "ar-LB":
            case "en-SA":
            case "en-AE":
            case "en-LB":
            case "zy_Epic":
                return true;
            default:
                return false;
        }
    }

    public static boolean isRightToLeftLocale() {
        // True only for ar-SA, ar-AE or ar-LB, taken from the cached formatterLocale if present
        // and otherwise from the tag. en-AE is Arabic for isArabicLocale but not right-to-left
        // here.
        return formatterLocale != null ? !(StringUtils.isBlank(LocaleUtil.formatterLocale.toLanguageTag()) || !LocaleUtil.formatterLocale.toLanguageTag().equals("ar-SA") && !LocaleUtil.formatterLocale.toLanguageTag().equals("ar-AE") && !LocaleUtil.formatterLocale.toLanguageTag().equals("ar-LB") ) : !(StringUtils.isBlank(LocaleUtil.formatterLocaleTag) || (!LocaleUtil.formatterLocaleTag.equals("ar-SA") && !LocaleUtil.formatterLocaleTag.equals("ar-AE") && !LocaleUtil.formatterLocaleTag.equals("ar-LB")));
    }

    /**
     * Language "zy", compared ignoring case, in the default language, the language override or the
     * formatter override turns on the pseudo-locale.
     */
    private static Boolean isZyLocale() {
        String zyLocale = "zy";
        Locale locale = getLanguageLocaleOverride();
        Locale formatterLocale = getFormatterLocaleOverride();
        Boolean defaultLang = defaultLanguage != null && defaultLanguage.compareToIgnoreCase(zyLocale) == 0;
        defaultLang = defaultLang || locale != null && locale.getLanguage().compareToIgnoreCase(zyLocale) == 0;
        defaultLang = defaultLang || formatterLocale != null && formatterLocale.getLanguage().compareToIgnoreCase(zyLocale) == 0;
        return defaultLang;
    }


    /**
     * Checks if the short month-date format of the formatter locale starts with the month
     *
     * @return False for right-to-left locales and formats starting with the day, true otherwise
     */
    public static boolean usesMonthFirstDateFormat() {
        if (isRightToLeftLocale()) {
            return false;
        }

        final java.text.DateFormat format = DateUtil.getDateFormat(DateUtil.DateFormatStringType.MONTH_DATE_SHORT);
        // Detect if the format begins with 'd'
        if (format instanceof SimpleDateFormat) {
            final String s = ((SimpleDateFormat) format).toPattern();
            // Only the first pattern character is checked; e.g. "d MMM" gives false and "MMM d"
            // gives true.
            if (!StringUtils.isBlank(s) && s.substring(0, 1).toLowerCase().equals("d")) {
                return false;
            }
        }

        return true;
    }

    public static boolean isUsLocale() {
        // getISO3Country throws MissingResourceException for a country with no three-letter code.
        return getFormatterLocale().getISO3Country().equalsIgnoreCase("USA");
    }

    private static boolean isLocaleAvailable() {
        if (formatterLocale == null) {
            return false;
        }

        // Scans every available locale on each call.
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale locale : locales) {
            if (locale.equals(formatterLocale)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Parses a double by the formatter locale
     *
     * @param value The text to parse
     * @return The parsed number
     * @throws ParseException If the text cannot be parsed
     */
    public static double parseNumber(String value) throws ParseException {
        // NumberFormat.parse reads from the start and ignores trailing text; e.g. with en_US,
        // "1,234.5abc" gives 1234.5. Text with no leading number throws ParseException.
        return getNumberFormat().parse(value).doubleValue();
    }

    /**
     * Updates a resource context object with the base locale
     *
     * @param res The target resource to receive the base locale
     */
    public static void applyBaseLocale(Resources res) {
        Configuration config = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();

        // Without a base locale, the device default is used.
        config.locale = LocaleUtil.baseLocale != null ? LocaleUtil.baseLocale : Locale.getDefault();
        res.updateConfiguration(config, dm);

        // Reset the selected default language
        defaultLanguage = null;
        // Together with the null defaultLanguage, this makes the next loadLocale rebuild
        // everything from preferences or branding.
        clearCachedLocales();
    }

    public static class LocaleSwitchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast it receives reapplies the current configuration's locale and reloads
            // the saved preferences.
            LocaleUtil.resetLocale(context);
        }
    }


    //region Lookups under the names callers use
    public static void initResources(Resources res) {
        setBaseLocale(res.getConfiguration().locale);
    }

    public static void applyLocale(Context context, boolean ignoreServer) {
        loadLocale(context, ignoreServer);
    }

    public static void applyServerLocale(WebServer ws, Resources res) {
        applyServerSettings(ws, res);
    }

    public static void applyServerLocales(WebServer ws, Resources res) {
        applyServerSettings(ws, res);
    }

    public static void updateLocale(Context context, boolean ignoreServer) {
        refreshLocale(context, ignoreServer);
    }

    public static void updateLocale(Resources res) {
        applyLocaleToResources(res);
    }

    public static void resetContextLocale(Context context) {
        resetLocale(context);
    }

    public static void resetResourcesLocale(Resources res) {
        applyBaseLocale(res);
    }

    public static Locale getLocale() {
        return getFormatterLocale();
    }

    public static Locale getAppLocale() {
        return getFormatterLocale();
    }

    public static Locale getCurrentLocale() {
        return getActiveLocale();
    }

    public static Locale getLanguageLocale() {
        return getActiveLocale();
    }

    /**
     * @return the locale tag the server is told about, or "" when the app uses none of its own
     */
    public static String getLocaleString() {
        return getServerLocaleTag();
    }

    public static String getLocaleCode() {
        return getServerLocaleTag();
    }

    /**
     * @return true when requests must carry the locale, which the localized (2011) web services take
     */
    public static boolean shouldUseLocalizedNamespace() {
        return !StringUtils.isBlank(getServerLocaleTag());
    }

    public static boolean shouldSendLocale() {
        return shouldUseLocalizedNamespace();
    }

    public static boolean isDayMonthYearLocale() {
        return !usesMonthFirstDateFormat();
    }

    /**
     * @return the number the text stands for in the formatter locale
     * @throws ParseException if the text does not start with a number
     */
    public static double parseLocalizedDouble(String value) throws ParseException {
        return parseNumber(value);
    }

    /**
     * @return true when the formatter locale writes times on a 24-hour clock
     */
    public static boolean shouldUse24HourFormat() {
        java.text.DateFormat format = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, getFormatterLocale());
        return format instanceof SimpleDateFormat && ((SimpleDateFormat) format).toPattern().contains("H");
    }

    public static boolean uses24HourTime() {
        return shouldUse24HourFormat();
    }
    //endregion
}
