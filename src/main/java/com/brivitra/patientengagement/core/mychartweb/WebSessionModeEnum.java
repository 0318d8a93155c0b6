/*
 * Pairs each web session step with the path it requests and the page names that mark its load as
 * done. It also keeps one mutable cached redirect URL per constant.
 */
package com.brivitra.patientengagement.core.mychartweb;

import androidx.annotation.Nullable;

/**
 * The MyChart web pages the session manager loads in its hidden web view. The mode is the web path the
 * login token is requested for; a page load counts as done when the last path segment of the loaded page is
 * one of the expected segments and not one to ignore.
 */
enum WebSessionModeEnum {
    INIT_MODE("home", new String[]{"Home"}, new String[]{"Login", "Authentication"}),
    KEEP_ALIVE("keepalive", new String[]{"KeepAlive"}, null),
    KEEP_ALIVE_ASP("keepaliveasp", new String[]{"KeepAliveASP"}, null),
    LOGOUT("logout", new String[]{"Logout", "Login"}, null);

    private final String mode;
    private final String[] lastPathSegments;
    private final String[] ignorePathSegments;
    /**
     * The only mutable field. Because it lives on an enum constant, every user of that mode in the
     * process shares it until cacheDirectUrl or clearCachedDirectUrls changes it.
     */
    private String cachedRedirectURL;

    WebSessionModeEnum(String mode, String[] lastPathSegments, @Nullable String[] ignorePathSegments) {
        this.mode = mode;
        this.lastPathSegments = lastPathSegments;
        this.ignorePathSegments = ignorePathSegments;
    }

    /**
     * Resets the cache on all four modes at once, so afterwards hasCachedDirectUrl() is false for
     * each.
     */
    static void clearCachedDirectUrls() {
        for (WebSessionModeEnum webSessionMode : values()) {
            webSessionMode.cachedRedirectURL = null;
        }
    }

    String getMode() {
        return mode;
    }

    String[] getLastPathSegments() {
        return lastPathSegments;
    }

    @Nullable
    String[] getIgnorePathSegments() {
        return ignorePathSegments;
    }

    boolean hasCachedDirectUrl() {
        return cachedRedirectURL != null;
    }

    String getCachedRedirectURL() {
        return cachedRedirectURL;
    }

    void cacheDirectUrl(String url) {
        cachedRedirectURL = url;
    }
}
