package epic.mychart.android.library.general

import android.os.Bundle
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager

/**
 *  Mobile web fragment manager for [DeepLink]s.
 */
internal class DeepLinkWebFragmentManager : MyChartWebViewFragmentManager {
    /**
     * The [DeepLink] that will be navigated to.
     */
    var deepLink: DeepLink? = null

    /**
     * MyChart Activity Identifiers for which the session token may not be refreshed.
     */
    private val blockedIdentifiers: List<MyChartActivityIdentifiers>

    /**
     * MyChart Activity Identifiers that require login.
     */
    private val implantIdentifiers: List<MyChartActivityIdentifiers>

    /**
     * An empty url makes a DeepLink that fails isValidUrl, so this manager starts with no deep
     * link.
     */
    constructor(): this("")

    /**
     * A null url is trimmed to an empty string by DeepLink, so it ends up the same as the
     * no-argument constructor.
     */
    constructor(deepLinkUrl: String?): this(DeepLink(deepLinkUrl))

    init {
        // Features whose screens must not refresh the session token.
        blockedIdentifiers = listOf(
            MyChartActivityIdentifiers.ACCOUNT_DEACTIVATION,
            MyChartActivityIdentifiers.COMMUNICATION_PREFERENCES,
            MyChartActivityIdentifiers.CLAIMS,
            MyChartActivityIdentifiers.DOCUMENT_HUB,
            MyChartActivityIdentifiers.INSURANCE_COVERAGE_DETAILS,
            MyChartActivityIdentifiers.SHARING_HUB,
            MyChartActivityIdentifiers.VIDEO_VISIT_PARTICIPANTS
        )

        // Features that can only be opened when logged in.
        implantIdentifiers = listOf(
            MyChartActivityIdentifiers.IMPLANTS
        )
    }

    constructor(deepLink: DeepLink?): super() {
        // A link that fails isValidUrl is dropped here, so the refresh and login checks below fall
        // back to their defaults.
        this.deepLink = if (deepLink == null || deepLink.isValidUrl) deepLink else null
        // The url is stored in extras so that setExtras can rebuild the link after the bundle is
        // restored.
        extras.putString(DEEPLINK_URL_KEY, this.deepLink?.url)
    }

    /**
     * @return Whether the session token can be refreshed.
     */
    override fun isRefreshAllowed(): Boolean {
        // With no deep link or an unknown feature string, refresh stays allowed.
        val currentlyNavigatedFeature = deepLink?.let { MyChartActivityIdentifiers.getEnum(it.featureString) }
        return currentlyNavigatedFeature == null || !blockedIdentifiers.contains(currentlyNavigatedFeature)
    }

    /**
     * @return Whether the user must currently be in a WebAuth or IDAuth context.
     */
    override fun isLoginRequired(): Boolean {
        // An unknown feature defers to the parent's rule, but a known feature that is not listed
        // needs no login.
        val currentlyNavigatedFeature = deepLink?.let { MyChartActivityIdentifiers.getEnum(it.featureString) }
        return if (currentlyNavigatedFeature != null) {
            // A known feature requires log in only if it is listed
            implantIdentifiers.contains(currentlyNavigatedFeature)
        } else super.isLoginRequired()
    }

    override fun setExtras(extras: Bundle?) {
        super.setExtras(extras)
        if (extras != null) {
            // A missing key keeps the current link, and the rebuilt link is not run through the
            // isValidUrl filter that the constructor applies.
            extras.getString(DEEPLINK_URL_KEY)?.let {
                deepLink = DeepLink(it)
            }
        }
    }
    companion object {
        private const val DEEPLINK_URL_KEY = "KEY_DEEPLINK_URL"
    }
}
