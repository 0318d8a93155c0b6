/*
 * Reports items taken out of one section as one removed range on the flat adapter list. The caller
 * fills the fields first; the section's position is found only when this runs.
 */
package com.brivitra.patientengagement.core.ui.stickyheader;

/**
 * A Runnable that notifies the adapter of a range of items removed from a section.
 */
class SectionItemsRemovedNotifier implements Runnable {
    StickyHeaderAdapter adapter;
    StickyHeaderAdapter.Section section;
    int count;
    int offset;

    @Override
    public void run() {
        // Rebuilds first so the section start reflects the new counts before notifying.
        adapter.itemCacheManager.rebuild();

        Integer sectionStart = adapter.findSectionPosition(section);
        // Without a position for the section, the whole list is refreshed instead.
        if (sectionStart == null) {
            adapter.notifyDataSetChanged();
            return;
        }
        // Offset is relative to the section start, header included; section start 5 and offset 2
        // removes from position 7.
        adapter.notifyItemRangeRemoved(sectionStart + offset, count);
    }
}
