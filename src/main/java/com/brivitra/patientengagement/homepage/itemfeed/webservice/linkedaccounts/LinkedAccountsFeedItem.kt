package com.brivitra.patientengagement.homepage.itemfeed.webservice.linkedaccounts

import android.content.Context
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.checkAllTrue
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedSection
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem

/**
 * [AbstractFeedItem] that contains a list of [LinkedAccountFeedItem]s.
 */
class LinkedAccountsFeedItem() : AbstractFeedItem() {

    var linkedAccounts: List<LinkedAccountFeedItem> = listOf()
        private set

    constructor(orgList: List<LinkedAccountFeedItem>) : this() {
        linkedAccounts = orgList
    }

    companion object {

        /**
         * Constructs a [LinkedAccountsFeedItem] from the list of [feedSections].
         * Returns null if the application API check stops it or no linked accounts exist.
         */
        fun create(context: Context, feedSections: List<FeedSection>): LinkedAccountsFeedItem? {

            // Check the application API and return null if it stops the item from being built.
            val applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
            // Returns null when analytics is enabled; a missing application API counts as not
            // enabled and lets the build go on.
            checkAllTrue(!(applicationComponentAPI != null && applicationComponentAPI.isAnalyticsEnabled))?.let { return null }

            // Create list of all linked accounts
            val linkedAccounts = arrayListOf<LinkedAccountFeedItem>()

            // Build linked accounts from favorite orgs, skipping the current org
            var phonebookEntries: List<IAuthenticationComponentAPI.IPhonebookEntry> = arrayListOf()
            val auth = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.Authentication,
                IAuthenticationComponentAPI::class.java
            )
            if (auth != null && auth.favoritedOrgs != null) {
                phonebookEntries = auth.favoritedOrgs
            }

            // Favorites are added first so active and failed links can bind to them instead of
            // adding duplicates.
            for (phonebookEntry in phonebookEntries) {
                val phonebookEntryOrgId = phonebookEntry.orgId
                // Looked up on each pass; a null context or organization gives a null id, so every
                // favorite is kept.
                val orgId = ContextProvider.getInstance().createOrganizationContext()?.organization?.identifier
                if (phonebookEntryOrgId != orgId) {
                    linkedAccounts.add(LinkedAccountFeedItem(phonebookEntry, context))
                }
            }

            // Add or merge active links to the list of linked accounts from favorite orgs
            for (feedSection in feedSections) {

                // Sections without linked-account data are skipped.
                val sectionLinkedAccounts = feedSection.linkedAccounts ?: continue

                sectionLinkedAccounts.activeLinks?.let { activeLinks ->
                    for (activeLink in activeLinks) {
                        // Matching is by chart id against CE location id, so the first account
                        // whose chart id matches takes the link.
                        val orgIndex = indexOfOrganization(activeLink.organization, linkedAccounts)
                        if (orgIndex != -1) {
                            // bind to existing linked account
                            linkedAccounts[orgIndex].bindActiveLink(activeLink, feedSection.accountId)
                        } else {
                            // create new linked account
                            linkedAccounts.add(LinkedAccountFeedItem(activeLink, feedSection.accountId))
                        }
                    }
                }
            }

            // Favorited orgs go first in favorite order (those without an active link after those with one),
            // all other accounts follow in their current order
            if (linkedAccounts.size > 1) {
                val unsortedAccounts = linkedAccounts.toList()
                // Keys are computed against a copy taken before sorting, so listIndex
                // reflects the order before the sort. Example: favorites at positions 0 and
                // 2, the second one active, others at list positions 1 and 3, give keys 1000, 2,
                // 10001, 10003.
                linkedAccounts.sortWith(compareBy { linkedAccount ->
                    val favoriteIndex = phonebookEntries.indexOfFirst { it.orgId == linkedAccount.orgId }
                    val listIndex = unsortedAccounts.indexOfFirst { it == linkedAccount }
                    when {
                        favoriteIndex != -1 && linkedAccount.activeLink != null -> favoriteIndex
                        // The 1000 and 10000 offsets keep the three groups apart only while
                        // favorites number fewer than 1000 and the list is shorter than that gap.
                        favoriteIndex != -1 && linkedAccount.activeLink == null -> favoriteIndex + 1000
                        else -> listIndex + 10000
                    }
                })
            }

            // Add or merge failed links to the list of linked accounts
            for (feedSection in feedSections) {

                val sectionLinkedAccounts = feedSection.linkedAccounts ?: continue

                sectionLinkedAccounts.failedLinks?.let { failedLinks ->
                    for (failedLink in failedLinks) {
                        val orgIndex = indexOfOrganization(failedLink.organization, linkedAccounts)
                        if (orgIndex != -1) {
                            // bind to existing linked account
                            linkedAccounts[orgIndex].bindFailedLink(context, failedLink, feedSection.accountId)
                        } else {
                            // create new linked account
                            linkedAccounts.add(LinkedAccountFeedItem(context, failedLink, feedSection.accountId))
                        }
                    }
                }
            }

            // Create and return LinkedAccountsFeedItem if any linked accounts exist
            return when {
                // Returns null rather than an empty item, so no linked-accounts card is built when
                // nothing matched.
                linkedAccounts.size > 0 -> LinkedAccountsFeedItem(linkedAccounts)
                else -> null
            }
        }

        /**
         * Helper method for finding the index of the account in [accounts]
         * whose chart id matches the CE location id of the provided [organization].
         * Returns -1 if not found.
         */
        private fun indexOfOrganization(organization: LinkedOrganization, accounts: List<LinkedAccountFeedItem>): Int {
            // Linear scan, comparing against the CE location id only; the fallback id is not
            // consulted.
            for ((i, e) in accounts.withIndex()) {
                if (e.chartId == organization.ceLocationId) {
                    return i
                }
            }
            return -1
        }
    }

    override fun shouldShowSideBar(): Boolean = false

    override fun getViewHolderLayoutId(): Int {
        return R.layout.wp_hmp_linked_accounts_group
    }
}
