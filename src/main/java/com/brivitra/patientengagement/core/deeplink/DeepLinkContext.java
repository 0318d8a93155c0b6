package com.brivitra.patientengagement.core.deeplink;

/**
 * Where a deep link came from.
 */
public enum DeepLinkContext {
    PushNotification
}
