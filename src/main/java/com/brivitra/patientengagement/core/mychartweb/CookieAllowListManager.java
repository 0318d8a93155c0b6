/*
 * Keeps one process-wide set of cookie names in an eagerly created singleton. Every access is
 * synchronized on that instance, so callers on different threads see a consistent set; adding a
 * name twice keeps one entry.
 */
package com.brivitra.patientengagement.core.mychartweb;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the names of the cookies that are kept when the web view's cookies are cleared.
 */
public class CookieAllowListManager {
    private static final CookieAllowListManager instance = new CookieAllowListManager();

    private final Set<String> allowedCookies = new HashSet<>();

    private CookieAllowListManager() {
    }

    public static CookieAllowListManager getInstance() {
        return instance;
    }

    /**
     * Returns a copy, so callers can iterate it while other threads add or remove names.
     */
    public synchronized Set<String> getAllowedCookies() {
        return new HashSet<>(allowedCookies);
    }

    public synchronized void addAllowedCookie(String cookieName) {
        allowedCookies.add(cookieName);
    }

    public synchronized void removeAllowedCookie(String cookieName) {
        allowedCookies.remove(cookieName);
    }

    public synchronized void clearAllowedCookies() {
        allowedCookies.clear();
    }
}
