package epic.mychart.android.library.general

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.utilities.StringUtils
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier
import epic.mychart.android.library.api.interfaces.IWPDeepLink
import epic.mychart.android.library.healthsummary.HealthSummaryType
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.utilities.ServiceLocator
import epic.mychart.android.library.utilities.StringUtil
import epic.mychart.android.library.webapp.LoginTokenManager
import epic.mychart.android.library.webapp.Parameter
import java.util.Locale

/**
 * This class holds static functionality to return a single local feature from a given deep link
 */
class DeepLinkFeatures {

    companion object {

        /**
         * Returns the base feature of the supplied identifier.
         * For an unsupported identifier, the generic mobile optimized jump is used if it is available.
         */
        private fun resolveFeature(identifier: MyChartActivityIdentifiers): BaseFeatureType {
            val feature: BaseFeatureType
            // UNSUPPORTED is a single enum constant, so identity comparison is enough; every other
            // identifier maps straight to its own base feature.
            if (MyChartActivityIdentifiers.UNSUPPORTED !== identifier) {
                feature = identifier.getBaseFeature()
            } else {
                // Check a special case. If generic mobile optimized jump is supported by the org, then use it.
                feature = if (ServiceLocator.hasFeature2019(AuthenticateResponse.Available2019Features.GENERIC_MO_JUMP) && LoginTokenManager.isMobileOptimizedWebAvailable()) {
                    BaseFeatureType.GENERIC_MO_JUMP
                } else {
                    BaseFeatureType.UNSUPPORTED
                }
            }

            return feature
        }

        /**
         * Returns true if the given feature string is contained within the given deepLink object
         */
        private fun containsFeature(deepLink: DeepLink, identifier: String): Boolean {
            return containsAnyFeature(deepLink, arrayOf(identifier))
        }

        /**
         * Returns true if one of the feature strings in the passed in array is contained within the given deepLink object
         */
        private fun containsAnyFeature(deepLink: DeepLink, identifiers: Array<String>): Boolean {
            for (identifier in identifiers) {
                // Matching ignores case, so "PastAppointmentNotes" and "pastappointmentnotes"
                // count as the same feature string. An empty array always yields false.
                if (deepLink.featureString.equals(identifier, ignoreCase = true)) {
                    return true
                }
            }
            return false
        }

        /**
         * Finds and returns the WPAPIActivityIdentifier from the deep link given. Returns an undefined
         * identifier if the deep link isn't recognized
         */
        fun getApiActivityIdentifier(deepLink: DeepLink): WPAPIActivityIdentifier {
            val mcIdentifier = getActivityIdentifier(deepLink)
            return if (mcIdentifier != null) {
                // A recognized identifier can still have no API activity for this particular link,
                // so both the null identifier and the null activity end up as Undefined.
                mcIdentifier.getApiActivity(deepLink) ?: WPAPIActivityIdentifier.Undefined()
            } else {
                WPAPIActivityIdentifier.Undefined()
            }
        }

        /**
         * Converts a given IWPDeepLink object into a [DeepLink] object and obtains the feature from the deep link.
         */
        fun getFeatureFromWPDeepLink(deepLink: IWPDeepLink): BaseFeatureType {
            return resolveFeatureType(DeepLink.WPCreate(deepLink))
        }

        fun resolveFeatureType(deepLink: DeepLink): BaseFeatureType {
            var feature = BaseFeatureType.UNSUPPORTED
            // An invalid URL short-circuits to UNSUPPORTED without looking up an identifier or the
            // org features.
            if (deepLink.isValidUrl) {
                val identifier = getActivityIdentifier(deepLink)
                // A feature string that is not recognized is treated exactly like an explicit
                // UNSUPPORTED identifier, so it can still resolve to the generic mobile optimized
                // jump.
                feature = resolveFeature(identifier ?: MyChartActivityIdentifiers.UNSUPPORTED)

                feature.let {
                    if (it == BaseFeatureType.GET_CUSTOMER_SERVICE) {
                        // Special case - Check the query string. We may be attempting a bill pay help system
                        val uri = Uri.parse(deepLink.url)
                        var hasAccount = false
                        var hasMessageInfo = false
                        var isFromBilling = false

                        // Query keys are compared case-insensitively. When a key repeats,
                        // getQueryParameter returns only its first value.
                        for (name in uri.queryParameterNames) {
                            val value = uri.getQueryParameter(name)
                            // check query keys for "account", "messageinfo", and "from".
                            if ("account".lowercase() == name.lowercase(Locale.ROOT) && !StringUtils.isBlank(value)) {
                                hasAccount = true
                            } else if ("messageinfo".lowercase() == name.lowercase(Locale.ROOT) && !StringUtils.isBlank(
                                    value
                                )
                            ) {
                                hasMessageInfo = true
                            } else if ("from".lowercase() == name.lowercase(Locale.ROOT) && (value?.equals(
                                    "billing",
                                    ignoreCase = true
                                ) == true)
                            ) {
                                isFromBilling = true
                            }
                        }

                        // Bill help request
                        if (hasAccount) {
                            feature = BaseFeatureType.GET_BILLING_CUSTOMER_SERVICE
                        } else if (hasMessageInfo && isFromBilling) {
                            feature = BaseFeatureType.GET_BILLING_CUSTOMER_SERVICE
                        }
                    }
                }
            }

            return feature
        }

        /**
         * Returns the BaseFeatureType of the feature represented by [deepLinkUrl].
         * Each [MyChartActivityIdentifiers] is mapped to a corresponding BaseFeatureType.
         */
        @JvmStatic
        fun featureFromUrl(deepLinkUrl: String): BaseFeatureType {
            return resolveFeatureType(DeepLink(deepLinkUrl))
        }

        /**
         * Finds and returns the MyChartActivityIdentifiers from a given deep link. Null is returned
         * if the feature string is not recognized.
         */
        fun getActivityIdentifier(deepLink: DeepLink): MyChartActivityIdentifiers? {
            return MyChartActivityIdentifiers.getEnum(deepLink.featureString)
        }

        /**
         * Returns the params of the deep link created from [deepLinkUrl], together with the deep link
         * itself under "url" and its feature string under "feature".
         */
        fun getDeepLinkParams(deepLinkUrl: String): Map<String, String> {
            val deepLink = DeepLink(deepLinkUrl)
            // The "url" and "feature" entries are written after the link's own params, so they
            // overwrite any params that share those names.
            val params = deepLink.buildParamMap()

            // Adds the deep link and its feature string
            params.put("url", deepLink.url)
            params.put("feature", deepLink.featureString)
            return params
        }


        /**
         * Obtains a static intent which will navigate to the local feature represented by the
         * passed in deep link. The result may be null if the deeplink doesn't represent a feature
         * which is allowed to be navigated to from the outside.
         */
        fun getLaunchIntent(deepLink: DeepLink, context: Context): Intent? {
            var launchIntent: Intent? = null
            if (deepLink.isValidUrl) {
                // Don't process external or feature module links.
                if (!deepLink.isExternal && !deepLink.isFromFeatureModule) {
                    // No intent for non-authenticated user
                    val currentPerson = ServiceLocator.getCurrentPerson()
                    if (currentPerson != null) {
                        // Check access
                        if (DeepLinkRouter.checkAccess(deepLink, currentPerson) == AccessResult.ACCESS_ALLOWED) {
                            val feature = resolveFeatureType(deepLink)
                            launchIntent = DeepLinkRouter.createIntent(context, feature, deepLink)
                            if (launchIntent != null) {
                                // The feature may only adjust an intent that was actually created;
                                // a null intent from the router is returned unchanged.
                                feature.modifyIntent(launchIntent, context)
                            }
                        }
                    }
                }
            }
            return launchIntent
        }

        fun addParameter(params: ArrayList<Parameter>, param: Parameter) {
            // Try changing the value if param with the same name exists.
            for (p in params) {
                // Names are matched ignoring case, so "Tab" replaces an existing "tab" in place:
                // it keeps its original position and name spelling and takes only the new value.
                // Only the first match is updated.
                if (p.name.equals(param.name, ignoreCase = true)) {
                    p.value = param.value
                    return
                }
            }

            // otherwise, add to the parameter list.
            params.add(param)
        }

        /**
         * Returns extra query parameters for mobile optimized jumps
         */
        fun getExtraParameters(deepLink: DeepLink): ArrayList<Parameter> {
            val uri = Uri.parse(deepLink.url)
            val extraParams = ArrayList<Parameter>()

            // The URL is parsed a second time here to get the feature, which means this follows
            // the same validity and billing rules as resolveFeatureType.
            val feature = featureFromUrl(deepLink.url)
            val lowercaseUrl = StringUtil.toLowerCase(deepLink.url)
            // If the URI is null, no query parameters are copied, but the feature-specific
            // parameters below are still added.
            if (uri != null) {
                // Adds all query parameters. Note, it's possible for duplicates to exist. In this case,
                // the last one will stick.
                for (param in uri.queryParameterNames) {
                    addParameter(extraParams, Parameter(param, uri.getQueryParameter(param)))
                }
            }

            // Add Epic-specific parsed parameters.
            when (feature) {
                BaseFeatureType.HEALTH_SUMMARY -> {
                    // Add the tab parameter.
                    if (lowercaseUrl.contains(MyChartActivityIdentifiers.IMMUNIZATIONS.featureString!!)) {
                        addParameter(extraParams, Parameter("tab", HealthSummaryType.Immunizations.urlQueryParameter))
                    } else if (lowercaseUrl.contains(MyChartActivityIdentifiers.ALLERGIES.featureString!!)) {
                        addParameter(extraParams, Parameter("tab", HealthSummaryType.Allergies.urlQueryParameter))
                    } else if (lowercaseUrl.contains(MyChartActivityIdentifiers.HEALTH_ISSUES.featureString!!)) {
                        addParameter(extraParams, Parameter("tab", HealthSummaryType.HealthIssues.urlQueryParameter))
                    }
                }

                BaseFeatureType.PAST_APPOINTMENT -> {
                    // Add the notes submode parameter
                    if (containsAnyFeature(deepLink, arrayOf(
                            DeepLinkFeatureIdentifier.PAST_APPOINTMENT_NOTES.getFeatureString(),
                            DeepLinkFeatureIdentifier.PAST_ADMISSION_NOTES.getFeatureString())
                        )
                    ) {
                        addParameter(extraParams, Parameter("submode", "notes"))
                    }
                }

                BaseFeatureType.FUTURE_APPOINTMENT -> {
                    // A "csn" that is missing or not numeric is passed on as "ecsn".
                    for (name in uri.queryParameterNames) {
                        if ("csn".equals(name, ignoreCase = true)) {
                            val value = uri.getQueryParameter(name)
                            // toLongOrNull fails on empty, non-numeric or out-of-range text. For
                            // example "csn=abc" adds "ecsn=abc", while "csn=123" adds nothing. A
                            // key with no value passes null through as the ecsn value.
                            if (value?.toLongOrNull() == null && feature == BaseFeatureType.FUTURE_APPOINTMENT) {
                                addParameter(extraParams, Parameter("ecsn", uri.getQueryParameter(name)))
                            }
                        }
                    }

                    // The check is an exact, case-insensitive match on the whole feature string,
                    // not a substring of the URL.
                    if (containsFeature(deepLink, DeepLinkFeatureIdentifier.START_VIDEO_VISIT.getFeatureString())) {
                        addParameter(extraParams, Parameter("startVideoVisit", "true"))
                    }
                }

                else -> {}
            }

            return extraParams
        }
    }
}
