/*
 * Models one organization card in a paged feed group, built from a phonebook favorite or from a
 * linked organization that came back as an active or failed link. The active and failed
 * constructors run the LinkedOrganization constructor first, which resolves orgId through the
 * phonebook, and then add link state on top. bindActiveLink and bindFailedLink merge later links
 * for the same organization into an existing card. Until updateActionLabel runs, the home redirect
 * built by getSecondaryAction carries a null label.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.linkedaccounts

import android.content.Context
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.checkAllTrue
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.auxiliary.ThemeUtils
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.viewpager.FeedPagerGroupFeedCell
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action

class LinkedAccountFeedItem:FeedPagerGroupFeedCell.PageItem,FeedActionButtonsControl.ActionButtonsListener {

    /**
     * Holds the phonebook slug for favorites and the organization's ceLocationId otherwise, which
     * is the same key findOrgId matches slugs against.
     */
    var chartId: String?
        private set
    /**
     * Set only for linked organizations and left null for phonebook favorites, which keeps
     * favorites off the home action.
     */
    private var organizationId: String?
    var orgId: String?
        private set
    var orgNameDisplayText: String
        private set
    var imageUrl: String?
        private set
    var linkActive: Boolean
        private set
    var failed: Boolean
        private set
    private var actionLabel: String?
    private var signUpText: String?
    private var loginButtonText: String?
    private var logoutAvailable: Boolean
    /**
     * Only refreshSignUpState sets this to true, and getSecondaryAction reads it only while failed
     * is true.
     */
    var signUpAvailable: Boolean
    var organization: LinkedOrganization? = null
        private set
    var activeLink: ActiveLink? = null
        private set
    /**
     * Skips a failed link's organizationId and treats blank values as missing. For example, a
     * failed card with organizationId "7" and orgId "x" yields "x".
     */
    val effectiveId: String?
        get() = when{
            !StringUtils.isBlank(organizationId) && !failed -> organizationId
            !StringUtils.isBlank(orgId) -> orgId
            else -> null
        }
    /**
     * Holds the account ids this card stands for. The constructor adds its id unchecked, later
     * binds add only ids not yet present, and updateActionLabel reads the last one.
     */
    val identifiers: ArrayList<String>
    var orgDescriptor: String?
        private set


    /**
     * A favorite has no linked account, so the identifier list stays empty and logout is enabled.
     * The secondary action is then the logout redirect whenever orgId is non-blank.
     */
    constructor(favoriteOrg: IAuthenticationComponentAPI.IPhonebookEntry, context: Context){
        identifiers = ArrayList()
        orgId = favoriteOrg.orgId
        chartId = favoriteOrg.slug
        organizationId = null
        orgNameDisplayText = favoriteOrg.myChartBrandName
        imageUrl = null
        linkActive = false
        actionLabel = null
        failed = false
        loginButtonText = context.resources.getString(R.string.wp_switch_accounts_go_to_login)
        logoutAvailable = true
        signUpText = null
        signUpAvailable = false
        orgDescriptor = favoriteOrg.region
    }

    constructor(organization: LinkedOrganization, accountId: String?) {
        identifiers = java.util.ArrayList()
        this.organization = organization
        chartId = organization.ceLocationId
        organizationId = organization.organizationID
        orgNameDisplayText = organization.organizationName
        imageUrl = organization.imageURL
        failed = false
        linkActive = false
        actionLabel = null
        accountId?.let {
            identifiers.add(it)
        }
        loginButtonText = null
        logoutAvailable = false
        signUpText = null
        signUpAvailable = false
        // Runs after chartId is set. The failed-link constructor depends on orgId being filled
        // here before refreshSignUpState looks it up.
        orgId = findOrgId(organization)
        orgDescriptor = null
    }

    constructor(activeLink: ActiveLink, accountId: String?) : this(activeLink.organization, accountId) {
        this.activeLink = activeLink
        // linkActive mirrors hasAlerts rather than just the presence of an active link.
        linkActive = activeLink.hasAlerts
        failed = false
    }

    constructor(context: Context, failedLink: FailedLink, accountId: String?) : this(failedLink.organization, accountId) {
        failed = true
        linkActive = false
        refreshSignUpState(context, failedLink)

    }

    private fun refreshSignUpState(context: Context, link: FailedLink) {
        // Reset first, so a link that disallows sign-up, a missing API or no phonebook match all
        // leave sign-up off.
        signUpAvailable = false
        signUpText = context.resources.getString(R.string.wp_switch_accounts_go_to_sign_up)
        if (link.isSignupAllowed) {
            val mcrApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
            // The entry is matched on orgId, which findOrgId derived from the location ids. The
            // early return keeps signUpAvailable false.
            val signUpLocation = mcrApi?.phonebookEntries?.firstOrNull {
                it.orgId.equals(orgId)
            } ?: return

            mcrApi.run {
                if(canLaunchSignUpWorkflow(signUpLocation)) {
                    signUpAvailable = true
                }
            }
        }
    }



    /**
     * The first non-null value wins for the image, chart id, organization id and organization, but
     * the display name always takes the newest link's name. For example, chartId "A" stays "A"
     * after a link with ceLocationId "B".
     */
    private fun applyLinkedOrganization(org: LinkedOrganization, accountId: String?) {

        if (imageUrl == null) {
            imageUrl = org.imageURL
        }
        if (chartId == null) {
            chartId = org.ceLocationId
        }
        if (organizationId == null) {
            organizationId = org.organizationID
        }
        if (organization == null) {
            organization = org
        }
        if (accountId != null && !identifiers.contains(accountId)) {
            identifiers.add(accountId)
        }
        orgNameDisplayText = org.organizationName
    }

    /**
     * Marks an existing card as failed and recomputes sign-up against the card's existing orgId,
     * which this merge never changes.
     */
    fun bindFailedLink(context: Context, link: FailedLink, accountId: String?) {
        applyLinkedOrganization(link.organization, accountId)
        failed = true
        refreshSignUpState(context, link)
    }

    fun bindActiveLink(link: ActiveLink, accountId: String?) {
        applyLinkedOrganization(link.organization, accountId)
        // Keeps the first active link seen.
        if (activeLink == null) {
            activeLink = link
        }
        // Can only switch linkActive on. For example, links with hasAlerts false then true leave
        // it true.
        if (link.hasAlerts) {
            linkActive = true
        }
    }


    /**
     * Picks the label for the home redirect, naming either the signed-in user's own account or a
     * subject's nickname.
     */
    fun updateActionLabel(context: Context, person: IPEPerson?) {
        // When checkAllTrue yields non-null, the label is an empty string and the block below is
        // skipped.
        actionLabel = checkAllTrue(identifiers.size > 0)?.let { "" } ?: run {
            val personList = ThemeUtils.getCurrentUserContext()?.personList
            val selfIdentifier = ThemeUtils.getCurrentUserContext()?.user?.identifier
            val identifiersIpe = personList?.firstOrNull {
                it.identifier == identifiers.last()
            }
            when {
                // A given person whose identifier is on this card wins, showing the self text for
                // the signed-in user and their nickname otherwise.
                person != null && identifiers.contains(person.identifier)-> if (person.identifier == selfIdentifier) {
                    context.resources.getString(R.string.wp_switch_accounts_go_to_self_account)
                } else {
                    context.resources.getString(R.string.wp_switch_accounts_go_to_subject_account, person.getNickname(context, true))
                }

                // If the signed-in user's identifier is not on the card, the person matching the
                // last identifier supplies the nickname, falling back to the self text.
                !identifiers.contains(selfIdentifier) -> {

                    if(identifiersIpe != null) {
                        context.resources.getString(R.string.wp_switch_accounts_go_to_subject_account, identifiersIpe.getNickname(context, true))
                    } else {
                        context.resources.getString(R.string.wp_switch_accounts_go_to_self_account)
                    }
                }
                else -> context.resources.getString(R.string.wp_switch_accounts_go_to_self_account)
            }
        }
    }

    /**
     * The branches are checked in order: home for a non-failed linked organization, then sign-up
     * for a failed link that allows it, then logout for a favorite with an orgId. A failed linked
     * card without sign-up therefore gets no action.
     */
    override fun getSecondaryAction(): Action? =
        when {
            !StringUtils.isBlank(organizationId) && !failed -> {
                Action("epichttp://home", actionLabel, Action.ActionUriType.REDIRECT)
            }
            failed && signUpAvailable -> {
                Action("epichttp://gotosignup", signUpText, Action.ActionUriType.REDIRECT)
            }
            !StringUtils.isBlank(orgId) && logoutAvailable -> {
                Action("epichttp://logout", loginButtonText, Action.ActionUriType.REDIRECT)
            }
            else -> null
        }
    override fun getPrimaryAction(): Action? =
        null

    override fun getTertiaryAction(): Action? =
        null

    companion object Factory {
        /**
         * Matches the organization's ceLocationId against phonebook slugs, then retries with
         * fallbackCeLocationId. It returns null if the API is missing or neither slug matches.
         */
        fun findOrgId(organization: LinkedOrganization): String? {
            val mcrApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)

            return mcrApi?.phonebookEntries?.let { entries ->
                (entries.firstOrNull { inner -> inner.slug == organization.ceLocationId }
                    ?: entries.firstOrNull { inner -> inner.slug == organization.fallbackCeLocationId })?.orgId
            }
        }
    }

}
