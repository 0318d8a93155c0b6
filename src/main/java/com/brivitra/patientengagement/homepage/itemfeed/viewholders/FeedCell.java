/*
 * Base feed card that binds a FeedItem's text and action buttons, then turns button callbacks into
 * audit requests, navigation or menu handling. bindViews finds the two shared controls and must
 * run before bindItem. bindItem binds those controls, sets the accessibility description and makes
 * the cell focusable. onActionSelected sends an audit request for the pressed action, and
 * onNavigate forwards to the container's action listener. onMenuAction sends invisible-post action
 * items to the container's invisible post handler and other menu items to the action listener. The
 * subclasses shown call super first in both bindItem and bindViews, then build on these controls.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.ExploreMoreListener;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedDisplayTextControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.AuditRequest;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedRequestManager;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ErrorFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.menu.HomeMenuItem;

public class FeedCell extends AbstractFeedCell implements ExploreMoreListener {

    /**
     * Shared controls found in bindViews; protected so subclasses can restyle them after
     * super.bindItem.
     */
    protected FeedActionButtonsControl actionButtons;
    protected FeedDisplayTextControl displayText;

    public FeedCell(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public FeedCell(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }

    /**
     * Builds and runs an audit request for the chosen action. It starts from a user context for
     * the organization's first user and switches to a patient context when the container's person
     * is a patient. The organization id is null when the item has no care-everywhere information.
     */
    private void submitAction(FeedItem item, Action action) {
        IPEPerson person = getContainerViewHolder().getPerson();
        int topicId = item.getTopicId();
        String organizationId = item.getCareEverywhereInformation() != null ? item.getCareEverywhereInformation()._organizationId : null;

        // Expects the organization context to hold at least one user, since get(0) is taken
        // without a check.
        UserContext userContext = ContextProvider.getInstance().createUserContext(ContextProvider.getInstance().createOrganizationContext().getOrganization(), (IPEUser) ContextProvider.getInstance().createOrganizationContext().getUsers().get(0));
        if (person instanceof IPEPatient) {
            userContext = ContextProvider.getInstance().createPatientContext(userContext.getOrganization(), userContext.getUser(), (IPEPatient) person);
        }

        // The request is run at once and not kept, so nothing here sees its result.
        FeedRequestManager.getInstance().buildRequest(userContext, new AuditRequest(topicId, organizationId, action.getId(), item.getIdentifier(), item.getActionAuditId(), item.getActionAuditExtras())).run();
    }

    @Override
    public void onActionSelected(FeedActionButtonsControl.ActionButtonsListener actionButtonsListener, Action action) {
        // Only listeners that are FeedItems can be audited; any other listener's action is ignored
        // here.
        if (actionButtonsListener instanceof FeedItem) {
            submitAction((FeedItem)actionButtonsListener, action);
        }
    }

    @Override
    public void onNavigate(Context context, IPEPerson ipePerson, String uri, String accessibilityHint) {
        getContainerViewHolder().getActionListener().onNavigate(context, ipePerson, uri, accessibilityHint);
    }

    @Override
    public void onMenuAction(Context context, IPEPerson ipePerson, HomeMenuItem menuItem) {
        if (menuItem instanceof FeedActionButtonsControl.ActionButtonMenuItem) {
            FeedActionButtonsControl.ActionButtonMenuItem actionButtonsMenuItem = (FeedActionButtonsControl.ActionButtonMenuItem)menuItem;
            // Action items other than invisible posts stop here and are not passed on to the
            // action listener.
            if (actionButtonsMenuItem.getUriType() == Action.ActionUriType.INVISIBLE_POST) {
                // With no container or no handler, the invisible post is skipped without notice.
                if (getContainerViewHolder() != null && getContainerViewHolder().getInvisiblePostHandler() != null) {
                    getContainerViewHolder().getInvisiblePostHandler().submitInvisiblePost(actionButtonsMenuItem.getFeedItem(), actionButtonsMenuItem.getLaunchUri());
                }
            }
        } else {
            getContainerViewHolder().getActionListener().onMenuAction(context, ipePerson, menuItem);
        }
    }

    @Override
    public void bindItem(AbstractFeedItem item) {
        super.bindItem(item);

        if (item instanceof FeedItem) {
            final FeedItem feedItem = (FeedItem) item;

            // Error items skip displayText.bind but still get a content description, focus and
            // action buttons.
            if (!(item instanceof ErrorFeedItem)) {
                displayText.bind(feedItem);
            }

            // With care-everywhere information, the description adds the organization name through
            // a formatted string resource; otherwise it is just the display text.
            if (feedItem.getCareEverywhereInformation() != null) {
                setContentDescription(getResources().getString(R.string.wp_feed_organization_name_hint, feedItem.getDisplayText(), feedItem.getCareEverywhereInformation().getOrganizationName()));
            } else {
                setContentDescription(feedItem.getDisplayText());
            }

            setFocusable(true);

            // The item is both the buttons' listener and their item argument, and this cell
            // receives their callbacks.
            actionButtons.bind(feedItem,
                                             feedItem.getCareEverywhereInformation() != null ? feedItem.getCareEverywhereInformation()._organizationId : null,
                                             getContainerViewHolder().getPerson(),
                                             this, feedItem, false);
        }
    }

    @Override
    public void bindViews() {
        actionButtons = findViewById(R.id.wp_feed_buttons_control);
        displayText = findViewById(R.id.wp_feed_display_text_control);
    }
}
