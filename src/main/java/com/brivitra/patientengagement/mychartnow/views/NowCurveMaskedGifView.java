/*
 * A GifView that clips its drawing to the part of the view that is visible on screen, with a
 * curved bottom edge. The mask path is rebuilt after every layout and size change. onDraw clips to
 * it only when it is non-empty and otherwise draws normally.
 */
package com.brivitra.patientengagement.mychartnow.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.brivitra.patientengagement.core.ui.GifView;

public class NowCurveMaskedGifView extends GifView
{
    private Path maskPath; //Clip region for drawing; empty when no part of the view is visible
    private Rect visibleRect;
    private float curveHeight;

    public NowCurveMaskedGifView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        curveHeight = 0f;
        initDimensions(context);
    }

    public NowCurveMaskedGifView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        curveHeight = 0f;
        initDimensions(context);
    }

    private void initDimensions(Context context)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Converts 50 dp to pixels. For example, densityDpi 480 gives 480 / 160 × 50 = 150 px.
        curveHeight = (dm.densityDpi / 160f) * 50.0f;
        visibleRect = new Rect();
        maskPath = new Path();
    }

    public final Path getMaskPath() {
        return maskPath;
    }

    protected void updateMaskPath()
    {
        Path mask = getMaskPath();
        mask.reset();
        // When nothing is visible the mask stays reset, so onDraw falls back to unclipped drawing.
        if(!getLocalVisibleRect(visibleRect)) {
            return;
        }
        int left = visibleRect.left;
        int right = visibleRect.right;
        // Uses the full measured height rather than the visible rectangle's height, so the curve
        // always sits at the view's bottom.
        int height = getMeasuredHeight();

        mask.moveTo(left,0);
        mask.lineTo(left, height - curveHeight);
        // The sides end curveHeight above the bottom, and the quadratic's midpoint dips to height
        // − curveHeight/2. With 150 px the sides sit at height − 150 and the centre at height −
        // 75.
        mask.quadTo((left + right) / 2, height, right, height  - curveHeight);
        mask.lineTo(right, 0);
        mask.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(maskPath.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        // Saving and restoring to the saved count keeps the clip from leaking into whatever the
        // canvas draws after this view.
        int count = canvas.save();
        canvas.clipPath(maskPath);
        super.onDraw(canvas);
        canvas.restoreToCount(count);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        updateMaskPath();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w,h, oldw, oldh);
        updateMaskPath();
    }
}
