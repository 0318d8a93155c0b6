package com.brivitra.patientengagement.core.component;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Defines public methods for general application functionality.
 */

public interface IApplicationComponentAPI extends IComponentAPI {
    /**
     * Gets the {@link UserContext} if an authenticated session exists.
     *
     * @return user context of the authenticated user.
     */
    UserContext getUserContext();

    /**
     * Gets the {@link PatientContext} if an authenticated session exists.
     *
     * @return patient context of the authenticated patient.
     */
    PatientContext getPatientContext();

    /**
     * Gets the application version number.
     *
     * @return application version number.
     */
    String getAppVersion();

    /**
     * Returns whether all applicable PIN security measures are enabled.
     *
     * @return {@code true} if PIN security is enabled, {@code false} otherwise.
     */
    boolean isPinEnabled();

    /**
     * Returns whether the user has opted in to use Touch Id on the device.
     *
     * @return {@code true} if Touch Id is enabled, {@code false} otherwise.
     */
    boolean isTouchIdEnabled();

    /**
     * Opens the URL, either inside the app or externally in the device's default browser.
     *
     * @param context     Android context
     * @param url         URL to open.
     * @param inMyChart   {@code true} to open the URL inside the app, {@code false} to open externally.
     */
    void openUrl(Context context, String url, boolean inMyChart);

    /**
     * Gets the user agent string.
     *
     * @param context Android context
     * @return user agent string
     */
    String getUserAgent(Context context);

    /**
     * Gets an ID unique to this installation.
     *
     * @param context Android context
     * @return raw installation ID.
     */
    String getInstallationId(Context context);

    /**
     * Gets the application ID the app sends to the server.
     *
     * @return application ID.
     */
    String getAppId();

    /**
     * Gets the device ID the app sends to the server.
     *
     * @return device ID.
     */
    String getDeviceId();

    /**
     * Gets the base URL for api requests
     *
     * @return the base URL.
     */
    String getApiBaseUrl();

    /**
     * Returns whether this build is a debug build.
     *
     * @return {@code true} if this is a debug build, {@code false} otherwise.
     */
    boolean isDebugBuild();

    /**
     * Gets the name of the app environment.
     *
     * @return name of the app environment.
     */
    String getEnvironmentName();

    /**
     * Called when the app goes to the background.
     */
    void onAppBackground();

    /**
     * Refreshes the session.
     */
    void refreshSession();

    /**
     * Reset application state.
     */
    void resetState();

    /**
     * Destroys the session.
     *
     * @param context Android context
     */
    void clearSession(Context context);

    /**
     * Handles a person being selected.
     *
     * @param context Android context
     * @param person  Selected person from the person list fragment
     */
    void onPersonSelected(Context context, IPEPerson person);

    /**
     * Returns whether a session has been successfully authenticated with an org.
     *
     * @return {@code true} if session is active, {@code false} otherwise.
     */
    boolean isSessionActive();

    /**
     * Returns whether or not offline mode should be enabled for the build.
     * @return boolean as to if offline mode should be enabled.
     */
    default boolean isOfflineModeEnabled() {
        // Offline mode is off unless a build overrides this.
        return false;
    }

    /**
     * Returns whether or not notifications are enabled for the app.
     *
     * @return {@code true} if notifications enabled, {@code false} otherwise.
     */
    default boolean isNotificationsEnabled() {
        // Notifications count as enabled unless an implementation says otherwise.
        return true;
    }

    /**
     * Returns whether the user may change the selected person.
     *
     * @return {@code true} if person selection is allowed, {@code false} otherwise.
     */
    default boolean isPersonSelectionAllowed() {
        return true;
    }

    /**
     * Returns whether the session has expired.
     *
     * @return {@code true} if session is expired, {@code false} otherwise.
     */
    default boolean isSessionExpired() {
        // By default a session never reports itself as expired, so expiry handling depends on an
        // override.
        return false;
    }

    /**
     * Returns whether the app keeps a MyChart web session alongside the native session, so web
     * pages open without a new login.
     *
     * @return {@code true} if the web session is enabled, {@code false} otherwise.
     */
    boolean isWebSessionEnabled();

    /**
     * Returns whether or not analytics is enabled for the app.
     *
     * @return {@code true} if analytics enabled, {@code false} otherwise.
     */
    boolean isAnalyticsEnabled();

    /**
     * Gets the privacy policy page link.
     * @return the privacy policy URL, or an empty string if there is none.
     */
    default String getPrivacyPolicyUrl() {
        // An empty string, not null, means there is no link. Callers should test for emptiness.
        return "";
    }

    /**
     * Gets the terms page link.
     * @return the terms URL, or an empty string if there is none.
     */
    default String getTermsUrl() {
        // As with the privacy link, an empty string stands for no terms page.
        return "";
    }

    /**
     * Gets the support email address.
     *
     * @return String representing the support email address.
     */
    default String getSupportEmail() {
        // The empty string means no support address is configured.
        return "";
    }
}
