/*
 * Draws a pill-shaped track across the whole view and, when the clamped completion is above zero,
 * a second pill from the left edge covering that fraction of the width. The track colour depends
 * on whether anything is filled, and every setter redraws the view.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A rounded horizontal bar filled to the completion percentage. Without any completion the bar shows its
 * empty colour.
 */
public class ProgressBar extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint completionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int emptyBarColor = Color.LTGRAY;
    private int backgroundBarColor = Color.LTGRAY;
    private double completion;

    public ProgressBar(Context context) {
        this(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        completionPaint.setColor(Color.DKGRAY);
    }

    public void setEmptyBarColor(int color) {
        emptyBarColor = color;
        invalidate();
    }

    public void setBackgroundBarColor(int color) {
        backgroundBarColor = color;
        invalidate();
    }

    public void setCompletionBarColor(int color) {
        completionPaint.setColor(color);
        invalidate();
    }

    /**
     * Sets how much of the bar is filled, as a fraction from 0 to 1.
     */
    public void setCompletionPercentage(double completion) {
        // Clamps into 0 to 1, so 1.5 fills the bar and -0.2 leaves it empty.
        this.completion = Math.max(0, Math.min(1, completion));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the height makes both ends fully round.
        float radius = getHeight() / 2f;
        // The empty colour is used only while nothing is filled; any fill switches the track to
        // the background colour.
        backgroundPaint.setColor(completion > 0 ? backgroundBarColor : emptyBarColor);
        bounds.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(bounds, radius, radius, backgroundPaint);
        if (completion > 0) {
            // A width of 200 px at completion 0.25 fills the left 50 px.
            bounds.set(0, 0, (float) (getWidth() * completion), getHeight());
            canvas.drawRoundRect(bounds, radius, radius, completionPaint);
        }
    }
}
