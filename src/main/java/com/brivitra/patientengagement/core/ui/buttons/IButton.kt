package com.brivitra.patientengagement.core.ui.buttons

import android.widget.TextView
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView

/**
 * The inner button a [CoreButton] shows for its [CoreButton.ButtonType].
 */
interface IButton {
    val buttonTextView: TextView
    val iconView: ImageLoaderImageView
    var buttonOrientation: ButtonOrientation
    var buttonPriority: ButtonPriority
    var buttonTone: ButtonTone
    var iconColor: Int?
    var iconSize: Int
    var putIconAfterText: Boolean
    val textIsEllipsized: Boolean
    val textIsMultiline: Boolean
    var buttonText: String
    var buttonTextSize: Float

    /**
     * Shows the icon view when it has a drawable, recoloring it when asked.
     */
    fun updateIconVisibility(refreshColors: Boolean)

    fun setLogStatementLock(logStatementLock: Boolean)

    fun setCornerRadius(cornerRadius: Float)

    fun setDisabled(disabled: Boolean)

    fun isDisabled(): Boolean

    fun setLoading(loading: Boolean)

    fun isLoading(): Boolean

    fun setTextColor(textColor: Int)

    fun setTheme(theme: IPETheme?)

    fun setToneColor(toneColor: Int)
}
