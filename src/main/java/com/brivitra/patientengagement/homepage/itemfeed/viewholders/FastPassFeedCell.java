/*
 * Renders a feed card that sets an offered appointment beside the patient's existing one and
 * handles the patient's answer to the offer. bindViews must run before bindItem, because bindItem
 * writes to the headers, visit-detail controls, divider and loading container that bindViews
 * finds. bindItem cancels any running collapse, restores WRAP_CONTENT height and rebuilds all
 * visible state from the FastPassFeedItem. It keeps that item in feedItem so onMenuAction can send
 * the response later. A hard post shows the loading overlay; a soft post hides the item and
 * shrinks the cell's height to zero.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority;
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedDisplayTextControl;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedVisitDetailsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;
import com.brivitra.patientengagement.homepage.menu.HomeMenuItem;

public class FastPassFeedCell extends FeedCell {

    /**
     * Offered-appointment views, looked up inside the new-offer container because both containers
     * reuse the same child ids.
     */
    private TextView newOfferHeader;
    private FeedActionButtonsControl newOfferButtons;
    private FeedVisitDetailsControl newOfferVisitDetails;

    /**
     * Existing-appointment views, scoped to the current container for the same reason.
     */
    private TextView currentHeader;
    private FeedActionButtonsControl currentButtons;
    private FeedVisitDetailsControl currentVisitDetails;

    private View loadingContainer;

    private View divider;

    /**
     * Height animation started by collapseAndHide, kept so that bindItem can cancel it when the
     * recycled cell gets another item.
     */
    private ValueAnimator collapseAnimator;

    /**
     * Item from the last bindItem; onMenuAction needs it, so a FastPassFeedItem must have been
     * bound before any menu action arrives.
     */
    private FastPassFeedItem feedItem;

    public FastPassFeedCell(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public FastPassFeedCell(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }

    @Override
    public void onMenuAction(Context context, IPEPerson ipePerson, HomeMenuItem menuItem) {
        // Only action-button menu items are handled; any other menu item is ignored here, whereas
        // FeedCell forwards those to the container's action listener.
        if (menuItem instanceof FeedActionButtonsControl.ActionButtonMenuItem) {
            FeedActionButtonsControl.ActionButtonMenuItem actionButtonsMenuItem = (FeedActionButtonsControl.ActionButtonMenuItem) menuItem;
            switch (actionButtonsMenuItem.getUriType()) {
                case HARD_POST:
                    // Hard post: the cell stays in place with its loading overlay until
                    // hideLoading is called or a rebind finds no request in flight.
                    showLoading();
                    feedItem.respondToOffer(context, ipePerson, actionButtonsMenuItem.getLaunchUri(), getContainerViewHolder().getOfferResponseListener());
                    break;
                case SOFT_POST:
                    feedItem.respondToOffer(context, ipePerson, actionButtonsMenuItem.getLaunchUri(), getContainerViewHolder().getOfferResponseListener());
                    // Marking the item hidden before collapsing means a later bindItem of the same
                    // item sets the cell to GONE instead of showing it again.
                    feedItem.setHidden(true);
                    collapseAndHide();
                    break;
                case INVISIBLE_POST:
                    // Invisible posts go to FeedCell, which hands them to the container's
                    // invisible post handler when one exists.
                    super.onMenuAction(context, ipePerson, menuItem);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void bindItem(final AbstractFeedItem item) {
        super.bindItem(item);

        if (item instanceof FastPassFeedItem) {
            feedItem = (FastPassFeedItem) item;

            // A recycled cell may still be collapsing for its previous item. ValueAnimator.cancel
            // also fires onAnimationEnd, which sets GONE, so this must come before the visibility
            // is set below.
            if (collapseAnimator != null && collapseAnimator.isRunning()) {
                collapseAnimator.cancel();
            }
            collapseAnimator = null;
            // Clears the fixed pixel height left by a collapse so the reused cell measures its
            // content again.
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(params);

            // Visibility is set both ways on every bind, because a recycled cell may arrive GONE
            // or INVISIBLE from a collapse.
            if (feedItem.isHidden()) {
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);
            }

            newOfferHeader.setText(feedItem.getNewHeaderDisplayText());
            newOfferHeader.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

            // The existing-appointment header appears only for non-blank text, while the new-offer
            // header is always set, even when its text is empty.
            if (StringUtils.isBlank(feedItem.getExistingHeaderDisplayText())) {
                currentHeader.setVisibility(View.GONE);
            } else {
                currentHeader.setVisibility(View.VISIBLE);
                currentHeader.setText(feedItem.getExistingHeaderDisplayText());
                currentHeader.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            }

            displayText.setSemiBoldDisplayText(feedItem.getHeaderDisplayText(), feedItem.getDetailsDisplayText());

            // Header style follows the last post response. SUCCESS gives the success style.
            // FAILURE shows a warning only when the offer is no longer ACTIVE, and is neutral
            // otherwise. Any other status is neutral.
            switch (feedItem.getPostResponseStatus()) {
                case SUCCESS:
                    displayText.setStyle(FeedDisplayTextControl.HeaderStyle.SUCCESS);
                    break;
                case FAILURE:
                    if (feedItem.getOfferStatus() == FastPassFeedItem.OfferStatus.ACTIVE) {
                        displayText.setStyle(FeedDisplayTextControl.HeaderStyle.NEUTRAL);
                    } else {
                        displayText.setStyle(FeedDisplayTextControl.HeaderStyle.WARNING);
                    }
                    break;
                default:
                    displayText.setStyle(FeedDisplayTextControl.HeaderStyle.NEUTRAL);
            }

            // The offered slot colours its date stack and time with the theme's positive button
            // colour, while the existing slot below uses the tint colour.
            if (feedItem.getOfferedAppointment() != null) {
                newOfferVisitDetails.setVisibility(View.VISIBLE);
                newOfferVisitDetails.bind(feedItem.getOfferedAppointment());

                IPETheme theme = ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme();
                int primaryButtonColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR);

                newOfferVisitDetails.setVerticalDateStackTextColor(primaryButtonColor);
                newOfferVisitDetails.setTimeTextColor(primaryButtonColor);

                // When the item forces the year, bindDateStack runs after bind, so its date stack
                // replaces the one bind produced.
                if (feedItem.shouldForceYear()) {
                    newOfferVisitDetails.bindDateStack(feedItem.getOfferedAppointment());
                }

            } else {
                newOfferVisitDetails.setVisibility(View.GONE);
            }

            if (feedItem.getExistingAppointment() != null) {
                currentVisitDetails.setVisibility(View.VISIBLE);
                currentVisitDetails.bind(feedItem.getExistingAppointment());

                IPETheme theme = ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme();
                int primaryButtonColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);

                currentVisitDetails.setVerticalDateStackTextColor(primaryButtonColor);
                currentVisitDetails.setTimeTextColor(primaryButtonColor);

                if (feedItem.shouldForceYear()) {
                    currentVisitDetails.bindDateStack(feedItem.getExistingAppointment());
                }

            } else {
                currentVisitDetails.setVisibility(View.GONE);
            }

            // The divider appears only when both appointments are present; one missing side hides
            // it.
            divider.setVisibility(feedItem.getOfferedAppointment() == null || feedItem.getExistingAppointment() == null ? View.GONE : View.VISIBLE);

            // This replaces the description FeedCell.bindItem set. It reads the text views after
            // setSemiBoldDisplayText, so it picks up the fast-pass header and details, then adds
            // both accessible texts, separated by newlines.
            setContentDescription(displayText.getDisplayStringTextView().getText() + "\n" + displayText.getSubtextTextView().getText() + "\n" + feedItem.getNewAccessibleText() + "\n" + feedItem.getExistingAccessibleText());

            updateActionButtons(feedItem);

            // The overlay follows the item's in-flight flag, so a recycled cell never shows
            // another item's loading state.
            if (feedItem.isPostRequestInFlight()) {
                showLoading();
            } else {
                hideLoading();
            }
        }
    }

    @Override
    public void bindViews() {
        super.bindViews();

        // Both containers hold children with the same ids, so each lookup is scoped to its
        // container; an unscoped findViewById could return the same view for both.
        LinearLayout newOfferContainer = findViewById(R.id.wp_new_offer_container);
        this.newOfferHeader = newOfferContainer.findViewById(R.id.wp_new_offer_header);
        this.newOfferButtons = newOfferContainer.findViewById(R.id.wp_feed_buttons_control);
        this.newOfferVisitDetails = newOfferContainer.findViewById(R.id.wp_hmp_visit_display);

        LinearLayout currentContainer = findViewById(R.id.wp_current_container);
        this.currentHeader = currentContainer.findViewById(R.id.wp_current_header);
        this.currentButtons = currentContainer.findViewById(R.id.wp_feed_buttons_control);
        this.currentVisitDetails = currentContainer.findViewById(R.id.wp_hmp_visit_display);

        this.loadingContainer = findViewById(R.id.wp_loading_container);

        this.divider = findViewById(R.id.wp_fast_pass_divider);
    }

    /**
     * Splits the item's actions between the two button rows. When the offer is not ACTIVE, or has
     * no existing appointment, the new-offer row is bound with the item itself as listener, so it
     * shows every action the item provides, and the current row is hidden. Otherwise the new-offer
     * row offers only the primary action and the current row only the secondary one.
     */
    private void updateActionButtons(final FastPassFeedItem feedItem) {
        // Equivalent to: status is not ACTIVE, or there is no existing appointment.
        if (feedItem.getOfferStatus() != FastPassFeedItem.OfferStatus.ACTIVE ||
                (feedItem.getOfferStatus() == FastPassFeedItem.OfferStatus.ACTIVE && feedItem.getExistingAppointment() == null)) {
            newOfferButtons.bind(feedItem, feedItem.getCareEverywhereInformation() != null ? feedItem.getCareEverywhereInformation()._organizationId : null, getContainerViewHolder().getPerson(), this, feedItem, false);
            currentButtons.setVisibility(View.GONE);
        } else {
            newOfferButtons.bind(new FeedActionButtonsControl.ActionButtonsListener() {
                @Override
                public Action getPrimaryAction() {
                    return feedItem.getPrimaryAction();
                }

                @Override
                public Action getSecondaryAction() {
                    return null;
                }

                @Override
                public Action getTertiaryAction() {
                    return null;
                }
            }, feedItem.getCareEverywhereInformation() != null ? feedItem.getCareEverywhereInformation()._organizationId : null, getContainerViewHolder().getPerson(), this, feedItem, false);

            currentButtons.bind(new FeedActionButtonsControl.ActionButtonsListener() {
                @Override
                public Action getPrimaryAction() {
                    return null;
                }

                @Override
                public Action getSecondaryAction() {
                    return feedItem.getSecondaryAction();
                }

                @Override
                public Action getTertiaryAction() {
                    return null;
                }
            }, feedItem.getCareEverywhereInformation() != null ? feedItem.getCareEverywhereInformation()._organizationId : null, getContainerViewHolder().getPerson(), this, feedItem, false);

            // Restyled after bind as a neutral secondary button, so the existing-appointment
            // action stands apart from the offer's primary action.
            currentButtons.getSecondaryButton().setPriority(ButtonPriority.SECONDARY);
            currentButtons.getSecondaryButton().setTone(ButtonTone.NEUTRAL);
            currentButtons.setVisibility(View.VISIBLE);
        }
    }

    private void showLoading() {
        this.loadingContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Public, unlike showLoading, so code outside the cell can clear the overlay once the offer
     * response arrives.
     */
    public void hideLoading() {
        this.loadingContainer.setVisibility(View.GONE);
    }

    /**
     * Collapses the cell over 300 ms. Each frame writes the animated value into the layout height,
     * shrinking from the current height to 0; for example, a 240 px cell goes from 240 down to 0,
     * and onAnimationEnd then sets GONE.
     */
    private void collapseAndHide() {
        // INVISIBLE hides the content but keeps the cell's space, so neighbouring items move up
        // gradually as the height shrinks; GONE would remove the space at once.
        setVisibility(View.INVISIBLE);

        // The current height is read here, so the cell must already be laid out; at height 0 the
        // animation changes nothing but still ends in GONE.
        collapseAnimator = ValueAnimator.ofInt(getHeight(), 0);

        collapseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = value;
                setLayoutParams(params);
            }
        });

        collapseAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // This also runs after cancel(), which is why bindItem cancels before it sets
                // visibility.
                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        collapseAnimator.setDuration(300);
        collapseAnimator.start();
    }

}
