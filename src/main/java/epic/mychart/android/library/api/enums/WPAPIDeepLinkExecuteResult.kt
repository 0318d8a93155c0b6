package epic.mychart.android.library.api.enums

import android.content.Context
import epic.mychart.android.library.R
import epic.mychart.android.library.springboard.BaseFeatureType

/**
 * Enumeration of the possible results of executing a deep link.
 */
enum class WPAPIDeepLinkExecuteResult {
    /**
     * The deep link was executed successfully.
     */
    ExecuteSuccess,

    /**
     * The deep link was not executed because the deep link was invalid and could not be determined.
     */
    ExecuteFailedUnknown,

    /**
     * The deep link was not executed because the app is not capable of executing the functionality of the deep link.
     */
    ExecuteFailedUnsupported,

    /**
     * The deep link was not executed because the user hasn't consented to use of security yet.
     */
    ExecuteFailedNoSecurity,

    /**
     * Failed to open the deep link because the deep link could not be converted to a URL.
     */
    ExecuteFailedBadUrl,

    /**
     * The deep link was not executed because the deep link was for a specific patient and only one patient is logged in despite that patent not being current.
     */
    ExecuteFailedPatientNotCurrent,

    /**
     * The deep link was not executed because the deep link was for a specific patient and no patient with that ID was found to be logged in.
     */
    ExecuteFailedPatientNotFound,

    /**
     * The deep link was not executed because the deep link's organization ID did not match the logged-in organization ID.
     */
    ExecuteFailedMismatchedOrganization,

    /**
     * The deep link failed to launch because we could not or should not launch the requested feature.
     */
    ExecuteFailedUnableToExecute,

    /**
     * The deep link was not executed because it was a Home to Grid deep link and Home to Grid is unsupported.
     */
    ExecuteFailedH2GUnsupported,

    /**
     * The deeplink was not executed because on Android the deeplink was attempted to be launched from within the logout dialog.
     */
    ExecuteFailedLogout,

    /**
     * The deep link was not executed because but is still pending login to be completed.
     */
    ExecutePendingLogin,

    /**
     * The deep link was not executed because but is still retrieving data.
     */
    ExecutePendingRetrievingData,

    /**
     * The deep link was not executed because the app is not capable of executing an external link.
     */
    ExecuteFailedExternalLinkUnsupported,

    /**
     * The deep link was not executed because it did not follow the push notification format.
     */
    ExecuteFailedInvalidPushNotificationFormat,

    /**
     * The semicolon ends the constants so members can follow.
     */
    ;

    /**
     * Gets the error message associated with this result.
     * @param context The context used to retrieve an error message string from Android resources.
     * @return The error message associated with this result. May be an empty string.
     */
    fun getErrorMessage(context: Context): String {
        // Only the failures a user can act on get a message; every other result, success and
        // pending states included, returns an empty string.
        return when (this) {
            ExecuteFailedNoSecurity ->
                context.getString(R.string.wp_deeplink_nosecurity)
            // Unknown, unsupported and unable-to-execute all share the same not-supported text.
            ExecuteFailedUnknown, ExecuteFailedUnsupported, ExecuteFailedUnableToExecute ->
                context.getString(R.string.wp_deeplink_notsupported)
            else -> ""
        }
    }

    companion object {
        /**
         * Gets the deep link result associated with the given BaseFeatureType.
         * @param type The BaseFeatureType to obtain the [WPAPIDeepLinkExecuteResult] for.
         */
        @JvmStatic
        fun getResult(type: BaseFeatureType?): WPAPIDeepLinkExecuteResult? {
            // A missing feature type means the link could not be resolved to any feature.
            if (type == null) {
                return ExecuteFailedUnknown
            } else when {
                // Identity comparison is used, so only those exact constants match.
                type === BaseFeatureType.UNSUPPORTED -> {
                    return ExecuteFailedUnsupported
                }
                // Logout links are refused so a deep link cannot run from within the logout flow.
                type === BaseFeatureType.LOGOUT -> {
                    return ExecuteFailedLogout
                }
                !type.isSecurityEnabled() -> {
                    return ExecuteFailedNoSecurity
                }
                !type.isServerSupported() -> {
                    return ExecuteFailedUnsupported
                }
                !type.isFeatureEnabled() -> {
                    return ExecuteFailedUnsupported
                }
                else -> {  //The deep link should work
                    // Null, not ExecuteSuccess, means no blocking reason was found; callers must
                    // treat null as able to proceed.
                    return null
                }
            }
        }
    }
}
