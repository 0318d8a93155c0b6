/*
 * Holds one pending org-to-org jump link in shared companion state, and decides whether a login
 * token response may start such a jump. tryToJumpToRemoteOrg checks its preconditions and then
 * fetches phonebook entries to find the remote org. On success it stores a tokenlogin link through
 * setDeepLinkUrl and reports true to the callback. A later screen calls hasPendingJump and
 * takePendingUri to read that link once. Every failure path reports false and leaves the stored
 * link unchanged.
 */
package com.brivitra.patientengagement.core.session

import android.content.Context
import android.net.Uri
import android.util.Log
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.IPhonebookEntry
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.mychartweb.GetLoginTokenResponse
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.checkAllTrue
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener

/**
 * Manages org-to-org jump logic, which happens in two parts:
 * - First acquire the local MyChart and open it
 * - Once that activity launches and org-specific context is available, the jump can be triggered
 *
 * Pending jump information is stored here locally, so it can be acquired and evaluated once the subsequent activity gets control.
 */
class MyChartOrgToOrgJumpManager {

    companion object {
        /**
         * This is a single shared slot. A later setDeepLinkUrl overwrites a link nobody has taken
         * yet, and only takePendingUri clears it.
         */
        private var pendingUrl: String? = null

        /** Takes and returns the pending URI, consuming it so it may not be taken twice. */
        @JvmStatic
        fun takePendingUri(): Uri? {
            // When the slot is blank, nothing is consumed and null is returned. Otherwise the
            // string is parsed before the slot is cleared.
            return if (StringUtils.isBlank(pendingUrl)) {
                null
            } else {
                val uri = Uri.parse(pendingUrl)
                pendingUrl = null
                uri
            }
        }

        @JvmStatic
        fun hasPendingJump(): Boolean {
            // Uses the same blank test as takePendingUri but consumes nothing, so if nothing
            // changes in between, true here means the next take returns a Uri.
            return !StringUtils.isBlank(pendingUrl)
        }

        @JvmStatic
        fun setDeepLinkUrl(deepLinkUrl: String) {
            checkAllTrue(
                Uri.parse(deepLinkUrl).host.equals("tokenlogin", ignoreCase = true)
            )?.run {
                Log.e("MyChart", "setJumpToken: illegal jump uri format send to jump manager")
            }
            pendingUrl = deepLinkUrl
        }

        private fun getTokenFromUrl(url: String): String? {
            // Reads the token query parameter, so token=abc in the redirect URL gives abc. A URL
            // without that parameter gives null.
            return Uri.parse(url).getQueryParameter("token")
        }

        @JvmStatic
        fun tryToJumpToRemoteOrg(
            context: Context,
            data: GetLoginTokenResponse,
            args: MyChartWebArgs?,
            callback: IOrgToOrgCallback
        ) {
            val referralComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.MyChartRef,
                IMyChartRefComponentAPI::class.java
            )
            val appComponentAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
            val redirectUrl = data.redirectUrl
            val token = getTokenFromUrl(redirectUrl)
            val epicHttpHomeArg = args?.parameters
                ?.firstOrNull { it.name == "epichttp" && it.value.startsWith("epichttp://home") }

            // checkAllTrue returns null only when every condition holds
            val failure = checkAllTrue(
                args != null,
                referralComponentAPI != null,
                appComponentAPI != null,
                !(appComponentAPI != null && appComponentAPI.isAnalyticsEnabled),
                data.canJumpWithToken(),
                args?.path == "handleepichttp",
                epicHttpHomeArg != null,
                !StringUtils.isBlank(token)
            )

            if (failure == null) {
                // The outcome of this branch is reported from inside the listener, not from this
                // method.
                referralComponentAPI?.fetchPhonebookEntries(
                    context,
                    object : OnWebServiceCompleteListener<List<IPhonebookEntry>> {
                        override fun onWebServiceComplete(entries: List<IPhonebookEntry>?) {
                            // The Application API is looked up again when the fetch completes, and
                            // the check below tests this fresh result.
                            val appComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                                ComponentAPIKey.Application,
                                IApplicationComponentAPI::class.java
                            )
                            // Match the phonebook entries on the remote CE location id, falling back to the fallback CE location id
                            val remoteHost: IPhonebookEntry? =
                                entries?.firstOrNull { it.slug == data.ceLocationId } ?: entries?.firstOrNull { it.slug == data.fallbackCeLocationId }

                            // The jump ends with false before anything is opened or stored if
                            // entries is null or neither the CE location id nor the fallback id
                            // matches a slug.
                            checkAllTrue(remoteHost != null, appComponentAPI != null)?.run {
                                callback.onJumpComplete(false)
                                return
                            }

                            // openUrl runs before the pending link is stored. After that, success
                            // is reported.
                            appComponentAPI?.openUrl(context, null, false)
                            setDeepLinkUrl(
                                "epichttp://tokenlogin?oauthtoken=$token&orgid=${remoteHost?.orgId}"
                            )
                            callback.onJumpComplete(true)
                        }
                    }
                )
            } else {
                // If any precondition fails, false is reported at once and no phonebook entries
                // are fetched.
                callback.onJumpComplete(false)
            }
        }
    }
}
