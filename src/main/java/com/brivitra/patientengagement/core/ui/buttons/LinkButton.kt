/*
 * A link-style button: a LinearLayout that shows text with an optional icon, plus a progress bar
 * that takes the content's place while loading. Colors flow one way: a theme sets toneColor,
 * toneColor sets textColor and iconColor, and each of those repaints through applyColors unless
 * the button is disabled. A touch listener darkens and underlines the content while pressed,
 * restores it on release, and clicks only when released inside the view. Priority and corner
 * radius are fixed; their setters discard the value and hand a message to
 * CoreButtonUtils.logWhenFalse along with logStatementLock.
 */
package com.brivitra.patientengagement.core.ui.buttons

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView

/**
 * Implementation of a button corresponding to [ButtonType.LINK].
 * LinkButtons ignore custom priorities and corner radius customizations.
 */
class LinkButton : LinearLayout, IButton {

    constructor(context: Context) : this(context, null, 0)

    /**
     * Property initializers run before this body, so theme already holds the current session theme
     * here. The child views must be found before any color setter runs, because applyColors
     * touches buttonTextView, iconView and progressBar.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

        progressBar = ProgressBar(context)
        halfPadding = resources.getDimensionPixelSize(R.dimen.wp_general_padding_half)
        inflate(context, R.layout.wp_core_link_button, this)
        // The non-null assertions throw at construction if the inflated layout lacks any of these
        // ids.
        containingLayout = findViewById<LinearLayout>(R.id.containing_linear_layout)!!
        buttonTextView = findViewById<TextView>(R.id.button_text_view)!!
        iconView = findViewById<ImageLoaderImageView>(R.id.icon_view)!!

        // Fall back to the theme from the MyChartRef component; it may not provide one, so check for null values
        if (theme == null) {
            val insightsAPI =
                ComponentAPIProvider.getInstance()
                    .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
            if (insightsAPI != null) {
                // Assigning through the theme setter sets toneColor, which repaints text, icon and
                // progress bar.
                theme = insightsAPI.getPETheme()
            }
        }

        CoreButtonUtils.hideLoadingIndicator(progressBar)
        // Added after inflation, so the progress bar sits after the inflated content inside this
        // layout.
        this@LinkButton.addView(progressBar)
        iconView.visibility = GONE
        iconSize = resources.getDimensionPixelSize(R.dimen.wp_link_button_image_size)
        buttonTextSize = resources.getDimension(R.dimen.wp_link_button_text_size)
        // Uses the theme's link color, or white when neither the session nor the component
        // supplied a theme.
        toneColor = theme?.getBrandedColor(context, IPETheme.BrandedColor.LINK_COLOR) ?: Color.WHITE
        setupTouchListener()
    }

    private lateinit var containingLayout: LinearLayout

    /**
     * The color to be applied to the text and icon.
     */
    var toneColor: Int = Color.WHITE
        /**
         * JvmName keeps this generated setter from clashing with the explicit setToneColor
         * override further down; the other renamed accessors avoid the same kind of clash. The
         * tone color fans out to both text and icon, so applyColors runs twice.
         */
        @JvmName("applyToneColor") set(value) {
            field = value
            textColor = value
            iconColor = value
        }

    /**
     * The color applied to the button text.
     */
    var textColor: Int = Color.WHITE
        @JvmName("applyTextColor") set(value) {
            field = value
            applyColors()
        }

    var theme: IPETheme? = ContextProvider.getCurrentTheme()
        @JvmName("applyTheme") set(value) {
            // A null theme is ignored, so the previous theme and colors stay in effect.
            if (value != null) {
                field = value
                toneColor = value.getBrandedColor(context, IPETheme.BrandedColor.LINK_COLOR)
            }
        }

    /**
     * When null, the icon keeps its drawable's own colors, and the progress bar is tinted with
     * textColor instead.
     */
    override var iconColor: Int? = null
        set(value) {
            field = value
            applyColors()
        }

    override var buttonTone: ButtonTone = ButtonTone.NEUTRAL

    override var buttonOrientation: ButtonOrientation = ButtonOrientation.HORIZONTAL // Default to horizontal
        set(value) {
            field = value
            // Reconfiguration depends on whether an icon drawable is currently set and on
            // putIconAfterText, so it must be reapplied after those change.
            CoreButtonUtils.configureOrientation(containingLayout, buttonOrientation, buttonTextView, this.iconView.drawable != null, putIconAfterText, halfPadding)
        }

    private val progressBar: ProgressBar
    var logStatementLock = false
        @JvmName("applyLogStatementLock") set

    /**
     * Whether the icon should be placed after the text instead of before it.
     */
    override var putIconAfterText: Boolean = false
        set(value) {
            field = value
            CoreButtonUtils.layoutIconAndText(iconView, containingLayout, buttonOrientation, buttonTextView, putIconAfterText, halfPadding)
        }

    /**
     * Always reads 0 and drops any written value.
     */
    var cornerRadius: Float
        get() = 0.0f
        @JvmName("applyCornerRadius") set(_) {
            CoreButtonUtils.logWhenFalse(logStatementLock, "ButtonType LINK does not support setting corner radius.")
        }

    override var buttonTextSize: Float
        get() = buttonTextView.textSize
        set(value) {
            // Written in pixels so it matches the getter, since TextView.textSize reports pixels;
            // the constructor value from getDimension is also in pixels.
            buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, value)
        }

    override var buttonTextView: TextView
    override var iconView: ImageLoaderImageView
    private val halfPadding: Int

    /**
     * The early return keeps the disabled gray from being overwritten by later color changes;
     * clearing isDisabled calls this again to restore the stored colors.
     */
    private fun applyColors() {
        // If the button is disabled, colors should not be applied.
        if (isDisabled) return

        // Apply button-specific colors based on its state
        buttonTextView.setTextColor(textColor)

        // Tint the icon
        val drawable = iconView.drawable
        // An icon drawable set after the colors is not tinted until updateIconVisibility(true) or
        // another color change runs this.
        if (drawable != null && iconColor != null) {
            DrawableCompat.setTint(drawable, iconColor!!)
        }

        // Apply tint color to loading animation
        progressBar.indeterminateDrawable.setTint(iconColor ?: textColor)
    }

    /**
     * ButtonType.LINK does not currently support priorities, so the value will be ignored, while a message is
     * logged to the developer to notify them about the incompatibility.
     */
    override var buttonPriority: ButtonPriority
        get() = ButtonPriority.TERTIARY
        set(_) {
            CoreButtonUtils.logWhenFalse(logStatementLock, "ButtonType LINK does not support changing priority.")
        }

    override var buttonText: String
        get() = buttonTextView.text.toString()
        set(value) {
            buttonTextView.text = value
        }

    override var iconSize: Int
        get() = this.iconView.layoutParams.width
        set(value) {
            this.iconView.layoutParams.width = value
            this.iconView.layoutParams.height = value
        }

    override val textIsMultiline: Boolean
        get() {
            // lineCount is 0 until the text has been laid out, so this reads false before the
            // first layout.
            return buttonTextView.lineCount > 1
        }

    var isDisabled = false
        @JvmName("isDisabledState") get
        @JvmName("applyDisabled") set(value) {
            field = value
            // The gray is painted straight onto the views while textColor and iconColor keep their
            // values, so re-enabling restores the earlier colors. A disabled view does not receive
            // touch-listener callbacks, so there is no pressed effect.
            isEnabled = !isDisabled
            if (isDisabled) {
                val disabledColor = ContextCompat.getColor(context, R.color.wp_DisabledButtonTextColor)
                buttonTextView.setTextColor(disabledColor)
                val drawable = iconView.drawable
                if (drawable != null) {
                    DrawableCompat.setTint(drawable, disabledColor)
                }
                progressBar.indeterminateDrawable.setTint(disabledColor)
            } else {
                applyColors()
            }
        }

    override val textIsEllipsized: Boolean
        get() {
            val layout = buttonTextView.layout ?: return false
            // Only the last line is checked because that is where truncated text shows its
            // ellipsis.
            return layout.getEllipsisCount(buttonTextView.lineCount - 1) > 0
        }

    private fun isWithinBounds(v: View, event: MotionEvent): Boolean {
        // Coordinates are local to the view, and both edges count as inside.
        return event.x >= 0 && event.y >= 0 && event.x <= v.measuredWidth &&
                event.y <= v.measuredHeight
    }

    private fun setupTouchListener() {
        val link_button : LinkButton = this

        this@LinkButton.setOnTouchListener { v, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (link_button.isWithinBounds(v, event)) {
                        // Blends 20% toward black, so each color channel drops to 80%: a channel
                        // of 200 becomes 160.
                        val textColor = ColorUtils.blendARGB(link_button.textColor, Color.BLACK, 0.2f)
                        val iconColor = if (link_button.iconColor == null) {
                            // With no icon color, the pressed icon gets a fixed gray whose
                            // channels are each 255 × 0.8 = 204.
                            ColorUtils.blendARGB(Color.WHITE, Color.BLACK, 0.2f)
                        } else {
                            ColorUtils.blendARGB(link_button.iconColor!!, Color.BLACK, 0.2f)
                        }
                        link_button.buttonTextView.setTextColor(textColor)
                        val drawable = link_button.iconView.drawable
                        if (drawable != null) {
                            DrawableCompat.setTint(drawable, iconColor)
                        }
                        link_button.buttonTextView.paintFlags = link_button.buttonTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                        link_button.invalidate()
                    }
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Reset UI elements to original colors
                    link_button.buttonTextView.setTextColor(link_button.textColor)
                    if (link_button.iconColor != null) {
                        val drawable = link_button.iconView.drawable
                        if (drawable != null) {
                            DrawableCompat.setTint(drawable, link_button.iconColor!!)
                        }
                    } else {
                        val drawable = link_button.iconView.drawable
                        if (drawable != null) {
                            // Clearing the tint list lets an untinted icon show its own colors
                            // again after the press.
                            DrawableCompat.setTintList(drawable, null)
                        }
                    }
                    link_button.buttonTextView.paintFlags = link_button.buttonTextView.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()

                    // Check if the touch is within the button bounds and not a cancel event
                    if (v != null && link_button.isWithinBounds(v, event) && event.action != MotionEvent.ACTION_CANCEL) {
                        v.performClick() // perform click
                    }
                    link_button.invalidate()
                }
            }
            // Returning true only for in-bounds events consumes them. Any other event falls
            // through to the view's own onTouchEvent.
            link_button.isWithinBounds(v, event)
        }
    }


    var isLoading: Boolean = false
        @JvmName("isLoadingState") get
        @JvmName("applyLoading") set(value) {
            field = value
            containingLayout.visibility = if (value) GONE else VISIBLE
            // The button stays disabled while loading and becomes enabled afterwards only if
            // isDisabled is false.
            isEnabled = !value && !isDisabled
            if (value) {
                // The progress bar is resized to the content it replaces.
                CoreButtonUtils.matchViewSize(progressBar, containingLayout)
                invalidate()
            }
            progressBar.visibility = if (value) VISIBLE else GONE
        }

    /**
     * Call after changing the icon drawable; the icon is hidden when empty and the text padding is
     * recomputed only when an icon is present.
     */
    override fun updateIconVisibility(applyIconTint: Boolean) {
        if (iconView.drawable == null) {
            iconView.visibility = GONE
        } else {
            iconView.visibility = VISIBLE
            if (applyIconTint)
                applyColors()
            CoreButtonUtils.applyTextPadding(buttonOrientation, buttonTextView, putIconAfterText, halfPadding)
        }
    }

    override fun setToneColor(toneColor: Int) {
        this.toneColor = toneColor
    }

    override fun setTextColor(textColor: Int) {
        this.textColor = textColor
    }

    override fun setTheme(theme: IPETheme?) {
        this.theme = theme
    }

    override fun setLogStatementLock(logStatementLock: Boolean) {
        this.logStatementLock = logStatementLock
    }

    /**
     * Routed through the cornerRadius property, so the value is discarded and only the log call
     * happens.
     */
    override fun setCornerRadius(cornerRadius: Float) {
        this.cornerRadius = cornerRadius
    }

    override fun setDisabled(disabled: Boolean) {
        isDisabled = disabled
    }

    override fun isDisabled(): Boolean {
        return isDisabled
    }

    override fun isLoading(): Boolean {
        return isLoading
    }

    /**
     * Delegates to the property so the same show, hide and enable logic runs from either entry
     * point.
     */
    override fun setLoading(loading: Boolean) {
        isLoading = loading
    }
}
