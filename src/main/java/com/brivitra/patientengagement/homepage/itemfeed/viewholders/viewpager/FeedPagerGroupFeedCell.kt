package com.brivitra.patientengagement.homepage.itemfeed.viewholders.viewpager

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.utilities.UiUtil
import com.brivitra.patientengagement.core.utilities.color.ColorUtil
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.AbstractFeedCell
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem

/**
 * Behavior for a group feed cell that consists of a swipeable group of items.
 */
abstract class FeedPagerGroupFeedCell : AbstractFeedCell {

    /** View that displays the title of this item */
    private lateinit var titleView: TextView

    /** Recycler view used to display multiple pages in a horizontal scroll */
    private lateinit var recyclerView: RecyclerView

    /** Linear layout containing page indicator children (e.g. ImageViews) */
    private lateinit var pageIndicator: LinearLayout

    /** Image view of the icon at the top */
    private lateinit var titleImage: ImageLoaderImageView

    /** Layout containing the entire cell's contents */
    private lateinit var containerLayout: LinearLayout

    /** Tracks the last width of the cell */
    private var lastWidth: Int = 0

    /** Layout change listener to detect changes in the cell's width */
    private var layoutChangeListener: OnLayoutChangeListener? = null

    /** Page index of the selected page */
    private var selectedPage: Int = -1


    /**
     * A simple interface to represent a page item.
     */
    interface PageItem


    /**
     * ViewHolder associated with the pages to be scrolled through in this cell.
     */
    abstract class PageViewHolder(view: View) : RecyclerView.ViewHolder(view)


    /**
     * The adapter to control the recycler view pages.
     */
    internal class PagerAdapter(
        private val items: List<PageItem>,
        private val itemWidth: Int,
        private val itemHeight: Int,
        private val feedCell: FeedPagerGroupFeedCell
    ) : RecyclerView.Adapter<PageViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(feedCell.getItemLayoutId(), parent, false)
            // Every page gets the same computed width and height, whatever its own layout
            // declares.
            view.layoutParams = view.layoutParams.apply {
                width = itemWidth
                height = itemHeight
            }
            return feedCell.createViewHolder(view)
        }

        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            feedCell.bindItem(holder, items[position])
        }

        override fun getItemCount(): Int = items.size
    }


    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)


    /**
     * Get the layout resource ID to use for each pagerview page.
     */
    abstract fun getItemLayoutId(): Int


    /**
     * Create view holder instance from a View.
     */
    abstract fun createViewHolder(view: View): PageViewHolder


    /**
     * Bind the paged view to this feed item.
     */
    abstract fun bindItem(holder: PageViewHolder, pageItem: PageItem)


    /**
     * Get the title for this feed item.
     */
    abstract fun getTitle(item: AbstractFeedItem?): String


    /**
     * Get the image for this feed item
     */
    abstract fun getImageSource(item: AbstractFeedItem?): IImageDataSource?


    /**
     * Gets the number of items in view pager.
     */
    abstract fun getPageCount(item: AbstractFeedItem?): Int


    /**
     * Gets the list of page items in view pager.
     */
    abstract fun getPageItems(item: AbstractFeedItem?): List<PageItem>


    /**
     * Set up each page in the pager
     */
    private fun layoutPages(feedItem: AbstractFeedItem, cellWidth: Int) {
        // Recording the width lets the layout change listener skip re-laying out at an unchanged
        // width.
        lastWidth = cellWidth

        var width = cellWidth
        if (getPageCount(feedItem) > 1) {
            // With more than one page, each page takes 87.5% of the cell width. For example, a 400
            // px cell gives 350 px pages.
            width = (width * WIDTH_MULTIPLIER).toInt()
        }

        // Create an inflater and populate an item view
        val inflater = LayoutInflater.from(context)

        // A throwaway holder with no parent is used only to measure each page's content before the
        // real pages exist.
        val itemView = inflater.inflate(getItemLayoutId(), null, false)
        val holder = createViewHolder(itemView)

        var maxHeight = 0

        // Determine the max height of all the view holders so we can use
        // that to arrange all the pages
        getPageItems(feedItem).forEach { item ->
            bindItem(holder, item)
            // Width is fixed to the page width and height is unconstrained, so the measured height
            // is the content's natural height at that width.
            holder.itemView.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.UNSPECIFIED)
            // The tallest page sets the height of every page, so the row doesn't jump in size
            // while swiping.
            maxHeight = maxHeight.coerceAtLeast(holder.itemView.measuredHeight)
        }

        // Set up recycler view
        val manager = LinearLayoutManagerWithSmoothScroller(context, LinearLayoutManager.HORIZONTAL, false)

        manager.setRecycleChildrenOnDetach(true)
        recyclerView.layoutManager = manager

        val pagerAdapter = PagerAdapter(getPageItems(feedItem), width, maxHeight, this)
        recyclerView.adapter = pagerAdapter

        // Set the height of the recycler view
        val expectedHeight = maxHeight + 2 * resources.getDimensionPixelSize(R.dimen.wp_general_margin_half)
        (recyclerView.layoutParams as LinearLayout.LayoutParams).apply {
            height = expectedHeight
            recyclerView.layoutParams = this
        }

        if (getPageCount(feedItem) > 1) {
            // A single page has no indicator dots, so no scroll tracking is attached.
            setScroll(width)
        }
    }


    /**
     * Set the color of the page indicator
     */
    private fun setPageIndicatorColor(index: Int) {
        // Repaints only when the page changes. bind resets selectedPage to -1, so the first call
        // for page 0 always paints.
        if (index != selectedPage) {
            selectedPage = index

            // Loop through the page indicator children and set their colors.
            // Selected item is full opacity
            for (i in 0 until pageIndicator.childCount) {
                // mutate gives each dot its own drawable state, so setting the color doesn't
                // change the shared resource.
                val innerCell: GradientDrawable = recyclerView.resources.getDrawable(R.drawable.wp_tutorial_page_indicator_selected, null).mutate() as GradientDrawable
                containerViewHolder?.getPerson()?.let { person -> innerCell.setColor(person.getColor(context)) }
                pageIndicator.getChildAt(i).background = innerCell
                // The selected dot is fully opaque and the others are drawn at half opacity.
                pageIndicator.getChildAt(i).alpha = if (index == i) 1.0f else 0.5f
            }
        }
    }


    private fun setScroll(cellWidth: Int) {
        // Add a scroll listener to recalculate the PageIndicatorColor whenever a scroll occurs
        val scrollListener = PageScrollListener(recyclerView, { page ->
            setPageIndicatorColor(page)
        }, cellWidth)
        // Clearing first keeps re-layouts and rebinds from piling up scroll listeners.
        recyclerView.clearOnScrollListeners()
        recyclerView.addOnScrollListener(scrollListener)
    }


    /**
     * @see AbstractFeedCell.bind
     */
    override fun bindItem(feedItem: AbstractFeedItem) {
        super.bindItem(feedItem)

        // The title is set on every bind, because the cell may be recycled for another item.
        titleView.text = getTitle(feedItem)

        // Theme-ify the view with the Person color of the container
        containerViewHolder?.getPerson()?.let { person ->
            titleView.setTextColor(person.getTextColor(context))
        }

        titleView.typeface = Typeface.create(FONT_FAMILY, Typeface.NORMAL)

        // Tint the image with the Person's color
        titleImage.loadImage(getImageSource(feedItem), null, null, null) { drawable ->
            containerViewHolder?.getPerson()?.let { person ->
                UiUtil.applyTint(drawable, person.getColor(context))
            }
            // The drawable is returned so the loader displays it, tinted or not.
            drawable
        }

        // Catch scenarios where our width could be changed. If it does, we'll need to recalculate the width and height
        // to make our views fit.
        lastWidth = 0
        // Drop the listener from an earlier bind so recycled cells don't stack listeners that
        // still hold an old feed item.
        layoutChangeListener?.let {
            removeOnLayoutChangeListener(it)
            layoutChangeListener = null
        }

        layoutChangeListener = OnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            val viewWidth = view.width
            if (viewWidth != lastWidth) {
                // Post the re-layout in case we're inside a re-layout
                lastWidth = viewWidth
                // Posting avoids starting a new layout pass while this one is still running. The
                // 10 ms delay lets the current pass finish first, and lastWidth is set before
                // posting so later passes at the same width don't queue it again.
                postDelayed({ layoutPages(feedItem, viewWidth) }, 10)
            }
        }
        addOnLayoutChangeListener(layoutChangeListener)

        // Width is 0 before the first layout. In that case the layout change listener lays out the
        // pages once a real width is known.
        if (width > 0) {
            layoutPages(feedItem, width)
        }

        // Dots are rebuilt on every bind, because recycled cells may have had a different page
        // count.
        pageIndicator.removeAllViews()

        if (getPageCount(feedItem) <= 1) {
            pageIndicator.visibility = View.GONE
            // Reset so a later multi-page bind repaints from page 0.
            selectedPage = -1
        } else {
            selectedPage = -1
            pageIndicator.visibility = View.VISIBLE
            val size = resources.getDimensionPixelOffset(R.dimen.wp_explore_more_page_indicator_size)
            val margin = resources.getDimensionPixelSize(R.dimen.wp_general_margin_half)

            val imageParams = LinearLayout.LayoutParams(size, size).apply {
                marginStart = margin
                marginEnd = margin
            }

            // Create a simple page indicator (just a series of dots)
            for (i in 0 until getPageCount(feedItem)) {
                val imageView = ImageView(context)

                // One params object is shared by all dots, giving each the same size and a
                // half-margin on both sides.
                pageIndicator.addView(imageView, imageParams)
            }
            // Dots start with the first page marked as selected.
            setPageIndicatorColor(0)
        }

        // Change the container colors to be tinted with the Person's color
        containerViewHolder?.getPerson()?.let { person ->
            val containerColor = person.getColor(context)
            // CONTAINER_ALPHA, 0.1, is the blend amount passed for the person color and white.
            val containerBackgroundColor = ColorUtil.blendColors(containerColor, Color.WHITE, CONTAINER_ALPHA)
            val containerShape = GradientDrawable()
            containerShape.setColor(containerBackgroundColor)
            // The border uses the person color at full strength, 2 px wide.
            containerShape.setStroke(CONTAINER_BORDER_WIDTH, containerColor)
            containerShape.shape = GradientDrawable.RECTANGLE
            containerLayout.background = containerShape
        }
    }


    /**
     * @see AbstractFeedCell.bindViews
     */
    override fun bindViews() {
        titleView = findViewById<TextView>(R.id.wp_pager_title)!!
        recyclerView = findViewById<RecyclerView>(R.id.wp_pager_recyclerview)!!
        pageIndicator = findViewById<LinearLayout>(R.id.wp_pager_page_indicator)!!
        titleImage = findViewById<ImageLoaderImageView>(R.id.wp_pager_image)!!
        containerLayout = findViewById<LinearLayout>(R.id.wp_container_layout)!!
    }


    companion object {

        private const val FONT_FAMILY = "sans-serif-medium"
        private const val CONTAINER_BORDER_WIDTH = 2
        private const val CONTAINER_ALPHA = 0.1f
        private const val WIDTH_MULTIPLIER = 0.875f
    }
}
