/*
 * Shows one feed cell that pages through the linked accounts of a LinkedAccountsFeedItem, with one
 * LinkedAccountViewHolder bound per account. Each holder receives this cell as its
 * ExploreMoreListener, so button presses come back here. The cell handles the logout and sign-up
 * links itself and passes other navigation and menu actions to the container view holder's action
 * listener. When an action is selected and feature usage logging is available, it records a
 * tracking metric for the three known action URIs.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders.linkedaccounts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.utilities.AuditUtil
import com.brivitra.patientengagement.core.utilities.checkAllTrue
import com.brivitra.patientengagement.homepage.ExploreMoreListener
import com.brivitra.patientengagement.homepage.HomeMenuItems
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.viewpager.FeedPagerGroupFeedCell
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action
import com.brivitra.patientengagement.homepage.itemfeed.webservice.linkedaccounts.LinkedAccountsFeedItem
import com.brivitra.patientengagement.homepage.menu.HomeMenuItem

/**
 * Feed cell that pages through the linked accounts of one LinkedAccountsFeedItem, one
 * LinkedAccountViewHolder per account.
 */
internal class LinkedAccountGroupFeedCell : FeedPagerGroupFeedCell, ExploreMoreListener {
    /**
     * Each page inflates this layout, and createViewHolder wraps it.
     */
    override fun getItemLayoutId(): Int = R.layout.wp_hmp_linked_account_item

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The person comes from the container view holder and is null when there is no container.
     */
    override fun bindItem(viewHolder: PageViewHolder, item: PageItem) {
        (viewHolder as LinkedAccountViewHolder).bindItem(item, containerViewHolder?.person)
    }

    /**
     * Passing this cell as the listener routes the page's button callbacks to onMenuAction,
     * onNavigate and onActionSelected below.
     */
    override fun createViewHolder(view: View): PageViewHolder = LinkedAccountViewHolder(view, this)

    /**
     * The item must be a LinkedAccountsFeedItem; any other type, or null, throws on the cast.
     */
    override fun getPageCount(item: AbstractFeedItem?): Int {
        return (item as LinkedAccountsFeedItem).linkedAccounts.size
    }

    /**
     * The accounts list is returned as the page items, so page i binds linkedAccounts[i] and the
     * count matches getPageCount.
     */
    override fun getPageItems(item: AbstractFeedItem?): List<PageItem> {
        return (item as LinkedAccountsFeedItem).linkedAccounts
    }

    /**
     * The icon and title are the same whatever item is passed.
     */
    override fun getImageSource(item: AbstractFeedItem?): IImageDataSource {
        return LocalImageDataSource(context, R.drawable.wp_switch_org_icon)
    }

    override fun getTitle(item: AbstractFeedItem?): String {
        return context.resources.getString(R.string.wp_switch_accounts_title)
    }

    override fun onMenuAction(context: Context?, person: IPEPerson?, menuItem: HomeMenuItem?) {
        // Requires a container view holder; with none the call throws.
        containerViewHolder!!.actionListener.onMenuAction(context, person, menuItem)
    }

    override fun onActionSelected(listener: FeedActionButtonsControl.ActionButtonsListener?, action: Action?) {
        super.onActionSelected(listener, action)
        // The user context is built from the organization context's organization and its first
        // user.
        val context = ContextProvider.getInstance().createUserContext(ContextProvider.getInstance().createOrganizationContext()!!.organization!!, ContextProvider.getInstance().createOrganizationContext()!!.users!![0])
        // Metrics are only tracked when checkAllTrue returns null for a non-null action and usage
        // logging being enabled for the organization.
        if (checkAllTrue(action != null, context!!.organization!!.isFeatureAvailable(SupportedFeature.FEATURE_USAGE_LOGGING)) == null) {
            var metric = AuditUtil.FeatureTrackingMetric.UNKNOWN
            // URIs are compared ignoring case, and a null action or URI matches none of the cases.
            if (action?.uri.equals(HomeMenuItems.createLogoutItem(getContext()).launchUri, true)) {
                metric = AuditUtil.FeatureTrackingMetric.MOBILE_GO_TO_LOGIN_PAGE
            } else if (action?.uri.equals("epichttp://gotosignup", true)) {
                metric = AuditUtil.FeatureTrackingMetric.MOBILE_GO_TO_SIGNUP
            } else if (action?.uri.equals("epichttp://home", true)) {
                metric = AuditUtil.FeatureTrackingMetric.MOBILE_JUMP_TO_ACCOUNT
            }
            // Any other URI leaves UNKNOWN, and nothing is tracked for it.
            if (metric != AuditUtil.FeatureTrackingMetric.UNKNOWN) {
                AuditUtil.trackFeature(metric)
            }
        }
    }


    override fun onNavigate(context: Context?, person: IPEPerson?, linkUri: String?, url: String?) {
        // The logout and sign-up links open their url through the application component API with
        // different final flags, and nothing happens if that API is not registered.
        if (linkUri.equals(HomeMenuItems.createLogoutItem(getContext()).launchUri, true)) {
            ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)?.openUrl(getContext(), url, false)
        } else if (linkUri.equals("epichttp://gotosignup", true)) {
            ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)?.openUrl(getContext(), url, true)
        } else {
            // All other links go to the container's listener, which must exist.
            containerViewHolder!!.actionListener.onNavigate(context, person, linkUri, url)
        }
    }
}
