/*
 * Callback contract through which feed items and menus report navigation to a URI and the choice
 * of a menu item, each with the person the action applies to.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.brivitra.patientengagement.homepage.menu.HomeMenuItem;

/**
 * Receives navigation and menu actions raised from the home page feed and menus.
 */
public interface ExploreMoreListener {

    void onNavigate(Context context, IPEPerson person, String uri, String accessibilityHint);

    void onMenuAction(Context context, IPEPerson person, HomeMenuItem menuItem);

    /**
     * No-op by default, so implementers that don't handle feed action buttons need not override
     * it.
     */
    default void onActionSelected(FeedActionButtonsControl.ActionButtonsListener actionButtonsListener, Action action) {
    }
}
