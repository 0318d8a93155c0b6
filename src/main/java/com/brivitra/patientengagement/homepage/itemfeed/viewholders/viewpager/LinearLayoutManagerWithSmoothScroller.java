/*
 * Makes smooth scrolls land the target item's start a set number of pixels past the start of the
 * list instead of flush with it. setScrollOffset stores the offset and also pushes it into the
 * scroller already running. Each smoothScrollToPosition call builds a new scroller seeded with the
 * stored offset.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders.viewpager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager that allows the use of an offset when smooth scrolling to a given position
 */
public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {

    private int pendingOffset = 0;
    private OffsetSmoothScroller scroller;


    public LinearLayoutManagerWithSmoothScroller(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        scroller = new OffsetSmoothScroller(recyclerView.getContext());
        scroller.offset = pendingOffset;
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    public void setScrollOffset(int offset) {
        pendingOffset = offset;
        // Updating the live scroller lets a scroll that has already started use the new offset
        // when it works out its final distance.
        if (scroller != null) scroller.offset = offset;
    }

    private class OffsetSmoothScroller extends LinearSmoothScroller {
        private int offset = 0;

        private OffsetSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Moving viewStart back by offset changes the distance returned; with SNAP_TO_START
            // that distance is boxStart - (viewStart - offset). Example: boxStart 0, viewStart
            // 300, offset 40 gives -260, so the view's start stops 40 px inside the box.
            return super.calculateDtToFit(viewStart - offset, viewEnd, boxStart, boxEnd, snapPreference);
        }

        // always snap the target to the start
        @Override
        protected int getHorizontalSnapPreference() {
            return SNAP_TO_START;
        }
    }

}
