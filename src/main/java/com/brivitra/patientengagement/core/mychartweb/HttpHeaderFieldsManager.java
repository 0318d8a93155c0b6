/*
 * Keeps one process-wide map of extra HTTP header names and values. Only non-blank pairs whose
 * names pass isAllowedHeader are added, and getHeaders hands callers a copy, so their changes
 * don't reach the shared map.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HttpHeaderFieldsManager {
    private static final HttpHeaderFieldsManager instance = new HttpHeaderFieldsManager();

    public static HttpHeaderFieldsManager getInstance() {
        return instance;
    }

    private final Map<String, String> headers = new HashMap<>();

    private HttpHeaderFieldsManager() {
    }

    public Map<String, String> getHeaders() {
        return new HashMap<>(headers);
    }

    /**
     * The check lowercases and trims the name, so "  User-Agent " is rejected just like
     * "user-agent". Names beginning with either reserved prefix below are rejected too.
     */
    public boolean isAllowedHeader(String name) {
        if (StringUtils.isBlank(name)) {
            return false;
        }

        name = name.toLowerCase(Locale.US).trim();

        return !(name.startsWith("x-epic") || name.startsWith("epic") || name.equals("user-agent"));
    }

    public void clear() {
        headers.clear();
    }

    /**
     * Keys are stored exactly as passed to addHeader, so removal needs the same case and spacing.
     * "Foo" does not remove "foo".
     */
    public void remove(String name) {
        if (!StringUtils.isBlank(name)) {
            headers.remove(name);
        }
    }

    /**
     * Returns false for blank names or values and for disallowed names. A repeated name overwrites
     * the earlier value and returns true.
     */
    public boolean addHeader(String name, String value) {
        if (!StringUtils.isBlank(name) && !StringUtils.isBlank(value)) {
            if (isAllowedHeader(name)) {
                headers.put(name, value);
                return true;
            }
        }
        return false;
    }
}
