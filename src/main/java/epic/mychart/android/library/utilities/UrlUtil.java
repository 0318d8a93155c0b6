/*
 * Prepares server URLs and host lists and edits URIs and WebView cookies, with no state of its
 * own. The string helpers trim their input and add or remove scheme and slash text. The host
 * helper merges separated host strings into a caller's list. The URI helper rebuilds a query
 * without one parameter. The cookie helper expires, through the shared CookieManager, every cookie
 * that the manager reports for a URL.
 */
package epic.mychart.android.library.utilities;

import android.net.Uri;
import android.webkit.CookieManager;

import java.util.ArrayList;

/**
 * URL building and cookie helpers.
 */
public final class UrlUtil {

    private UrlUtil() {
    }

    /**
     * @return the web services base URL without a trailing slash, so a version suffix can be added
     */
    public static String ensureServicePath(String url) {
        if (url == null) {
            return "";
        }
        String result = url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * @return the URL with an https scheme added when it has none
     */
    public static String ensureHttpScheme(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        if (trimmed.contains("://")) {
            return trimmed;
        }
        return "https://" + trimmed;
    }

    public static String formatUrl(String url) {
        return ensureHttpScheme(url);
    }

    /**
     * Adds each host of the comma- or semicolon-separated list.
     */
    public static void addHostToList(String hosts, ArrayList<String> list) {
        if (hosts == null || list == null) {
            return;
        }
        // The split accepts either separator; "a.org; b.org,,a.org" adds "a.org" and "b.org" once
        // each, skipping empty pieces and hosts already in the list.
        for (String host : hosts.split("[,;]")) {
            String trimmed = host.trim();
            if (trimmed.length() > 0 && !list.contains(trimmed)) {
                list.add(trimmed);
            }
        }
    }

    /**
     * @return the URI without the query parameter of the given name and value
     */
    public static Uri removeQueryParameter(Uri uri, String name, String value) {
        // The query is cleared and then rebuilt from the parsed parameters, so
        // appendQueryParameter encodes each kept value again.
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String parameter : uri.getQueryParameterNames()) {
            for (String parameterValue : uri.getQueryParameters(parameter)) {
                // The name matches ignoring case; a null value drops every value of that name,
                // otherwise only values equal ignoring case go. For example, "?a=1&a=2&b=3" with
                // name "A" and value "2" gives "?a=1&b=3".
                if (parameter.equalsIgnoreCase(name) && (value == null || value.equalsIgnoreCase(parameterValue))) {
                    continue;
                }
                builder.appendQueryParameter(parameter, parameterValue);
            }
        }
        return builder.build();
    }

    /**
     * Expires every cookie the URL has.
     *
     * @param flush true to write the change to storage at once
     */
    public static void clearCookiesForUrl(String url, boolean flush) {
        CookieManager cookieManager = CookieManager.getInstance();
        // CookieManager returns the cookies as "name=value; name2=value2", or null when the URL
        // has none.
        String cookies = cookieManager.getCookie(url);
        if (cookies == null) {
            return;
        }
        for (String cookie : cookies.split(";")) {
            int equals = cookie.indexOf('=');
            // The name is the text before the first '='; a piece with no '=' is taken whole.
            String name = (equals >= 0 ? cookie.substring(0, equals) : cookie).trim();
            if (name.length() > 0) {
                // An empty value with an expiry date long past makes the manager treat the cookie
                // as expired.
                cookieManager.setCookie(url, name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
            }
        }
        // Without flush the change is made in memory, and the manager writes it to storage later
        // by its own timing.
        if (flush) {
            cookieManager.flush();
        }
    }
}
