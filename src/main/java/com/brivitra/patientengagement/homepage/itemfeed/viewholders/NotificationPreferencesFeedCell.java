/*
 * Feed card for notification preferences that can hide itself, and that adds the item's email and
 * phone to the launch URI as query parameters before navigating.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.NotificationPreferencesFeedItem;
import com.brivitra.patientengagement.homepage.menu.HomeMenuItem;

public class NotificationPreferencesFeedCell extends FeedCell {


    private NotificationPreferencesFeedItem feedItem;
    /**
     * Empty-string defaults give onNavigate values to append even if no
     * NotificationPreferencesFeedItem was ever bound.
     */
    private String email = "";
    private String phone = "";

    public NotificationPreferencesFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationPreferencesFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMenuAction(Context context, IPEPerson person, HomeMenuItem menuItem) {
        super.onMenuAction(context, person, menuItem);
    }

    @Override
    public void bindItem(AbstractFeedItem item) {
        super.bindItem(item);
        if (item instanceof NotificationPreferencesFeedItem) {
            feedItem = (NotificationPreferencesFeedItem) item;
            // The hidden flag collapses the whole cell; VISIBLE is set explicitly so a cell bound
            // again to a shown item reappears.
            if(feedItem.isHidden()) {
                setVisibility(View.GONE);
            }
            else {
                setVisibility(View.VISIBLE);
            }

        email = feedItem.getEmail();
        phone = feedItem.getPhone();
        }
    }

    /**
     * Bypasses the superclass navigation and calls the container's navigation handler directly
     * with the extended URI; email is appended first, then phone, each value encoded by WebUtil.
     */
    @Override
    public void onNavigate(Context context, IPEPerson person, String launchURI, String location) {
        String unsubscribeUri = launchURI;
        unsubscribeUri = WebUtil.appendQueryParamWithEncoding(unsubscribeUri, "email", email, true);
        unsubscribeUri = WebUtil.appendQueryParamWithEncoding(unsubscribeUri, "phone", phone, true);
        getContainerViewHolder().getNavigationHandler().navigate(context, person, unsubscribeUri, location);
    }


}
