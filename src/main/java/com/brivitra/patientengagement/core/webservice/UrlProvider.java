/*
 * Keeps one process-wide map from UrlType to base URL. setUrl fills it, and
 * WebServiceRequestFactory reads the Interconnect entry when no session object supplies a URL.
 */
package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.EnumMap;

/**
 * Holds the base URL of each {@link UrlType} for the current session.
 */
public class UrlProvider {
    private static final UrlProvider instance = new UrlProvider();

    /**
     * Keyed by the enum; getUrl returns null for a type that was never set.
     */
    private final EnumMap<UrlType, String> urls = new EnumMap<>(UrlType.class);

    private UrlProvider() {
    }

    public static UrlProvider getInstance() {
        return instance;
    }

    public synchronized void setUrl(UrlType urlType, String url) {
        urls.put(urlType, url);
    }

    public synchronized String getUrl(UrlType urlType) {
        return urls.get(urlType);
    }
}
