/*
 * Lets StickyHeaderItemDecoration map adapter positions to sections and supply the header view,
 * which the decoration creates once and binds again as the top section changes.
 */
package epic.mychart.android.library.customadapters.StickyHeaderSectionAdapter;

import android.content.Context;
import android.view.View;

/**
 * An adapter whose section headers stay at the top of the list while their section is scrolled.
 */
public interface StickyHeaderProvider {
    /**
     * @return the view drawn as the sticky header
     */
    View createStickyHeader(Context context, int stickyPosition);

    /**
     * Called on every frame before the header is measured and drawn, possibly for a different
     * section than the one the view was created for.
     */
    void bindStickyHeader(View headerView, int stickyPosition);

    /**
     * @param position the section index
     * @return true if the section's header sticks
     */
    boolean isStickyPosition(int position);

    /**
     * @param headerPosition an adapter position
     * @return the index of the section holding the position, or -1
     */
    int getSectionIndex(int headerPosition);

    /**
     * Called each time the sticky header is drawn, with the bottom edge it is drawn to.
     */
    void showStickyHeader(int stickyPosition, int headerBottom, View stickyView);

    /**
     * Called when no header sticks.
     */
    void clearStickyHeader();
}
