/*
 * Acts as the data loader attached to a push-notification deep link. When the link runs,
 * loadDeepLink fetches the notification's details, either from the server or from link details
 * carried in the message, and keeps them in result. resolveDeepLink then swaps in the loaded URL
 * and focus page, so it is useful only after a load has finished. Every path through loadDeepLink
 * ends in finish, which answers the caller's callback and then the optional loadCallback. The
 * companion object builds such links from incoming push messages and offers a one-off load with
 * success and failure callbacks.
 */
package epic.mychart.android.library.deeplink

import com.brivitra.patientengagement.core.deeplink.DeepLinkContext
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.deeplink.IDeepLinkLoader
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener
import com.google.firebase.messaging.RemoteMessage
import epic.mychart.android.library.general.DeepLink
import epic.mychart.android.library.general.DeepLinkRouter
import epic.mychart.android.library.pushnotifications.PushNotification
import epic.mychart.android.library.pushnotifications.PushNotificationResponse
import epic.mychart.android.library.pushnotifications.PushNotificationService
import epic.mychart.android.library.utilities.NotificationUtil
import epic.mychart.android.library.utilities.SessionStore
import org.json.JSONException
import org.json.JSONObject

/**
 * Loads the details of a push notification from the server so that its deep link can be opened.
 *
 * @param orgId the organization that sent the notification
 * @param pushNotificationId the notification whose details are loaded
 * @param debugParams link details carried in the notification itself, used instead of the server
 */
class DeepLinkDataLoader(
    private val orgId: String?,
    private val pushNotificationId: String?,
    private val debugParams: DeepLinkParams?
) : IDeepLinkLoader {

    /**
     * Link details read from the message itself. simulateFailure makes the load fail without
     * asking the server.
     */
    class DeepLinkParams(val url: String?, val focusWebPageId: String?, val simulateFailure: Boolean)

    interface LoadCallback {
        fun onLoaded(pushNotification: PushNotification?, deepLink: IDeepLink?)
    }

    interface Listener {
        fun onDeepLinkDataLoaded(pushNotification: PushNotification?, deepLink: IDeepLink?)
    }

    class DataLoadResult(val pushNotification: PushNotification?)

    /**
     * Filled by a load or by deliverResult and read by resolveDeepLink and the callbacks. It is
     * null until then.
     */
    private var result: DataLoadResult? = null

    /**
     * Told once the data has loaded, with the deep link still pending after it ran.
     */
    var loadCallback: LoadCallback? = null

    /**
     * Lets a caller supply loaded data directly, so resolveDeepLink can work without a load.
     */
    fun deliverResult(result: DataLoadResult?) {
        this.result = result
    }

    override fun loadDeepLink(deepLink: IDeepLink, callback: (Boolean) -> Unit) {
        val params = debugParams
        if (params != null) {
            // A missing URL is treated like a simulated failure, and no server call is made for
            // either.
            if (params.simulateFailure || params.url == null) {
                finish(false, callback)
            } else {
                val notification = PushNotification()
                notification.deepLinkUrl = params.url
                notification.pushNotificationId = pushNotificationId
                notification.focusWpr = params.focusWebPageId
                // The notification is built locally, so the server is never asked when message
                // details are present.
                result = DataLoadResult(notification)
                finish(true, callback)
            }
            return
        }

        // Without a notification ID, the organization ID is sent instead. With neither, the load
        // fails at once.
        val notificationId = pushNotificationId ?: orgId
        if (notificationId == null) {
            finish(false, callback)
            return
        }
        PushNotificationService.getInstance()
            .getDetails(SessionStore.getUserContext(), notificationId)
            .setCompleteListener(OnWebServiceCompleteListener<PushNotificationResponse> { response ->
                result = DataLoadResult(response?.pushNotification)
                // The load counts as successful only if the response carries a deep-link URL. A
                // response without one still stores its notification in result.
                finish(response?.pushNotification?.deepLinkUrl != null, callback)
            })
            .setErrorListener(OnWebServiceErrorListener { finish(false, callback) })
            .run()
    }

    /**
     * The caller's callback always runs first. loadCallback is then handed the stored notification
     * and the router's pending link as it stands at that moment.
     */
    private fun finish(loaded: Boolean, callback: (Boolean) -> Unit) {
        callback(loaded)
        loadCallback?.onLoaded(result?.pushNotification, DeepLinkRouter.pendingDeepLink)
    }

    override fun resolveDeepLink(deepLink: IDeepLink): IDeepLink {
        // With nothing loaded, or a notification without a URL, the link is returned unchanged.
        val notification = result?.pushNotification ?: return deepLink
        val url = notification.deepLinkUrl ?: return deepLink
        val resolved = deepLink.withUrl(url)
        // A focus page, when present, is added as the WprId parameter of the new link.
        notification.focusWpr?.let { resolved.params[DeepLinkParam.WprId] = it }
        return resolved
    }

    /**
     * The parameters and options of a push notification's deep link, before its URL is known.
     */
    class DeepLinkInfo(val params: MutableMap<DeepLinkParam, Any>, val options: MutableSet<DeepLinkOption>) {
        /**
         * Passes the stored parameters and options to the new link along with the given URL.
         */
        fun withUrl(deepLink: String): DeepLink {
            return DeepLink.create(deepLink, params, options)
        }
    }

    companion object {
        private const val PAYLOAD_KEY = "payload"
        private const val NOTIFICATION_ID_KEY = "notificationID"
        private const val ORG_ID_KEY = "orgID"

        /**
         * A missing payload entry and text that is not valid JSON both give null.
         */
        private fun payloadOf(remoteMessage: RemoteMessage): JSONObject? {
            val payload = remoteMessage.data[PAYLOAD_KEY] ?: return null
            return try {
                JSONObject(payload)
            } catch (e: JSONException) {
                null
            }
        }

        /**
         * Loads the details of the push notification with the given ID.
         */
        @JvmStatic
        fun loadDeepLinkData(deeplink: String, pushNotification: DeepLinkParams?, success: (DataLoadResult?) -> Unit, failure: () -> Unit) {
            val loader = DeepLinkDataLoader(null, deeplink, pushNotification)
            // The loader is built with no organization ID, so only the given string is used as the
            // notification ID. success gets the loader's result, which every path sets before
            // reporting true, so it is non-null whenever loaded is true.
            loader.loadDeepLink(DeepLink(deeplink)) { loaded ->
                if (loaded) success(loader.result) else failure()
            }
        }

        /**
         * @return the parameters and options for the push notification's deep link, or null when the message has none
         */
        @JvmStatic
        fun deepLinkFromRemoteMessage(remoteMessage: RemoteMessage): DeepLinkInfo? {
            val payload = payloadOf(remoteMessage) ?: return null
            val notificationId = payload.optString(NOTIFICATION_ID_KEY, "")
            // An empty or missing notification ID means the message carries no link, so null is
            // returned.
            if (notificationId.isEmpty()) {
                return null
            }
            // An empty organization ID becomes null, so no OrgId parameter is set below.
            val orgId = payload.optString(ORG_ID_KEY, "").ifEmpty { null }
            val params: MutableMap<DeepLinkParam, Any> = java.util.EnumMap(DeepLinkParam::class.java)
            params[DeepLinkParam.Context] = DeepLinkContext.PushNotification.apply { id = notificationId }
            // The loader gets both IDs and any link details parsed from the payload. The alert
            // provider gets the organization ID to look up for a mismatch alert.
            params[DeepLinkParam.DataLoader] = DeepLinkDataLoader(orgId, notificationId, NotificationUtil.parseDeepLink(payload))
            params[DeepLinkParam.AlertProvider] = DeepLinkAlertProvider(orgId)
            orgId?.let { params[DeepLinkParam.OrgId] = it }
            // This is a mutable HashSet, like the EnumMap above, so options and parameters can
            // still be added to the returned info.
            val options: MutableSet<DeepLinkOption> = hashSetOf(
                DeepLinkOption.RetrieveExtraDataFromServer,
                DeepLinkOption.ShowAlertForMismatchedOrg,
                DeepLinkOption.ExternalDeepLink
            )
            return DeepLinkInfo(params, options)
        }

        /**
         * @return a deep link whose data is loaded from the server when it is executed, or null when the message has none
         */
        @JvmStatic
        fun fromRemoteMessage(remoteMessage: RemoteMessage): DeepLink? {
            // The link is made without its own URL. The loader stored in its parameters supplies
            // one through resolveDeepLink after it has loaded.
            return deepLinkFromRemoteMessage(remoteMessage)?.withUrl("")
        }
    }
}
