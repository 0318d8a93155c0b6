package epic.mychart.android.library.api.classes

import android.util.Log
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.google.firebase.messaging.RemoteMessage
import epic.mychart.android.library.api.interfaces.IWPDeepLink
import epic.mychart.android.library.deeplink.DeepLinkDataLoader
import epic.mychart.android.library.general.DeepLink
import epic.mychart.android.library.pushnotifications.CustomFcmListenerService
import epic.mychart.android.library.utilities.NotificationUtil

/**
 * Extend this class so that your own implementation of FirebaseMessagingService can obtain a DeepLink object and process it accordingly.
 */
abstract class WPAPIFirebaseMessagingService : CustomFcmListenerService() {
    private companion object {
        /**
         * Routes to the two-argument overload with no deep link, so subclass overrides still see
         * every message.
         */
        fun WPAPIFirebaseMessagingService.fallbackOnMessageReceived(remoteMessage: RemoteMessage) {
            onMessageReceived(remoteMessage = remoteMessage, link = null)
        }
    }

    /**
     * Called when a message is received from Firebase.  If a deeplink was included in the message, then it is provided
     * via IWPDeepLink.
     * @param remoteMessage The [RemoteMessage] received from the token's registered server via Firebase.
     * @param link The [IWPDeepLink] associated with [remoteMessage], if available.  If there was no deeplink associated
     *             with [remoteMessage], then it will be null.
     */
    open fun onMessageReceived(remoteMessage: RemoteMessage, link: IWPDeepLink?) {
        // The default forwards to the base single-argument handler, so a subclass that calls super
        // here gets the standard notification handling.
        super.onMessageReceived(remoteMessage)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    /**
     * Final so every message passes through the deep link lookup before reaching the overridable
     * two-argument overload.
     */
    final override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // If the developer has an infinite loop somewhere, get the hell out.
        val minimumStackTraceCountToAssumeALoopingCall = 100
        val stackTrace = Thread.currentThread().stackTrace
        // Counts stack frames whose class name contains this subclass's simple name; a subclass
        // calling the one-argument overload from its two-argument override recurses back here and
        // grows this count.
        val originalSubclassMethodCall = stackTrace.count {
            it.className.contains(this.javaClass.simpleName)
        }
        // Past 100 such frames the lookup is skipped and the base handler runs directly, breaking
        // the recursion.
        if (originalSubclassMethodCall > minimumStackTraceCountToAssumeALoopingCall) {
            Log.e("MyChart", "The system short-circuited an infinite loop caused by your code invoking WPAPIFirebaseMessagingService.onMessageReceived(RemoteMessage). Call super on the overload that takes the deepLinkIfAvailable parameter as well to avoid this warning.")
            super.onMessageReceived(remoteMessage)
            return
        }

        try {
            // Look up the deep link for this notification; any failure falls back to the overload without a deep link.
            val jsonObjectPayload = getJsonObjectPayload(remoteMessage.data["payload"])

            // Results arrive through callbacks, so the subclass overload may run after this method
            // has returned.
            DeepLinkDataLoader.loadDeepLinkData(
                deeplink = jsonObjectPayload.getString("notificationID"),
                pushNotification = NotificationUtil.parseDeepLink(jsonObjectPayload),
                success = { response ->
                    val deeplink = response?.pushNotification?.deepLinkUrl
                    val deeplinkInfo = if (deeplink != null) DeepLinkDataLoader.deepLinkFromRemoteMessage(remoteMessage) else null
                    val link = deeplink?.let { deeplinkInfo?.withUrl(deepLink = it) }?.apply {
                        // The link is handed over without asking the server for extra data.
                        options2.remove(DeepLinkOption.RetrieveExtraDataFromServer)
                    }

                    if (link != null) {
                        // Only reached when the server response carries a deep link URL and a link
                        // could be built from the remote message.
                        onMessageReceived(remoteMessage = remoteMessage, link = DeepLink(link))
                    } else {
                        fallbackOnMessageReceived(remoteMessage = remoteMessage)
                    }
                },
                failure = { fallbackOnMessageReceived(remoteMessage = remoteMessage) },
            )

        } catch (e: Exception) {
            // A missing or malformed payload, or a missing notification ID, still delivers the
            // message, just without a link.
            fallbackOnMessageReceived(remoteMessage = remoteMessage)
        }
    }
}
