package com.brivitra.patientengagement.core.ui.buttons

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.graphics.ColorUtils
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil
import com.brivitra.patientengagement.core.utilities.UiUtil

/**
 * A standard button.
 *
 * @param context - our context
 * @param attrs - our attributes
 * @param defStyle - our default style
 */
class StandardButton(context: Context, attrs: AttributeSet?, defStyle: Int) : LinearLayout(
    context, attrs, defStyle), IButton {
    private val containerLayout: LinearLayout
    override val buttonTextView: TextView
    override val iconView: ImageLoaderImageView
    override var buttonOrientation: ButtonOrientation = ButtonOrientation.HORIZONTAL
        set(value) {
            field = value
            // Reapplies the layout immediately, because the icon's presence and position decide
            // the text margins for the new orientation.
            CoreButtonUtils.configureOrientation(containerLayout, buttonOrientation, buttonTextView, iconView.drawable != null, putIconAfterText, halfPadding)
        }
    override var buttonPriority: ButtonPriority = ButtonPriority.PRIMARY
        set(value) {
            field = value
            applyTonePalette()
        }
    override var buttonTone: ButtonTone = ButtonTone.POSITIVE
        set(value) {
            field = value
            applyTonePalette()
        }
    fun getCornerRadius(): Float {
        return cornerRadius
    }
    fun getLogStatementLock(): Boolean {
        return logStatementLock
    }
    override var iconColor: Int? = null
        set(value) {
            field = value
            updateColors()
        }
    override var iconSize: Int
        get() {
            return iconView.layoutParams.width
        }
        set(value) {
            iconView.layoutParams.width = value
            iconView.layoutParams.height = value
        }
    override var putIconAfterText: Boolean = false
        set(value) {
            field = value
            CoreButtonUtils.layoutIconAndText(iconView, containerLayout, buttonOrientation, buttonTextView, putIconAfterText, halfPadding)
        }
    fun getTextColor(): Int {
        return textColor
    }
    fun getTheme(): IPETheme? {
        return theme
    }
    fun getToneColor(): Int {
        return toneColor
    }
    override fun isLoading(): Boolean {
        return loading
    }
    override val textIsEllipsized: Boolean
        get() {
            buttonTextView.layout?.let {
                return it.getEllipsisCount(buttonTextView.lineCount - 1) > 0
            }
            return false
        }
    override val textIsMultiline: Boolean
        get() {
            buttonTextView.layout?.let {
                return it.lineCount > 1
            }
            return false
        }
    override var buttonText: String
        get() {
            return buttonTextView.text.toString()
        }
        set(value) {
            buttonTextView.text = value
        }
    override var buttonTextSize: Float
        get() {
            return buttonTextView.textSize
        }
        set(value) {
            buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, value)
        }
    /**
     * Shows the icon if it has a drawable and hides it otherwise.
     *
     * @param refreshColors optional parameter to refresh colors
     */
    override fun updateIconVisibility(refreshColors: Boolean) {
        if (iconView.drawable == null) {
            iconView.visibility = GONE
            return
        }
        iconView.visibility = VISIBLE
        if (refreshColors) {
            updateColors()
        }
        CoreButtonUtils.applyTextPadding(buttonOrientation, buttonTextView, putIconAfterText, halfPadding)
    }
    override fun isDisabled(): Boolean {
        return disabled
    }
    /**
     * Set the logStatementLock
     *
     * @param logStatementLock - true if we should lock our log statement, false if not
     */
    override fun setLogStatementLock(logStatementLock: Boolean) {
        this.logStatementLock = logStatementLock
    }
    /**
     * Sets the corner radius of the button
     *
     * @param cornerRadius - the corner radius
     */
    override fun setCornerRadius(cornerRadius: Float) {
        this.cornerRadius = cornerRadius
        invalidate()
    }
    /**
     * Set the disabled state of the button.
     *
     * @param disabled The disabled state.
     */
    override fun setDisabled(disabled: Boolean) {
        this.disabled = disabled
        updateDisabledState()
    }
    /**
     * Set loading state of the button.
     *
     * @param loading The loading state.
     */
    override fun setLoading(loading: Boolean) {
        this.loading = loading
        updateLoadingState()
    }
    /**
     * Depending on the RecyclerView scroll, animate in/out the button.
     *
     * @param recyclerView - the RecyclerView this StandardButton is tracking to know when to animate
     */
    fun setRecyclerView(recyclerView: RecyclerView?) {
        // With accessibility enabled no listener is attached, so the button stays expanded and its
        // text stays readable. A null view is ignored in the same way.
        if (!AccessibilityUtil.isAccessibilityEnabled(context) && recyclerView != null) {
            // A new listener is added on every call and earlier ones are not removed. Calling this
            // repeatedly on the same list stacks listeners.
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    handleScroll(this@StandardButton, dy, recyclerView.computeVerticalScrollOffset())
                }
            })
        }
    }
    /**
     * Set the scroll view that will control expand and collapse animations.
     *
     * @param scrollView the scroll to check when animating the button
     */
    fun setScrollView(scrollView: ScrollView?) {
        if (!AccessibilityUtil.isAccessibilityEnabled(context) && scrollView != null) {
            // The previous listener is removed from the new view's observer. If the earlier view
            // had a different observer, its listener stays attached there.
            scrollListener?.let {
                scrollView.getViewTreeObserver().removeOnScrollChangedListener(it)
            }
            scrollListener = ViewTreeObserver.OnScrollChangedListener { onScrollViewChanged(this@StandardButton, scrollView) }
            scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener)
        }
    }
    /**
     * Set the text color of the button.
     *
     * @param textColor - the button's text color
     */
    override fun setTextColor(textColor: Int) {
        this.textColor = textColor
        updateColors()
    }
    /**
     * Set the theme.
     *
     * @param theme - Theme
     */
    override fun setTheme(theme: IPETheme?) {
        this.theme = theme
        applyTonePalette()
    }
    /**
     * Set the tonal color for the button.
     *
     * @param toneColor - the color to use
     */
    override fun setToneColor(toneColor: Int) {
        this.toneColor = toneColor
        updateColors()
    }
    /**
     * Set the scroll view that will control expand and collapse animations.
     *
     * @param scrollView the scroll to check when animating the button
     */
    fun setScrollView(scrollView: NestedScrollView?) {
        if (!AccessibilityUtil.isAccessibilityEnabled(context) && scrollView != null) {
            scrollListener?.let {
                scrollView.getViewTreeObserver().removeOnScrollChangedListener(it)
            }
            scrollListener = ViewTreeObserver.OnScrollChangedListener { onNestedScrollChanged(this@StandardButton, scrollView) }
            scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener)
        }
    }
    /**
     * How far a primary button moves down while it is pressed.
     */
    private val pressOffset = 2.0f
    /**
     * The corner radius of the button.
     */
    private var cornerRadius = resources.getDimension(R.dimen.wp_general_button_corner_radius)
    /**
     * The color of the button text.
     */
    private var textColor = Color.WHITE
    /**
     * Padding values for the standard button.
     */
    private val halfPadding = resources.getDimensionPixelSize(R.dimen.wp_general_padding_half)
    private val doublePadding = resources.getDimensionPixelSize(R.dimen.wp_general_padding_double)
    /**
     * The tonal color to apply.
     */
    private var toneColor = Color.WHITE
    /**
     * The background color of the button.
     */
    private var backgroundColor = Color.WHITE
    /**
     * The Branded color theme.
     */
    private var theme: IPETheme? = ContextProvider.getCurrentTheme()
    /**
     * The [Paint] object to draw the strokes for all buttons and the animation when the button is pressed.
     */
    private val strokePaint = Paint()
    /**
     * The [Paint] object to draw the fills for primary and uses in the animation when the button is pressed.
     */
    private val fillPaint = Paint()
    /**
     * The width of the stroke for the button, set in dp.
     */
    private val strokeWidth = UiUtil.dipToPixels(context, 2F)
    /**
     * The width of the stroke for the button when clicked, set in dp
     */
    private val pressedStrokeWidth = UiUtil.dipToPixels(context, 3F)
    /**
     * Duration of collapse/expand animation.
     */
    private val animationDuration = 300L
    /**
     * Delay for collapse/expand animation to start.
     */
    private val animationDelay = 50L

    /**
     * Bounds of the button when expanded or collapsed used for determining click actions and drawing.
     */
    private val bounds = Rect()
    /**
     * Determines if the button is disabled.
     */
    private var disabled = false
    /**
     * Determines if the button is loading.
     */
    private var loading = false
    /**
     * The state of the button, expanded or collapsed.
     */
    private var expanded = true
    /**
     * Animator for the button.
     */
    private var animator: ObjectAnimator? = null
    private val loadingIndicator = ProgressBar(context)
    /**
     * Track the scroll listener so that it can be removed when a new scroll view is set.
     */
    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null
    /**
     * Radius of the corners of the button.
     */
    private var roundRadius = 0.0f
    private var rightToLeft = false
    /**
     * Percentage that the button is collapsed or expanded.
     */
    private var expandFraction = 0.0f
    private var logStatementLock: Boolean = false
    /**
     * The default constructor.
     *
     * @param context the context of the application
     */
    constructor(context: Context) : this(context, null)
    init {
        inflate(context, R.layout.wp_core_standard_button, this)
        containerLayout = findViewById<LinearLayout>(R.id.containing_linear_layout)!!
        buttonTextView = findViewById<TextView>(R.id.button_text_view)!!
        iconView = findViewById<ImageLoaderImageView>(R.id.icon_view)!!

        // Horizontal padding is doublePadding and vertical padding is half of it. onDraw reapplies
        // these values while expanded and halves the horizontal padding while collapsed.
        setPadding(doublePadding, doublePadding / 2, doublePadding, doublePadding / 2)
        if (theme == null) {
            // If the theme is not set, grab it from the component api
            val componentAPIProvider = ComponentAPIProvider.getInstance()
            val myChartRefAPI = componentAPIProvider.getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
            myChartRefAPI?.let {
                setTheme(it.getPETheme())
            }
        }

        CoreButtonUtils.hideLoadingIndicator(loadingIndicator)
        // The spinner is added after inflation, so it is the last child and draws above the
        // container.
        addView(loadingIndicator)
        iconView.visibility = View.GONE
        // Setting iconSize writes the layout params directly and does not request layout. It
        // relies on the first layout pass still being ahead.
        iconSize = resources.getDimensionPixelSize(R.dimen.wp_standard_button_image_size)
        buttonTextSize = resources.getDimension(R.dimen.wp_standard_button_text_size)
        applyTonePalette()
        setupTouchListener()
        background = GradientDrawable()
        rightToLeft = context.resources.getBoolean(R.bool.wp_is_right_to_left)
        strokePaint.isAntiAlias = true
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = strokeWidth
        // The outline reads bounds and roundRadius at query time. Any change to them needs
        // invalidateOutline(), which updateExpandFraction does when asked.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline
                    .setRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, roundRadius)
            }
        }
        // Clipping to the outline keeps the children and the background color inside the rounded,
        // possibly collapsed bounds. onDraw calls drawColor on the whole canvas and relies on this
        // clip.
        clipToOutline = true
        expanded = true
        // Starts fully expanded without invalidating, because the view has not been measured or
        // attached yet. The bounds stay empty until onMeasure runs.
        updateExpandFraction(1.0f, false)
    }
    /**
     * Update strokePaint and fillPaint base on the priority.
     */
    private fun updateColors() {
        // Primary buttons keep fillPaint as a 20% darker tone for the bottom bar. Secondary
        // buttons use the tone for the stroke. Tertiary buttons hide the stroke until pressed.
        when (buttonPriority) {
            ButtonPriority.PRIMARY -> {
                backgroundColor = toneColor
                fillPaint.color = ColorUtils.blendARGB(toneColor, Color.BLACK, 0.2f)
            }
            ButtonPriority.SECONDARY -> {
                backgroundColor = Color.WHITE
                strokePaint.color = toneColor
            }
            ButtonPriority.TERTIARY -> {
                backgroundColor = Color.TRANSPARENT
                strokePaint.color = Color.TRANSPARENT
            }
            else -> {
                // no call
            }
        }
        buttonTextView.setTextColor(textColor)
        if (iconView.drawable != null && iconColor != null) {
            // Tints the icon through the core drawable compat helper. The icon is tinted only when
            // both a drawable and an explicit color exist.
            androidx.core.graphics.drawable.DrawableCompat.setTint(iconView.drawable!!, iconColor!!)
        }

        // The spinner follows the icon color when one is set, and otherwise the text color.
        loadingIndicator.indeterminateDrawable.setTint( iconColor ?: textColor )
        invalidate()
    }
    private fun applyTonePalette() {
        // While disabled, the palette is not applied, so the disabled colors set by
        // updateDisabledState are not overwritten. Tone, priority or theme changes made while
        // disabled only take effect after something calls applyTonePalette again. Re-enabling
        // alone does not do it, because updateColors reuses the stored toneColor and textColor.
        if (isDisabled()) {
            return
        }
        when (buttonTone) {
            ButtonTone.POSITIVE -> {
                // theme must be non-null here. In init it comes from ContextProvider or the
                // MyChartRef component API, and if both yield nothing this throws.
                setToneColor(theme!!.getBrandedColor( context, IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR ))
                setTextColor(if (buttonPriority == ButtonPriority.PRIMARY) {
                    theme!!.getBrandedColor( context, IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR )
                } else {
                    // For secondary and tertiary buttons the text takes the tone color, because
                    // their background is white or transparent.
                    this.toneColor
                })
                iconColor = this.textColor;
            }
            ButtonTone.NEGATIVE -> {
                setToneColor(theme!!.getBrandedColor( context, IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR ))
                setTextColor(if (buttonPriority == ButtonPriority.PRIMARY) {
                    theme!!.getBrandedColor( context, IPETheme.BrandedColor.NEGATIVE_BUTTON_TEXT_COLOR )
                } else {
                    this.toneColor
                })
                iconColor = this.textColor;
            }
            ButtonTone.NEUTRAL -> {
                setToneColor(theme!!.getBrandedColor( context, IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR ))
                setTextColor(if (buttonPriority == ButtonPriority.PRIMARY) {
                    theme!!.getBrandedColor( context, IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR )
                } else {
                    this.toneColor
                })
                iconColor = this.textColor;
            }
            // A custom tone leaves toneColor and textColor as set by the caller and clears the
            // icon tint, so the drawable shows its own colors.
            ButtonTone.CUSTOM -> {
                iconColor = null
                iconView.drawable?.setTintList(null)
            }
            else -> {
                // no call
            }
        }
        updateColors()
    }
    /**
     * Constructor used by inflater.
     *
     * @param context the context of the application
     * @param attrs the attributes of the XML tag that is inflating the view
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * Starts the animation.
     *
     * @param min value animation starts at
     * @param max value animation ends at
     */
    private fun animateTo(min: Float, max: Float) {
        if (min == max) {
            return
        }
        // Cancelling leaves expandFraction wherever the running animation stopped. expand and
        // collapse pass that value as the new start, so reversing mid-animation does not jump.
        if (animator?.isRunning == true) {
            animator?.cancel()
        }
        // "animation" resolves by reflection to setAnimation(Float). Renaming that method breaks
        // the animator silently, which is why it carries the Unused suppression.
        animator = ObjectAnimator.ofFloat(this, "animation", min, max).apply {
            duration = animationDuration
            interpolator = AccelerateDecelerateInterpolator()
            startDelay = animationDelay
            start()
        }
    }
    /**
     * Animate the button to expand to the full width. This happens only if the button is currently collapsed.
     */
    private fun expand() {
        // The expanded flag flips immediately, before the animation finishes. onDraw and the touch
        // handler therefore treat the button as expanded or collapsed from the moment the
        // animation is requested.
        if (expanded) {
            return
        }
        expanded = true
        animateTo(expandFraction, 1.0f)
    }
    /**
     * Animate the button to show only the icon. This happens only if the button is currently expanded.
     */
    private fun collapse() {
        // A button without an icon never collapses, because it would be left with no visible
        // content.
        if (!expanded || iconView.drawable == null) return
        expanded = false
        animateTo(expandFraction, 0.0f)
    }
    /**
     * Animate the button to collapse or expand based on the scrolled distance provided.
     *
     * @param dy delta distance from last triggered event
     * @param offset current location within the views child items
     */
    private fun updateForScroll(dy: Int, offset: Int) {
        // Scrolling back to the very top always expands the button. Collapsing needs a downward
        // delta and an offset past the threshold dimension, and scrolling up elsewhere leaves the
        // state unchanged.
        if (offset == 0) {
            expand()
        } else if (dy > 0 && offset > resources.getDimensionPixelSize(R.dimen.wp_general_bottom_button_offset_threshold)) {
            collapse()
        }
    }
    /**
     * Stores the expand fraction and recalculates the bounds.
     *
     * @param fraction expand fraction, between 0 and 1
     * @param shouldInvalidate whether the view and its outline should be redrawn
     */
    private fun updateExpandFraction(fraction: Float, shouldInvalidate: Boolean) {
        expandFraction = fraction
        updateBounds()
        if (shouldInvalidate) {
            invalidate()
            invalidateOutline()
        }
    }
    private fun updateDisabledState() {
        // Disabling also turns off isEnabled, and the touch listener still runs, so visual press
        // feedback still appears on disabled buttons.
        isEnabled = !isDisabled()
        if (isDisabled()) {
            val disabledTextColor = androidx.core.content.ContextCompat.getColor(context, R.color.wp_DisabledButtonTextColor)
            val disabledButtonColor = androidx.core.content.ContextCompat.getColor(context, R.color.wp_DisabledButtonColor)
            backgroundColor = disabledButtonColor
            strokePaint.color = disabledButtonColor
            buttonTextView.setTextColor(disabledTextColor)
            iconView.drawable?.let { androidx.core.graphics.drawable.DrawableCompat.setTint(it, disabledTextColor)}
            loadingIndicator.indeterminateDrawable.setTint(disabledTextColor)
            invalidate()
        } else {
            updateColors()
        }
    }

    private fun updateLoadingState() {
        val isLoading = isLoading()
        // While loading, the text and icon container is hidden and the spinner takes its place.
        // isEnabled is cleared so clicks are blocked. This overrides the enabled state set by
        // setDisabled until loading ends.
        containerLayout.visibility = if (isLoading) GONE else VISIBLE
        isEnabled = !isLoading && !isDisabled()
        if (isLoading) {
            CoreButtonUtils.matchViewSize(loadingIndicator, containerLayout)
            invalidate()
        }
        loadingIndicator.visibility = if (isLoading()) VISIBLE else GONE
    }

    /**
     * Sets expansion fraction of the button.
     *
     * @param value expand fraction, should be a float between 0 and 1
     */
    @SuppressLint("Unused")
    private fun setAnimation(value: Float) {
        updateExpandFraction(value, true)
    }
    /**
     * Set the on touch listeners for the button.
     */
    private fun setupTouchListener() {
        val button = this

        setOnTouchListener { view: View?, event: MotionEvent? ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Press feedback only applies inside bounds. A collapsed button's empty area
                    // outside the shrunk rectangle does not react.
                    if (button.bounds.contains(event.x.toInt(), event.y.toInt())) {
                        when (button.buttonPriority) {
                            ButtonPriority.PRIMARY -> {
                                button.backgroundColor = ColorUtils
                                    .blendARGB(
                                        button.toneColor,
                                        Color.BLACK,
                                        0.2f
                                    )
                                if (expanded) {
                                    // Only expanded primary buttons shift down by pressOffset. The
                                    // same expanded check on release undoes it. If expanded
                                    // changes between down and up, the offset is not reversed.
                                    button.translationY += button.pressOffset
                                }
                            }
                            ButtonPriority.SECONDARY -> {
                                button.backgroundColor = ColorUtils
                                    .blendARGB(
                                        button.toneColor,
                                        Color.WHITE,
                                        0.9f
                                    )
                                button.strokePaint.strokeWidth = button.pressedStrokeWidth
                            }
                            ButtonPriority.TERTIARY -> {
                                // underline the text while pressed
                                button.strokePaint.color = button.toneColor
                                button.backgroundColor = ColorUtils
                                    .blendARGB(
                                        button.toneColor,
                                        Color.WHITE,
                                        0.9f
                                    )
                                button.buttonTextView.paintFlags =
                                    button.buttonTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                            }
                            else -> {
                                // no call
                            }
                        }
                        button.invalidate()
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    when (button.buttonPriority) {
                        ButtonPriority.PRIMARY -> {
                            // to indicate the button is no longer pressed we must restore the original button color
                            button.backgroundColor = button.toneColor
                            if (expanded) {
                                button.translationY -= button.pressOffset
                            }
                        }
                        ButtonPriority.SECONDARY -> {
                            // to indicate the button is no longer pressed we must restore the white background
                            button.backgroundColor = Color.WHITE
                            button.strokePaint.strokeWidth = button.strokeWidth
                        }
                        ButtonPriority.TERTIARY -> {
                            // to indicate the button is no longer pressed we must make the background transparent again
                            button.strokePaint.color = Color.TRANSPARENT
                            button.backgroundColor = Color.TRANSPARENT
                            button.buttonTextView.paintFlags =
                                button.buttonTextView.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                        }
                        else -> {
                            // no call
                        }
                    }
                    button.invalidate()
                    // A click fires only when the release lands inside bounds and the gesture was
                    // not cancelled, so dragging off the button cancels the click.
                    if (view != null && button.bounds
                            .contains(event!!.x.toInt(), event.y.toInt()) && event.action != MotionEvent.ACTION_CANCEL
                    ) {
                        // trigger the button's normal action
                        view.performClick()
                    }
                }
                else -> {
                    // no call
                }
            }
            // Return true if the motion event was on the button
            button.bounds.contains(event!!.x.toInt(),event.y.toInt())
        }
    }
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // All handling happens in the touch listener. Returning false here means events the
        // listener declines are not consumed by the view itself.
        return false
    }
    /**
     * Restrict the button to its appropriate bounds.
     */
    override fun onDraw(canvas: Canvas) {
        val arrow = TypedValue
            .applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2F,
                resources.displayMetrics)
        // Fills the whole canvas, and the outline clip limits it to the rounded bounds.
        canvas.drawColor(backgroundColor)
        // Only expanded, enabled primary buttons get the darker strip, 2dp tall, along the bottom
        // edge.
        if (expanded && buttonPriority == ButtonPriority.PRIMARY && !isDisabled()) {
            // Draw a bar on the bottom of the button for expanded primary buttons
            canvas.drawRect(
                bounds.left.toFloat(),
                bounds.top + bounds.height() - arrow,
                bounds.right.toFloat(),
                bounds.bottom.toFloat(),
                fillPaint
            )
        } else if (buttonPriority == ButtonPriority.SECONDARY || buttonPriority == ButtonPriority.TERTIARY) {
            // Draw a border around the button for secondary/tertiary
            canvas.drawRoundRect(
                bounds.left.toFloat(),
                bounds.top.toFloat(),
                bounds.right.toFloat(),
                bounds.bottom.toFloat(),
                roundRadius, roundRadius,
                strokePaint
            )
        }

        // These checks and property changes animate the collapsing and expanding of the button.
        if (expanded) {
            // Changing padding inside onDraw requests a new layout. Repeated draws keep reapplying
            // the same values.
            setPadding(doublePadding, doublePadding / 2, doublePadding, doublePadding / 2)
            // Show the text while expanded
            buttonTextView.visibility = VISIBLE
            if (isLoading()) {
                loadingIndicator.left = bounds.left
                loadingIndicator.right = bounds.right
            }
        } else {
            setPadding(doublePadding / 2, doublePadding / 2, doublePadding / 2, doublePadding / 2)
            // Once the bounds reach the icon, hide the text and keep the icon centered
            if (bounds.left >= iconView.left || bounds.right <= iconView.right) {
                buttonTextView.visibility = INVISIBLE
                // Center the icon to the middle of the button
                iconView.left =
                    (((bounds.right - bounds.left) / 2) + bounds.left - iconSize / 2 - doublePadding / 2)
                iconView.right = bounds.right
                loadingIndicator.left = bounds.left
                loadingIndicator.right = bounds.right
            }
        }
        // draw the buttons children last as they should paint over the border
        super.onDraw(canvas)
    }
    /**
     * Restrict the button to its appropriate bounds.
     *
     * @param widthMeasureSpec the width of the container
     * @param heightMeasureSpec the height of the button
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Bounds depend on measuredWidth and measuredHeight, so they must be recomputed after
        // every measure pass. Otherwise drawing, the outline and touch hit-testing would use stale
        // sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        updateBounds()
    }

    /**
     * Updates the bounds of the button based on its expand fraction.
     */
    private fun updateBounds() {
// Full size by default
        val minWidthAndHeight = measuredHeight
        val fullWidth = measuredWidth
        // The width is interpolated between a square of side measuredHeight and the full width.
        // For example, height 48, full width 248 and fraction 0.5 give 48 + 0.5 * 200 = 148.
        val width = (minWidthAndHeight + (expandFraction * (fullWidth - minWidthAndHeight))).toInt()
        // Offset from the edges
        val yOffset = 0
        // The button collapses toward the end edge. In left-to-right layouts the right edge stays
        // fixed and left moves inward; in right-to-left layouts the left edge stays at 0.
        val left: Int = if (rightToLeft) {
            0
        } else {
            fullWidth - width
        }
        val right = if (rightToLeft) width else fullWidth
        val bottom = measuredHeight + yOffset
        bounds.set(left, yOffset, right, bottom)
        // Curve is constant when not expanding from a circle
        roundRadius = if (expandFraction < 0.95f) {
// Rounder corners when collapsed to until centered in a fully round ellipsis for minimum button size
            (1.0f - expandFraction) * (minWidthAndHeight / 2.0f)
        } else {
            // At or above 0.95 the configured corner radius is used. Below it, the radius grows
            // toward half the height, so a fully collapsed button (fraction 0) becomes a circle of
            // radius measuredHeight / 2.
            cornerRadius
        }
    }
    companion object {
        /**
         * Depending on the scroll, collapse or expand the button.
         *
         * @param dy - the change of the scroll
         * @param verticalOffset - the total amount the view is offset
         */
        private fun handleScroll(button: com.brivitra.patientengagement.core.ui.buttons.StandardButton, dy: Int, verticalOffset: Int) {
            button.updateForScroll(dy, verticalOffset)
        }
        /**
         * Depending on the scroll, collapse or expand the button.
         *
         * @param button the button that recieved the scroll event
         * @param scrollView the scroll view that may have triggered the scroll event
         */
        private fun onScrollViewChanged(button: StandardButton, scrollView: ScrollView) {
            // scrollY is passed as both the delta and the offset. Any non-zero scroll position
            // past the threshold counts as scrolling down, and only returning to 0 expands.
            button.updateForScroll(scrollView.scrollY, scrollView.scrollY)
        }

        private fun onNestedScrollChanged(button: StandardButton, scrollView: NestedScrollView) {
            button.updateForScroll(scrollView.scrollY, scrollView.scrollY)
        }
    }
}
