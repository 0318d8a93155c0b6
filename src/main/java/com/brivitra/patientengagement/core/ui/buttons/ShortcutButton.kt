package com.brivitra.patientengagement.core.ui.buttons

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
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
import com.brivitra.patientengagement.core.utilities.UiUtil

/**
 * This ShortcutButton is a custom Android View that contains an icon and has a circular background,
 * and the text will be displayed next to the icon.
 */
class ShortcutButton : FrameLayout, IButton {

    private var logStatementLock = false
    private var theme: IPETheme? = ContextProvider.getCurrentTheme()
    private var putIconAfterTextValue: Boolean = false
    private var isLoading: Boolean = false
    private var disabled: Boolean = false

    private val halfPadding: Int = resources.getDimensionPixelSize(R.dimen.wp_general_padding_half)
    private val padding: Int = resources.getDimensionPixelSize(R.dimen.wp_general_padding)
    private val elevation: Float = resources.getDimension(R.dimen.wp_shortcut_button_elevation)
    private val pressedElevation: Float = 3f

    override lateinit var iconView: ImageLoaderImageView
    override lateinit var buttonTextView: TextView
    private lateinit var containingLayout: LinearLayout
    private lateinit var circleBackground: FrameLayout
    override var buttonOrientation: ButtonOrientation = ButtonOrientation.VERTICAL
        set(value) {
            field = value
            layoutContent()
        }
    override var buttonTone: ButtonTone = ButtonTone.POSITIVE
        set(value) {
            field = value
            applyToneColors()
        }
    override var buttonPriority: ButtonPriority = ButtonPriority.PRIMARY
        set(value) {
            field = value
            if (value == ButtonPriority.TERTIARY) {
                //Tertiary priority not supported for shortcut buttons
                CoreButtonUtils.logWhenFalse(logStatementLock, "ButtonType SHORTCUT does not support TERTIARY priority.")
                // TERTIARY is still stored in the field even though colors are not reapplied;
                // applyColors leaves backgroundColor unchanged for it, while applyDisabledState
                // maps it to transparent.
                return
            }
            applyToneColors()
        }

    /**
     * Opaque white serves as the color before any tone is applied.
     */
    private var toneColor: Int = Color.WHITE
    private var textColor: Int = Color.WHITE
    private var backgroundColor: Int = Color.WHITE

    override var buttonText: String
        get() = buttonTextView.text.toString()
        set(buttonText) = buttonTextView.setText(buttonText)

    override var buttonTextSize: Float
        get() = buttonTextView.textSize
        set(textSize) = buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

    @SuppressLint("GetContentDescriptionOverride")
    override fun getContentDescription(): CharSequence {
        // Content description is kept on the circle because that is the view that is clickable and
        // focused.
        return circleBackground.contentDescription
    }

    override fun setContentDescription(contentDescription: CharSequence?) {
        circleBackground.contentDescription = contentDescription
    }

    override var iconColor: Int? = null
        set(iconColor) {
            field = iconColor
            applyColors()
        }

    override var iconSize: Int
        get() = iconView.layoutParams.width
        set(iconSize) = applyIconSize(iconSize)

    override var putIconAfterText: Boolean
        get() = putIconAfterTextValue
        set(putIconAfterText) {
            putIconAfterTextValue = putIconAfterText
            arrangeChildren()
        }

    /**
     * layout is null before the first layout pass, so this reports false until the text has been
     * measured.
     */
    override val textIsEllipsized: Boolean
        get() = buttonTextView.layout != null && buttonTextView.layout.getEllipsisCount(buttonTextView.lineCount - 1) > 0

    override val textIsMultiline: Boolean
        get() = buttonTextView.lineCount > 1

    val cornerRadius: Float
        get() = 0f
    private var circleDrawable: Drawable? = null

    private val progressBar: ProgressBar = ProgressBar(context)

    fun getLogStatementLock(): Boolean {
        return logStatementLock
    }

    override fun setLogStatementLock(logStatementLock: Boolean) {
        this.logStatementLock = logStatementLock
    }

    constructor(context: Context) : super(context, null, 0) {
        inflate(context, R.layout.wp_core_shortcut_button, this)
        circleBackground = findViewById<FrameLayout>(R.id.wp_shortcut_circle)!!
        iconView = findViewById<ImageLoaderImageView>(R.id.wp_shortcut_icon)!!
        buttonTextView = findViewById<TextView>(R.id.wp_shortcut_text)!!
        containingLayout = findViewById<LinearLayout>(R.id.containing_linear_layout)!!
        circleDrawable = ContextCompat.getDrawable(context, R.drawable.wp_core_circle_background)
        // At this point backgroundColor is still its initial white; the tone colors applied at the
        // end of the constructor replace it.
        UiUtil.applyTint(circleDrawable, backgroundColor)
        circleBackground.background = circleDrawable

        // The theme from ContextProvider is read when the field is initialized, before any
        // constructor body runs; the component API is only consulted when that yields null.
        if (theme == null) {
            //Fall back to the theme provided by MyChartRef's component API
            val myChartRefComponent = ComponentAPIProvider.getInstance()
                    .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
            // setTheme calls applyToneColors, which reads the tone dimensions from iconView; this
            // is safe because the lateinit views were assigned above.
            myChartRefComponent?.let { setTheme(it.getPETheme()) }
        }

        //Add a progress bar to the circleBackground to show a spinner while loading
        CoreButtonUtils.hideLoadingIndicator(progressBar)
        // The progress bar shares the circle with the icon; applyLoadingState toggles which of the
        // two is visible.
        circleBackground.addView(progressBar)
        // We must call setIconSize and setTextSize to apply the sizing needed
        iconSize = resources.getDimensionPixelSize(R.dimen.wp_shortcut_button_icon_size)
        buttonTextSize = resources.getDimension(R.dimen.wp_shortcut_button_text_size)
        // Called explicitly because the property initializers do not run setters, so the default
        // tone and priority would otherwise never be applied.
        applyToneColors()
        setupTouchListener()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0) {
        inflate(context, R.layout.wp_core_shortcut_button, this)
        circleBackground = findViewById<FrameLayout>(R.id.wp_shortcut_circle)!!
        iconView = findViewById<ImageLoaderImageView>(R.id.wp_shortcut_icon)!!
        buttonTextView = findViewById<TextView>(R.id.wp_shortcut_text)!!
        containingLayout = findViewById<LinearLayout>(R.id.containing_linear_layout)!!
        circleDrawable = ContextCompat.getDrawable(context, R.drawable.wp_core_circle_background)
        UiUtil.applyTint(circleDrawable, backgroundColor)
        circleBackground.background = circleDrawable

        if (theme == null) {
            //Fall back to the theme provided by MyChartRef's component API
            val myChartRefComponent = ComponentAPIProvider.getInstance()
                    .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
            myChartRefComponent?.let { setTheme(it.getPETheme()) }
        }

        //Add a progress bar to the circleBackground to show a spinner while loading
        CoreButtonUtils.hideLoadingIndicator(progressBar)
        circleBackground.addView(progressBar)
        // We must call setIconSize and setTextSize to apply the sizing needed
        iconSize = resources.getDimensionPixelSize(R.dimen.wp_shortcut_button_icon_size)
        buttonTextSize = resources.getDimension(R.dimen.wp_shortcut_button_text_size)
        applyToneColors()
        setupTouchListener()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.wp_core_shortcut_button, this)
        circleBackground = findViewById<FrameLayout>(R.id.wp_shortcut_circle)!!
        iconView = findViewById<ImageLoaderImageView>(R.id.wp_shortcut_icon)!!
        buttonTextView = findViewById<TextView>(R.id.wp_shortcut_text)!!
        containingLayout = findViewById<LinearLayout>(R.id.containing_linear_layout)!!
        circleDrawable = ContextCompat.getDrawable(context, R.drawable.wp_core_circle_background)
        UiUtil.applyTint(circleDrawable, backgroundColor)
        circleBackground.background = circleDrawable

        if (theme == null) {
            //Fall back to the theme provided by MyChartRef's component API
            val myChartRefComponent = ComponentAPIProvider.getInstance()
                    .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
            myChartRefComponent?.let { setTheme(it.getPETheme()) }
        }

        //Add a progress bar to the circleBackground to show a spinner while loading
        CoreButtonUtils.hideLoadingIndicator(progressBar)
        circleBackground.addView(progressBar)
        // We must call setIconSize and setTextSize to apply the sizing needed
        iconSize = resources.getDimensionPixelSize(R.dimen.wp_shortcut_button_icon_size)
        buttonTextSize = resources.getDimension(R.dimen.wp_shortcut_button_text_size)
        applyToneColors()
        setupTouchListener()
    }

    private fun layoutContent() {
        val iconIsSet = iconView.drawable != null
        CoreButtonUtils.configureOrientation(containingLayout,
                this.buttonOrientation, buttonTextView, iconIsSet, putIconAfterText, halfPadding)

        updateTextSize()
    }

    /**
     * Applies [iconSize] by sizing the [iconView] and [circleBackground] and updating the text view size to match
     */
    private fun applyIconSize(iconSize: Int) {
        iconView.layoutParams.width = iconSize
        iconView.layoutParams.height = iconSize
        // The circle is one full padding larger than the icon, e.g. a 40px icon with 16px padding
        // gives a 56px circle, leaving 8px on each side.
        circleBackground.layoutParams.width = padding + iconSize
        circleBackground.layoutParams.height = padding + iconSize
        updateTextSize()
    }

    /**
     * Applies our current background and text color values to the corresponding Views
     */
    private fun applyColors() {

        when (buttonPriority) {
            ButtonPriority.PRIMARY -> backgroundColor = toneColor
            ButtonPriority.SECONDARY -> backgroundColor = Color.WHITE
            ButtonPriority.TERTIARY -> {}
        }
        UiUtil.applyTint(circleDrawable, backgroundColor)
        buttonTextView.setTextColor(textColor)

        val iconColor = this.iconColor

        // Tinting changes the drawable the image view currently holds, so an icon set later is not
        // tinted until colors are applied again.
        if (iconView.drawable != null && iconColor != null) {
            val coloredStateListDrawable = iconView.drawable
            DrawableCompat.setTint(coloredStateListDrawable, iconColor)
        }

        // With no icon color, the spinner uses the text color so it stays visible on the
        // background.
        val colorForProgressBar = this.iconColor ?: textColor
        val indeterminateDrawable = progressBar.indeterminateDrawable
        indeterminateDrawable.setTint(colorForProgressBar)
    }


    /**
     * Adds [circleBackground] and [buttonTextView] to [containingLayout], in the correct orientations
     */
    private fun arrangeChildren() {
        // Removing and re-adding the two children sets their order; both are expected to already
        // be direct children of containingLayout.
        containingLayout.removeAllViews()

        if (putIconAfterText) {
            containingLayout.addView(buttonTextView)
            containingLayout.addView(circleBackground)
        } else {
            containingLayout.addView(circleBackground)
            containingLayout.addView(buttonTextView)
        }

        CoreButtonUtils.applyTextPadding(
                buttonOrientation, buttonTextView, putIconAfterText, halfPadding)
        invalidate()
    }

    /**
     * Updates tone, text and icon colors based on current
     * [buttonTone] and [theme] info.
     *
     * No-ops if [isDisabled] is set to true
     */
    private fun applyToneColors() {
        // Returning early keeps disabled colors from being overwritten by tone colors when tone,
        // priority or theme change while disabled.
        if (isDisabled()) {
            return
        }

        when (buttonTone) {
            ButtonTone.POSITIVE -> {
                // The !! throws when no theme is set or the theme has no positive color; the
                // NEGATIVE branch instead falls back to white, so only that tone works without a
                // theme.
                setToneColor(theme?.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR)!!)
                setTextColor(Color.BLACK)
                var colorToSetForIcon = toneColor

                //PRIMARY buttons use the tone's text color for the icon, others use the tone color
                when (buttonPriority) {
                    ButtonPriority.PRIMARY -> {
                        colorToSetForIcon = theme?.getBrandedColor(context,
                                IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR)!!
                    }
                    else -> {}
                }
                // Assigning iconColor runs its setter, which calls applyColors, so colors are
                // applied once here and again at the end of this method.
                iconColor = colorToSetForIcon
            }
            ButtonTone.NEGATIVE -> {
                setToneColor(theme?.getBrandedColor(context, IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR) ?: Color.WHITE)
                setTextColor(Color.BLACK)

                var colorToSetForIcon = toneColor
                //PRIMARY buttons use the tone's text color for the icon, others use the tone color
                when (buttonPriority) {
                    ButtonPriority.PRIMARY -> {
                        colorToSetForIcon = theme?.getBrandedColor(context,
                                IPETheme.BrandedColor.NEGATIVE_BUTTON_TEXT_COLOR)!!
                    }
                    else -> {}
                }
                iconColor = colorToSetForIcon
            }
            ButtonTone.NEUTRAL -> {
                //These are the button colors and should exist in the provided theme.
                setToneColor(this.theme?.getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR)!!)
                setTextColor(Color.BLACK)

                var colorToSetForIcon = toneColor
                //PRIMARY buttons use the tone's text color for the icon, others use the tone color
                when (buttonPriority) {
                    ButtonPriority.PRIMARY -> {
                        colorToSetForIcon = theme?.getBrandedColor(context,
                                IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR)!!
                    }
                    else -> {}
                }
                iconColor = colorToSetForIcon
            }
            ButtonTone.CUSTOM -> {
                //Do not override colors in CUSTOM mode
                iconColor = null

                //Undo styling we do for SHORTCUT buttons by setting color tint to null
                if (iconView.drawable != null) {
                    iconView.drawable.setTintList(null)
                }
            }
        }
        applyColors()
    }


    /**
     * Updates our drawables and text Views to reflect our [isDisabled] value
     */
    private fun applyDisabledState() {
        // The circle follows the disabled flag, but the view itself stays enabled unless loading,
        // so disabling alone does not block touches on this view.
        circleBackground.isEnabled = !isDisabled()
        //The view itself is only disabled while loading
        isEnabled = !isLoading
        if (isDisabled()) {
            val disabledTextColor = ContextCompat.getColor(context, R.color.wp_DisabledButtonTextColor)
            val disabledBackgroundColor = ContextCompat.getColor(context, R.color.wp_DisabledButtonColor)
            backgroundColor = disabledBackgroundColor
            UiUtil.applyTint(circleDrawable, backgroundColor)
            buttonTextView.setTextColor(disabledTextColor)

            val iconDrawable = iconView.drawable
            if (iconDrawable != null) {
                DrawableCompat.setTint(iconDrawable, disabledTextColor)
            }
            progressBar.indeterminateDrawable.setTint(disabledTextColor)
        } else {
            // This mapping also covers TERTIARY, unlike applyColors, but applyColors then applies
            // the primary/secondary mapping again.
            backgroundColor = when (buttonPriority) {
                ButtonPriority.PRIMARY -> toneColor
                ButtonPriority.SECONDARY -> Color.WHITE
                ButtonPriority.TERTIARY -> Color.TRANSPARENT
            }
            applyColors()
        }

    }

    /**
     * Updates our drawables and Views to reflect our [isLoading] value
     */
    private fun applyLoadingState() {
        circleBackground.isEnabled = !isLoading && !isDisabled()
        //Block clicks while loading
        isEnabled = !isLoading
        // GONE instead of INVISIBLE is used so the icon takes no space and the spinner is centered
        // in the circle.
        iconView.visibility = if (isLoading) GONE else VISIBLE
        progressBar.visibility = if (isLoading) VISIBLE else GONE
        invalidate() // Redraw to reflect the new state
    }

    /**
     * Sizes the text view based on [iconSize]: in vertical orientation its width is
     * 1.2 * [iconSize], in horizontal orientation its height is 1.2 * [iconSize].
     * The other dimension wraps its content.
     */
    private fun updateTextSize() {
        // 1.2 times the icon size, e.g. a 40px icon gives 48px, sets the text width in vertical
        // layouts and the text height in horizontal layouts.
        val updatedSize = iconSize * 1.2
        buttonTextView.layoutParams.width = if (buttonOrientation == ButtonOrientation.VERTICAL)
            updatedSize.toInt()
        else
            ViewGroup.LayoutParams.WRAP_CONTENT
        buttonTextView.layoutParams.height = if (buttonOrientation == ButtonOrientation.HORIZONTAL)
            updatedSize.toInt()
        else
            ViewGroup.LayoutParams.WRAP_CONTENT
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupTouchListener() {
        // The touch listener is on the circle, so only touches within the circle darken it and
        // trigger clicks.
        circleBackground.setOnTouchListener { button, touchEvent -> handleTouch(this, button, touchEvent) }
    }

    override fun updateIconVisibility(shouldRefresh: Boolean) {
        if (shouldRefresh) {
            applyColors()
        }
    }

    override fun setDisabled(shouldDisable: Boolean) {
        disabled = shouldDisable
        applyDisabledState()
    }

    fun getTheme(): IPETheme? {
        return theme
    }

    override fun setTheme(theme: IPETheme?) {
        this.theme = theme
        applyToneColors()
    }

    fun getToneColor(): Int {
        return toneColor
    }

    override fun setToneColor(toneColor: Int) {
        this.toneColor = toneColor
        applyColors()
    }


    override fun isDisabled(): Boolean {
        return disabled
    }

    fun getTextColor(): Int {
        return textColor
    }

    override fun setOnClickListener(listener: OnClickListener?) {
        // Click listeners go to the circle, which is the view that performClick in handleTouch
        // targets.
        circleBackground.setOnClickListener(listener)
    }

    override fun setCornerRadius(cornerRadius: Float) {
        CoreButtonUtils.logWhenFalse(logStatementLock, "ButtonType SHORTCUT does not support setting corner radius.")
    }

    override fun isLoading(): Boolean {
        return isLoading
    }

    override fun setLoading(loading: Boolean) {
        this.isLoading = loading
        applyLoadingState()
    }

    override fun setTextColor(textColor: Int) {
        this.textColor = textColor
        applyColors()
    }

    companion object {

        private fun handleTouch(button: ShortcutButton, view: View?, motionEvent: MotionEvent): Boolean {
            val buttonRect = Rect(button.circleBackground.left,
                    button.circleBackground.top,
                    button.circleBackground.right,
                    button.circleBackground.bottom)
            // The rect built just above is reset to the circle's own bounds in local coordinates,
            // matching the touch point, which is then tested against that rectangle.
            buttonRect.set(0, 0, button.circleBackground.width, button.circleBackground.height)
            val isTouchInsideButton = buttonRect.contains(motionEvent.x.toInt(), motionEvent.y.toInt())

            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (isTouchInsideButton) {
                        // This blends 10% toward opaque white; e.g. a black background becomes
                        // roughly 0xFF1A1A1A. The pressed color is drawn only,
                        // never stored, so releasing can restore backgroundColor unchanged.
                        val pressedBackgroundColor = ColorUtils.blendARGB(button.backgroundColor, Color.WHITE, 0.1f)
                        UiUtil.applyTint(button.circleDrawable, pressedBackgroundColor)
                        button.circleBackground.elevation = button.pressedElevation
                        button.buttonTextView.paintFlags = button.buttonTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                        button.invalidate() // Redraw to reflect the pressed state
                    }
                }
                // A cancel still restores color, elevation and underline; only an up inside the
                // circle performs the click.
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {

                    view?.apply {

                        UiUtil.applyTint(button.circleDrawable, button.backgroundColor)

                        button.circleBackground.elevation = button.elevation
                        button.buttonTextView.paintFlags = button.buttonTextView.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                        if (isTouchInsideButton && motionEvent.action == MotionEvent.ACTION_UP) {
                            // performClick runs on the touched view (the circle, which holds the
                            // listener from setOnClickListener) and callOnClick runs on this
                            // button; both are called, so a listener attached directly to this
                            // view also fires.
                            performClick()
                            button.callOnClick()
                        }
                    }

                    button.invalidate() // Redraw to reflect the released state
                }
            }
            // Returning true only for touches inside the circle means a press that starts outside
            // is not consumed, so later events of that gesture may not reach this listener.
            return isTouchInsideButton
        }
    }


}
