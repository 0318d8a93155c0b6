/*
 * Changes only the layout id, so ContainerViewHolder inflates the error cell for it; every
 * inherited field stays at its default unless set.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;

/**
 * Feed item shown in place of the feed when it could not be loaded.
 */
public class ErrorFeedItem extends FeedItem {

    public ErrorFeedItem() {
        super();
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_error;
    }
}
