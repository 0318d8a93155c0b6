package epic.mychart.android.library.general

import android.content.Context
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.IDeepLinkLoader

/**
 * Callback invoked once the extra data of a deep link has been loaded.
 */
internal class DeepLinkLoadCallback(private val loader: IDeepLinkLoader, private val deepLink: DeepLink, private val context: Context) : (Boolean)->Unit {

    /**
     * On success, resolves the deep link and launches it through [DeepLinkRouter];
     * otherwise clears the pending deep link.
     */
    fun onResult(deepLinkLoaded: Boolean) {
        if (deepLinkLoaded) {
            val resolvedDeepLink = loader.resolveDeepLink(deepLink)
            // The option is removed before routing again, so the resolved link does not trigger
            // another server load and re-enter this callback.
            resolvedDeepLink.options2.remove(DeepLinkOption.RetrieveExtraDataFromServer)
            DeepLinkRouter.executeIDeepLink(context, resolvedDeepLink)
        } else {
            // A failed load drops the pending link so that it is not retried later.
            DeepLinkRouter.pendingDeepLink = null
        }
    }

    override fun invoke(p1: Boolean) {
        onResult(p1)
    }
}
