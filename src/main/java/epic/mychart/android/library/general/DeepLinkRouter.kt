package epic.mychart.android.library.general

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.FragmentActivity

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.deeplink.IDeepLinkAlertProvider
import com.brivitra.patientengagement.core.deeplink.IDeepLinkLoader
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.DeviceUtil
import com.brivitra.patientengagement.core.utilities.IntentUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.WebUtil
import com.brivitra.patientengagement.core.utilities.checkAllTrue
import com.brivitra.patientengagement.homepage.HomePageComponentAPI
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup
import com.google.firebase.messaging.RemoteMessage

import epic.mychart.android.library.R
import epic.mychart.android.library.api.classes.WPAPIHomepage
import epic.mychart.android.library.api.classes.WPAPIUserManager
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult
import epic.mychart.android.library.api.interfaces.IWPDeepLink
import epic.mychart.android.library.api.interfaces.IWPPerson
import epic.mychart.android.library.api.interfaces.listeners.IWPDeepLinkActionListener
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.deeplink.DeepLinkDataLoader
import epic.mychart.android.library.dialogs.AlertDialogs
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.pushnotifications.PushErrorHandler
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.springboard.SpringboardFeatureItem
import epic.mychart.android.library.timer.IdleTimeoutManager
import epic.mychart.android.library.utilities.MyChartRefComponentAPI
import epic.mychart.android.library.utilities.SessionStore
import epic.mychart.android.library.utilities.SessionUtil
import epic.mychart.android.library.utilities.StringUtil
import epic.mychart.android.library.webapp.Parameter

import java.util.EnumMap
import java.util.Locale

/**
 * A class to manage external starts of MyChart.
 * <p>
 * A deep link is checked, held as pending while login or extra data loading is needed,
 * and then launched as an intent to the matching feature.
 */
class DeepLinkRouter {
    companion object {
        /**
         * Delegate as needed to allow project hosts to stay in control of MyChart.
         */
        @JvmField
        var actionListener: IWPDeepLinkActionListener? = null

        /**
         * Value to hold a deep link between the time it sees the link and the time it launches it.
         *
         * It also enables support for pending deep links.
         */
        @JvmField
        var pendingDeepLink: DeepLink? = null

        /**
         * Executes a deep link described in an arbitrary fashion by a remote message.
         *
         * @param context         The context, sometimes needed for things like showing dialogs.
         * @param remoteMessage   The message sent containing data describing the deep link.
         *
         * @return  The best result that it can initially detect about what happened when attempting
         *          to execute the deep link.
         */
        @JvmStatic
        fun executeRemoteMessage(context: Context, remoteMessage: RemoteMessage) : WPAPIDeepLinkExecuteResult {
            val deepLink = DeepLinkDataLoader.fromRemoteMessage(remoteMessage) ?: return WPAPIDeepLinkExecuteResult.ExecuteFailedInvalidPushNotificationFormat
            return executeUrlWithOptions(context, null, deepLink.params, deepLink.options2)
        }

        @JvmStatic
        fun executeActivity(context: Context, activity: WPAPIActivityIdentifier) : WPAPIDeepLinkExecuteResult {
            return executeActivity(context, activity, EnumMap(DeepLinkParam::class.java), HashSet())
        }

        /**
         * Executes a deep link by activity, along with additional params.
         *
         * In particular, this may be used to perform deep link checks with
         * a custom alert provider, or with a custom data loader.
         *
         * @param context   The context, sometimes needed for things like showing dialogs.
         * @param activity  An activity describing the deep link string being executed.
         * @param params    Parameters defining additional data to use in the deep link, including
         *                  via an alert provider or loader.
         * @param options   Additional options describing how the deep link should be executed.
         *
         * @return  The best result that it can initially detect about what happened when attempting
         *          to execute the deep link.
         */
        fun executeActivity(context: Context,
                            activity: WPAPIActivityIdentifier,
                            params: Map<DeepLinkParam, Any>? = EnumMap(DeepLinkParam::class.java),
                            options: Set<DeepLinkOption>? = HashSet()) : WPAPIDeepLinkExecuteResult {
            return executeUrlWithOptions(context, activity.deepLinkUrl(), params, options)
        }

        @JvmStatic
        fun executeLink(context: Context, iWPDeepLink: IWPDeepLink) : WPAPIDeepLinkExecuteResult {
            if (iWPDeepLink is IDeepLink) {
                return executeIDeepLink(context, iWPDeepLink)
            }
            else {
                val options = HashSet<DeepLinkOption>()
                iWPDeepLink.getOptions().forEach { options.add(DeepLinkOption.valueOf(it.name)) }

                // Flag that this came from a feature module.
                options.add(DeepLinkOption.FromFeatureAndCodeModule)
                return executeUrlWithOptionSet(context, iWPDeepLink.url, options)
            }
        }

        fun executeIDeepLink(context: Context, iDeepLink: IDeepLink) : WPAPIDeepLinkExecuteResult {
            return executeUrlWithOptions(context, iDeepLink.url, iDeepLink.params, iDeepLink.options2)
        }

        /**
         * Executes a deep link by URL, along with additional params.
         *
         * In particular, this may be used to perform deep link checks with
         * a custom alert provider, or with a custom data loader.
         *
         * @param context   The context, sometimes needed for things like showing dialogs.
         * @param url       The deep link string being executed, if available.
         * @param params    Parameters defining additional data to use in the deep link, including
         *                  via an alert provider or loader.
         * @param options   Additional options describing how the deep link should be executed.
         *
         * @return  The best result that it can initially detect about what happened when attempting
         *          to execute the deep link.
         */
        @JvmStatic
        fun executeUrlWithOptions(context: Context,
                               url: String?,
                               params: Map<DeepLinkParam, Any>?,
                               options: Set<DeepLinkOption>?) : WPAPIDeepLinkExecuteResult {
            return executeDeepLink(context, DeepLink.create(url, params, options))
        }

        /**
         * Executes a deep link, loading whatever it needs in order to do so.
         *
         * If any login is needed, it will store the deep link it was given until login completes,
         * and then execute the deep link then.  Otherwise, a result tells what, if anything,
         * happened when the deep link was executed.
         */
        @JvmStatic
        fun executeDeepLink(context: Context, deepLink: DeepLink?): WPAPIDeepLinkExecuteResult {

            if (deepLink == null || !deepLink.isValidUrl) {
                return clearPendingAndReturn(WPAPIDeepLinkExecuteResult.ExecuteFailedBadUrl)
            }

            if (deepLink.getFeatureType() == BaseFeatureType.LOGOUT) {
                return clearPendingAndReturn(WPAPIDeepLinkExecuteResult.ExecuteFailedLogout)
            }

            if (deepLink.isExternal) {
                return clearPendingAndReturn(WPAPIDeepLinkExecuteResult.ExecuteFailedExternalLinkUnsupported)
            }

            if (deepLink.isFromFeatureModule) {
                return clearPendingAndReturn(WPAPIDeepLinkExecuteResult.ExecuteFailedUnsupported)
            }

            // This must run before the org and patient checks, because those read session data
            // that does not exist before login; the alert provider is dropped from the held link.
            if (handlePendingLogin(deepLink)) {
                return WPAPIDeepLinkExecuteResult.ExecutePendingLogin
            }

            // Check org and patient access.
            checkPatientOrOrgAccess(context, deepLink)?.let {
                // Under limited authentication an unknown patient may only be missing until full
                // login, so the link is kept pending instead of being cleared like every other
                // access failure.
                if (it == WPAPIDeepLinkExecuteResult.ExecuteFailedPatientNotFound &&
                        WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.LIMITED_AUTHENTICATION) {
                    // With limited authentication a missing patient is treated as a pending login.
                    pendingDeepLink = deepLink
                    return WPAPIDeepLinkExecuteResult.ExecutePendingLogin
                }
                // If the deep link did not succeed, there is no need to keep the pending item around.
                return clearPendingAndReturn(it)
            }

            // Extra data is requested only after org and patient access pass; the load callback
            // resumes the link later, so this path neither clears nor sets the pending link here.
            if (retrieveExtraData(context, deepLink)) {
                // Extra data was specified, and we're waiting for it.
                return WPAPIDeepLinkExecuteResult.ExecutePendingRetrievingData
            }

            // If we're not yet authenticated, store the data and start the login process.
            WPAPIUserManager.getAuthenticationStatus().let {
                // Limited authentication also lands here, since only FULLY_AUTHENTICATED lets the
                // link go on to the listener and intent launch.
                if (it != WPAPIAuthenticationStatus.FULLY_AUTHENTICATED) {
                    DeepLinkRouter.pendingDeepLink = deepLink
                    return WPAPIDeepLinkExecuteResult.ExecutePendingLogin
                }
            }

            // The deep link isn't pending anymore, so reset it before invoking the delegate.
            DeepLinkRouter.pendingDeepLink = null

            val listener = DeepLinkRouter.actionListener
            // A listener returning true takes over the link entirely; false or no listener falls
            // through to the built-in intent.
            if (listener?.onDeepLinkInvoked(deepLink, deepLink.buildParamMap()) == true) {
                return WPAPIDeepLinkExecuteResult.ExecuteSuccess
            }

            // Try to create the endpoint of this deep link.
            val type = DeepLinkFeatures.resolveFeatureType(deepLink)
            val newIntent = createIntent(context, type, deepLink)
            return launchIntent(context, deepLink, newIntent)
        }

        /**
         * Executes a deep link by URL.
         */
        @JvmStatic
        fun executeUrl(context: Context, url: String?) : WPAPIDeepLinkExecuteResult {
            return executeUrlWithOptions(context, url, EnumMap(DeepLinkParam::class.java), HashSet())
        }

        /**
         * Executes a deep link by URL, along with additional params.
         *
         * In particular, this may be used to perform deep link checks with
         * a custom alert provider, or with a custom data loader.
         *
         * @param context   The context, sometimes needed for things like showing dialogs.
         * @param url       The deep link string being executed.
         * @param params    Parameters defining additional data to use in the deep link, including
         *                  via an alert provider or loader.
         *
         * @return  The best result that it can initially detect about what happened when attempting
         *          to execute the deep link.
         */
        @JvmStatic
        fun executeUrlWithParams(context: Context, url: String?, params: Map<DeepLinkParam, Any>?) : WPAPIDeepLinkExecuteResult {
            return executeUrlWithOptions(context, url, params, HashSet())
        }

        /**
         * Executes a deep link by URL, along with additional options.
         *
         * @param context   The context, sometimes needed for things like showing dialogs.
         * @param url       The deep link string being executed.
         * @param options   Additional options describing how the deep link should be executed.
         *
         * @return  The best result that it can initially detect about what happened when attempting
         *          to execute the deep link.
         */
        @JvmStatic
        fun executeUrlWithOptionSet(context: Context, url: String?, options: Set<DeepLinkOption>?) : WPAPIDeepLinkExecuteResult {
            return executeUrlWithOptions(context, url, EnumMap(DeepLinkParam::class.java), options)
        }

        /**
         * Shows an alert informing the user that the org of the deep link is not supported,
         * unless the deep link suppresses that alert.
         */
        @JvmStatic
        fun showH2GUnsupportedAlert(context: Context, deepLink: DeepLink, listener: AlertDialogs.OkListener?) {
            // If they've chosen to suppress this alert, do nothing.
            checkAllTrue(!deepLink.options2.contains(DeepLinkOption.SuppressH2GUnsupportedAlert)) ?: run {
                val orgName = run {
                    var outputStr: String? = null
                    // Every parameter is scanned and the last one named remoteOrgName, compared
                    // without case, wins; none found leaves orgName null and the message without
                    // an org name is used.
                    deepLink.getParameterList().forEach {
                        if ("remoteOrgName".equals(it.name, ignoreCase = true)) {
                            outputStr = it.value
                        }
                    }
                    return@run outputStr
                }
                val message = if (StringUtil.isNullOrWhiteSpace(orgName))
                    context.getString(R.string.wp_community_deeplink_error_message_no_org_name, SessionStore.getBrandName())
                else context.getString(R.string.wp_community_deeplink_error_message, SessionStore.getBrandName(), orgName)
                AlertDialogs.showAlertWithListener(context, null, message, null, listener)
            }
        }

        /**
         * Delivers loaded data to the data loader of the pending deep link, if any,
         * and then executes the pending deep link.
         *
         * @param context used to execute the deep link
         * @param result the data loaded for the pending deep link
         * @return the result of executing the pending deep link
         */
        @JvmStatic
        fun executeWithData(context: Context, result: DeepLinkDataLoader.DataLoadResult?): WPAPIDeepLinkExecuteResult {
            // With no valid pending link there is nothing to resume, so loaded data is dropped and
            // the call reports a bad URL.
            if (!isPendingValid()) {
                return WPAPIDeepLinkExecuteResult.ExecuteFailedBadUrl
            }

            result?.run {
                val loader = pendingDeepLink
                        ?.params
                        ?.get(DeepLinkParam.DataLoader)
                // Only a DeepLinkDataLoader gets the result; a loader of another IDeepLinkLoader
                // type is left alone and the pending link is executed anyway.
                if (loader != null && pendingDeepLink?.params?.get(DeepLinkParam.DataLoader) is DeepLinkDataLoader) {
                    (pendingDeepLink?.params?.get(DeepLinkParam.DataLoader) as DeepLinkDataLoader?)
                            ?.deliverResult(this)
                }
            }

            // Re-enters the full check sequence, so a still-pending link can again return a
            // pending result; with retrieval still requested a fresh load may start.
            return executeDeepLink(context, pendingDeepLink)
        }

        /**
         * Executes the pending deep link. If it has to load its data first, the callback is told
         * once the data has loaded.
         */
        @JvmStatic
        fun execute(context: Context, callback: DeepLinkDataLoader.LoadCallback?): WPAPIDeepLinkExecuteResult {
            val deepLink = pendingDeepLink ?: return WPAPIDeepLinkExecuteResult.ExecuteFailedBadUrl
            (deepLink.params[DeepLinkParam.DataLoader] as? DeepLinkDataLoader)?.loadCallback = callback
            return executeDeepLink(context, deepLink)
        }

        @JvmStatic
        fun isPendingValid(): Boolean {
            // False both when nothing is pending and when the pending URL fails validation.
            return pendingDeepLink?.isValidUrl ?: false
        }

        @JvmStatic
        fun isValidUrl(deepLinkUrl: String?): Boolean {
            return DeepLink(deepLinkUrl).isValidUrl
        }

        /*
        * Checks to see if the passed in deep link requires logging in, and if so
        * sets it as pending and signals that login is needed.
        */
        private fun handlePendingLogin(deepLink: DeepLink) : Boolean {
            if (WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.NOT_AUTHENTICATED) {
                // The alert provider is removed before the link is held so it is not kept past
                // login; a later mismatched-org check then finds none and only logs.
                deepLink.params.remove(DeepLinkParam.AlertProvider)
                pendingDeepLink = deepLink

                // The org is handed to the push error handler only when switching orgs on the
                // login page is prevented and the link names an org.
                if (deepLink.options2.contains(DeepLinkOption.PreventSwitchOrgsOnLoginPage) &&
                        !StringUtil.isNullOrEmpty(deepLink.orgId)) {
                    PushErrorHandler
                            .getInstance()
                            .setOrgId(deepLink.orgId)
                }
                return true
            }

            return false
        }

        /**
         * Checks whether the person has access to the feature of the given deep link.
         */
        fun checkAccess(deepLink: IWPDeepLink, person: IWPPerson): AccessResult {

            if (StringUtil.isNullOrWhiteSpace(deepLink.url)) {
                return AccessResult.UNKNOWN_ERROR
            }

            if (WPAPIUserManager.getAuthenticationStatus() != WPAPIAuthenticationStatus.FULLY_AUTHENTICATED) {
                return AccessResult.NOT_AUTHENTICATED
            }

            // Order matters: authentication is checked before lookup, and generic links are routed
            // to the menu check before server and security support are tested.
            val featureType = DeepLinkFeatures.getFeatureFromWPDeepLink(deepLink)
            if (featureType === BaseFeatureType.UNSUPPORTED) {
                return AccessResult.MISSING_SERVER_UPDATE
            }

            // A standard generic link may point at a static menu item, so check the loaded menus.
            if (isStandardGenericLink(featureType, deepLink.getApiActivity())) {
                return checkStaticMenuAccess(deepLink, person)
            }

            if (!featureType.isServerSupported()) {
                return AccessResult.MISSING_SERVER_UPDATE
            }

            if (!featureType.isSecurityEnabled(person)) {
                return AccessResult.MISSING_SECURITY
            }

            return if (!featureType.isFeatureEnabled(person)) {
                AccessResult.UNKNOWN_ERROR
            }
            else {
                // If it passes both security and supported, we have access.
                AccessResult.ACCESS_ALLOWED
            }
        }

        @JvmStatic
        fun checkAccess(deepLinkUrl: String, person: IWPPerson): AccessResult {
            return checkAccess(DeepLink(deepLinkUrl), person)
        }

        /**
         * Checks whether the deep link matches an item of the person's loaded static menus.
         */
        private fun checkStaticMenuAccess(link: IWPDeepLink, person: IWPPerson): AccessResult {
            val deepLink = DeepLink.WPCreate(link)
            // The homepage access result is mapped by enum name, so both enums must keep matching
            // constant names or valueOf throws.
            val result = AccessResult.valueOf(WPAPIHomepage.accessResultForHomepage().name)
            if (result != AccessResult.ACCESS_ALLOWED) {
                return result
            }

            val staticMenus = HomePageComponentAPI.getStaticMenus()
            // A null or empty menu map means the menus are not loaded yet, which differs from a
            // person with no groups.
            if (staticMenus == null || staticMenus.isEmpty()) {
                return AccessResult.MENUS_NOT_LOADED
            }

            // Menus are keyed by account ID; a person without groups gets UNKNOWN_ERROR rather
            // than MENUS_NOT_LOADED.
            val groups: Array<MenuGroup>? = staticMenus[person.accountId]
            if (groups == null || groups.isEmpty()) {
                return AccessResult.UNKNOWN_ERROR
            }

            for (group in groups) {
                val items = group.menuItems
                for (item in items) {
                    // The first matching launch URI in any group grants access; no match across
                    // all items yields UNKNOWN_ERROR.
                    if (deepLink.matchesUrl(item.launchUri)) {
                        return AccessResult.ACCESS_ALLOWED
                    }
                }
            }
            return AccessResult.UNKNOWN_ERROR
        }

        /**
         * Returns true if the feature is a standard generic link, which
         * is to say it's associated with a menu item that can be launched by MO_JUMP.
         */
        private fun isStandardGenericLink(type : BaseFeatureType, activity: WPAPIActivityIdentifier) : Boolean {
            if (type !== BaseFeatureType.GENERIC_MO_JUMP) {
                return false
            }

            // If it's one of the exception links, it's not actually standard.
            val feature = activity.feature
            // The ReportViewer identifier is built with an empty argument only to read its feature
            // for comparison.
            return !(feature == WPAPIActivityIdentifier.VideoVisitParticipants().feature ||
                    feature == WPAPIActivityIdentifier.ReportViewer("").feature)
        }

        /**
         * Checks that the patient in the deep link is correct and that we have access to them if they're not selected.
         */
        private fun checkPatientAccess(context: Context, deepLink: DeepLink) : WPAPIDeepLinkExecuteResult? {
            if (!StringUtil.isNullOrEmpty(deepLink.wprId)) {
                // A link without a patient account ID skips every patient check and runs for the
                // current patient.
                val targetPatient = SessionStore.getPersonByAccountId(deepLink.wprId)
                        ?: return WPAPIDeepLinkExecuteResult.ExecuteFailedPatientNotFound

                // If it's not the current patient, switching is only allowed by the delegate or the options.
                if (targetPatient.accountId != SessionStore.getCurrentPerson().accountId) {
                    // Switching to another patient needs either the listener to approve or the
                    // SwitchPersonContext option; a failed switch reports the patient as not
                    // found.
                    if (actionListener?.shouldExecuteDeepLink(deepLink, targetPatient) == true ||
                            deepLink.options2.contains(DeepLinkOption.SwitchPersonContext)) {
                        if (!MyChartRefComponentAPI.selectAccountById(context, deepLink.wprId)) {
                            return WPAPIDeepLinkExecuteResult.ExecuteFailedPatientNotFound
                        }
                    }
                    else {
                        return WPAPIDeepLinkExecuteResult.ExecuteFailedPatientNotCurrent
                    }
                }
            }

            // If everything looks right, return null.
            return null
        }

        /**
         * Checks that the org in the deep link is correct before checking the patient access.
         */
        private fun checkPatientOrOrgAccess(context: Context, deepLink: DeepLink) : WPAPIDeepLinkExecuteResult? {
            if (checkMismatchedOrg(context, deepLink)) {
                // Their current org doesn't match the deep link.
                return WPAPIDeepLinkExecuteResult.ExecuteFailedMismatchedOrganization
            }

            return checkPatientAccess(context, deepLink)
        }

        /**
         * Checks to see if the passed in deep link is for a mismatched org, and
         * shows the alert for it if the deep link asks for that.
         *
         * @return  True if the deep link can't continue because it's a mismatched org.
         *          False if it should keep processing the deep link.
         */
        private fun checkMismatchedOrg(context: Context, deepLink: DeepLink): Boolean {
            // A link with no org ID is treated as matching the current org.
            if (StringUtil.isNullOrEmpty(deepLink.orgId) || WebServer.isCurrentOrg(deepLink.orgId)) {
                // The deep link is valid for the current org
                return false
            }

            // Check to see whether or not they want to prompt the user when the org doesn't match.
            if (deepLink.options2.contains(DeepLinkOption.ShowAlertForMismatchedOrg)) {
                // The alert is shown only when the option is set and the provider implements
                // IDeepLinkAlertProvider; otherwise only a log line is written.
                val alertObj = deepLink.params[DeepLinkParam.AlertProvider]
                if (alertObj is IDeepLinkAlertProvider) {
                    alertObj.showMismatchedOrgAlert(context, deepLink)
                }
                else {
                    Log.i("MyChart", "Warning: you have specified an alert provider mismatched orgs in the deep link manager, but you have not elected to show that alert using the .showAlertForMismatchedOrg option");
                }
            }

            // If a data loader is set, deliver an empty result so it stops waiting for the deep link.
            val loader = deepLink.params[DeepLinkParam.DataLoader]
            // A null result is delivered so a waiting loader is released even though the link
            // stops here.
            if (loader is DeepLinkDataLoader) {
                loader.deliverResult(null)
            }

            return true
        }

        /**
         * Checks to see if the passed in deep link needs to retrieve more data,
         * and starts loading it if so.
         *
         * @return  True if the deep link can't continue because it's retrieving data,
         *          and False if it should keep processing the deep link.
         */
        private fun retrieveExtraData(context: Context?, deepLink: DeepLink) : Boolean {
            if (!deepLink.options2.contains(DeepLinkOption.RetrieveExtraDataFromServer)) {
                return false
            }

            val loaderObj = deepLink.params[DeepLinkParam.DataLoader]
            // Only loading when the option is set, the loader is an IDeepLinkLoader and a context
            // exists; any missing piece lets processing continue without extra data.
            if (loaderObj is IDeepLinkLoader) {
                val loader = deepLink.params[DeepLinkParam.DataLoader] as IDeepLinkLoader?
                if (loader != null && context != null) {
                    loader.loadDeepLink(deepLink, DeepLinkLoadCallback(loader, deepLink, context))
                    return true
                }
            }

            // No loader, so no loading.
            return false
        }

        /**
         * Creates the intent that launches the feature of the given type for the deep link.
         */
        @JvmStatic
        fun createIntent(context: Context?, type: BaseFeatureType?, deepLink: DeepLink) : Intent? {
            // A null feature type gives a null intent, which launchIntent reports as
            // ExecuteFailedUnknown unless the feature type already maps to a known error.
            type ?: return null
            val url = deepLink.url

            // Create the intent based on what kind of page the url mentions
            val intent = SpringboardFeatureItem.createLaunchIntent(context, type, url)
            return intent?.let{addExtrasToIntent(deepLink, it, type, deepLink.getParameterList())}
        }
        private fun addExtrasToIntent(deepLink: DeepLink, baseIntent: Intent, type: BaseFeatureType, list: ArrayList<Parameter>): Intent
        {
            var intent = baseIntent
            // The manage linked accounts link needs feature specific extras.
            if (deepLink
                    .copy()
                    .url
                    .lowercase(Locale.US)
                    .contains(DeepLinkFeatureIdentifier.COMMUNITY_MANAGE_LINKED.getFeatureString())) {
                intent.putExtra("linkOrg", true)
                intent.putExtra("communityUpdateContextURL", IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT.getValue())
            }

            // If this is a generic link, we want to launch with that specific URL.
            if (type === BaseFeatureType.GENERIC_MO_JUMP) {
                intent = ComponentActivity.addExtra(intent, "KEY_GENERIC_LINK", deepLink.url)
            }

            // The parameter list travels under queryparameters; openExternalPayment reads the
            // payment URL back from this extra.
            intent.putParcelableArrayListExtra("queryparameters", list)
            return intent
        }
        /**
         * Attempts to launch the intent.
         */
        private fun launchIntent(context: Context, deepLink: DeepLink, newIntent: Intent?): WPAPIDeepLinkExecuteResult {
            // Handle known errors found when setting up the deep link
            val type = deepLink.getFeatureType()
            // Feature types that map to a known result return it before the intent is checked, so
            // those errors win over a null intent.
            WPAPIDeepLinkExecuteResult.getResult(type)?.let{
                return@launchIntent it
            }


            if (newIntent == null) {
                return WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown
            }

            val parameterList = deepLink.getParameterList()

            // A non-blank h2g_org_id parameter requires the target intent to carry
            // hasH2GSupported; without it the user gets an alert and nothing launches.
            val requiresH2G = parameterList.any { it.name.equals("h2g_org_id", true) && !StringUtil.isNullOrWhiteSpace(it.value) }
            val hasH2GEnabled = newIntent.getBooleanExtra("hasH2GSupported", false)
            if (requiresH2G && !hasH2GEnabled) {
                // Don't do anything else. This is an error case and we have a message for this.
                showH2GUnsupportedAlert(context, deepLink, null)
                return WPAPIDeepLinkExecuteResult.ExecuteFailedH2GUnsupported
            }

            // Payment and directions have their own launch paths and skip modifyIntent.
            if (type === BaseFeatureType.EXTERNAL_PAYMENT_WINDOW) {
                return openExternalPayment(context, newIntent)
            }

            if (type == BaseFeatureType.DRIVING_DIRECTIONS) {
                return openDrivingDirections(context, newIntent)
            }

            type.modifyIntent(newIntent, context)
            // startActivity here is not guarded, so a missing activity throws to the caller
            // instead of returning a failure.
            context.startActivity(newIntent)
            return WPAPIDeepLinkExecuteResult.ExecuteSuccess
        }

        private fun openDrivingDirections(context: Context, intent: Intent): WPAPIDeepLinkExecuteResult {
            try {
                // Audit the event if this is hit.
                SessionUtil.logAuditItem(AuditLogItem(AuditLogItem.LogType.DrivingDirections, AuditLogItem.CommandActionType.Get, "getting driving directions"))

                // Target Google Maps directly where the device needs it.
                val needExtraHandling = IntentUtil.isOnePlusKb2000()
                if (needExtraHandling) {
                    // Pinning the Google Maps package makes startActivity throw
                    // ActivityNotFoundException when that app is absent, which lands in the alert
                    // below.
                    intent.setPackage("com.google.android.apps.maps")
                }
                context.startActivity(intent)
                return WPAPIDeepLinkExecuteResult.ExecuteSuccess
            }
            catch (ex: ActivityNotFoundException) {
                val builder = AlertDialog.Builder(context)
                builder.setMessage(R.string.wp_futureappointment_directionsalert)
                        .setPositiveButton(R.string.wp_generic_ok, null)
                        .setTitle("")

                val dialog = builder.create()
                dialog.show()
                return WPAPIDeepLinkExecuteResult.ExecuteFailedUnsupported
            }
        }

        private fun openExternalPayment(context: Context, intent: Intent?): WPAPIDeepLinkExecuteResult {
            // Get the payment url from the query parameters
            val list = intent?.getParcelableArrayListExtra<Parameter>("queryparameters")
                    ?: return WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown

            val parameter = list.firstOrNull { "eppurl".equals(it.name, true) } ?: return WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown

            // checkAllTrue yields null when its condition holds, so a non-null value here means
            // the URL is blank or not http(s); the chain then fails with ExecuteFailedBadUrl
            // before any server or browser work.
            return checkAllTrue(!StringUtil.isNullOrWhiteSpace(parameter.value) && parameter.value.startsWith("http", true))
                    ?.let {return WPAPIDeepLinkExecuteResult.ExecuteFailedBadUrl }
                    ?: run {
                        // Reached only when the URL passed; a null server ends with
                        // ExecuteFailedUnknown, so the block below can rely on getServer() being
                        // non-null for the !! dereference.
                        checkAllTrue(SessionStore.getServer() != null)?.let {return WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown}
                    }
                ?: run {
                    val server = SessionStore.getServer()!!
                    // URLs on the server's list go to the external browser after a confirmation
                    // dialog; all others open in a custom tab.
                    if (WebUtil.isUrlInList(parameter.value, server.stringList)) {
                        // Ask the user before leaving the app for the browser.
                        if (context !is FragmentActivity) {
                            return WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown
                        }
                        val applicationName = context.getString(R.string.app_name)
                        val alert = AlertUtil.newAlertDialog(context, server.theme, "",
                                context.getString(R.string.wp_web_gotobrowser, parameter.value, applicationName), true)
                        val openListener = DialogInterface.OnClickListener { di, _ ->
                            WebUtil.openInBrowser(context as Activity, parameter.value)
                            di.dismiss()
                        }
                        val cancelListener = DialogInterface.OnClickListener { di, _ -> di.dismiss() }

                        alert.setPositiveButton(context.getString(R.string.wp_web_yes), openListener)
                        alert.setNegativeButton(context.getString(R.string.wp_web_no), cancelListener)
                        alert.show(context.supportFragmentManager, null)
                    } else {
                        // Otherwise open it using custom tabs
                        val customTabsIntentBuilder = CustomTabsIntent.Builder()
                        val customTabsTheme = ContextProvider.getCurrentTheme()
                        if (customTabsTheme != null) {
                            // Use the branded theme color for the navigation bar.
                            val colorSchemeParams = CustomTabColorSchemeParams.Builder()
                                    .setNavigationBarColor(customTabsTheme.getBrandedColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR))
                                    .build()
                            customTabsIntentBuilder.setDefaultColorSchemeParams(colorSchemeParams)
                        }
                        customTabsIntentBuilder.setShowTitle(false)
                        customTabsIntentBuilder.setInstantAppsEnabled(false)
                        customTabsIntentBuilder.setUrlBarHidingEnabled(true)
                        val customTabsIntent = customTabsIntentBuilder.build()

                        // The device setting and idle timer are reset before handing the user to
                        // the custom tab.
                        DeviceUtil.setEnabled(true)
                        IdleTimeoutManager.resetTimer()

                        // Launch the url.
                        val uri = Uri.parse(parameter.value)
                        // Assigning flags replaces any existing ones, and CLEAR_TOP is added
                        // after, leaving exactly these two.
                        customTabsIntent.intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        customTabsIntent.intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_STAR_BUTTON", true)
                        customTabsIntent.intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_DOWNLOAD_BUTTON", true)
                        customTabsIntent.launchUrl(context, uri)
                    }

                    // Success is reported once the dialog or tab is launched, not after the user
                    // confirms or the page loads.
                    return WPAPIDeepLinkExecuteResult.ExecuteSuccess
                }
        }

        private fun clearPendingAndReturn(result: WPAPIDeepLinkExecuteResult): WPAPIDeepLinkExecuteResult {
            // Every failure that clears state goes through here so a stale link is not run after a
            // later login.
            pendingDeepLink = null
            return result
        }

        /**
         * Gets a set of parameters from a deep link url.
         *
         * @param deepLinkUrl the url to be parsed for params
         * @return a map containing the parameters (keys) and values for each parameter.
         */
        @JvmStatic
        fun parseParams(deepLinkUrl: String): Map<String, String> {
            return DeepLinkFeatures.getDeepLinkParams(deepLinkUrl)
        }

        @JvmStatic
        fun getPendingParams(): Map<String, String> {
            val deepLink = pendingDeepLink ?: return HashMap()
            // A blank or missing pending URL gives an empty map rather than parsing.
            return if (StringUtil.isNullOrEmpty(deepLink.url)) HashMap() else parseParams(deepLink.url)
        }

        @JvmStatic
        fun createUrlIntent(deepLinkUrl: String?, context: Context?) : Intent? {
            // Either argument being null gives a null intent without building a DeepLink.
            return deepLinkUrl?.let { url ->
                context?.let { context ->
                    DeepLinkFeatures.getLaunchIntent(DeepLink(url), context)
                }
            }
        }

        @JvmStatic
        fun createUrlIntentWithOptions(deepLinkUrl: String?, context: Context?, params: Map<DeepLinkParam, Any>?, options: Set<DeepLinkOption>?) : Intent? {
            return deepLinkUrl?.let { url ->
                context?.let { context ->
                    DeepLinkFeatures.getLaunchIntent(DeepLink.create(url, params, options), context)
                }
            }
        }

        @JvmStatic
        fun buildUrl(scheme: String, feature: DeepLinkFeatureIdentifier, map: HashMap<String, String>?): String {
            return buildUrl(scheme, feature, map, true)
        }

        fun buildUrl(scheme: String, feature: DeepLinkFeatureIdentifier, map: HashMap<String, String>?, encode: Boolean): String {
            // With no map the URL is the bare scheme plus feature string; an empty map gives the
            // same text by the loop path.
            if (map == null) {
                return scheme + feature.getFeatureString()
            }
            val deepLink = DeepLink(scheme + feature.getFeatureString())
            for ((key, value) in map) {
                // Parameters are appended in the map's iteration order, which HashMap does not
                // fix, so parameter order in the URL can vary.
                deepLink.addQueryParameter(key, value, encode)
            }
            return deepLink.url
        }
    }
}
