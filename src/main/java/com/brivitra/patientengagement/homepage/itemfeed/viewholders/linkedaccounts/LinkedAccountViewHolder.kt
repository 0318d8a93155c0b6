/*
 * Binds one LinkedAccountFeedItem into a single page of the linked-accounts pager: logo, title,
 * action buttons, a manage-accounts icon and status icons. The logo comes from the image URL, then
 * the org descriptor, and is hidden when neither is set. Only URL logos pass through
 * CircularLogoProcessor, which crops them to a circle and turns them gray for failed links.
 * bindItem also builds the title's accessibility text: a failed link overrides the active-link
 * text, which overrides the plain org name. Button callbacks go to the listener given at
 * construction.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders.linkedaccounts

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.brivitra.patientengagement.core.images.ICacheableImageDataSource
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.ui.CircularBitmapDrawable
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.ui.ShowSubjectsForH2GOrgFragment
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.UiUtil
import com.brivitra.patientengagement.homepage.ExploreMoreListener
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.viewpager.FeedPagerGroupFeedCell
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl
import com.brivitra.patientengagement.homepage.itemfeed.webservice.linkedaccounts.LinkedAccountFeedItem

/**
 * This is the controller for the linked account view. This is the item that is shown on the main home feed.
 */
internal class LinkedAccountViewHolder(view : View, private val featureListener: ExploreMoreListener) : FeedPagerGroupFeedCell.PageViewHolder(view) {
    /**
     * All views are looked up once, and the layout must contain each id or construction throws.
     */
    private var orgLogo: ImageLoaderImageView = view.findViewById<ImageLoaderImageView>(R.id.wp_hmp_linked_account_item_org_logo)!!
    private var titleText: TextView = view.findViewById<TextView>(R.id.wp_hmp_linked_account_item_title)!!
    private var buttonsControl: FeedActionButtonsControl = view.findViewById<FeedActionButtonsControl>(R.id.wp_feed_buttons_control)!!
    private var ceIcon: ImageView = view.findViewById<ImageView>(R.id.wp_hmp_linked_account_ce)!!
    private var alertsIcon: ImageView = view.findViewById<ImageView>(R.id.wp_hmp_linked_account_has_alerts)!!
    private var failedLinkIcon: ImageView = view.findViewById<ImageView>(R.id.wp_hmp_linked_account_failed_link)!!
    private var errorText: TextView = view.findViewById<TextView>(R.id.wp_hmp_linked_account_error)!!

    fun bindItem(item: FeedPagerGroupFeedCell.PageItem, person: IPEPerson?) {
        val linkedAccount = item as LinkedAccountFeedItem

        // The logo source is chosen in order: a non-blank imageUrl is loaded through the circular
        // processor, a non-blank orgDescriptor is loaded as the URL with no processor, and
        // otherwise the logo is hidden.
        orgLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE)

        //Display an image for this linked account
        if (!StringUtils.isBlank(linkedAccount.imageUrl)) {
            orgLogo.visibility = View.VISIBLE
            orgLogo.loadImage(LogoImageSource(linkedAccount), null, null, null, CircularLogoProcessor(linkedAccount, this))
        } else if (!StringUtils.isBlank(linkedAccount.orgDescriptor)){
            orgLogo.visibility = View.VISIBLE
            orgLogo.loadImage(FallbackImageSource(linkedAccount), null, null, null, null)
        } else {
            // INVISIBLE, not GONE, so the logo's space stays in the layout.
            orgLogo.visibility = View.INVISIBLE
        }

        //Set the title for this account
        titleText.text = linkedAccount.orgNameDisplayText

        //Configure the action buttons and identifiers for this linked account
        buttonsControl.context.let { linkedAccount.updateActionLabel(context = it, person = person) }

        //Set the buttons for the linked account
        buttonsControl.bind(linkedAccount, linkedAccount.effectiveId, person, featureListener, linkedAccount, true)

        // Both checks are needed because showOrgSubjects passes the identifiers and dereferences
        // organization with !!.
        if ((linkedAccount.organization) != null && linkedAccount.identifiers.size != 0) {
            //Subjects can be shown for this org, show the manage accounts at org icon
            ceIcon.visibility = View.VISIBLE

            ceIcon.contentDescription = ceIcon.context.resources.getString(R.string.wp_switch_accounts_ax_show_accounts_at_org)
            // Labels the icon by the title so a screen reader announces which account it belongs
            // to.
            ViewCompat.setAccessibilityDelegate(ceIcon, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View?,
                    info: AccessibilityNodeInfoCompat?
                ) {
                    info?.setLabeledBy(titleText)
                    super.onInitializeAccessibilityNodeInfo(host, info)
                }
            })

            (ceIcon.context as? AppCompatActivity)?.let {
                // The click listener needs an AppCompatActivity for its fragment manager.
                ceIcon.setOnClickListener { view ->
                    showOrgSubjects(linkedAccount, it, view)
                }
            } ?: kotlin.run {
                // Otherwise the listener is cleared, so one set by an earlier bind of this holder
                // is not kept.
                ceIcon.setOnClickListener(null)
            }
        } else {
            //No subjects to show for this org, hide the manage accounts at org icon
            ceIcon.visibility = View.GONE
        }

        //Display an alerts icon if this account has alerts
        var accessibilityText = linkedAccount.orgNameDisplayText
        // The bell is shown on linkActive, and the accessibility text then uses the with-alerts
        // string.
        if (linkedAccount.linkActive) {
            // The bell drawable is tinted white before it is set.
            val alertIconDrawable = alertsIcon.resources.getDrawable(R.drawable.wp_linked_account_bell)
            UiUtil.applyTint(alertIconDrawable, Color.WHITE)
            alertsIcon.setImageDrawable(alertIconDrawable)
            alertsIcon.visibility = View.VISIBLE
            accessibilityText = alertsIcon.resources.getString(R.string.wp_switch_accounts_ax_org_name_with_alerts, linkedAccount.orgNameDisplayText)
        } else {
            alertsIcon.visibility = View.GONE
        }

        //Display an error icon if this account failed to link
        if (linkedAccount.failed) {
            // The error text shows only when there is no secondary action.
            if (linkedAccount.getSecondaryAction() == null) {
                errorText.visibility = View.VISIBLE
            } else {
                errorText.visibility = View.GONE
            }
            failedLinkIcon.visibility = View.VISIBLE
            // A question icon is shown when sign-up is available, and a warning icon otherwise.
            val failedIcon: Drawable = if (linkedAccount.signUpAvailable) errorText.context.resources.getDrawable(R.drawable.wp_question_circle) else errorText.context.resources.getDrawable(
                R.drawable.warning_banner_icon)

            failedLinkIcon.setImageDrawable(failedIcon)
            // This replaces any active-link text set above, so a failed link takes precedence.
            accessibilityText = alertsIcon.resources.getString(R.string.wp_switch_accounts_ax_org_name_failed_link, linkedAccount.orgNameDisplayText)
        } else {
            errorText.visibility = View.GONE
            failedLinkIcon.visibility = View.GONE
        }

        //Configure focus for accessibiity for talkback users
        titleText.contentDescription = accessibilityText
        // Only the title and the buttons take accessibility focus, and the row itself is skipped,
        // so TalkBack reads the combined title text and then the buttons.
        titleText.isFocusable = true

        itemView.isFocusable = false

        titleText.importantForAccessibility = ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES
        buttonsControl.importantForAccessibility = ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES
        itemView.importantForAccessibility = ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO

    }

    companion object {
        /**
         * Shows the subjects for this org's identifiers in a dialog fragment tagged "fordata".
         */
        private fun showOrgSubjects(linkedOrg : LinkedAccountFeedItem, activity : AppCompatActivity, view : View) {
            ShowSubjectsForH2GOrgFragment.newInstance(linkedOrg.identifiers, linkedOrg.organization!!).show(activity.supportFragmentManager, "fordata")
        }
    }
    /**
     * Gives CircularLogoProcessor a context for resources.
     */
    fun getOrgLogo(): ImageLoaderImageView {
        return orgLogo
    }

    /**
     * The !! holds because bindItem uses this source only when imageUrl is not blank.
     */
    class LogoImageSource(private val linkedAccount: LinkedAccountFeedItem) : ICacheableImageDataSource {
        override fun getImageURL(): String {
            return linkedAccount.imageUrl!!
        }
    }

    /**
     * Used only when orgDescriptor is not blank, which keeps the !! from failing.
     */
    class FallbackImageSource(private val linkedAccount: LinkedAccountFeedItem) : ICacheableImageDataSource {
        override fun getImageURL(): String {
            return linkedAccount.orgDescriptor!!
        }
    }

    /**
     * A null drawable becomes plain white. Otherwise the bitmap, grayed when the link failed, is
     * drawn as a circle on the core default portrait background color.
     */
    class CircularLogoProcessor(private val linkedAccount: LinkedAccountFeedItem, private val viewHolder: LinkedAccountViewHolder) : ImageLoaderImageView.IImageProcessor {
        override fun processImage(drawable: BitmapDrawable?): Drawable {
            if (drawable == null) {
                //Clear the image
                return ColorDrawable(Color.WHITE)
            } else {
                //Display the loaded image as a circle
                var bitmap : Bitmap
                if (linkedAccount.failed) {
                    bitmap = UiUtil.toGrayscale(drawable.bitmap)
                } else {
                    bitmap = drawable.bitmap
                }

                val color = viewHolder.getOrgLogo().context.resources.getColor(com.brivitra.patientengagement.core.R.color.wp_portrait_default_background)
                return CircularBitmapDrawable(viewHolder.getOrgLogo().context, bitmap,' ', color, 1.0f)
            }
        }
    }
}
