/*
 * Draws a row of text segments with rounded end pieces, of which one is filled with the tint color
 * while the rest show the tint as text and border. setSegments builds the segments once from the
 * current tint, off color and text size, so those setters must run first. Touch handling is off
 * until enableTouchListeners is called after setSegments; a touch on a segment then moves the
 * selection through setSelection, which recolors all segments and notifies the handler only when
 * the index changes.
 */
package com.brivitra.patientengagement.todo.shared;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.brivitra.patientengagement.todo.R;

import java.util.ArrayList;
import java.util.List;

public class SegmentedControl extends LinearLayout implements View.OnTouchListener {
    /**
     * Called from setSelection whenever the index changes, so it must be set before a touch can
     * change the selection.
     */
    private SegmentSelectionListener handler;
    private int textSize = 14;
    private int tintColor = Color.rgb(0, 128, 255);
    private int offColor = Color.rgb(233, 233, 233);
    private int selection = 0;
    private List<SegmentTextView> segments = new ArrayList<>();

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Resets every segment to the off background with tint text, then inverts the one at selected;
     * selected must be a valid index, and each background must be the GradientDrawable set up in
     * setSegments.
     */
    private void updateSegmentColors(int selected) {
        for (TextView o : segments) {
            ((GradientDrawable) o.getBackground()).setColor(offColor);
            o.setTextColor(tintColor);
        }

        TextView selectedView = segments.get(selected);
        ((GradientDrawable) selectedView.getBackground()).setColor(tintColor);
        selectedView.setTextColor(offColor);
    }

    /**
     * Ignored when segments already exist or when fewer than two labels are given; h counts the
     * position so that index 0 and the last index get the end shapes.
     */
    public void setSegments(List<String> segments) {
        if (this.segments.size() != 0) {
            return;
        }

        if (segments.size() < 2) {
            return;
        }

        int h = 0;
        for (String s : segments) {
            SegmentTextView js = new SegmentTextView(getContext());
            Configuration sysConfig = getContext().getResources().getConfiguration();

            LayoutParams param =
                    new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Each segment overlaps its neighbours by 2 px per side, 4 px in total, the same as
            // the stroke width, so adjacent borders lie on one another.
            param.setMargins(-2, 0, -2, 0);
            js.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            // Padding is in pixels while setTextSize takes sp.
            js.setPadding(0, 15, 0, 15);
            js.setTextSize(textSize);
            js.setText(s);
            js.setTextColor(tintColor);

            // The first and last segments swap their rounded drawables in right-to-left layouts.
            Drawable d = h == 0
                    ? sysConfig.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                    ? ResourcesCompat.getDrawable(getResources(), R.drawable.wp_segmented_control_right_segment, null)
                    : ResourcesCompat.getDrawable(getResources(), R.drawable.wp_segmented_control_left_segment, null)
                    : h == segments.size() - 1 ?
                    sysConfig.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                            ? ResourcesCompat.getDrawable(getResources(), R.drawable.wp_segmented_control_left_segment, null)
                            : ResourcesCompat.getDrawable(getResources(), R.drawable.wp_segmented_control_right_segment, null)
                    : ResourcesCompat.getDrawable(getResources(), R.drawable.wp_segmented_control_mid_segment, null);
            js.setLayoutParams(param);
            // mutate gives this segment its own drawable state, so setting stroke and color here
            // doesn't change other drawables loaded from the same resource.
            js.setBackground(d.mutate());
            GradientDrawable drawable = (GradientDrawable) js.getBackground();
            drawable.setStroke(4, tintColor);
            // Only the segment at the current selection, which is 0 on the first build, starts
            // filled with inverted text.
            if (h == selection) {
                drawable.setColor(tintColor);
                js.setTextColor(offColor);
            }
            SegmentedControl.this.addView(js);
            js.setFocusable(true);
            this.segments.add(js);
            ++h;
        }
    }

    public void disableTouchListeners() {
        this.setOnTouchListener(null);
        for (SegmentTextView v : segments) {
            v.setOnTouchListener(null);
        }
    }

    public void enableTouchListeners() {
        this.setOnTouchListener(this);
        for (SegmentTextView v : segments) {
            v.setOnTouchListener(this);
        }
    }

    public int getSelection() {
        return selection;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        performClick();
        int iter = 0;
        for (View v : segments) {
            if (v == view) {
                setSelection(iter);
                v.performClick();
                return true;
            }
            ++iter;
        }
        return false;
    }

    @Override
    public boolean performClick() {
        // Returns true whatever the superclass reports.
        super.performClick();
        return true;
    }

    public void setHandler(SegmentSelectionListener ss) {
        handler = ss;
    }

    public void setOffColor(int color) {
        offColor = color;
    }

    /**
     * Colors are reapplied before the comparison, and the handler is called before the new index
     * is stored, so getSelection inside the callback still gives the old index.
     */
    public void setSelection(int s) {
        updateSegmentColors(s);
        if (this.selection != s) {
            handler.onSegmentSelected(s);
        }
        this.selection = s;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTintColor(int color) {
        tintColor = color;
    }

    private class SegmentTextView extends AppCompatTextView {
        public SegmentTextView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            // The result of callOnClick, true only when an OnClickListener is attached, becomes
            // the touch result; while the control's touch listener is installed and returns true,
            // this method isn't reached.
            return callOnClick();
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }

    public interface SegmentSelectionListener {
        void onSegmentSelected(int selection);
    }
}
