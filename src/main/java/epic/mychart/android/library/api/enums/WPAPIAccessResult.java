/*
 * The outcome of a feature access check: ACCESS_ALLOWED, or one reason for refusal, ranging from
 * login state through server, client, permission and setting gaps to device version or unloaded
 * menus.
 */
package epic.mychart.android.library.api.enums;

/**
 * Whether the current user may open a feature, and if not, why not.
 */
public enum WPAPIAccessResult {
    ACCESS_ALLOWED,
    NOT_AUTHENTICATED,
    MISSING_SECURITY,
    MISSING_SERVER_UPDATE,
    MISSING_CLIENT_COMPONENT,
    MISSING_APP_PERMISSION,
    FEATURE_SETTING_DISABLED,
    DEVICE_VERSION_NOT_SUPPORTED,
    MENUS_NOT_LOADED,
    UNKNOWN_ERROR
}
