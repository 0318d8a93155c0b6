/*
 * Holds the email and phone values that Gson reads from the feed item's JSON, and names the layout
 * that draws the item. Both getters return the parsed strings as they are, and either is null when
 * the JSON leaves that field out.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * Feed item asking the user to confirm the email address and phone number used for notifications.
 */
public class NotificationPreferencesFeedItem extends FeedItem {

    @SerializedName("Email")
    private String _email;

    @SerializedName("Phone")
    private String _phone;

    public String getEmail() {
        return _email;
    }

    public String getPhone() {
        return _phone;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_notification_preferences;
    }
}
