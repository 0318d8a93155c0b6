/*
 * Serializable deep link contract: a mutable URL, extra values keyed by DeepLinkParam, and an
 * option set, plus withUrl, which returns an IDeepLink for a new URL.
 */
package com.brivitra.patientengagement.core.deeplink

import com.brivitra.patientengagement.core.model.PEOrganizationInfo

/**
 * A link into a feature of the app, with its extra values and options.
 */
interface IDeepLink : java.io.Serializable {
    var url: String
    var params: MutableMap<DeepLinkParam, Any>
    var options2: MutableSet<DeepLinkOption>

    fun setOrganizationInfo(orgInfo: PEOrganizationInfo?)

    fun withUrl(url: String): IDeepLink
}
