/*
 * Lists why a feature may be opened or refused, and maps each reason to the API's matching result
 * by name.
 */
package epic.mychart.android.library.general;

import epic.mychart.android.library.api.enums.WPAPIAccessResult;

/**
 * Whether the user may open a feature, and if not, why not.
 */
public enum AccessResult {
    ACCESS_ALLOWED,
    NOT_AUTHENTICATED,
    MISSING_SECURITY,
    MISSING_SERVER_UPDATE,
    MISSING_CLIENT_COMPONENT,
    MISSING_APP_PERMISSION,
    FEATURE_SETTING_DISABLED,
    DEVICE_VERSION_NOT_SUPPORTED,
    MENUS_NOT_LOADED,
    UNKNOWN_ERROR;

    /**
     * @return the same result as the API reports it
     */
    public WPAPIAccessResult apiValue() {
        // Each constant must exist under the same name in WPAPIAccessResult, since valueOf throws
        // IllegalArgumentException otherwise.
        return WPAPIAccessResult.valueOf(name());
    }
}
