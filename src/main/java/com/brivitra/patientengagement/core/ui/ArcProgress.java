/*
 * Draws a 270-degree progress gauge whose 90-degree gap sits at the bottom. onDraw fits a square
 * to the smaller view side, then draws the unfinished arc, the finished arc, the rounded
 * percentage and the optional caption. Setters only change state and invalidate, so all geometry
 * is recomputed on each draw.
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
 * A progress arc open at the bottom, with the percentage in its middle and a caption below it.
 */
public class ArcProgress extends View {
    /**
     * Total sweep of the gauge; the missing 90 degrees form the gap.
     */
    private static final float ARC_ANGLE = 270f;

    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float progress;
    private String bottomText;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Four density-independent pixels: at density 2.0 the stroke is 8 px wide.
        float strokeWidth = 4 * getResources().getDisplayMetrics().density;
        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setStrokeCap(Paint.Cap.ROUND);
        finishedPaint.setStrokeWidth(strokeWidth);
        finishedPaint.setColor(Color.DKGRAY);
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStrokeCap(Paint.Cap.ROUND);
        unfinishedPaint.setStrokeWidth(strokeWidth);
        unfinishedPaint.setColor(Color.LTGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
    }

    /**
     * Sets the progress in percent (0-100).
     */
    public void setProgress(float progress) {
        // Clamps out-of-range input: 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finishedPaint.setColor(color);
        invalidate();
    }

    public void setUnfinishedStrokeColor(int color) {
        unfinishedPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so insetting by half its width keeps the stroke inside
        // the view.
        float inset = finishedPaint.getStrokeWidth() / 2f;
        // When width and height differ, the square sits at the top left.
        float size = Math.min(getWidth(), getHeight());
        arcBounds.set(inset, inset, size - inset, size - inset);
        // Android measures angles clockwise from 3 o'clock, so 270 - 135 = 135 starts at the lower
        // left, and the sweep ends at 405, the lower right.
        float startAngle = 270 - ARC_ANGLE / 2f;
        // At 40% the finished sweep is 108 degrees, and the unfinished arc starts at 243 and
        // covers the remaining 162.
        float finishedSweep = ARC_ANGLE * progress / 100f;
        canvas.drawArc(arcBounds, startAngle + finishedSweep, ARC_ANGLE - finishedSweep, false, unfinishedPaint);
        if (finishedSweep > 0) {
            canvas.drawArc(arcBounds, startAngle, finishedSweep, false, finishedPaint);
        }
        textPaint.setTextSize(size / 4f);
        // Subtracting half of descent plus ascent (ascent is negative) centres the digits
        // vertically; a progress of 99.6 shows as 100%.
        canvas.drawText(Math.round(progress) + "%", size / 2f, size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        if (bottomText != null) {
            textPaint.setTextSize(size / 9f);
            canvas.drawText(bottomText, size / 2f, size - inset - textPaint.descent(), textPaint);
        }
    }
}
