/*
 * Shows a hint label and an optional link button side by side, and stacks them vertically when
 * either text is wider than half of the group's width. Each layout change of the hint label
 * triggers a new measurement; the result is stored in shouldCollapse, and then this view and its
 * sisterView both re-apply their layout. A view collapses when its own measurement says so or when
 * its sister's does, which lets paired rows stack together.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.buttons.CoreButton

class CollapsibleLabels : LinearLayout, View.OnLayoutChangeListener
{
    constructor(context: Context) : super(context)
    {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
    {
        initView()
    }

    lateinit var hintLabel: TextView
    private lateinit var linkLabel: CoreButton
    private lateinit var groupLayout: LinearLayout
    private lateinit var linkLayout: FrameLayout

    // This view reads the sister's shouldCollapse and, after its own state changes, asks the
    // sister to re-apply; the sister reacts only to its own sisterView, so each side must be
    // linked for the pair to move together.
    var sisterView: CollapsibleLabels? = null
    // The result of this view's own width check; it is public so that the sister can read it.
    var shouldCollapse = false

    private var isCollapsed = false

    private fun initView()
    {
        val view = inflate(context, R.layout.wp_collapsible_labels, this)

        hintLabel = view.findViewById<TextView>(R.id.wp_hint)!!
        linkLabel = view.findViewById<CoreButton>(R.id.wp_link)!!
        groupLayout = view.findViewById<LinearLayout>(R.id.wp_group)!!
        linkLayout = view.findViewById<FrameLayout>(R.id.wp_link_group)!!

        // Listening on the hint label means any change to its bounds, for example after new hint
        // text, starts a new width check.
        hintLabel.addOnLayoutChangeListener(this)
    }

    // A null linkText hides the link container and clears its text; a null theme leaves any
    // earlier theme override in place.
    fun setLabels(hint: String, linkText: String?, theme: IPETheme?, onLinkClicked: () -> Unit)
    {
        hintLabel.text = hint
        if (linkText != null)
        {
            linkLabel.text = linkText
            linkLayout.visibility = View.VISIBLE
            linkLabel.setOnClickListener { onLinkClicked() }
        }
        else
        {
            linkLabel.text = ""
            linkLayout.visibility = View.GONE
        }
        if (theme != null)
        {
            linkLabel.themeOverride = theme
        }
    }

    private fun changeCollapseState(shouldCollapse: Boolean)
    {
        // Stored before the updates so that the sister's updateView reads the new value.
        this.shouldCollapse = shouldCollapse
        updateView()
        sisterView?.updateView()
    }

    private fun checkStackIfNeeded(): Boolean
    {
        // Zero before the first layout; in that case neither check can return true, so the labels
        // stay side by side.
        var deviceWidth = groupLayout.width
        // Measuring with spec 0 (UNSPECIFIED) gives the natural width of the text; for example,
        // with a 600 px group, a 320 px link exceeds 300 and stacks.
        linkLabel.measure(0, 0)
        if (deviceWidth != 0 && linkLabel.measuredWidth > deviceWidth / 2)
        {
            return true
        }
        hintLabel.measure(0, 0)
        return deviceWidth != 0 && hintLabel.measuredWidth > deviceWidth / 2
    }

    private fun collapseViews()
    {
        // Collapsed means the link sits below the hint, aligned to the start edge.
        groupLayout.orientation = VERTICAL
        val linkLayoutParams = linkLabel.layoutParams as FrameLayout.LayoutParams
        linkLayoutParams.gravity = Gravity.START
        linkLabel.layoutParams = linkLayoutParams
        isCollapsed = true
    }

    private fun uncollapseViews()
    {
        groupLayout.orientation = HORIZONTAL
        val linkLayoutParams = linkLabel.layoutParams as FrameLayout.LayoutParams
        linkLayoutParams.gravity = Gravity.END
        linkLabel.layoutParams = linkLayoutParams
        isCollapsed = false
    }

    private fun updateView()
    {
        val sisterView = this.sisterView
        // The sister's collapse comes first, so one row that is too wide makes both rows stack;
        // otherwise this view follows its own result.
        when
        {
            sisterView?.shouldCollapse == true ->
            {
                collapseViews()
            }
            !shouldCollapse ->
            {
                uncollapseViews()
            }
            else ->
            {
                collapseViews()
            }
        }
    }

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int)
    {
        // Only a real change of bounds starts a recheck, so a layout pass at the same bounds keeps
        // the current state.
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)
        {
            changeCollapseState(checkStackIfNeeded())
        }
    }
}
