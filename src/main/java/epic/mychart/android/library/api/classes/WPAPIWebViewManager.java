package epic.mychart.android.library.api.classes;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.enums.WPAPIErrorType;
import epic.mychart.android.library.api.interfaces.IWPMyChartUrlResponse;
import epic.mychart.android.library.api.interfaces.listeners.IWPCreateMyChartUrlListener;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.webapp.LoginTokenManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manager class to provide access for web methods
 */
public final class WPAPIWebViewManager {

    /**
     * Static-only facade over LoginTokenManager and WebSessionManager; the private constructor
     * keeps it from being instantiated.
     */
    private WPAPIWebViewManager() { }

    /**
     * Adds a cookie to the allow list
     * @param cookie Cookie that should be allowed
     */
    public static void addCookieToAllowList(String cookie) {
        LoginTokenManager.addAllowedCookie(cookie);
    }

    /**
     * Clears all cookies from the allow list
     */
    public static void clearAllCookiesFromAllowList() {
        LoginTokenManager.clearAllowedCookies();
    }

    /**
     * Creates a url for the given mode. The listener is called when a url is created or creation fails.
     * @param context Context used for the request
     * @param mode Mode to create the url for
     * @param queryParams Map of query params
     * @param listener IWPCreateMyChartUrlListener instance
     */
    public static void createCustomMyChartUrlForMode(final Context context, String mode, Map<String, String> queryParams, final IWPCreateMyChartUrlListener listener) {
        //Check for a blank mode
        if (StringUtils.isBlank(mode)) {
            // Each guard reports its failure through the listener and returns, so the listener
            // gets exactly one callback and no token request is made.
            listener.onUrlCreationFailed(new WPAPIError("Must include a mode.", WPAPIErrorType.GENERIC_FAILURE));
            return;
        }

        //Check for being logged in before doing anything
        if (!SessionUtil.isLoggedIn()) {
            // The login check comes before the server feature check, so a logged-out caller always
            // sees NOT_AUTHENTICATED even when the feature is also missing.
            listener.onUrlCreationFailed(new WPAPIError("User must be logged in.", WPAPIErrorType.NOT_AUTHENTICATED));
            return;
        }

        //Check for mobile optimized being available
        if (!LoginTokenManager.isMobileOptimizedWebAvailable()) {
            listener.onUrlCreationFailed(new WPAPIError("Mobile optimized feature is not available.", WPAPIErrorType.MISSING_SERVER_UPDATE));
            return;
        }

        // The listener is called back from LoginTokenManager's callback, not before this method
        // returns.
        LoginTokenManager.requestCustomModeToken(context, mode, queryParams, new LoginTokenManager.LoginTokenCallback() {
            @Override
            public void onUrlCreated(final LoginTokenManager.LoginTokenResult result) {
                // The response reads through to the result on every call rather than copying its
                // values when the URL is created.
                listener.onUrlCreated(new IWPMyChartUrlResponse() {
                    @Override
                    public List<String> getAllowedHosts() {
                        return result.getAllowedHosts();
                    }

                    @Override
                    public String getMyChartUrl() {
                        return result.getMyChartUrl();
                    }

                    @Override
                    public String getUriEncodedSsoPostData() {
                        return result.getUriEncodedSsoPostData();
                    }

                    @Override
                    public boolean isSsoPost() {
                        return result.isSsoPost();
                    }
                });
            }

            @Override
            public void onUrlCreationFailed(ServiceError e) {
                // The ServiceError detail is dropped; every request failure reaches the caller as
                // the same generic message and type.
                listener.onUrlCreationFailed(new WPAPIError("An error occurred when making the request", WPAPIErrorType.GENERIC_FAILURE));
            }
        });
    }

    /**
     * Ends the ability to launch SSO urls
     */
    public static void endJumpTokenLaunchLock() {
        // Ending the session here is the counterpart of startJumpTokenLaunchLock; calls are
        // expected to come in start/end pairs.
        WebSessionManager.endSession();
    }

    /**
     * Returns a set of all cookies that have been allowed
     * @return A Set of cookie strings
     */
    public static Set<String> getAllCookiesFromAllowList() {
        return LoginTokenManager.getAllowedCookies();
    }

    /**
     * Returns a map of header field values
     * @return Map of string header fields to string values
     */
    public static Map<String, String> getAllHttpHeaderFields() {
        return LoginTokenManager.getHttpHeaders();
    }

    /**
     * Returns whether a header field is currently allowed
     * @param field String header field
     * @return Boolean value of whether the header field is allowed
     */
    public static boolean isHttpHeaderFieldAllowed(String field) {
        return LoginTokenManager.hasHttpHeader(field);
    }

    /**
     * Removes all values for http header fields
     */
    public static void removeAllHttpHeaderFields() {
        LoginTokenManager.clearHttpHeaders();
    }

    /**
     * Removes the given cookie from the allow list
     * @param cookie String of the cookie
     */
    public static void removeCookieFromAllowList(String cookie) {
        LoginTokenManager.removeAllowedCookie(cookie);
    }

    /**
     * Removes the http header field value from the map
     * @param key String key for the header value
     */
    public static void removeHttpHeaderField(String key) {
        LoginTokenManager.removeHttpHeader(key);
    }

    /**
     * Sets http header field value
     * @param value Value for the header field
     * @param field String header field
     * @return Boolean of set result
     */
    public static boolean setHttpHeaderField(String value, String field) {
        // The argument order is value first, then field, the reverse of the usual key/value order;
        // callers must not swap them.
        return LoginTokenManager.isHttpHeaderValueSet(value, field);
    }

    /**
     * Starts the ability to launch urls that use SSO
     */
    public static void startJumpTokenLaunchLock() {
        WebSessionManager.resumeSession();
    }
}
