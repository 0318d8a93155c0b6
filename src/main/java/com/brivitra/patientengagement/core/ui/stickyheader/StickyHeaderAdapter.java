package com.brivitra.patientengagement.core.ui.stickyheader;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Flattens a list of sections into adapter positions, each section optionally led by a header, and
 * draws a sticky header over the list.
 */
public abstract class StickyHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IStickyHeaderDelegate {

    private List<Section> sections = new ArrayList<>();
    final ItemCacheManager itemCacheManager = new ItemCacheManager();
    private final View headerView;
    private WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    private final OnItemTouchListener touchListener = new OnItemTouchListener();
    private StickyHeaderItemDecoration itemDecoration;
    protected abstract View createHeaderView(Context context);
    protected abstract void onHeaderClick(int sectionIndex, View headerView);

    /**
     * Returns the first position whose section index is at least the given one, so an empty
     * section maps to where the next section starts; if none follows, the item count is returned.
     */
    private int findSectionStartPosition(int sectionIndex) {
        Integer part = null;
        for (int part_i = 0; part_i < itemCacheManager.getItemCount(); ++part_i) {
            // getItem may rebuild the cache, but the loop bound is read each pass so the index
            // stays in range.
            if (itemCacheManager.getItem(part_i).sectionIndex >= sectionIndex) {
                part = part_i;
                break;
            }
        }
        return part == null ? itemCacheManager.getItemCount() : part;
    }

    /**
     * Returns null when the section is not in the current list, which callers treat as a reason to
     * refresh everything.
     */
    @Nullable Integer findSectionPosition(@Nullable Section section) {
        int sectionIndex = sections.indexOf(section);
        if (sectionIndex == -1) return null;
        else return findSectionStartPosition(sectionIndex);
    }

    /**
     * An alternative constructor for subclasses that leaves the header view unset, so the
     * abstract {@link #createHeaderView(Context)} is not called from this constructor.
     */
    @Deprecated
    public StickyHeaderAdapter() {
        this.headerView = null;
    }

    public StickyHeaderAdapter(Context context) {
        // Calls an abstract method from the constructor, so the subclass implementation runs
        // before the subclass's own fields are initialized.
        this.headerView = createHeaderView(context);
    }

    public static abstract class Section {
        /**
         * Whether this section has a header.
         */
        public abstract boolean hasHeader();

        /**
         * Retrieves the number of data items in this section.
         */
        public abstract int getDataCount();

        /**
         * Get the effective item count of this section, including the header if there is one.
         */
        final public int getCount() {
            // A negative data count is treated as empty; for example 3 data items with a header
            // gives 4 positions, and 0 items gives 0 unless the header is shown when empty (then
            // 1).
            final int dataCount = getDataCount();
            if (dataCount < 0) return 0;
            else if (dataCount == 0 && !showsHeaderWhenEmpty()) return 0;
            else return hasHeader() ? (dataCount + 1) : dataCount;
        }

        /**
         * Whether to show the header if there are no data items in this section.
         * By default, we don't show the header if this section is empty. Return true if the header
         * should always be shown.
         */
        public boolean showsHeaderWhenEmpty() { return false; }
        /**
         * Headers default to view type -1; sections with headers and several item types should
         * keep data types distinct from it.
         */
        public int getHeaderViewType() { return -1; }
        /**
         * Retrieves a data item viewType. The given index is the index of the data item, not the
         * section index.
         */
        public abstract int getDataItemViewType(int dataItemIndex);
        /**
         * Binds a header's viewHolder. Only called when {@link #hasHeader()} returns {@code true}.
         */
        public void bindHeader(RecyclerView.ViewHolder viewHolder) {}
        /**
         * Binds a data item's viewHolder.
         */
        public abstract void bindItem(RecyclerView.ViewHolder viewHolder, int dataItemIndex);

        public void onHeaderAttached(View headerView) {}
        final void attachAdapter(StickyHeaderAdapter adapter) {}
    }

    /**
     * This object will be attached to the RecyclerView, so that we can intercept touch events
     * over the header.
     */
    private class OnItemTouchListener implements RecyclerView.OnItemTouchListener {
        private boolean pressed = false;
        private int headerBottom = 0;
        private int headerPosition = -1;
        private View headerView = null;

        void setTouchTarget(int headerPosition, int headerBottom, View headerView) {
            this.headerBottom = headerBottom;
            this.headerPosition = headerPosition;
            this.headerView = headerView;
        }

        void reset() {
            this.headerView = null;
            this.headerPosition = -1;
            this.headerBottom = 0;
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // A press counts only if it starts above the header's bottom edge; the
                    // matching release must also land there to report a click.
                    if (e.getY() < this.headerBottom) pressed = true;
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    boolean intercepted;
                    if (e.getY() < this.headerBottom) {
                        intercepted = true;
                        // The release is consumed whenever it falls over the header, even if no
                        // click is reported.
                        if (pressed && headerView != null && headerPosition >= 0) onHeaderClick(headerPosition, headerView);
                    }
                    else {
                        intercepted = false;
                    }
                    // Reset on every release so a press off the header cannot combine with a later
                    // release on it.
                    pressed = false;
                    return intercepted;
                }
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
    }

    /**
     * Caches, for each adapter position, the section, data item index and view type of the item.
     */
    class ItemCacheManager {
        private class ItemCache {
            int sectionIndex = -1;
            /**
             * Non-negative if not a header
             */
            int itemIndex = -1;
            boolean isHeader = false;
            int viewType = -1;
        }
        private List<ItemCache> items = new ArrayList<>();

        void rebuild() {
            items.clear();
            for (int section_i = 0; section_i < sections.size(); ++section_i) {
                Section section = sections.get(section_i);
                boolean hasHeader = section.hasHeader();
                for (int item_i = 0; item_i < section.getCount(); ++item_i) {
                    ItemCache item = new ItemCache();
                    item.sectionIndex = section_i;
                    item.isHeader = hasHeader && (item_i == 0);
                    if (item.isHeader) {
                        item.viewType = section.getHeaderViewType();
                        item.itemIndex = -1;
                    }
                    else {
                        // With a header, position 0 in the section is the header, so data index =
                        // position - 1; position 3 is data item 2.
                        final int itemIndex = hasHeader ? (item_i - 1) : item_i;
                        item.itemIndex = itemIndex;
                        item.viewType = section.getDataItemViewType(itemIndex);
                    }
                    items.add(item);
                }
            }
        }

        int getItemCount() { return items.size(); }
        ItemCache getItem(int i) {
            // An index past the cache forces a rebuild; if it is still past the end, get throws.
            if (i >= items.size()) rebuild();
            return items.get(i);
        }
    }

    /**
     * Invalidates the current list of data in the {@link StickyHeaderAdapter}, and displays a new list
     * @param sections   new list of data that the {@link StickyHeaderAdapter} will now be displaying
     */
    public void setSections(List<Section> sections) {
        // Copies the list so later changes to the caller's list do not shift positions behind the
        // cache.
        this.sections = new ArrayList<>(sections);
        for (Section s : sections) s.attachAdapter(this);
        itemCacheManager.rebuild();
        notifyDataSetChanged();
    }

    @Override
    public final View getHeaderView(Context context, int clampedSectionIndex) {
        return headerView;
    }

    @Override
    public final void bindHeaderView(View headerView, int clampedSectionIndex) {
        if (clampedSectionIndex >= 0 && clampedSectionIndex < sections.size()) {
            sections.get(clampedSectionIndex).onHeaderAttached(headerView);
        }
    }

    @Override
    public final boolean sectionHasHeader(int clampedSectionIndex) {
        if (clampedSectionIndex >= 0 && clampedSectionIndex < sections.size()) {
            Section section = sections.get(clampedSectionIndex);
            return section.hasHeader();
        }
        return false;
    }

    @Override
    public final int getSectionIndex(int adapterPosition) {
        ItemCacheManager.ItemCache item = itemCacheManager.getItem(adapterPosition);
        return item.sectionIndex;
    }

    @Override
    public final void onHeaderDisplayed(int clampedSectionPosition, int headerBottom, View headerView) {
        // The listener is removed and re-added each time so it is registered at most once with the
        // current header bounds.
        touchListener.reset();
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            recyclerView.removeOnItemTouchListener(touchListener);
            touchListener.setTouchTarget(clampedSectionPosition, headerBottom, headerView);
            recyclerView.addOnItemTouchListener(touchListener);
        }
    }
    @Override
    public final void onHeaderRemoved() {
        touchListener.reset();
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) recyclerView.removeOnItemTouchListener(touchListener);
    }

    @Override
    public final int getItemCount() {
        return itemCacheManager.getItemCount();
    }

    @Override
    public final int getItemViewType(int position) {
        final ItemCacheManager.ItemCache item = itemCacheManager.getItem(position);
        return item.viewType;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Held weakly so the adapter does not keep a detached RecyclerView alive.
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Each attach adds a decoration, which is removed again when the adapter is detached.
        if (itemDecoration != null) recyclerView.removeItemDecoration(itemDecoration);
        itemDecoration = new StickyHeaderItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);

        itemCacheManager.rebuild();
        notifyDataSetChanged();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        touchListener.reset();
        recyclerView.removeOnItemTouchListener(touchListener);
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
            itemDecoration = null;
        }
        if (recyclerViewRef.get() == recyclerView) recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        ItemCacheManager.ItemCache item = itemCacheManager.getItem(position);
        // Guards against a cache built from an older, longer section list.
        if (item.sectionIndex >= sections.size()) {
            Log.e("MyChartError", "WPStickyHeaderSectionAdapter - item cache out of date");
            return;
        }

        Section section = sections.get(item.sectionIndex);

        if (item.isHeader) {
            section.bindHeader(vh);
        }
        else {
            section.bindItem(vh, item.itemIndex);
        }
    }
}
