package com.brivitra.patientengagement.core.ui.buttons

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.brivitra.patientengagement.core.R
import kotlin.math.abs

/**
 * CoreButtonSet is a component designed to display two CoreButtons side by side in a linear layout.
 * (If a third button is added to this set, it is removed again as soon as it is added)
 *
 * Features:
 * - Forces both buttons to maintain the same width when equalWidth is true
 */
class CoreButtonSet : LinearLayout {

    /**
     * If true, this CoreButtonSet will always display vertically.
     * If false, the CoreButtonSet displays horizontally unless the content of the buttons needs to be stacked vertically.
     */
    var forceVerticalOrientation: Boolean = false
        set(value) {
            // Layout params are recomputed at once, so the new orientation rule applies on the
            // next measure and draw.
            field = value
            updateLayoutParams()
        }

    /**
     * If true, the 2 buttons in this CoreButtonSet will be forced to be the same width.
     */
    var equalWidth: Boolean = false
        set(value) {
            // Recomputing here lets a change take effect without waiting for a child to be added.
            field = value
            updateLayoutParams()
        }

    private var firstButton: CoreButton? = null
    private var secondButton: CoreButton? = null
    /**
     * Set when the draw pass switched to vertical itself, and by onLayout after a layout pass with
     * no change, so a later draw may retry horizontal.
     */
    private var wasAutoStacked = false  // Track if we've auto-stacked to detect when we should revert back to horizontal
    private var widthsMeasured = false  // Track if we've successfully measured the button widths for equalWidth mode
    /**
     * Stops a vertical-horizontal loop: after one restore, the next draw must measure horizontally
     * before another restore can happen.
     */
    private var justRestored = false // Track if we just restored the HORIZONTAL orientation so we don't restore it again before it has been drawn

    /**
     * Determines if buttons need to be stacked vertically by checking for:
     * 1. Multi-line or ellipsized text
     * 2. Mismatched heights when both or neither of the buttons have an icon
     */
    private fun needsVerticalStacking(): Boolean {
        val first = this.firstButton ?: return false
        val second = this.secondButton ?: return false

        // Check for text overflow scenarios (multi-line or ellipsized)
        if (first.isTextMultiline || first.isTextEllipsized || second.isTextMultiline || second.isTextEllipsized)
            return true

        // If both or neither of the buttons have an icon and their heights don't match, stack them
        val hasIcon1 = first.getIcon() != null
        val hasIcon2 = second.getIcon() != null
        // Buttons of the same kind that differ in height mean one wrapped or grew, so side by side
        // they would look uneven.
        if (hasIcon1 == hasIcon2 && first.getMeasuredHeight() != second.getMeasuredHeight()) {
            return true
        }

        return false
    }

    /**
     * Adjusts layout parameters of buttons based on orientation and equalWidth settings
     */
    private fun updateLayoutParams() {
        val first = this.firstButton
        val second = this.secondButton

        // With fewer than two visible buttons, each remaining button fills the width on its own.
        if (first == null || second == null || second.getVisibility() != VISIBLE || first.getVisibility() != VISIBLE) {
            //in the case where there aren't multiple visible buttons, make the existing buttons MATCH_PARENT wide and WRAP_CONTENT high
            firstButton?.layoutParams?.width = LayoutParams.MATCH_PARENT
            firstButton?.layoutParams?.height = LayoutParams.WRAP_CONTENT

            secondButton?.layoutParams?.width = LayoutParams.MATCH_PARENT
            secondButton?.layoutParams?.height = LayoutParams.WRAP_CONTENT
            return
        }

        // Match button sizes if equalWidth is true, unless CoreButtonSet width is MATCH_PARENT, in which case each button should take up half the width of it in order to make them match
        var newWeight = 0f
        var width1 = LayoutParams.WRAP_CONTENT
        var width2 = LayoutParams.WRAP_CONTENT
        when {
            equalWidth && this.orientation == HORIZONTAL -> {
                // A full-width set splits its width by weight 1 each with width 0, giving two
                // equal halves without measuring.
                if (this.layoutParams?.width == LayoutParams.MATCH_PARENT) {
                    newWeight = 1f
                    width1 = 0
                    width2 = 0
                } else {
                    // A difference of 1px is ignored so rounding does not cause endless relayouts.
                    if (abs(first.width - second.width) > 1) {
                        // Only attempt to resize buttons if they're different sizes
                        if (first.width > 0) {
                            if (second.width > 0) {
                                // Set only when both buttons have real widths, so dispatchDraw can
                                // check the result on the next pass.
                                widthsMeasured = true
                                // Assign both buttons the width of the wider one
                                if (first.width > second.width) {
                                    // Only the narrower button is widened; for example widths 180
                                    // and 120 both become 180.
                                    width2 = first.width
                                } else {
                                    width1 = second.width
                                }
                            }
                        }
                    } else {
                        // Widths are already equal; keep any width assigned on an earlier pass
                        if (first.layoutParams.width > 0) width1 = first.layoutParams.width
                        if (second.layoutParams.width > 0) width2 = second.layoutParams.width
                    }
                }
            }
            this.orientation == VERTICAL -> {
                width1 = LayoutParams.MATCH_PARENT
                width2 = LayoutParams.MATCH_PARENT
            }
        }

        val button1Params = first.layoutParams as LayoutParams
        button1Params.weight = newWeight
        button1Params.width = width1
        button1Params.height = if (this.orientation == HORIZONTAL) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT
        val button2Params = second.layoutParams as LayoutParams
        button2Params.weight = newWeight
        button2Params.width = width2
        button2Params.height = if (this.orientation == HORIZONTAL) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT

        // The gap goes on the first button as padding: below it when vertical, and on its end side
        // when horizontal, mirrored for right-to-left.
        val paddingBetweenButtons = this.getResources().getDimension(R.dimen.wp_general_padding).toInt()
        if (this.orientation == VERTICAL) {
            first.setPadding(0, 0, 0, paddingBetweenButtons)
        } else {
            if (this.context.resources.getBoolean(R.bool.wp_is_right_to_left)) {
                first.setPadding(paddingBetweenButtons, 0, 0, 0)
            } else {
                first.setPadding(0, 0, paddingBetweenButtons, 0)
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.CoreButtonSet)
            // Both setters call updateLayoutParams, which is safe here because no buttons exist
            // yet.
            this.forceVerticalOrientation = a.getBoolean(R.styleable.CoreButtonSet_forceVerticalOrientation, false)
            this.equalWidth = a.getBoolean(R.styleable.CoreButtonSet_equalWidth, false)
            a.recycle()
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        val first = this.firstButton
        val second = this.secondButton

        // With fewer than two visible buttons there is nothing to arrange, so drawing is normal.
        if (first == null || second == null || second.visibility != VISIBLE || first.visibility != VISIBLE) {
            super.dispatchDraw(canvas)
            return
        }

        // If vertical orientation is forced, always display vertically
        if (this.forceVerticalOrientation) {
            if (this.orientation != VERTICAL) {
                // The draw is skipped and a layout is requested, so the next frame draws with the
                // vertical layout.
                this.orientation = VERTICAL
                this.invalidate()
                requestLayout()
            } else {
                super.dispatchDraw(canvas)
            }
            return
        }

        // --- Orientation Logic ---
        // Only auto-stack if we're currently horizontal and content needs stacking
        if (this.orientation == HORIZONTAL && needsVerticalStacking()) {
            this.wasAutoStacked = true
            this.orientation = VERTICAL
            invalidate()
            requestLayout()
            // Returning without drawing avoids one frame of overlapping or clipped buttons before
            // the relayout.
            return
        }

        // Only restore to horizontal if we auto-stacked and haven't just restored it
        // After restoring, the next draw checks whether the content fits horizontally
        if (this.orientation == VERTICAL && !this.forceVerticalOrientation && this.wasAutoStacked && !this.justRestored) {
            this.wasAutoStacked = false
            this.justRestored = true
            this.orientation = HORIZONTAL
            invalidate()
            requestLayout()
            return
        }
        // --- End Orientation Logic ---

        // --- Equal Width Logic ---
        if (this.equalWidth) {
            // Wait until the buttons are actually measured (i.e. have width > 0) to determine if they needed to be resized
            if (this.widthsMeasured) {
                // Widths were changed last pass; if they still differ, the check restarts and
                // another layout is requested.
                if (first.width != second.width) {
                    this.widthsMeasured = false
                    invalidate()
                    requestLayout()
                    return
                }
            } else if (first.width > 0 && second.width > 0) {
                // Buttons measured before equalizing are caught here, which forces
                // updateLayoutParams to run through onMeasure.
                if (abs(first.width - second.width) > 1) {
                    invalidate() // Schedule another pass to properly equalize widths
                    requestLayout()
                    return
                }
            }
        }
        // --- End Equal Width Logic ---

        // All checks passed - render normally
        super.dispatchDraw(canvas)
        // Reset this as we've properly laid out the view once like this
        this.justRestored = false
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // A layout pass without changes allows the next draw to try the horizontal orientation again
        if (!changed && !this.wasAutoStacked) {
            this.wasAutoStacked = true
        }
        super.onLayout(changed, l, t, r, b)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Params must be set before the children are measured, so this runs before
        // super.onMeasure.
        updateLayoutParams()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)

        if (child !is CoreButton) {
            // Only CoreButtons are kept, and any other child is taken out right after it is added.
            removeView(child) // Remove views that aren't CoreButtons
        } else {
            if (this.firstButton == null) {
                this.firstButton = child
            } else if (this.secondButton == null) {
                this.secondButton = child
                // Layout is set once both buttons exist; a third button is removed, so the set
                // never holds more than two.
                updateLayoutParams()
            } else {
                removeView(child)
            }
        }
    }
}
