/*
 * Turns the recycler view's pixel scroll offset into a page index by rounding to the nearest page
 * width, and reports that index on every scroll event. When a drag by the user comes to rest, it
 * snaps by smooth-scrolling to that page. onScrolled keeps currentPage up to date and
 * onScrollStateChanged reads it, so the snap targets the page worked out last during the drag.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders.viewpager

import androidx.recyclerview.widget.RecyclerView

/**
 * Follows the horizontal scroll of a pager's recycler view, reports the page in view and snaps to it when the
 * scroll settles.
 */
internal class PageScrollListener(
    private val recyclerView: RecyclerView,
    private val onPageChanged: (Int) -> Unit,
    private val pageWidth: Int
) : RecyclerView.OnScrollListener() {

    private var currentPage: Int = 0

    private var draggedByUser: Boolean = false

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // pageWidth never changes, so a non-positive width means no page is ever reported and
        // every snap goes to page 0.
        if (pageWidth <= 0) {
            return
        }
        val offset = recyclerView.computeHorizontalScrollOffset()
        // Adding half a page before dividing rounds to the nearest page: with pageWidth 300,
        // offset 449 gives 599 / 300 = 1 and offset 450 gives 600 / 300 = 2. The clamp keeps
        // overscroll within 0 and the last item.
        currentPage = ((offset + pageWidth / 2) / pageWidth).coerceIn(0, lastPage())
        onPageChanged(currentPage)
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            draggedByUser = true
        } else if (newState == RecyclerView.SCROLL_STATE_IDLE && draggedByUser) {
            draggedByUser = false
            val manager = this.recyclerView.layoutManager
            if (manager is LinearLayoutManagerWithSmoothScroller) {
                // Passes the margin that leaves a page centred: a 1080 px view with 900 px pages
                // gives (1080 - 900) / 2 = 90.
                manager.setScrollOffset((this.recyclerView.width - pageWidth) / 2)
            }
            this.recyclerView.smoothScrollToPosition(currentPage)
        }
    }

    private fun lastPage(): Int {
        val count = recyclerView.adapter?.itemCount ?: 0
        return if (count > 0) count - 1 else 0
    }
}
