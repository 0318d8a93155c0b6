/*
 * Callers learn whether loading succeeded through a Boolean callback, while resolveDeepLink
 * returns a deep link directly.
 */
package com.brivitra.patientengagement.core.deeplink

/**
 * Loads from the server the extra data a deep link needs before it can be opened.
 */
interface IDeepLinkLoader {
    fun loadDeepLink(deepLink: IDeepLink, callback: (Boolean) -> Unit)

    fun resolveDeepLink(deepLink: IDeepLink): IDeepLink
}
