/*
 * Loads, caches and ranks per-organization login data. loadLoginData chooses a config source for
 * the org from its phonebook entry: the IC web service, a config file at the entry's address, or
 * neither, in which case the config is cleared. It then chooses a branding source: a server-loaded
 * theme, or the phonebook entry itself. Each path fills the shared OrganizationLogin, sets its
 * has-data flag, writes the whole object as Gson JSON to SharedPreferences under an
 * org-plus-locale key, and notifies the listener. The listener can therefore fire more than once
 * per load. Separately, a caret-delimited list in the "_sys" preferences records preferred web
 * servers, and getFavoriteOrder uses a list in that format to rank orgs.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.login.models.Banner;
import com.brivitra.patientengagement.authentication.login.models.GetLoginInformationResponse;
import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile;
import com.brivitra.patientengagement.authentication.login.models.LoginTheme;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.models.configparser.Feature;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.List;

public class OrganizationLoginHelper {

    /**
     * Key in the "_sys" preferences for the preferred-server list, stored as entries each followed
     * by '^', e.g. "A^B^".
     */
    public static final String PREF_WEBSERVERS = "Preference_Webservers";
    /**
     * Name of the SharedPreferences file that holds one JSON-serialized OrganizationLogin per org
     * and locale.
     */
    private static final String ORG_DATA_CACHE = "OrganizationLoginHelper.OrgCache";
    /**
     * Prefix of each cache key; getOrgCacheKey appends the org id and locale directly, with no
     * separator.
     */
    private static final String ORG_DATA_CACHE_KEY = "OrganizationLoginHelper.OrgCacheKey";

    /**
     * Get the faded color for the given color.
     *
     * @param color Color to faded from.
     * @return Faded color.
     */
    public static int getFadedColor(int color) {
        // Alpha 0x44 is 68 of 255, so the faded color is roughly 27% opaque.
        return getFadedColor(color, 0x44);
    }

    /**
     * Get the faded color for the given color.
     *
     * @param color Color to faded from.
     * @param alpha alpha value for the color.
     * @return Faded color.
     */
    public static int getFadedColor(int color, int alpha) {
        // Keeps the RGB channels and replaces only the alpha, e.g. 0xFF336699 with alpha 0x44
        // gives 0x44336699.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Adds the web-server to preferred list
     */
    public static void addWebServerToPreferred(Context context, String webServer) {
        // Null or empty servers leave the stored list untouched.
        if (!StringUtils.isNullOrEmpty(webServer)) {
            StringBuilder preferredWebServersStrBuilder = new StringBuilder();
            SharedPreferences sysPrefs = context.getSharedPreferences("_sys", context.MODE_PRIVATE);
            String preferredWebServExistingList = sysPrefs.getString(PREF_WEBSERVERS, "");

            // The existing list is copied first, so the new server is appended to the end. Because
            // each stored entry already ends in '^', no separator is needed before it.
            preferredWebServersStrBuilder.append(preferredWebServExistingList);
            //If server is not present then add it to list
            if (!StringUtils.containsDelimited(preferredWebServExistingList, "\\^", webServer, true)) {
                // Adding "B" to "A^" gives "A^B^". If the server is already present, the unchanged
                // list is written back.
                preferredWebServersStrBuilder.append(webServer);
                preferredWebServersStrBuilder.append('^');
            }
            SharedPreferences.Editor editor = sysPrefs.edit();
            editor.putString(PREF_WEBSERVERS, preferredWebServersStrBuilder.toString());
            // commit writes synchronously, so a getFavoriteOrder call right after this sees the
            // new entry.
            editor.commit();
        }
    }

    /**
     * Reads the stored preferred-server list and ranks the org against it. A lower result means
     * earlier, and -1 means the org is not a favorite.
     */
    public static int getFavoriteOrder(Context context, OrganizationLogin org) {
        SharedPreferences sysPrefs = context.getSharedPreferences("_sys", Context.MODE_PRIVATE);
        String preferredWebServExistingList = sysPrefs.getString(PREF_WEBSERVERS, "");
        return getFavoriteOrder(context, org, preferredWebServExistingList);
    }

    public static int getFavoriteOrder(Context context, OrganizationLogin org, String favoriteOrder) {
        // Empty segments are dropped, so the trailing '^' does not produce an empty last entry.
        // "ORG1^ORG2^" gives [ORG1, ORG2].
        List<String> fpOrgs = StringUtils.splitNonEmpty(favoriteOrder, '^');
        // The org matching the application's installation id comes first
        IApplicationComponentAPI appAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (appAPI != null && appAPI.isAnalyticsEnabled()) {
            // This comparison is case-sensitive, unlike the check for the custom-server id below.
            if (org.getOrgId().equals(appAPI.getInstallationId(context))) {
                return 0;
            }
        }
        // The custom-server id never takes a list position: it ranks first when touch ID is
        // enabled and is excluded (-1) otherwise.
        if (org.getOrgId().equalsIgnoreCase("CUSTOMSERVERORGID")) {
            if (appAPI != null && appAPI.isTouchIdEnabled()) {
                return 0;
            } else {
                return -1;
            }
        } else {
            // The rank is the org's index in the list. With [ORG1, ORG2], ORG2 returns 1 and ORG3
            // returns -1.
            for (int i = 0; i < fpOrgs.size(); i++) {
                if (!StringUtils.isBlank(fpOrgs.get(i)) && StringUtils.areEqual(fpOrgs.get(i), org.getOrgId())) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Starts the config load and the branding load, both of which may complete asynchronously and
     * notify the listener separately. The language argument is the locale used in cache keys on
     * every path, so all writes for one call share a key.
     */
    public static void loadLoginData(final Context context, OrganizationLogin org, IAuthenticationComponentAPI.IPhonebookEntry orgPhonebookEntry, String language, IOrganizationUpdateListener listener) {
        if (orgPhonebookEntry.isMyChartEnabled()) {
            // The IC path reads the website name from org.getPhonebookEntry(), so the org must
            // already carry its phonebook entry.
            loadLoginConfigDataFromIC(context, org, orgPhonebookEntry.getUrl(), language, listener);
        } else if (!StringUtils.isBlank(orgPhonebookEntry.getAddress())) {
            loadLoginConfigData(context, org, orgPhonebookEntry.getAddress(), language, listener);
        } else {
            // No config source for this org, so clear its login config.
            clearLoginConfig(context, org, language, listener);
        }

        if (!StringUtils.isBlank(orgPhonebookEntry.getDescription())) {

            // The locale is built as language-country, e.g. "en-US". It reaches
            // loadBrandingFromWebsite as its language parameter and is passed on to the theme
            // loader. The cache locale stays the language argument, because the argument order
            // there is swapped relative to the parameter names.
            String myChartLocale = LocaleUtil.getMyChartLocale().getLanguage() + "-" + LocaleUtil.getMyChartLocale().getCountry();
            loadBrandingFromWebsite(context, language, org, orgPhonebookEntry, myChartLocale, listener);
        } else {
            loadBrandingFromPhonebook(context, language, org, orgPhonebookEntry, listener);
        }

        // These fields are set after the load calls return. The synchronous paths (clearing
        // config, phonebook branding) have already cached and notified by then.
        org.setUsernameText(orgPhonebookEntry.getTitle());
        org.setPasswordText(orgPhonebookEntry.getCode());
        org.setOrgLoginLogo(orgPhonebookEntry.getRegion());
    }

    /**
     * Empties the org's info but marks the config as loaded, so consumers treat an org with no
     * config source as complete rather than pending. The empty state is cached and reported.
     */
    private static void clearLoginConfig(Context context, OrganizationLogin org, String myChartLocale, IOrganizationUpdateListener listener) {
        org.clearOutAllInfo();
        org.setHasConfigData(true);
        storeDataIntoCache(context, org, myChartLocale);
        listener.onOrgUpdated(org);
    }

    /**
     * On success, each section is cleared before it is refilled, so entries from an earlier load
     * or from the cache do not survive. On failure, nothing changes: no cache write and no
     * listener call.
     */
    private static void loadLoginConfigData(final Context context, final OrganizationLogin org, String url, final String myChartLocale, final IOrganizationUpdateListener listener) {
        URLConfigurationWebServiceAPI.loadConfigFile(url, new URLConfigurationWebServiceAPI.ILoadingListener() {
            @Override
            public void onSuccess(LoginConfigurationFile loginConfigurationFile) {
                // Banner settings
                org.clearInfoBanner();
                if (loginConfigurationFile.getInfoBanner() != null) {
                    if (loginConfigurationFile.getInfoBanner().getShortText() != null) {
                        // Config-file texts hold several translations, and getString picks the one
                        // for myChartLocale.
                        org.setInfoBannerShortText(loginConfigurationFile.getInfoBanner().getShortText().getString(myChartLocale));
                    }
                    if (loginConfigurationFile.getInfoBanner().getLongText() != null) {
                        org.setInfoBannerLongText(loginConfigurationFile.getInfoBanner().getLongText().getString(myChartLocale), false);
                    }
                    if (loginConfigurationFile.getInfoBanner().getFeature() != null) {
                        org.setInfoBannerFeature(new LoginFeature(loginConfigurationFile.getInfoBanner().getFeature(), myChartLocale));
                    }
                    // The file only marks a banner as warning or not, so any banner that is not a
                    // warning is shown as INFO.
                    org.setBannerType(loginConfigurationFile.getInfoBanner().isWarningBanner() ? Banner.BannerType.WARNING : Banner.BannerType.INFO);
                }

                // Login features
                org.clearLoginFeatures();
                if (loginConfigurationFile.getFeatures() != null && loginConfigurationFile.getFeatures().getFeatures() != null) {
                    for (Feature feature : loginConfigurationFile.getFeatures().getFeatures()) {
                        org.addLoginFeature(new LoginFeature(feature, myChartLocale));
                    }
                }

                // Login Methods
                org.clearLoginMethods();
                if (loginConfigurationFile.getLoginMethods() != null && loginConfigurationFile.getLoginMethods().getFeatures() != null) {
                    for (Feature feature : loginConfigurationFile.getLoginMethods().getFeatures()) {
                        org.addLoginMethod(new LoginMethod(feature, myChartLocale));
                    }
                }

                // Support features are cleared but never filled on this path, since the config
                // file supplies none.
                org.clearSupportFeatures();
                org.setHasConfigData(true);
                // We should store this data in cache for future use.
                cacheOrganizationLogin(context, org, myChartLocale);
                listener.onOrgUpdated(org);
            }

            @Override
            public void onFailure() {
                // Keeping the previous values if there's any.
            }
        });
    }

    /**
     * Same rebuild order as the config-file path, but the response already holds localized strings
     * and built LoginFeature/LoginMethod objects, so nothing is translated here. Errors are
     * ignored and leave the org unchanged.
     */
    private static void loadLoginConfigDataFromIC(final Context context, final OrganizationLogin org, String url, final String myChartLocale, final IOrganizationUpdateListener listener) {
        URLConfigurationWebServiceAPI.loadConfigFileFromIC(url, org.getPhonebookEntry().getWebsiteName(), new OnWebServiceCompleteListener<GetLoginInformationResponse>() {
            @Override
            public void onWebServiceComplete(GetLoginInformationResponse response) {
                // Banner settings
                org.clearInfoBanner();
                if (response.getInfoBanner() != null) {
                    if (response.getInfoBanner().getShortText() != null) {
                        org.setInfoBannerShortText(response.getInfoBanner().getShortText());
                    }
                    if (response.getInfoBanner().getLongText() != null) {
                        org.setInfoBannerLongText(response.getInfoBanner().getLongText(), true);
                    }
                    if (response.getInfoBanner().getFeature() != null) {
                        org.setInfoBannerFeature(response.getInfoBanner().getFeature());
                    }
                    // The banner type comes straight from the response, instead of being derived
                    // from a warning flag.
                    org.setBannerType(response.getInfoBanner().getBannerType());
                }

                // Login features
                org.clearLoginFeatures();
                if (response.getFeatures() != null) {
                    for (LoginFeature feature : response.getFeatures()) {
                        org.addLoginFeature(feature);
                    }
                }

                // Login Methods
                org.clearLoginMethods();
                if (response.getMethods() != null) {
                    for (LoginMethod method : response.getMethods()) {
                        org.addLoginMethod(method);
                    }
                }

                // Support features
                org.clearSupportFeatures();
                if (response.getSupportFeatures() != null) {
                    for (LoginFeature feature: response.getSupportFeatures()) {
                        org.addSupportFeature(feature);
                    }
                }

                org.setHasConfigData(true);
                // We should store this data in cache for future use.
                cacheOrganizationLogin(context, org, myChartLocale);
                listener.onOrgUpdated(org);
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {

            }
        });
    }

    /**
     * The hosting application loads the theme for the server. If no hosting instance exists, or
     * the theme fails to load, branding falls back to the phonebook entry, so the branding flag is
     * always set once the theme loader calls back.
     */
    private static void loadBrandingFromWebsite(final Context context, final String myChartLocale, final OrganizationLogin org, final IAuthenticationComponentAPI.IPhonebookEntry orgPhonebookEntry, String language, final IOrganizationUpdateListener listener) {
        IAuthenticationComponentHostingApplication instance = IAuthenticationComponentHostingApplication.getInstance();
        if (instance != null) {
            instance.loadThemeForServer(orgPhonebookEntry, true, language, new IAuthenticationComponentHostingApplication.IThemeListener() {
                @Override
                public void onThemeLoaded(IPETheme mcTheme) {
                    LoginTheme loginTheme = new LoginTheme(context, mcTheme);
                    org.setLoginTheme(loginTheme);
                    // The background image comes from the server theme; only this path sets a
                    // non-null URL.
                    org.setBackgroundImageUrl(mcTheme.getBackgroundImageUrl());
                    org.setHasBrandingData(true);
                    cacheOrganizationLogin(context, org, myChartLocale);
                    listener.onOrgUpdated(org);
                }

                @Override
                public void onThemeFailed() {
                    loadBrandingFallback(context, myChartLocale, org, orgPhonebookEntry, listener);
                }
            });
        } else {
            loadBrandingFromPhonebook(context, myChartLocale, org, orgPhonebookEntry, listener);
        }
    }

    /**
     * Builds the theme from the phonebook entry alone and runs synchronously. It caches and
     * notifies before returning.
     */
    private static void loadBrandingFromPhonebook(final Context context, final String myChartLocale, final OrganizationLogin org, final IAuthenticationComponentAPI.IPhonebookEntry orgPhonebookEntry, final IOrganizationUpdateListener listener) {
        org.setLoginTheme(new LoginTheme(context, orgPhonebookEntry));
        // Clearing the URL stops a background image cached by an earlier website-theme load from
        // being shown with phonebook branding.
        org.setBackgroundImageUrl(null);
        org.setHasBrandingData(true);
        cacheOrganizationLogin(context, org, myChartLocale);
        listener.onOrgUpdated(org);
    }

    /**
     * Only delegates to the phonebook branding.
     */
    static void loadBrandingFallback(Context context, String myChartLocale, OrganizationLogin org, IAuthenticationComponentAPI.IPhonebookEntry orgPhonebookEntry, IOrganizationUpdateListener listener) {
        loadBrandingFromPhonebook(context, myChartLocale, org, orgPhonebookEntry, listener);
    }

    /**
     * Only delegates to storeDataIntoCache, with the same key rules.
     */
    static void cacheOrganizationLogin(Context context, OrganizationLogin org, String myChartLocale) {
        storeDataIntoCache(context, org, myChartLocale);
    }

    /**
     * Returns null when nothing, or only blank text, is stored for this org and locale. Otherwise
     * it rebuilds the OrganizationLogin from the JSON written by storeDataIntoCache.
     */
    public static OrganizationLogin getDataFromCache(Context context, String orgId, String myChartLocale) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ORG_DATA_CACHE, Context.MODE_PRIVATE);
        // The locale must match the one used when storing. "en-US" and "en" produce different
        // keys.
        String json = sharedPreferences.getString(getOrgCacheKey(orgId, myChartLocale), null);

        if (StringUtils.isBlank(json)) {
            return null;
        } else {
            return GsonUtil.createGson().fromJson(json, OrganizationLogin.class);
        }
    }

    /**
     * commit is used on purpose so the write is finished before the listener runs; the annotation
     * silences the lint warning about it.
     */
    @SuppressLint("ApplySharedPref")
    private static void storeDataIntoCache(Context context, OrganizationLogin org, String myChartLocale) {
        // The whole org is serialized, so any field Gson sees ends up in the cache.
        String json = GsonUtil.createGson().toJson(org);
        SharedPreferences sharedPreferences = context.getSharedPreferences(ORG_DATA_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getOrgCacheKey(org.getOrgId(), myChartLocale), json);
        editor.commit();
    }

    private static String getOrgCacheKey(String orgId, String myChartLocale) {
        // With org id "123" and locale "en-US", the key is
        // "OrganizationLoginHelper.OrgCacheKey123en-US".
        return ORG_DATA_CACHE_KEY + orgId + myChartLocale;
    }

    /**
     * Called each time a config or branding load finishes and the org has been cached. A single
     * loadLoginData call can trigger it more than once.
     */
    public interface IOrganizationUpdateListener {
        void onOrgUpdated(OrganizationLogin org);
    }
}
