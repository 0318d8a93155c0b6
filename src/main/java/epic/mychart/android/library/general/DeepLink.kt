/*
 * Models an in-app deep link as a url plus a typed parameter map and an option set, and derives
 * from the url its feature name, its validity and a map of string parameters. The feature name
 * comes from copy(), which strips the scheme, and then from cutting the query and any bracketed
 * index. isValidUrl gates both buildParamMap and getParameterList, which merge the parameters from
 * DeepLinkFeatures with remote organization values held in params. The secondary constructor that
 * takes a link, copy and withUrl hand the same params map and options set objects to the new link,
 * so writes such as setOrganizationInfo show up in every link sharing them. The companion turns
 * API links and nullable inputs into DeepLink instances.
 */
package epic.mychart.android.library.general

import com.brivitra.patientengagement.core.deeplink.DeepLinkContext
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.deeplink.IDeepLinkLoader
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.WebUtil
import com.brivitra.patientengagement.core.utilities.checkAllTrue
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier
import epic.mychart.android.library.api.interfaces.IWPDeepLink
import epic.mychart.android.library.api.interfaces.IWPPerson
import epic.mychart.android.library.api.interfaces.WPAPIDeepLinkOption
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.utilities.SessionStore
import epic.mychart.android.library.utilities.StringUtil
import epic.mychart.android.library.webapp.Parameter
import java.io.Serializable
import java.util.EnumMap
import java.util.HashSet
import java.util.Locale
import java.util.TreeMap

/**
 * DeepLink represents a deep link that leads to a feature within the app.
 * DeepLinks use a custom scheme.
 */
class DeepLink(
    override var url: String = "",
    override var params: MutableMap<DeepLinkParam, Any> = EnumMap<DeepLinkParam, Any>(DeepLinkParam::class.java),
    override var options2: MutableSet<DeepLinkOption> = HashSet<DeepLinkOption>()
): IWPDeepLink, IDeepLink, Serializable {
    /**
     * DeepLinks should be able to create their own paramDictionary if only a url is provided. The computedProperty makes sure that we dont create a new paramDictionary unless we absolutely need to
     */
    private val paramMap: Map<String, String> by lazy { buildParamMap() }

    /**
     * The lowercased feature part of the url, without the scheme, query parameters and feature index.
     */
    val featureString: String by lazy { computeFeatureString() }

    /**
     * The organization id from [params] if it has been supplied, otherwise the one in the url.
     * @see paramMap
     */
    val orgId: String?
        get() = this.params[DeepLinkParam.OrgId] as? String ?: paramMap["orgid"]

    /**
     * The WPR ID (person ID) of the user to show, from [params] if supplied, otherwise from the url.
     *
     * @see paramMap
     */
    val wprId: String?
        get() = this.params[DeepLinkParam.WprId] as? String ?: paramMap[WPR_ID_PARAM_NAME]

    /**
     * The encounter CSN named by the url, if any.
     */
    val encounterCsn: String?
        get() = paramMap["csn"]

    /**
     * @return Whether or not the Deep Link should be considered valid.
     */
    val isValidUrl: Boolean
        get() {
            // Uses a safe cast, so a missing Context entry or one of another type skips the
            // push-notification rules below.
            val context = params[DeepLinkParam.Context] as? DeepLinkContext
            if (context != null && context == DeepLinkContext.PushNotification) {
                // Push notifications need an ID; without a url they need a loader to fetch their data
                if (StringUtil.isNullOrEmpty(context.id)) {
                    return false
                }
                // A push link with an id but no url is valid only if it can load its data, which
                // needs both the RetrieveExtraDataFromServer option and an IDeepLinkLoader under
                // DataLoader; a non-empty url falls through to the url checks.
                if (StringUtil.isNullOrEmpty(url)) {
                    return options2.contains(DeepLinkOption.RetrieveExtraDataFromServer) && params[DeepLinkParam.DataLoader] is IDeepLinkLoader
                }
            }
            val properlyFormattedScheme = url.indexOf('&') <= -1 || url.indexOf('?') > -1 && url.indexOf('?') < url.indexOf('&')
            return properlyFormattedScheme && url.contains("://") && !url.startsWith("http://") && !url.startsWith("https://") && !StringUtil.isNullOrEmpty(featureString)
        }

    /**
     * A null url becomes "", and the url is trimmed; each link built this way starts with its own
     * empty map and set.
     */
    constructor(url: String?): this(url?.trim() ?: "", EnumMap<DeepLinkParam, Any>(
        DeepLinkParam::class.java), HashSet<DeepLinkOption>())

    /**
     * Passes on the source's params and options2 objects without copying them here, so later
     * changes to one link's params or options show in the other.
     */
    constructor(deepLink: IDeepLink): this(deepLink.url.trim(), deepLink.params, deepLink.options2)

    private fun computeFeatureString(): String {
        val noQueryParams = copy().url.lowercase(Locale.US).split("\\?".toRegex()).toTypedArray()[0]
        // Keeping what comes before the first '[' turns "messages[2]" into "messages"; an empty
        // url yields "".
        var noFeatureIndexNumber = noQueryParams.split("\\[".toRegex()).toTypedArray()[0]
        val indexStart = noFeatureIndexNumber.indexOf('[')
        if (indexStart != -1) {
            noFeatureIndexNumber = noFeatureIndexNumber.substring(0, indexStart)
        }
        return noFeatureIndexNumber
    }

    /**
     * Only an external organization with a non-empty id is recorded; a missing name or logo is
     * stored as "" so all three keys are set together.
     */
    override fun setOrganizationInfo(orgInfo: PEOrganizationInfo?) {
        if (orgInfo != null && !StringUtil.isNullOrEmpty(orgInfo.organizationID) && orgInfo.isExternal) {
            params[DeepLinkParam.RemoteOrgId] = orgInfo.organizationID
            params[DeepLinkParam.RemoteOrgName] = orgInfo.organizationName ?: ""
            params[DeepLinkParam.RemoteOrgImageUrl] = orgInfo.logoUrl ?: ""
        }
    }

    /**
     * Null or empty keys and values leave the url as it is; returns this so calls can be chained.
     * featureString and paramMap are lazy, so values already read are not recomputed after the url
     * changes.
     */
    fun addQueryParameter(key: String?, value: String?, shouldEncode: Boolean): DeepLink {
        if (!StringUtil.isNullOrEmpty(key) && !StringUtil.isNullOrEmpty(value)) {
            url = WebUtil.appendQueryParamWithEncoding(url, key, value, shouldEncode)
        }
        return this
    }

    val isExternal: Boolean
        /**
         * @returns Whether or not the deeplink is external.
         */
        get() = checkAllTrue(options2.contains(DeepLinkOption.ExternalDeepLink))?.let { false }
            ?: when (DeepLinkFeatures.resolveFeatureType(this)) {
                // Reached only when checkAllTrue returns null for the ExternalDeepLink check; a
                // non-null result makes the value false.
                BaseFeatureType.OPEN_URL, BaseFeatureType.EXTERNAL_PAYMENT_WINDOW -> true
                else -> false
            }

    val isFromFeatureModule: Boolean
        get() = checkAllTrue(options2.contains(DeepLinkOption.FromFeatureAndCodeModule))?.let { false }
            ?: when (DeepLinkFeatures.resolveFeatureType(this)) {
                // Same feature-type rule as isExternal, gated instead on the
                // FromFeatureAndCodeModule option.
                BaseFeatureType.OPEN_URL, BaseFeatureType.EXTERNAL_PAYMENT_WINDOW -> true
                else -> false
            }

    override fun getApiActivity(): WPAPIActivityIdentifier {
        return DeepLinkFeatures.getApiActivityIdentifier(this)
    }

    /**
     * Returns a new set on each call, mapping only SwitchPersonContext; every other option is
     * dropped, and changes to the result do not touch options2.
     */
    override fun getOptions(): MutableSet<WPAPIDeepLinkOption> {
        val newOptions = HashSet<WPAPIDeepLinkOption>()
        for (option in options2) {
            if (option == DeepLinkOption.SwitchPersonContext) {
                newOptions += WPAPIDeepLinkOption.SwitchPersonContext
            }
        }
        return newOptions
    }
    /**
     * Returns null when there is no wprId, no user context, no person whose identifier equals it
     * exactly, or when the match is not an IWPPerson.
     */
    override fun getPerson(): IWPPerson? {
        val wprId = wprId ?: return null
        return SessionStore.getUserContext()?.personList?.firstOrNull {
            it.identifier == wprId
        } as? IWPPerson
    }

    /**
     * A new DeepLink with the same params and options, whose url has no scheme.
     */
    fun copy(): DeepLink {
        // The new link shares params and options2 with this one; only its url differs.
        val new = DeepLink(url, params, options2)
        val schemeEnd = url.indexOf("://")
        // A url with no "://" is kept whole.
        if (schemeEnd == -1) {
            return new
        }
        new.url = url.substring(schemeEnd + 3)
        return new
    }

    fun getFeatureType(): BaseFeatureType {
        return DeepLinkFeatures.resolveFeatureType(this)
    }

    /**
     * The context in which this Deep Link was created, if one was set.
     */
    val context: DeepLinkContext?
        get() = params[DeepLinkParam.Context] as? DeepLinkContext

    /**
     * Parameters of the url keyed case-insensitively, with the remote organization and url parameters added.
     */
    fun buildParamMap(): MutableMap<String, String> {
        // Keys ignore case, which is why orgId can read "orgid" whatever the casing in the url.
        val newParamMap = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        if (!isValidUrl) {
            // Invalid links yield an empty map, so orgId and wprId fall back to params alone.
            return newParamMap
        }
        // A later parameter with the same name, in any case, overwrites the value of an earlier
        // one.
        for (parameter: Parameter in DeepLinkFeatures.getExtraParameters(this)) {
            if (REMOTE_ORG_ID_PARAM_NAME.equals(
                    parameter.name,
                    ignoreCase = true
                )
            ) {
                newParamMap[REMOTE_ORG_ID_PARAM_NAME] = parameter.value
            } else {
                newParamMap[parameter.name] = parameter.value
            }
        }
        (params[DeepLinkParam.RemoteOrgId] as? String)?.let {
            newParamMap[REMOTE_ORG_ID_PARAM_NAME] = it
        }
        (params[DeepLinkParam.RemoteOrgName] as? String)?.let {
            newParamMap[REMOTE_ORG_NAME_LEGACY_PARAM_NAME] = it
        }
        (params[DeepLinkParam.RemoteOrgImageUrl] as? String)?.let {
            newParamMap[REMOTE_ORG_IMAGE_URL_LEGACY_PARAM_NAME] = it
        }

        // Url features carry their target after "url="
        val functionality = StringUtil.usLowerCase(featureString)
        if (functionality.startsWith(URL_HOST)) {
            val lowercaseUrl = StringUtil.usLowerCase(url)
            if (lowercaseUrl.contains("url=")) {
                val startIndex = url.indexOf("url=") + 4
                newParamMap["url"] = url.substring(startIndex)
            }
        }
        return newParamMap
    }

    /**
     * Parameters of the url as a list, with the remote organization and url parameters set.
     */
    fun getParameterList(): ArrayList<Parameter> {
        // Unlike buildParamMap, this list does not get the remote organization name or logo.
        if (!isValidUrl) {
            return ArrayList()
        }
        val parameterList = DeepLinkFeatures.getExtraParameters(this)
        // The first remote organization id found, in any case, is added again under the constant's
        // spelling; the loop stops at that first match.
        for (parameter in parameterList) {
            if (REMOTE_ORG_ID_PARAM_NAME.equals(parameter.name, ignoreCase = true)) {
                DeepLinkFeatures.addParameter(parameterList, Parameter(REMOTE_ORG_ID_PARAM_NAME, parameter.value))
                break
            }
        }
        (params[DeepLinkParam.RemoteOrgId] as? String)?.let {
            // Added after the url's value, so the one from params is applied last.
            DeepLinkFeatures.addParameter(parameterList, Parameter(REMOTE_ORG_ID_PARAM_NAME, it))
        }
        val functionality = StringUtil.usLowerCase(featureString)
        if (functionality.startsWith(URL_HOST)) {
            val lowercaseUrl = StringUtil.usLowerCase(url)
            if (lowercaseUrl.contains("url=")) {
                val startIndex = url.indexOf("url=") + 4
                DeepLinkFeatures.addParameter(parameterList, Parameter("url", url.substring(startIndex)))
            }
        }
        return parameterList
    }

    fun matchesUrl(rhs: String?): Boolean {
        return StringUtils.sameUrlIgnoringScheme(this.url, rhs)
    }

    override fun withUrl(url: String): IDeepLink {
        // Unlike the url constructor, the primary constructor does not trim, so the given url is
        // kept as is; params and options are shared with this link.
        return DeepLink(url, params, options2)
    }

    /**
     * Compares url, params and options2, the same three values hashCode combines, so equal links
     * hash equally; the lazy values play no part.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is DeepLink) {
            return false
        }
        if (url != other.url) {
            return false
        }
        if (params != other.params) {
            return false
        }
        if (options2 != other.options2) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        return (url.hashCode() * 31 + params.hashCode()) * 31 + options2.hashCode()
    }

    override fun toString(): String {
        return "DeepLink(url=$url, params=$params, options=$options2)"
    }

    companion object Companion {
        const val orgIdParamName = "h2g_org_id"
        const val WPR_ID_PARAM_NAME = "wprid"

        /**
         * Same value as orgIdParamName, so both names refer to one key.
         */
        const val REMOTE_ORG_ID_PARAM_NAME = orgIdParamName
        const val REMOTE_ORG_NAME_LEGACY_PARAM_NAME = "remoteOrgName"
        const val REMOTE_ORG_IMAGE_URL_LEGACY_PARAM_NAME = "remoteOrgLogoUrl"

        private const val URL_HOST = "url"

        /**
         * Converts an API deep link into a DeepLink.
         */
        fun WPCreate(deepLink: IWPDeepLink): DeepLink {
            // An IDeepLink keeps its params through the secondary constructor; any other link
            // arrives with empty params and an untrimmed url.
            return if (deepLink is IDeepLink) {
                DeepLink(deepLink)
            } else {
                val deepLinkOptions = HashSet<DeepLinkOption>()
                for (option in deepLink.getOptions()) {
                    // Matches options by enum name; valueOf throws IllegalArgumentException if an
                    // API option has no DeepLinkOption of the same name.
                    deepLinkOptions += DeepLinkOption.valueOf(option.name)
                }
                DeepLink(url = deepLink.url, options2 = deepLinkOptions)
            }
        }

        /**
         * Simplifies model object conditional returns
         */
        @JvmStatic
        fun fromWPDeepLink(deepLink: IWPDeepLink?): DeepLink? {
            // A null link gives null.
            return deepLink?.let { WPCreate(deepLink) }
        }

        fun create(deepLink: IDeepLink): DeepLink {
            return DeepLink(deepLink)
        }

        @JvmStatic
        fun fromDeepLink(deepLink: IDeepLink?): DeepLink? {
            // A null link gives null; otherwise the result shares the source's params and options.
            return deepLink?.let { create(deepLink) }
        }

        fun create(
            url: String?,
            params: Map<DeepLinkParam, Any>?,
            options: Set<DeepLinkOption>?
        ): DeepLink {
            // basic conversion from nullable types
            val url: String = url?.trim() ?: ""
            // toMutableMap copies the caller's map, so unlike the constructor path the new link
            // does not share it.
            val params: MutableMap<DeepLinkParam, Any> = params?.toMutableMap() ?: EnumMap<DeepLinkParam, Any>(
                DeepLinkParam::class.java)
            // The options are copied too, and a null set gives an empty one.
            val options: MutableSet<DeepLinkOption> = options?.toMutableSet() ?: HashSet<DeepLinkOption>()
            return DeepLink(url, params, options)
        }
    }
}
