/*
 * Reports a replacement inside one section as a removal followed by an insertion at the same flat
 * position, after rebuilding the adapter's item cache. It also returns the list to the top when it
 * was at the top before the change, since such updates can shift it.
 */
package com.brivitra.patientengagement.core.ui.stickyheader;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A Runnable that notifies the adapter of items removed from and then inserted into a section.
 */
class SectionItemsReplacedNotifier implements Runnable {
    StickyHeaderAdapter adapter;
    StickyHeaderAdapter.Section section;
    RecyclerView recyclerView;
    int removeCount;
    int insertCount;
    int offset;

    @Override
    public void run() {
        adapter.itemCacheManager.rebuild();

        Integer sectionStart = adapter.findSectionPosition(section);
        // A section missing from the list falls back to a full refresh, which skips the scroll
        // check.
        if (sectionStart == null) {
            adapter.notifyDataSetChanged();
            return;
        }

        // Read before notifying, since the updates can change the scroll offset.
        int originalScrollState = recyclerView.computeVerticalScrollOffset();

        // Removal is notified before insertion at the same start, so zero counts are skipped
        // instead of sending empty ranges.
        if (removeCount > 0) {
            adapter.notifyItemRangeRemoved(sectionStart + offset, removeCount);
        }
        if (insertCount > 0) {
            adapter.notifyItemRangeInserted(sectionStart + offset, insertCount);
        }
        
        if (originalScrollState == 0) {
            // Keeps the list at the top if it was there before the update.
            recyclerView.scrollToPosition(0);
        }
    }
}
