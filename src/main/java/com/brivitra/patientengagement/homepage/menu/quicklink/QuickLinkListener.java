/*
 * Extends ExploreMoreListener with a callback that reports the quick link bar's bottom edge as a
 * float each time it changes.
 */
package com.brivitra.patientengagement.homepage.menu.quicklink;

import com.brivitra.patientengagement.homepage.ExploreMoreListener;

/**
 * Receives the features chosen from the quick link bar and changes to where the bar ends.
 */
public interface QuickLinkListener extends ExploreMoreListener {

    void onQuickLinksBottomChanged(float quickLinksBottom);
}
