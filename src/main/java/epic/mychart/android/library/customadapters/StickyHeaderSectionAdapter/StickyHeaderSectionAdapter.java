package epic.mychart.android.library.customadapters.StickyHeaderSectionAdapter;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.model.PEIndexRange;
import com.brivitra.patientengagement.core.mvvmObserver.IPEListEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView.Adapter that manages multiple sections of view holders.
 * Each section in the list may have an optional sticky header.
 *
 * To use, do the following:
 * - Extend StickyHeaderSectionAdapter.
 * - Extend Section for each section you want to add to the adapter.
 * - Call myStickyHeaderSectionAdapter.setSections(myExtendedSectionArray) with your array of sections. This can be done in the constructor as well, or anywhere you want.
 * - Done
 *
 * If you have PEListObservables, you can use ObservableSection instead of Section to auto-generate your section data and update the adapter when the model data is changed.
 */
public abstract class StickyHeaderSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyHeaderProvider {
    /**
     * Held weakly so the adapter does not keep a detached RecyclerView alive. While it is empty,
     * every dispatch method returns without posting, so section changes made before attachment
     * only show up through the rebuild in onAttachedToRecyclerView.
     */
    private List<Section> sections = new ArrayList<>();
    private final ItemCache itemCache = new ItemCache();
    private final View headerView;
    private WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    private final StickyTouchListener touchListener = new StickyTouchListener();
    private StickyHeaderItemDecoration itemDecoration;

    /**
     * Creates a new StickyHeaderSectionAdapter without any sections defined.
     * You must call setSections to give this adapter data.
     * @param context represents the context we are in.
     */
    public StickyHeaderSectionAdapter(Context context) {
        // One header view is created per adapter and shared by every section. createStickyHeader
        // hands back this same instance each time, and bindStickyHeader rebinds it for whichever
        // section is currently sticky.
        headerView = createHeaderView(context);
    }

    /**
     * Sets the sections used by this adapter. This adapter will be notified whenever the child sections change data and need their sticky headers or items refreshed.
     * @param sections a non-null list of Sections. This list itself is not retained, but a secondary, private list is created for iteration.
     */
    public final void setSections(List<Section> sections) {
        // A copy is kept so later changes to the caller's list do not shift section indices under
        // the cached entries.
        this.sections = new ArrayList<>(sections);
        for (Section section : sections) {
            section.attach(this);
        }
        // The cache must be rebuilt before notifyDataSetChanged, because getItemCount and
        // getItemViewType read only from the cache.
        itemCache.buildEntries();
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Each attach adds a decoration built on this adapter, which is removed again on detach.
        if (itemDecoration != null) recyclerView.removeItemDecoration(itemDecoration);
        itemDecoration = new StickyHeaderItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);
        // Sections may have changed while detached, and their dispatches were dropped then, so
        // rebuild before the full refresh.
        itemCache.buildEntries();
        notifyDataSetChanged();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        touchListener.clearTouchState();
        recyclerView.removeOnItemTouchListener(touchListener);
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
            itemDecoration = null;
        }
        if (recyclerViewRef.get() == recyclerView) recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public final View createStickyHeader(Context context, int stickyPosition) {
        return headerView;
    }

    @Override
    public final void bindStickyHeader(View headerView, int stickyPosition) {
        // Here stickyPosition is a section index, not an adapter position. Out-of-range values
        // leave the shared view as last bound.
        if (stickyPosition >= 0 && stickyPosition < sections.size()) {
            // The sticky position refers to the index of the section that is currently sticky.
            sections.get(stickyPosition).bindHeaderView(headerView);
        }
    }

    @Override
    public final boolean isStickyPosition(int position) {
        // Also treated as a section index: true only for an existing section that declares a
        // header.
        if (position >= 0 && position < sections.size()) {
            return sections.get(position).hasHeader();
        }
        return false;
    }

    @Override
    public final int getSectionIndex(int headerPosition) {
        // Maps an adapter position to its section index, or -1 when the position is outside the
        // cache.
        if (headerPosition >= 0 && headerPosition < itemCache.getCount()) {
            return itemCache.getEntry(headerPosition).sectionIndex;
        }
        return -1;
    }

    @Override
    public final void showStickyHeader(int stickyPosition, int headerBottom, View stickyView) {
        // Stale state is cleared before the new header is registered, so a press that began on the
        // previous header cannot click the new one. This runs on every draw, so a press on the same
        // header is kept.
        if (touchListener.stickyPosition != stickyPosition) touchListener.pressedAboveHeader = false;
        touchListener.clearTouchState();
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            recyclerView.removeOnItemTouchListener(touchListener);
            touchListener.setStickyHeader(stickyPosition, headerBottom, stickyView);
            recyclerView.addOnItemTouchListener(touchListener);
        }
    }

    @Override
    public final void clearStickyHeader() {
        // Clearing stickyView and stickyPosition makes any pending ACTION_UP fail the click check.
        touchListener.clearTouchState();
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            recyclerView.removeOnItemTouchListener(touchListener);
        }
    }

    /**
     * Returns the first adapter position whose section index is at least the given one, or the item count if there is none.
     */
    private int findCacheIndex(int sectionIndex) {
        // Linear scan over all entries. For a section with no rows, this lands on the first row of
        // the next section. For example, with sections 0 and 2 holding rows at positions 0–3 and
        // 4–6, asking for section 1 returns 4.
        for (int itemIndex = 0; itemIndex < itemCache.getCount(); itemIndex++) {
            if (itemCache.getEntry(itemIndex).sectionIndex >= sectionIndex) {
                return itemIndex;
            }
        }
        return itemCache.getCount();
    }

    /**
     * Returns null when the section is no longer in the adapter's list. Callers then fall back to
     * a full refresh. The returned position is the section's first row, and that row is the header
     * only if the section has one.
     */
    private Integer findHeaderPosition(Section section) {
        int sectionIndex = sections.indexOf(section);
        if (sectionIndex == -1) {
            return null;
        }
        return findCacheIndex(sectionIndex);
    }

    /**
     * The rows the list shows for the section now, header included, as the last applied change left them.
     */
    private int shownRowCount(Section section) {
        int sectionIndex = sections.indexOf(section);
        int count = 0;
        for (int itemIndex = 0; itemIndex < itemCache.getCount(); itemIndex++) {
            if (itemCache.getEntry(itemIndex).sectionIndex == sectionIndex) {
                count++;
            }
        }
        return count;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemCache.CacheEntry cacheEntry = itemCache.getEntry(position);
        // A section-index mismatch is logged and the holder is left unbound instead of throwing.
        if (cacheEntry.sectionIndex >= sections.size()) {
            Log.e("MyChartError", "StickyHeaderSectionAdapter - item cache out of date");
            return;
        }
        Section section = sections.get(cacheEntry.sectionIndex);
        if (cacheEntry.isHeader) {
            section.onBindHeader(holder);
        } else {
            section.onBindItem(holder, cacheEntry.itemIndex);
        }
    }

    /**
     * Applies a reported change at once, so its positions and counts describe the rows as the previous change left
     * them; only during a layout pass is it posted to run after the pass.
     */
    private static void dispatch(RecyclerView recyclerView, Runnable change) {
        if (recyclerView.isComputingLayout()) {
            recyclerView.post(change);
        } else {
            change.run();
        }
    }

    /**
     * Called by StickyHeaderSectionAdapter.Section when rows have changed but the number of rows remains the same.
     * @param section the section that changed.
     * @param position the position of the first row changed.
     * @param itemCount the number of rows changed.
     */
    private void dispatchRangeChanged(final Section section, final int position, final int itemCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return;
        }
        dispatch(recyclerView, new Runnable() {
            @Override
            public void run() {
                itemCache.buildEntries();
                // The recycled pool is cleared because rebuilt entries can give positions
                // different view types than the pooled holders were made for.
                recyclerView.getRecycledViewPool().clear();
                Integer headerPosition = findHeaderPosition(section);
                if (headerPosition == null) {
                    notifyDataSetChanged();
                    return;
                }
                // position already includes the header offset added by the section. For example, a
                // section starting at adapter position 5 with a header, and a change at data index
                // 2, gives position 3 and adapter position 8.
                notifyItemRangeChanged(headerPosition + position, itemCount);
            }
        });
    }

    /**
     * Called by StickyHeaderSectionAdapter.Section when items were removed.
     * @param section the section that changed.
     * @param position the position of the first item removed.
     * @param itemCount the number of items removed.
     */
    private void dispatchRangeRemoved(final Section section, final int position, final int itemCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return;
        }
        dispatch(recyclerView, new Runnable() {
            @Override
            public void run() {
                itemCache.buildEntries();
                recyclerView.getRecycledViewPool().clear();
                Integer headerPosition = findHeaderPosition(section);
                if (headerPosition == null) {
                    notifyDataSetChanged();
                    return;
                }
                // The cache was rebuilt after the removal, so the removed range is located using
                // the section's new start. That start is the same as before unless earlier
                // sections changed too.
                notifyItemRangeRemoved(headerPosition + position, itemCount);
            }
        });
    }

    /**
     * Called by StickyHeaderSectionAdapter.Section when items were inserted.
     * @param section the section that changed.
     * @param position the position of the first item inserted.
     * @param itemCount the number of items inserted.
     */
    private void dispatchRangeInserted(final Section section, final int position, final int itemCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return;
        }
        dispatch(recyclerView, new Runnable() {
            @Override
            public void run() {
                itemCache.buildEntries();
                recyclerView.getRecycledViewPool().clear();
                Integer headerPosition = findHeaderPosition(section);
                if (headerPosition == null) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRangeInserted(headerPosition + position, itemCount);
                }
            }
        });
    }

    /**
     * Called by StickyHeaderSectionAdapter.Section when an arbitrary number of items have changed and the total item count of the section may have changed as well.
     * @param section the section that changed.
     * @param position the position of the first item changed.
     * @param removeCount the number of items removed.
     * @param insertCount the number of items added.
     */
    private void dispatchRangeRemovedAndInserted(final Section section, final int position, final int removeCount, final int insertCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return;
        }
        dispatch(recyclerView, new Runnable() {
            @Override
            public void run() {
                itemCache.buildEntries();
                recyclerView.getRecycledViewPool().clear();
                Integer headerPosition = findHeaderPosition(section);
                if (headerPosition == null) {
                    notifyDataSetChanged();
                } else {
                    // The offset is read before any notification, so a list that was at the top
                    // can be returned there after the rows shift.
                    int vertScroll = recyclerView.computeVerticalScrollOffset();
                    // Zero counts are skipped so no empty ranges are dispatched. A reset from
                    // empty to empty sends nothing.
                    if (removeCount > 0) {
                        notifyItemRangeRemoved(headerPosition + position, removeCount);
                    }
                    if (insertCount > 0) {
                        notifyItemRangeInserted(headerPosition + position, insertCount);
                    }
                    if (vertScroll == 0) {
                        // If we were scrolled to the top before the change, remain scrolled to the top after the change.
                        recyclerView.scrollToPosition(0);
                    }
                }
            }
        });
    }

    @Override
    public final int getItemCount() {
        return itemCache.getCount();
    }

    @Override
    public final int getItemViewType(int position) {
        // Rows hidden with Integer.MIN_VALUE never get an entry, so any view type returned here
        // came from a visible row.
        return itemCache.getEntry(position).viewType;
    }

    /**
     * Simple cache for section index/item index hashes. The pre-calculation of all indices needs to be done to support sticky headers and to be a bit more efficient when performing item lookups.
     */
    private class ItemCache {
        /**
         * Entries map adapter positions in order: for each section, an optional header entry, then
         * its visible data rows.
         */
        private List<CacheEntry> entries = new ArrayList<>();

        /**
         * A cache entry. Contains information about a item row.
         */
        private class CacheEntry {
            int sectionIndex = -1;
            int itemIndex = -1;
            boolean isHeader = false;
            int viewType = -1;
        }

        /**
         * Rebuilds the item cache by visiting each section and adding entries for each row.
         */
        private void buildEntries() {
            // Full rebuild on every change, linear in the total row count across all sections.
            entries.clear();
            for (int sectionIndex = 0; sectionIndex < sections.size(); sectionIndex++) {
                Section section = sections.get(sectionIndex);
                boolean hasHeader = section.hasHeader();
                // getRowCount is 0 for a section with no data, so an empty section contributes no
                // header either.
                for (int row = 0; row < section.getRowCount(); row++) {
                    CacheEntry entry = new CacheEntry();
                    entry.sectionIndex = sectionIndex;
                    entry.isHeader = hasHeader && row == 0;
                    if (entry.isHeader) {
                        entry.viewType = section.getHeaderViewType();
                        entry.itemIndex = -1;
                    } else {
                        // Converts the row to a data index. For example, with a header, row 3 is
                        // data index 2.
                        int actualRow = hasHeader ? row - 1 : row;
                        int itemViewType = section.getViewType(actualRow);
                        // Hidden rows are skipped, so later data indices in the section end up at
                        // lower adapter positions. For data indices 0 to 2 where index 1 is
                        // hidden, the header sits at the section start, index 0 at start+1 and
                        // index 2 at start+2.
                        if (itemViewType == Integer.MIN_VALUE) {
                            continue;
                        }
                        entry.viewType = itemViewType;
                        entry.itemIndex = actualRow;
                    }
                    entries.add(entry);
                }
            }
        }

        int getCount() {
            return entries.size();
        }

        /**
         * Returns the specified index of the item cache.
         * @param index the index to fetch.
         * @return the cache entry corresponding to the specified index.
         */
        CacheEntry getEntry(int index) {
            // A position past the end triggers one rebuild in case the cache went stale. If the
            // index is still out of range, get throws.
            if (index >= entries.size()) {
                buildEntries();
            }
            return entries.get(index);
        }
    }

    /**
     * Generates a header view to display at the top of each section. This provider does not require a view holder.
     * If you want a standard view holder to represent your header, simply make one of your Section.getViewType values return your header type.
     * @param context a context in which this view may be made.
     * @return the inflated view to display at the top of each section.
     */
    protected abstract View createHeaderView(Context context);

    /**
     * Called when a sticky header is clicked by the user.
     * @param index the index of the sticky header.
     * @param v the view of the sticky header.
     */
    protected abstract void onStickyHeaderClicked(int index, View v);

    private class StickyTouchListener implements RecyclerView.OnItemTouchListener {
        private boolean pressedAboveHeader = false;
        private int headerBottom = 0;
        private int stickyPosition = -1;
        private View stickyView;

        void setStickyHeader(int stickyPosition, int headerBottom, View headerView) {
            this.headerBottom = headerBottom;
            this.stickyPosition = stickyPosition;
            this.stickyView = headerView;
        }

        void clearTouchState() {
            stickyView = null;
            stickyPosition = -1;
            headerBottom = 0;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // ACTION_DOWN and moves are never consumed, so scrolling that starts on the header
            // still works.
            boolean consumed = false;
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (e.getY() < headerBottom) {
                        pressedAboveHeader = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Any release inside the header band is consumed, so it does not reach the row
                    // underneath. A click fires only if the press also began there and a header is
                    // set.
                    if (e.getY() < headerBottom) {
                        if (pressedAboveHeader && stickyView != null && stickyPosition >= 0) {
                            onStickyHeaderClicked(stickyPosition, stickyView);
                        }
                        consumed = true;
                    } else {
                        consumed = false;
                    }
                    // Reset on every release, so a press that started elsewhere cannot combine
                    // with a later one.
                    pressedAboveHeader = false;
                    break;
                default:
            }
            return consumed;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    /**
     * A section of view holders within a StickyHeaderSectionAdapter.
     * Each section represents a logical set of views within the adapter that belong in a set, and have an optional sticky header attached to them.
     *
     * If your section is backed by a PEListObservable, use ObservableSection instead.
     */
    public abstract static class Section {
        /**
         * Set only through attach. While null, every notification from this section is ignored.
         */
        StickyHeaderSectionAdapter adapter;

        /**
         * Notifies the adapter that the header row of this section has changed and needs to be rebound.
         */
        public final void refreshHeader() {
            if (adapter == null) {
                return;
            } else if (!hasHeader() || getDataCount() <= 0) {
                return;
            }
            adapter.dispatchRangeChanged(this, 0, 1);
        }

        /**
         * Attaches this section to the given parent adapter.
         * @param adapter the adapter to attach to.
         */
        final void attach(StickyHeaderSectionAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * An override to handle setting the view in the sticky header.
         * @param v the sticky header view.
         */
        public void bindHeaderView(View v) {
        }

        /**
         * An override to handle binding the header row of this section.
         * @param header the header RecyclerView.ViewHolder view holder, as returned by the call to StickyHeaderSectionAdapter.onCreateViewHolder
         */
        public void onBindHeader(RecyclerView.ViewHolder header) {
        }

        /**
         * Return the header type to represent this section's sticky header.
         * @return the type of the sticky header.
         */
        public int getHeaderViewType() {
            return -1;
        }

        /**
         * @return true if this section has a sticky header.
         */
        public abstract boolean hasHeader();

        /**
         * @return the number of data rows contained within this section. This does not include the header row if it is present.
         */
        public abstract int getDataCount();

        /**
         * Returns the view type for the given data row. The header row is not included in this calculation. Index zero will correspond to the first data row.
         * Return Integer.MIN_VALUE to exclude this row from being shown to the user.
         * @param dataIndex the index of the row to get the type for.
         * @return the type matching the row specified by dataIndex.
         */
        public abstract int getViewType(int dataIndex);

        /**
         * Called when a row needs bound to the specified view holder.
         * @param holder the RecyclerView.ViewHolder view holder, as returned by the call to StickyHeaderSectionAdapter.onCreateViewHolder
         * @param index the data location of the row to bind. The index excludes the header row if it is present (i.e: index zero will be the first data row.)
         */
        abstract void onBindItem(RecyclerView.ViewHolder holder, int index);

        /**
         * @return the number of rows in this section (including the header row if it is present.)
         */
        public final int getRowCount() {
            int dataCount = getDataCount();
            // Zero or negative data counts both yield no rows, header included.
            if (dataCount <= 0) {
                return 0;
            }
            return hasHeader() ? dataCount + 1 : dataCount;
        }
    }

    /**
     * A section of view holders within a StickyHeaderSectionAdapter.
     * Each section represents a logical set of views within the adapter that belong in a set, and have an optional sticky header attached to them.
     *
     * This section uses a PEListObservable to watch an owned list for updates and to change what data is drawn by the adapter.
     * To use, subclass this section.
     *
     * If your section is not backed by a PEListObservable, use Section instead.
     */
    public static abstract class ObservableSection<ItemRowDataType> extends Section {
        private PEListObservable<ItemRowDataType> observable = new PEListObservable<>(new ArrayList<ItemRowDataType>());

        /**
         * Represents a section in the containing adapter backed by the given observable, and listens for its update events.
         * @param obs the list observable to attach to.
         */
        public ObservableSection(PEListObservable<ItemRowDataType> obs) {
            // A null observable is replaced by an empty list, so observable is never null
            // afterwards.
            setObservable((obs == null) ? new PEListObservable<>(new ArrayList<ItemRowDataType>()) : obs);
        }

        /**
         * @return the number of data items in the underlying observable array.
         */
        @Override
        public final int getDataCount() {
            return observable.size();
        }

        /**
         * @param dataIndex the index of the row to get the type for.
         * @return the type matching the row specified by dataIndex.
         */
        @Override
        public final int getViewType(int dataIndex) {
            ItemRowDataType item = getItem(dataIndex);
            // Null items are hidden by returning Integer.MIN_VALUE, which buildEntries skips.
            if (item != null) {
                return getRowViewType(dataIndex, item);
            }
            return Integer.MIN_VALUE;
        }

        // Binds the row only when the observable holds a non-null item at that index.
        @Override
        void onBindItem(RecyclerView.ViewHolder holder, int index) {
            ItemRowDataType item = getItem(index);
            if (item != null) {
                bindItem(holder, index, item);
            }
        }

        /**
         * Returns the item at the specified index.
         * @param index the absolute index of the item to return.
         * @return the item at the given index.
         */
        private ItemRowDataType getItem(int index) {
            return observable.get(index);
        }

        /**
         * @param dataIndex the item row of the row to return the view type for.
         * @param entry the non-null item at the specified data index.
         * @return the view type for the given item row.
         */
        public abstract int getRowViewType(final int dataIndex, final ItemRowDataType entry);

        /**
         * Called to bind the view holder displayed at the specified data index. Items whose getRowViewType is Integer.MIN_VALUE are not drawn by the adapter.
         * @param holder the RecyclerView.ViewHolder view holder, as returned by the call to StickyHeaderSectionAdapter.onCreateViewHolder
         * @param dataIndex the position of the data row to bind. This does not include the header position (i.e: index zero will correspond with the first data row.)
         * @param item the non-null item at the specified item index.
         */
        public abstract void bindItem(final RecyclerView.ViewHolder holder, final int dataIndex, final ItemRowDataType item);

        /**
         * @param obs set the observable for this section to monitor. This will subscribe to the observable and handle view update logic accordingly.
         */
        public final void setObservable(PEListObservable<ItemRowDataType> obs) {
            observable = obs;
            // Any earlier subscription by this section is released before subscribing to the new
            // observable, so events from the previous list no longer reach this section.
            PEBindingManager.release(this);
            observable.subscribeAndNotify(this, new IPEListEventListener<ObservableSection<ItemRowDataType>, ItemRowDataType>() {
                @Override
                public void onListReset(ObservableSection<ItemRowDataType> self, final List<ItemRowDataType> model, List<ItemRowDataType> viewModel) {
                    self.onDataChanged(model);
                }

                @Override
                public void onRangeRemoved(ObservableSection<ItemRowDataType> self, final List<ItemRowDataType> model, List<ItemRowDataType> viewModel, final PEIndexRange range) {
                    self.onItemsRemoved(model, range.getStart(), range.getLength());
                }

                @Override
                public void onRangeInserted(ObservableSection<ItemRowDataType> self, final List<ItemRowDataType> model, List<ItemRowDataType> viewModel, final PEIndexRange range) {
                    self.onItemsInserted(model, range.getStart(), range.getLength());
                }

                @Override
                public void onRangeReplaced(ObservableSection<ItemRowDataType> self, final List<ItemRowDataType> model, List<ItemRowDataType> viewModel, final PEIndexRange oldRange, final PEIndexRange newRange) {
                    // Replacements that start at different indices cannot be described as one
                    // removal plus one insertion, so the whole section is reloaded.
                    if (oldRange.getStart() != newRange.getStart()) {
                        self.onDataChanged(model);
                    } else {
                        self.onItemsUpdated(model, oldRange.getStart(), oldRange.getLength(), newRange.getLength());
                    }
                }
            });
        }

        /**
         * @param model the underlying data list for this observable.
         * @return the number of rows that this section would contain given the passed data list.
         */
        private int getSectionSize(List<ItemRowDataType> model) {
            if (model == null || model.isEmpty()) {
                return 0;
            }
            // Like getRowCount, an empty model has no rows, header included.
            return model.size() + (hasHeader() ? 1 : 0);
        }

        private void onItemsUpdated(final List<ItemRowDataType> model, int startIndex, int removeCount, int insertCount) {
            // A change to or from an empty list falls back to a full reload, since the header row
            // appears or disappears along with the data.
            if (model == null || model.size() == 0 || observable.size() == 0) {
                onDataChanged(model);
                return;
            }
            if (hasHeader()) {
                // Shifts past the header row so that the position is section-relative, as the
                // adapter expects.
                startIndex++;
            }
            if (adapter != null) {
                adapter.dispatchRangeRemovedAndInserted(this, startIndex, removeCount, insertCount);
            }
        }

        /**
         * Called when this section should trigger a full update: the rows for the dispatched list are removed and the rows for the observable's current items are inserted.
         * @param data the list dispatched by the observable.
         */
        private void onDataChanged(final List<ItemRowDataType> data) {
            // The old size is the rows the list shows for this section now and the new size comes
            // from the observable's current items. For example, 3 shown rows and 5 current items
            // with a header remove 3 rows and insert 6 rows at position 0.
            int removeCount = adapter != null ? adapter.shownRowCount(this) : getSectionSize(data);
            int insertCount = getSectionSize(observable.getItems());
            if (adapter != null) {
                adapter.dispatchRangeRemovedAndInserted(this, 0, removeCount, insertCount);
            }
        }

        /**
         * Called when the underlying observable has added new item(s) to its list.
         * @param allData the list dispatched by the observable.
         * @param startIndex the start index of the inserted rows, not counting the header row.
         * @param insertCount the number of rows added to the section.
         */
        private void onItemsInserted(final List<ItemRowDataType> allData, int startIndex, int insertCount) {
            // Insertion into an empty list adds the header row too, so a full reload is used
            // instead.
            if (allData == null || allData.size() == 0) {
                onDataChanged(allData);
                return;
            }
            if (hasHeader()) {
                startIndex++;
            }
            if (adapter != null) {
                adapter.dispatchRangeInserted(this, startIndex, insertCount);
            }
        }

        /**
         * Called when the underlying observable has removed item(s) from its list.
         * @param modelData the list dispatched by the observable.
         * @param startIndex the start index of the removed rows, not counting the header row.
         * @param removeCount the number of rows removed from the section.
         */
        private void onItemsRemoved(final List<ItemRowDataType> modelData, int startIndex, int removeCount) {
            // Once the observable is empty the header row disappears as well, so a full reload is
            // used instead.
            if (observable.size() == 0) {
                onDataChanged(modelData);
                return;
            }
            if (hasHeader()) {
                startIndex++;
            }
            if (adapter != null) {
                adapter.dispatchRangeRemoved(this, startIndex, removeCount);
            }
        }
    }
}
