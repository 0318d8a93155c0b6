/*
 * The kinds of failure an API call reports: a generic failure, or missing login, missing security,
 * or a missing server update.
 */
package epic.mychart.android.library.api.enums;

/**
 * The kind of failure an API call reports.
 */
public enum WPAPIErrorType {
    GENERIC_FAILURE,
    NOT_AUTHENTICATED,
    MISSING_SECURITY,
    MISSING_SERVER_UPDATE
}
