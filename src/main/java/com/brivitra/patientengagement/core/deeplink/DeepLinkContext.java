/*
 * The ID lives on the single enum constant, so every holder of PushNotification sees the last
 * value set.
 */
package com.brivitra.patientengagement.core.deeplink;

/**
 * Where a deep link came from.
 */
public enum DeepLinkContext {
    PushNotification;

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
