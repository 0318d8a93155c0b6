/*
 * Static helpers for one button's content: placing an icon and a text view in a LinearLayout,
 * setting that container's direction and the text's line limit, and hiding or sizing a progress
 * indicator. layoutIconAndText and configureOrientation both pass through applyTextPadding, which
 * puts the gap on the text's side that faces the icon in the order layoutIconAndText adds them.
 */
package com.brivitra.patientengagement.core.ui.buttons

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView

internal class CoreButtonUtils {
    companion object {

        fun layoutIconAndText(iconView: ImageLoaderImageView, containingLinearLayout: LinearLayout, buttonOrientation: ButtonOrientation, buttonTextView: TextView, iconFirst: Boolean, padding: Int) {
            // Remove the views from the view if they're already part of this parent view
            containingLinearLayout.removeAllViews()

            if (iconFirst) {
                containingLinearLayout.addView(buttonTextView)
                containingLinearLayout.addView(iconView)
            } else {
                containingLinearLayout.addView(iconView)
                containingLinearLayout.addView(buttonTextView)
            }

            // Text-only buttons get no gap because padding is applied only when the icon has a
            // drawable.
            if (iconView.drawable != null) {
                applyTextPadding(buttonOrientation, buttonTextView, iconFirst, padding)
            }
        }

        /**
         * setPadding replaces all four sides, so any other padding on the text is lost. For
         * example, HORIZONTAL with iconFirst and padding 8 gives (0, 0, 8, 0), which adds space on
         * the right.
         */
        fun applyTextPadding(buttonOrientation: ButtonOrientation, buttonTextView: TextView, iconFirst: Boolean, padding: Int) {
            if (buttonOrientation == ButtonOrientation.HORIZONTAL) {
                if (iconFirst) {
                    buttonTextView.setPadding(0, 0, padding, 0)
                } else {
                    buttonTextView.setPadding(padding, 0, 0, 0)
                }
            } else {
                if (iconFirst) {
                    buttonTextView.setPadding(0, 0, 0, padding)
                } else {
                    buttonTextView.setPadding(0, padding, 0, 0)
                }
            }
        }

        fun configureOrientation(containingLinearLayout: LinearLayout, buttonOrientation: ButtonOrientation, buttonTextView: TextView, applyTextPadding: Boolean, iconFirst: Boolean, padding: Int) {
            if (buttonOrientation == ButtonOrientation.HORIZONTAL) {
                containingLinearLayout.orientation = LinearLayout.HORIZONTAL
            } else {
                containingLinearLayout.orientation = LinearLayout.VERTICAL
            }

            if (applyTextPadding) {
                applyTextPadding(buttonOrientation, buttonTextView, iconFirst, padding)
            }

            // Vertical layouts allow three lines and horizontal ones allow two.
            buttonTextView.maxLines = if (buttonOrientation == ButtonOrientation.HORIZONTAL) 2 else 3
        }

        fun hideLoadingIndicator(loadingIndicator: ProgressBar) {
            loadingIndicator.isIndeterminate = true
            loadingIndicator.visibility = android.view.View.GONE
        }

        /**
         * @param loadingIndicator The view to have its size adjusted
         * @param replacingView The view whose size is matched by loadingIndicator
         */
        fun matchViewSize(loadingIndicator: ProgressBar, replacingView: android.view.View) {
            // Edits the existing params object in place. A replacingView that hasn't been laid out
            // yet reports 0 for width and height.
            val progressBarLayoutParams = loadingIndicator.layoutParams

            progressBarLayoutParams.width = replacingView.width
            progressBarLayoutParams.height = replacingView.height
        }

        fun logWhenFalse(condition: Boolean, message: String) {
            if (!condition) {
                // Logs at debug level under the "CoreButton" tag, and only when the condition is
                // false.
                Log.d("CoreButton", message)
            }
        }
    }
}
