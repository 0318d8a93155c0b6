/*
 * How far the current user is logged in: not at all, with limited authentication, or fully.
 */
package epic.mychart.android.library.api.enums;

/**
 * How far the current user is logged in.
 */
public enum WPAPIAuthenticationStatus {
    NOT_AUTHENTICATED,
    LIMITED_AUTHENTICATION,
    FULLY_AUTHENTICATED
}
