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
    UNKNOWN_ERROR
}
