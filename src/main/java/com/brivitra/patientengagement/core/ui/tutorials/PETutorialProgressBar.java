/*
 * Shows tutorial progress as a horizontal row of dots, one per step, with the current dot marked
 * selected. setSize rebuilds the dots and has to come before setSelection. setSelection clamps its
 * index into the dot range, marks that dot and rewrites the spoken description.
 */
package com.brivitra.patientengagement.core.ui.tutorials;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * Implements a progress bar to show a tutorial progress
 *
 */
public class PETutorialProgressBar extends LinearLayout {

    /**
     * -1 means no dot is selected yet, so a first call with 0 is not skipped by the equality check
     * in setSelection.
     */
    private int selection = -1;

    public PETutorialProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PETutorialProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);

        // Focusable so accessibility services can land on the bar and read its content
        // description.
        setFocusable(true);
    }


    public void updateContentDescription() {
        Context context = getContext();
        if (context != null) {
            // The count is given one-based: selection 1 with four dots passes 2 and 4 to the
            // string.
            setContentDescription(context.getString(R.string.wp_core_tutorials_progress_accessibility_label, selection+1, this.getChildCount()));
        }
    }

    public int getSelection() {
        return this.selection;
    }

    /**
     * Changes the selection of the progress bar
     * @param selection The selection to set to
     */
    public void setSelection(int selection) {

        if (selection == this.selection) return;
        // Out-of-range values are clamped by calling again: with three dots, 5 becomes 2 and -1
        // becomes 0.
        if (selection < 0) {
            setSelection(0);
        } else if (selection >= getChildCount()) {
            setSelection(getChildCount() - 1);
        } else {
            this.selection = selection;

            for (int i = 0; i < getChildCount(); i++) {
                // Each dot is set, so the dot selected before is cleared.
                this.getChildAt(i).setSelected(i == selection);
            }
            updateContentDescription();
        }
    }

    /**
     * Sets the size of the progress bar (must be done at somepoint)
     * @param size The number of steps
     */
    public void setSize(int size) {
        // Old dots are removed first, so a second call replaces the row rather than adding to it.
        removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }

        for (int i = 0; i < size; i++) {
            RelativeLayout dotLayout = new RelativeLayout(getContext());
            // Each dot sits centred in its own 24 dp square, tagged with its step index.
            dotLayout.setLayoutParams(new LayoutParams((int) UiUtil.dipToPixels(getContext(), 24), (int) UiUtil.dipToPixels(getContext(), 24)));
            dotLayout.setTag(i);
            dotLayout.setGravity(Gravity.CENTER);

            // Inflated against dotLayout without attaching, then added, so the dot keeps the
            // layout params from its XML.
            View dot = inflater.inflate(R.layout.wp_tutorial_progress_dot, dotLayout, false);
            dotLayout.addView(dot);

            this.addView(dotLayout);
        }
    }
}
