/*
 * A deep link into a library screen, carrying its URL, the target activity identifier, a mutable
 * set of options and a nullable person.
 */
package epic.mychart.android.library.api.interfaces

import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier

/**
 * A deep link into a screen of the library.
 */
interface IWPDeepLink {
    val url: String

    fun getApiActivity(): WPAPIActivityIdentifier

    fun getOptions(): MutableSet<WPAPIDeepLinkOption>

    fun getPerson(): IWPPerson?
}
