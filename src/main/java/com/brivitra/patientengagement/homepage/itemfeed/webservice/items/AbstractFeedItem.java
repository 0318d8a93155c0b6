/*
 * Subclasses supply the cell layout that ContainerViewHolder inflates, and may override
 * shouldShowSideBar to hide the person's colour bar, which shows by default.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

/**
 * Base of every row the home page feed shows.
 */
public abstract class AbstractFeedItem {

    public abstract int getViewHolderLayoutId();

    public boolean shouldShowSideBar() {
        return true;
    }
}
