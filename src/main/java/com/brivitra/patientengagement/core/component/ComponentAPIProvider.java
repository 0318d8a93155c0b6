/*
 * Process-wide map from key to component API, where APIs are registered and later looked up with a
 * type check.
 */
package com.brivitra.patientengagement.core.component;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * The registry through which components find each other's public APIs.
 */
public class ComponentAPIProvider {
    private static ComponentAPIProvider instance;

    private final Map<ComponentAPIKey, IComponentAPI> componentAPIs = new HashMap<>();

    private ComponentAPIProvider() {
    }

    public static synchronized ComponentAPIProvider getInstance() {
        if (instance == null) {
            instance = new ComponentAPIProvider();
        }
        return instance;
    }

    public synchronized void registerComponentAPI(ComponentAPIKey key, IComponentAPI componentAPI) {
        // A second registration under the same key replaces the first.
        componentAPIs.put(key, componentAPI);
    }

    @Nullable
    public synchronized <T extends IComponentAPI> T getComponentAPI(ComponentAPIKey key, Class<T> apiClass) {
        IComponentAPI componentAPI = componentAPIs.get(key);
        // Returns null when nothing is registered under the key or when the registered API is not
        // of the requested class, so callers must check for null.
        if (apiClass.isInstance(componentAPI)) {
            return apiClass.cast(componentAPI);
        }
        return null;
    }
}
