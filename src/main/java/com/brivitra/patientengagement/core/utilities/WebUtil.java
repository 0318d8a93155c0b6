package com.brivitra.patientengagement.core.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Utility class for commonly used Web-related methods.
 */
public final class WebUtil {

    private WebUtil() { }

    /**
     * Adds the language to the provided URL of the form &lang=<i>urlLanguage</i>.
     *
     * If &lang is already present in the query string, this does not update it.
     * @param context The context to use to get the language resource
     * @param urlString The base URL to which the language should be added
     * @return The URL with language added, or the original URL if the language string could not be loaded.
     */
    public static String appendLanguage(Context context, String urlString) {
        // Without the component API the URL is returned unchanged.
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if(applicationComponentAPI != null){
            String urlLanguage = LocaleUtil.getMyChartRefLocale().toLanguageTag();
            // The app's current language, e.g. "en-US", becomes the lang value. This does not look
            // for an existing lang parameter.
            if (!StringUtils.isBlank(urlLanguage)) {
                urlString = WebUtil.appendQueryParam(urlString, "lang", urlLanguage);
            }
        }
        return urlString;
    }

    /**
     * Appends a query parameter to the provided URL.  The query parameter must not already be present in
     * the original URL.  It is the caller's responsibility to ensure that the parameter is valid in the
     * URL scheme.  Note, this function does not provide any validation of its datatype parameters.
     *
     * @param urlString The base URL to which the query parameter should be added.  This value must not
     *                  be null.
     * @param key The key for the new query parameter.  This value must not be null or empty.
     * @param value The value of the new query parameter.  This value must not be null, but may be empty.
     * @return The URL as defined by urlString with the new query parameter appended to it.
     */
    public static String appendQueryParam(String urlString, String key, String value) {
        return appendQueryParamWithEncoding(urlString, key ,value, false);
    }

    /**
     * Appends a query parameter to the provided URL.  The query parameter must not already be present in
     * the original URL.  The query string is not validated to be valid.  It is the caller's responsibility
     * to ensure that the parameter is valid in the URL scheme.  Note, this function does not provide any
     * validation of its datatype parameters.
     *
     * @param urlString The base URL to which the query parameter should be added.  This value must not
     *                  be null.
     * @param key The key for the new query parameter.  This value must not be null or empty.
     * @param value The value of the new query parameter.  This value must not be null, but may be empty.
     * @param encode boolean to encode the key and value query string
     * @return The URL as defined by urlString with the new query parameter appended to it.
     */
    public static String appendQueryParamWithEncoding(String urlString, String key, String value, boolean encode) {
        // Without encoding, key and value are inserted as given. With it, Uri.encode
        // percent-encodes reserved characters such as "&" and "=".
        if(encode){
            key = Uri.encode(key);
            value = Uri.encode(value);
        }

        if (urlString.contains("?")) {
            urlString += "&" + key + "=" + value;
        } else {
            urlString += "?" + key + "=" + value;
        }

        return urlString;
    }

    /**
     * Checks a URL against a single domain.
     *
     * @param urlString The URL to check.
     * @param allowedDomain Domain name which the URL host is compared with.
     * @return {@code false} if the URL is null, a video embed, or its host matches or is a subdomain of
     *         the domain; {@code true} otherwise.
     */
    public static boolean isUrlAllowedForDomain(String urlString, String allowedDomain) {
        List<String> allowedDomains = new ArrayList<String>(1);
        // The domain must be non-null. It is lowercased with a fixed locale so the result does not
        // depend on the device language.
        allowedDomains.add(allowedDomain.toLowerCase(Locale.US));
        return isUrlAllowed(urlString, allowedDomains);
    }

    /**
     * Checks a URL against a list of domains.
     *
     * @param urlString The URL to check.
     * @param allowedDomains Domain names which the URL host is compared with.
     * @return {@code false} if the URL is null, a video embed, has no host, or its host matches or is a
     *         subdomain of one of the domains; {@code true} otherwise or if no domains are given.
     */
    public static boolean isUrlAllowed(String urlString, List<String> allowedDomains) {
        // False means the URL is null, a video embed, has no host, or matched a listed domain.
        // True means no match, including when the list is empty.
        if (urlString == null) {
            return false;
        } else if (isYouTubeEmbed(urlString) || isPatientExperienceVideoUrl(urlString)) {
            return false;
        } else if (allowedDomains == null || allowedDomains.size() == 0) {
            return true;
        }

        String host = getHost(urlString);
        if (StringUtils.isBlank(host)) {
            return false;
        }

        // We should get matches from subdomain.domain.com for url or domain.com for allowedDomains
        for (String allowedDomain : allowedDomains) {
            // Entries may be bare domains or full URLs, since getHost accepts both. Blank results
            // are skipped.
            String allowedHost = getHost(allowedDomain);

            if (StringUtils.isBlank(allowedHost)) {
                continue;
            }

            if (host.equalsIgnoreCase(allowedHost)) {
                return false;
            }

            // Labels are peeled off the front one at a time by recursion. "a.b.example.com"
            // against "example.com" tries "b.example.com", then "example.com", which matches and
            // returns false up the chain.
            String[] hostParts = host.split("\\.");
            String[] allowedHostParts = allowedHost.split("\\.");

            // If the host has more parts than the domain, then we can remove the first part and try recursing
            if (hostParts.length > allowedHostParts.length) {

                // Rebuild the substring minus the first part
                String subDomain = joinSubdomainLabels(hostParts);

                List<String> list = new ArrayList<String>();
                list.add(allowedHost);
                if (!isUrlAllowed(subDomain, list)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Checks whether the host of a URL is the host of one of the listed URLs or domains.
     *
     * @param urlString The URL to check.
     * @param urls URLs or domain names to compare with.
     * @return {@code true} if the URL host equals the host of a list entry; {@code false} otherwise,
     *         or if the URL or the list is null.
     */
    public static boolean isUrlInList(String urlString, List<String> urls) {
        if (urlString == null || urls == null) {
            return false;
        }
        for (String url : urls) {
            String listedHost = getHost(url);
            if (!StringUtils.isBlank(listedHost) && hostMatches(urlString, listedHost)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the host name of a url matches another host name.
     * @param url the url with the host
     * @param host the host name to check for against the url's
     * @return true if the hosts are equal
     */
    public static boolean hostMatches(String url, String host) {
        // host must be non-null. A URL whose host cannot be read gives false.
        return host.equalsIgnoreCase(getHost(url));
    }

    /**
     * Converts all elements of a String array into one string, without the first
     * element of the array.
     * @param parts String array with at least two elements.
     * @return String representation of the String array. Will return null if
     * the array has fewer than two elements.
     */
    private static String joinSubdomainLabels(String[] parts) {
        // Example: {"a", "b", "com"} gives "b.com".
        if (parts == null || parts.length < 2) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < parts.length; i++) {
            sb.append(parts[i]);
            if (i < parts.length - 1) {
                sb.append(".");
            }
        }

        return sb.toString();
    }

    /**
     * Extracts a host name from a URL <i>without</i> the scheme.  In other words, www.example.com.
     * Leading "www." will be removed as well.
     *
     * @param urlString The URL string for which the host part should be extracted.
     * 
     * @return The host String for the URL
     */
    public static String getHost(String urlString) {
        if (StringUtils.isBlank(urlString)) {
            return null;
        }

        URI uri;
        try {
            // URI.create throws IllegalArgumentException on bad syntax, which becomes a null
            // result here.
            uri = URI.create(urlString);
        } catch (Exception e) {
            return null;
        }

        if (uri == null) {
            return null;
        }

        String host = null;
        if (StringUtils.isBlank(uri.getScheme())) {
            uri = URI.create("http://"+urlString);
            if(uri != null){
                host = uri.getHost();
            }
        } else {
            host = uri.getHost();
        }

        if (StringUtils.isBlank(host)) {
            return null;
        }
        else if (host.startsWith("www.")) {
            return host.substring(4);   // 4 is length of "www."
        }
        else {
            return host;
        }
    }

    /**
     * Extracts the path part of a URL
     * @param urlString The URL string for which the path part should be extracted.
     *
     * @return The path part of the URL, or null if the URL is blank or invalid
     */
    public static String getPath(String urlString) {
        if (StringUtils.isBlank(urlString)) {
            return null;
        }

        URI uri;
        try {
            uri = URI.create(urlString);
        } catch (Exception e) {
            return null;
        }

        if (uri == null) {
            return null;
        }

        // getPath returns the decoded path. It is null for opaque URIs such as "mailto:" ones.
        return uri.getPath();
    }

    /**
     * checks if there is network availability
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network. The network must be both
        // available and connected.
        return (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected());
    }

    /**
     * Indicates whether a URL is for a YouTube embed
     * @param urlString The URL to check.
     * @return {@code true} if the URL is a YouTube embed URL, {@code false} otherwise.
     */
    public static boolean isYouTubeEmbed(String urlString) {
        if (urlString == null) {
            return false;
        }

        String host = getHost(urlString);
        if (host == null) {
            return false;
        }

        if (!host.equalsIgnoreCase("youtube.com") && !host.equalsIgnoreCase("youtube-nocookie.com")) {
            return false;
        }

        String path = getPath(urlString);
        if (path == null) {
            return false;
        }

        return path.startsWith("/embed");
    }


    /**
     * Indicates whether a URL is for a Patient Experience Video Player
     * @param urlString The URL to check.
     * @return {@code true} if the URL is a Patient Experience Video Player, {@code false} otherwise.
     */
    public static boolean isPatientExperienceVideoUrl(String urlString) {
        if (urlString == null) {
            return false;
        }

        String host = getHost(urlString);
        if (host == null) {
            return false;
        }
        return host.equalsIgnoreCase("media-host.example");
    }

    /**
     * Opens the provided URL in an external application
     *
     * @param activity The activity that should start the new window
     * @param urlText  The URL to open
     */
    public static void openInBrowser(Activity activity, String urlText) {
        if (!StringUtils.isBlank(urlText)) {
            // Start app that will handle link
            Intent openLinkIntent = IntentUtil.createViewIntent(urlText);
            if (openLinkIntent != null) {
                // NEW_TASK starts the external app in its own task.
                openLinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // startActivity throws when no app handles the link, and the toast is shown
                // instead.
                try {
                    activity.startActivity(openLinkIntent);
                } catch(Exception e){
                    Toast.makeText(activity, R.string.wp_generic_missingapplicationbrowser, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Open the URL in a CustomTab.
     *
     * @param context     The Context to use to access resources
     * @param urlText     The URL to open in the CustomTab
     * @param defaultTheme The theme to use if the theme is not found
     */
    public static void openCustomTab(Context context, String urlText, IPETheme defaultTheme) {
        Lifecycle lifecycle;
        // Only an AppCompatActivity supplies a lifecycle to observe. Any other context returns
        // without opening anything.
        if (context instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) context;
            lifecycle = appCompatActivity.getLifecycle();
        } else {
            lifecycle = null;
        }

        if (lifecycle == null) {
            // We were not able to attach our CustomTab listeners, and therefore should not launch a CustomTab
            return;
        }

        lifecycle.addObserver(new CustomTabsListener());

        // Build CustomTabs
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        if (currentTheme != null) {
            // The current theme, when present, takes precedence over the one passed in.
            defaultTheme = currentTheme;
        }

        if (defaultTheme != null) {
            builder.setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder().setToolbarColor(defaultTheme.getBrandedColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR)).build());
        }

        // Custom tab toolbar options
        builder.setShowTitle(false);
        builder.setInstantAppsEnabled(false);
        builder.setUrlBarHidingEnabled(true);

        final CustomTabsIntent customTabsIntent = builder.build();

        // The flag stays set while the tab is showing. CustomTabsListener clears it on the host
        // activity's next resume, when the user comes back.
        DeviceUtil.setEnabled(true);

        // Ensure that old CustomTabs do not reappear
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Turn off favorites button.
        customTabsIntent.intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_STAR_BUTTON", true);

        // Turn off download pages button.
        customTabsIntent.intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_DOWNLOAD_BUTTON", true);

        // Launch into CustomTabs
        Uri urlToLoad = Uri.parse(urlText);
        customTabsIntent.launchUrl(context, urlToLoad);
    }

    /**
     * Replaces the # character in a url with the equivalent percent-encoding sequence (%23).
     * @param url The url with a # to be escaped
     * @return The url with escaped hash sequence
     */
    public static String escapeHash(String url){
        if(StringUtils.isBlank(url)){
            return "";
        }
        // Blank input gives an empty string rather than null. Every "#" is replaced, including one
        // that starts a fragment, so "a/b#c" becomes "a/b%23c".
        return url.replaceAll("#", "%23");
    }

    private static class CustomTabsListener implements LifecycleObserver {
        /**
         * Lifecycle dispatches through this annotation, so the method must stay public.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void onResume() {
            if (DeviceUtil.isEnabled()) {
                DeviceUtil.setEnabled(false);
            }
        }
    }

    public static void setCookieForUri(Uri uri) {
        setMobileOptimizedCookie(uri.getScheme() + "://" + uri.getHost());
    }

    /**
     * Sets the mobile optimized mode cookie for the given URL.
     * @param urlString The url to set a cookie for.
     */
    public static void setMobileOptimizedCookie(String urlString) {
        CookieManager cookieManager = CookieManager.getInstance();
        // The cookie has no Expires or Max-Age, so it lasts only for the browsing session.
        cookieManager.setCookie(urlString, "MobileOptimizedMode=True;");
    }

    public static boolean isExternalAppLink(String urlString, int linkType) {
        if (linkType == LINK_TYPE_EXTERNAL_APP) {
            return true;
        }
        if (urlString == null) {
            return false;
        }
        String scheme = Uri.parse(urlString).getScheme();
        return scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https");
    }

    private static final int LINK_TYPE_EXTERNAL_APP = 2;
}
