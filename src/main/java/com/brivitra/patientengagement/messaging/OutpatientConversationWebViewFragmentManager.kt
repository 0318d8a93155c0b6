/*
 * Opens messaging web screens for a MessagingMode, which is stored in the extras and restored from
 * them. Before a deep link is opened, its query parameter remoteOrgId is renamed to h2g_org_id and
 * the link is parsed again by the deep link component. The session is kept and login is always
 * required.
 */
package com.brivitra.patientengagement.messaging

import android.net.Uri
import android.os.Bundle
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import java.util.Locale

internal open class OutpatientConversationWebViewFragmentManager @JvmOverloads constructor(
        private var messagingMode: MessagingMode? = null
) : MyChartWebViewFragmentManager() {

    companion object {
        private const val MESSAGING_MODE_KEY = "KEY_MESSAGING_MODE"
    }

    init {
        extras.putParcelable(MESSAGING_MODE_KEY, messagingMode)
    }

    /**
     * Returns the link unchanged when no deep link component is registered or the URL does not
     * parse.
     */
    private fun constructDeepLink(deepLink: IDeepLink): IDeepLink {
        val deepLinkComponentAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI::class.java)
                ?: return deepLink
        val orgIdUri = Uri.parse(deepLink.url) ?: return deepLink
        val modifiedUri = orgIdUri.renameQueryParameter("remoteOrgId", "h2g_org_id")
        return deepLinkComponentAPI.parseDeepLink(modifiedUri)
    }

    // Rebuilds the URI with every query parameter matching oldKey (case-insensitively) renamed to newKey.
    private fun Uri.renameQueryParameter(oldKey: String, newKey: String): Uri {
        // Example: "?remoteOrgId=5&page=2" becomes "?h2g_org_id=5&page=2", with parameter order
        // kept.
        return with(buildUpon()) {
            clearQuery()
            // queryParameterNames and getQueryParameter come from the original Uri, not the
            // builder; names form a set and only the first value is read, so a repeated key keeps
            // just its first value.
            queryParameterNames.forEach { thisKey ->
                val value = getQueryParameter(thisKey)
                val key = if (thisKey.lowercase(Locale.ROOT) == oldKey.lowercase(Locale.ROOT)) newKey else thisKey
                appendQueryParameter(key, value)
            }
            build()
        }
    }

    override fun openDeepLink(fragment: MyChartWebViewFragment, deepLink: IDeepLink, forOrganization: PEOrganizationInfo) {
        return super.openDeepLink(fragment, constructDeepLink(deepLink), forOrganization)
    }

    override fun setExtras(extras: Bundle?) {
        super.setExtras(extras)
        // If the bundle lacks the key, the mode set at construction is kept.
        messagingMode = extras?.getParcelable(MESSAGING_MODE_KEY) ?: messagingMode
    }

    override fun shouldKeepSession(): Boolean = true

    override fun isLoginRequired(): Boolean = true
}
