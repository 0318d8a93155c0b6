package com.brivitra.patientengagement.core.ui.buttons

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil

/**
 * A view which can be configured as a standard, floating, link or shortcut button.
 */
internal class CoreButton : FrameLayout {

    /**
     * A theme override for the button.
     */
    var themeOverride: IPETheme? = null
        set(value) {
            // A null value is ignored, so once set, the theme override cannot be cleared through
            // this setter.
            if (value != null) {
                field = value
                applyTheme()
            }
        }

    /**
     * Override for the color of the button background when [ButtonTone.CUSTOM] is assigned to the [tone].
     * This can be set from an XML attribute: [R.styleable.CoreButton_toneColorOverride]
     */
    var toneColorOverride: Int? = null
        set(value) {
            // Assigning the value applies it immediately, but it has no visible effect unless the
            // tone is CUSTOM.
            field = value
            applyColorOverrides()
        }

    /**
     * Override for the color of the button text when [ButtonTone.CUSTOM] is assigned to the [tone].
     * This can be set from an XML attribute: [R.styleable.CoreButton_textColorOverride]
     */
    var textColorOverride: Int? = null
        set(value) {
            field = value
            applyColorOverrides()
        }

    /**
     * Override for the color of the button icon when [ButtonTone.CUSTOM] is assigned to the [tone].
     * This can be set from an XML attribute: [R.styleable.CoreButton_iconColorOverride]
     */
    var iconColorOverride: Int? = null
        set(value) {
            field = value
            applyColorOverrides()
        }

    /**
     * Override for the corner radius of the button.
     */
    var cornerRadiusOverride: Float? = null
        set(value) {
            // Null is ignored here, in the same way as for themeOverride.
            if (value != null) {
                field = value
                applyCornerRadius()
            }
        }

    /**
     * Public content description override for use by library consumers. This param should be set by
     * library consumers to override the default content description spoken by TalkBack. If this param
     * is not set, the button text is used and the button or link description is appended
     * based on the [controlTypeOverride] or the button's [ButtonType].
     */
    var contentDescriptionOverride: String? = null
        set(value) {
            field = value
            updateContentDescription()
        }

    /**
     * Public control type override for use by library consumers. This param should be set by
     * library consumers to override the default control type which is spoken by TalkBack. If this param
     * is not set, the button or link description is appended based on the button's [ButtonType]
     */
    var controlTypeOverride: ControlType? = null
        set(value) {
            field = value
            updateContentDescription()
        }

    /**
     * Sets the type of button to be used.
     * This can be set from an XML attribute: [R.styleable.CoreButton_buttonType]
     */
    var type: ButtonType = ButtonType.STANDARD
        set(value) {
            field = value
            // Replaces the inner view and copies its state over, so any listener set through
            // setOnClickListener on the old inner view is lost.
            rebuildButton()
        }

    private var iconSizeSet = false

    private var textSizeSet = false

    /**
     * Sets the orientation of the inner button. (Horizontal or Vertical)
     * This can be set from an XML attribute: [R.styleable.CoreButton_buttonOrientation]. Potential values can be found in [ButtonOrientation]
     */
    var orientation: ButtonOrientation
        get() = button.buttonOrientation
        set(value) {
            // Rejected values are logged and dropped; the current orientation stays in place.
            if (value == ButtonOrientation.VERTICAL &&
                type == ButtonType.FLOATING
            ) {
                // floating buttons don't support vertical orientation
                Log.d("CoreButton", "ButtonType FLOATING does not support VERTICAL orientation.")
                return
            }
            button.buttonOrientation = value
        }

    /**
     * Sets whether or not the icon should be on the right of the button or not.
     * If false, the icon will appear on the left of the button.
     * This can be set from an XML attribute: [R.styleable.CoreButton_putIconAfterText]
     */
    var putIconAfterText: Boolean
        get() = button.putIconAfterText
        set(value) {
            button.putIconAfterText = value
        }

    /**
     * Sets the icon onto the button.
     */
    fun setIcon(drawable: Drawable?) {
        // The drawable is mutated so that tinting it does not change other users of the same
        // drawable state.
        button.iconView.setImage(drawable?.mutate())
        button.updateIconVisibility(true)
        startIconAnimation()
    }

    /**
     * Returns the drawable from the [IButton.iconView].
     */
    fun getIcon() : Drawable? {
        return button.iconView.drawable
    }

    /**
     * The size of the icon in the button.
     */
    var iconSize: Int
        get() = button.iconSize
        set(value) {
            iconSizeSet = true
            button.iconSize = value
        }

    /**
     * Loads and sets an icon with the given drawable resource id.
     * @param drawableResourceID The drawable resource id of the icon to load.
     */
    fun setIcon(drawableResourceID: Int) {
        // A missing resource gives null, which clears the icon.
        val drawable =ContextCompat.getDrawable(context,drawableResourceID)
        button.iconView.setImage(drawable?.mutate())
        button.updateIconVisibility(true)
        startIconAnimation()
    }

    /**
     * Loads and sets an icon from a data source.
     * @param imageDataSource The data source to load the icon from.
     * @param reTintIcon Whether or not to re-tint the icon.
     * @param imageProcessor Optional image loader image processor supplied by library consumers which will be applied to the icon.
     */
    fun loadIcon(imageDataSource: IImageDataSource?, reTintIcon: Boolean, imageProcessor: ImageLoaderImageView.IImageProcessor?) {
        val imageLoaderImageProcessor = ImageLoaderImageView.IImageProcessor { image ->
            applyImageProcessor(imageProcessor, reTintIcon, image)
        }

        button.iconView.loadImageWithProgress(
            imageDataSource,
            null,
            null,
            null,
            imageLoaderImageProcessor,
            true
        )

        // The reTintIcon flag is passed on only for local sources. For other sources the icon view
        // is simply made visible while it loads.
        if(imageDataSource is LocalImageDataSource) {
            button.updateIconVisibility(reTintIcon)
        } else {
            button.iconView.visibility = View.VISIBLE
        }
        startIconAnimation()
    }

    /**
     * Sets the priority of the top level of the button. If ButtonType.FLOATING is set, tertiary
     * priority will be blocked.
     * This can be set from an XML attribute: [R.styleable.CoreButton_buttonPriority]
     * Potential values can be found in [ButtonPriority]
     */
    var priority: ButtonPriority
        get() = button.buttonPriority
        set(value) {
            applyPriority(value)
        }

    private fun applyPriority(value: ButtonPriority){
        // For FLOATING buttons, TERTIARY is dropped with a log entry, and the color overrides are
        // not reapplied.
        if (type == ButtonType.FLOATING && value == ButtonPriority.TERTIARY) {
            // Floating buttons can't support tertiary priority
            Log.d("CoreButton", "ButtonType FLOATING does not support TERTIARY priority.")
            return
        }
        button.buttonPriority = value
        applyColorOverrides()
    }

    /**
     * Set the text, which can be any string value.
     * This can be set from an XML attribute: [android.R.attr.text]
     */
    var text: String?
        get() = button.buttonText
        set(value) {
            applyText(value)
        }

    /**
     * Sets the text opacity.
     */
    var textAlpha: Float
        get() = button.buttonTextView.alpha
        set(value) {
            button.buttonTextView.alpha = value
        }

    private fun applyText(value: String?){
        // Null text is stored as an empty string, so the getter never returns null.
        button.buttonText = value ?: ""
        updateContentDescription()
    }

    /**
     * Sets the size of the text.
     * This can be set from an XML attribute: [android.R.attr.textSize]
     */
    var textSize: Float
        get() = button.buttonTextSize
        set(value) {
            textSizeSet = true
            button.buttonTextSize = value
        }

    /**
     * Sets the style for the button. This will change the color of the background.
     * This can be set from an XML attribute: [R.styleable.CoreButton_buttonTone]
     * Potential values can be found in [ButtonTone]
     */
    var tone: ButtonTone
        get() = button.buttonTone
        set(value) {
            applyTone(value)
        }

    private fun applyTone(value: ButtonTone){
        button.buttonTone = value
        applyColorOverrides()
    }

    /**
     * Applied the [toneColorOverride], [textColorOverride] and [iconColorOverride]. This method
     * only has an affect on [ButtonTone.CUSTOM].
     */
    private fun applyColorOverrides() {
        // The overrides are reapplied after every tone or priority change, because the inner
        // button may reset its colors. A null override leaves that color as it is.
        if (tone == ButtonTone.CUSTOM) {
            toneColorOverride?.let { button.setToneColor(it) }
            textColorOverride?.let { button.setTextColor(it) }
            iconColorOverride?.let { button.iconColor = it }
        }
    }

    private fun applyTheme(){
        themeOverride?.let {
            button.setTheme(it)
        }
    }

    /**
    * Applies the [cornerRadiusOverride].
    */
    private fun applyCornerRadius() {
        cornerRadiusOverride?.let { button.setCornerRadius(it) }
    }

    /**
    * Updates the content description of the inner button, appending the control type
    * description to the [contentDescriptionOverride] or the [text].
    */
    private fun updateContentDescription() {
        // The control type suffix is always appended. An explicit controlTypeOverride wins;
        // otherwise LINK buttons get the link suffix and every other type gets the button suffix.
        var description = contentDescriptionOverride ?: text

            controlTypeOverride?.let {
                when (it) {
                    ControlType.BUTTON -> {
                        description += resources.getString(R.string.wp_core_button_content_description)
                    }
                    ControlType.LINK -> {
                        description += resources.getString(R.string.wp_core_link_content_description)
                    }
                }
            }
            ?: run {
                val controlTypeId = if (type == ButtonType.LINK) {
                    R.string.wp_core_link_content_description
                } else {
                    R.string.wp_core_button_content_description
                }
                description += resources.getString(controlTypeId)
            }
        (button as View).contentDescription = description
    }

    constructor(context: Context) : this(context,null)
    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)

    /**
     * The attributes are read by index: the custom styleable comes first, then textSize and text,
     * which are appended. Those two are looked up with indexOf because their positions depend on
     * the styleable's length.
     */
    @SuppressLint("ResourceType")
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    ) {
        // buttons set manually to default to standard button
        button = StandardButton(context)
        attributeSet?.let {

            val attributesToFetch = R.styleable.CoreButton.toMutableList()
            attributesToFetch.add(android.R.attr.textSize)
            attributesToFetch.add(android.R.attr.text)
            val styleArray = attributesToFetch.toIntArray()

            val array = context.obtainStyledAttributes(it, styleArray)

                // Enum attributes are mapped by their ordinal position, so the XML enum values
                // must match the Kotlin enum order. A value of -1 means the attribute was not set.
                val buttonTypeIndex = array.getInt(R.styleable.CoreButton_buttonType, -1)
                if (buttonTypeIndex != -1) {
                    // Setting the type here rebuilds the inner button right away, before the later
                    // attributes are applied to it.
                    type = ButtonType.values()[buttonTypeIndex]
                }

                val buttonToneIndex = array.getInt(R.styleable.CoreButton_buttonTone, -1)
                if (buttonToneIndex != -1) {
                    tone = ButtonTone.values()[buttonToneIndex]
                }

                val buttonPriorityIndex = array.getInt(R.styleable.CoreButton_buttonPriority, -1)
                if (buttonPriorityIndex != -1) {
                    priority = ButtonPriority.values()[buttonPriorityIndex]
                }

                val buttonText = array.getString(styleArray.indexOf(android.R.attr.text))
                if (buttonText != null) {
                    text = buttonText
                }

                val orientationRawValue =
                    array.getInt(R.styleable.CoreButton_buttonOrientation, -1)
                if (orientationRawValue != -1) {
                    orientation = ButtonOrientation.values()[orientationRawValue]
                }

                putIconAfterText = array.getBoolean(R.styleable.CoreButton_putIconAfterText, false)
                // The icon is read from the android:src attribute directly through the
                // AttributeSet rather than from the styled array. A value of 0 means none.
                val drawableID =
                    it.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0)
                if (drawableID != 0) {
                    setIcon(drawableID)
                }

                val toneColorOverrideRes =
                    array.getResourceId(R.styleable.CoreButton_toneColorOverride, 0)

                val textColorOverrideRes = array.getResourceId(R.styleable.CoreButton_textColorOverride, 0)

                val iconColorOverrideRes = array.getResourceId(R.styleable.CoreButton_iconColorOverride, 0)

                if (toneColorOverrideRes != 0) {
                    toneColorOverride = ContextCompat.getColor(context, toneColorOverrideRes)
                }

                if (textColorOverrideRes != 0) {
                    textColorOverride = ContextCompat.getColor(context, textColorOverrideRes)
                }

                if (iconColorOverrideRes != 0) {
                    iconColorOverride = ContextCompat.getColor(context, iconColorOverrideRes)
                }

                val iconSizeFromXML = array.getDimensionPixelSize(R.styleable.CoreButton_iconSize, 0)
                // Only positive sizes count, so a size of 0 in XML keeps the default and leaves
                // the size-set flag false.
                if (iconSizeFromXML > 0) {
                    iconSizeSet = true
                    iconSize = iconSizeFromXML
                }

                val textSizeFromXML = array.getDimensionPixelSize(styleArray.indexOf(android.R.attr.textSize), 0)
                if(textSizeFromXML > 0) {
                    textSizeSet = true
                    textSize = textSizeFromXML.toFloat()
                }

            val overrideControlTypeIndex = array.getInt(R.styleable.CoreButton_controlTypeOverride, -1)
            if(overrideControlTypeIndex != -1) {
                controlTypeOverride = ControlType.values()[overrideControlTypeIndex]
            }

            array.recycle()
        }

        // The outer frame is hidden from accessibility so that TalkBack reads only the inner
        // button and its content description.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO

        // This rebuild runs even with no attributes, so the final inner view always matches the
        // type and carries all the copied state.
        rebuildButton()
    }

    /**
     * Allows buttons to pass on any events.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning false lets touches pass to the inner button instead of being taken by the
        // frame.
        return false
    }

    private fun applyImageProcessor(
        imageProcessor: ImageLoaderImageView.IImageProcessor?,
        reTintIcon: Boolean,
        image: BitmapDrawable
    ) : Drawable{
        // The consumer's processor runs before the re-tint, so the tint is applied last.
        val processedImage = imageProcessor?.processImage(image) ?: image
        if(reTintIcon) {
            button.iconColor?.let {
                androidx.core.graphics.drawable.DrawableCompat.setTint(processedImage, it)
            }
        }

        return processedImage
    }

    /**
     * Start an animation on the icon.
     */
    private fun startIconAnimation() {
        val drawable = button.iconView.drawable
        if(drawable is Animatable){
            // The check avoids restarting an animation that is already running when the icon is
            // set again.
            if(!drawable.isRunning) {
                drawable.start()
            }
        }
    }

    /**
     * Set the loading state of the button to true or false.
     */
    private fun setLoading(value: Boolean) {
        button.setLoading(value)
    }

    /**
     * Sets loading to true and then announces a message.
     */
    fun announceLoading(accessibilityAnnouncement: String) {
        setLoading(true)
        if(AccessibilityUtil.isAccessibilityEnabled(context)) {
            AccessibilityUtil.announceText(context, accessibilityAnnouncement)
        }
    }

    /**
     * Set loading to false.
     */
    fun clearLoading() {
        setLoading(false)
    }

    /**
     * Sets whether or not you can interact with the button.
     */
    fun setDisabled(value: Boolean) {
        button.setDisabled(value)
    }

    /**
     * Sets the recycler view on a floating [StandardButton] via [StandardButton.setRecyclerView].
     */
    fun setRecyclerView(recyclerView: RecyclerView) {
        if (button is StandardButton && type == ButtonType.FLOATING) {
            (button as StandardButton).setRecyclerView(recyclerView)
        } else {
            Log.d("CoreButton", "setRecyclerView can only be set on ButtonType FLOATING")
        }
    }

    /**
     * Sets the scroll view on a floating [StandardButton] via [StandardButton.setScrollView].
     */
    fun setScrollView(scrollView: ScrollView) {
        if (button is StandardButton && type == ButtonType.FLOATING) {
            (button as StandardButton).setScrollView(scrollView)
        } else {
            Log.d("CoreButton", "setScrollView can only be set on ButtonType FLOATING")
        }
    }

    /**
     * Sets the scroll view on a floating [StandardButton] via [StandardButton.setScrollView].
     */
    fun setScrollView(scrollView: NestedScrollView) {
        if (button is StandardButton && type == ButtonType.FLOATING) {
            (button as StandardButton).setScrollView(scrollView)
        } else {
            Log.d("CoreButton", "setScrollView can only be set on ButtonType FLOATING")
        }
    }

    /**
     * The inner button implementation for the current [type].
     */
    private lateinit var button: IButton

    /**
     * Changing button type could affect button appearance. So recreate the button and reapply all parameters.
     */
    private fun rebuildButton() {
        // The old inner button is removed from the frame, but it is kept as a local value until
        // its state has been copied.
        removeAllViews()

        // Store button details before destroying button.
        val oldButton = button

        when (type) {
            ButtonType.STANDARD -> {
                button = StandardButton(context)
            }

            ButtonType.FLOATING -> {
                button = StandardButton(context)
                elevation = resources.getDimension(R.dimen.wp_floating_button_elevation)
            }

            ButtonType.LINK -> {
                button = LinkButton(context)
            }

            ButtonType.SHORTCUT -> {
                button = ShortcutButton(context)
            }
        }
        addView(button as View)

        // The log lock is held while state is copied, which covers unsupported combinations such
        // as FLOATING with VERTICAL being rejected during the copy.
        button.setLogStatementLock(true)
        setAll(oldButton)
        button.setLogStatementLock(false)
    }

    /**
     * Populate the button setting it's attributes to the attributes of the old button.
     */
    private fun setAll(oldButton: IButton) {
        applyTheme()
        applyColorOverrides()
        applyCornerRadius()
        // Orientation and priority go through the public setters, so values that the new type does
        // not support are dropped rather than copied.
        orientation = oldButton.buttonOrientation
        text = oldButton.buttonText
        setIcon(oldButton.iconView.drawable)
        tone = oldButton.buttonTone
        priority = oldButton.buttonPriority
        putIconAfterText = oldButton.putIconAfterText
        setLoading(oldButton.isLoading())
        setDisabled(oldButton.isDisabled())
        // Sizes are copied only when they were set explicitly, so a new type otherwise keeps its
        // own default sizes.
        if(iconSizeSet){
            iconSize = oldButton.iconSize
        }
        if(textSizeSet){
            textSize = oldButton.buttonTextSize
        }
    }

    /**
     * Allows library consumers to pass a standard android on click listener to the button.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        (button as View).setOnClickListener(l)
    }

    /**
     * Sets text to the supplied string resource ID
     */
    fun setText(stringResId: Int) {
        // This assignment goes through the text setter, which also refreshes the content
        // description.
        this.text = context.getString(stringResId)
    }

    /**
     * Returns true if text is multiline
     */
    val isTextMultiline: Boolean get() = button.textIsMultiline

    /**
     * Returns true if text is ellipsized
     */
    val isTextEllipsized: Boolean get() = button.textIsEllipsized

    /**
     * Defines the type of button. These can be set from an XML attribute: [R.styleable.CoreButton_buttonType]
     */
    enum class ButtonType {
        /**
         * The order of these values must match the buttonType XML enum, because the constructor
         * maps attributes by ordinal.
         */
        STANDARD,
        FLOATING,
        LINK,
        SHORTCUT
    }

}
