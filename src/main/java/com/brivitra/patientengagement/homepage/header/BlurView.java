package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * Class that represents a blurred view.
 */

public class BlurView extends View {
    /**
     * Kept as the fallback for onDraw whenever no blurred bitmap exists.
     */
    private Bitmap capturedBitmap;
    private Bitmap blurredBitmap;
    private int overlayColor;

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This is a public method to capture a given view and blur it
     *
     * @param viewToCapture   The given view to capture and blur
     * @param blurRadius      The center blur radius
     * @param overlayColor    The color drawn over the blurred image
     */
    public void captureAndBlur(View viewToCapture, float blurRadius, int overlayColor) {
        this.overlayColor = overlayColor;
        // Throws if the view has not been laid out yet, because createBitmap rejects a zero width
        // or height.
        capturedBitmap = Bitmap.createBitmap(viewToCapture.getWidth(), viewToCapture.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(capturedBitmap);
        // The view's own background is drawn first, or white if it has none, so transparent areas
        // do not blur to black.
        Drawable background = viewToCapture.getBackground();
        if (background != null) {
            background.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        viewToCapture.draw(canvas);
        // The bitmap is shrunk to 50dp wide before blurring, which is cheaper than blurring at
        // full size.
        blurredBitmap = scaleAndBlur(capturedBitmap, blurRadius, 50);
        // Forces a redraw so onDraw picks up the new bitmap.
        invalidate();
    }

    /**
     *   This is a public method to release the captured and blurred bitmaps
     */
    public void release() {
        // The fields are cleared, so onDraw draws nothing until captureAndBlur replaces them.
        if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
            blurredBitmap.recycle();
        }
        if (capturedBitmap != null && !capturedBitmap.isRecycled()) {
            capturedBitmap.recycle();
        }
        blurredBitmap = null;
        capturedBitmap = null;
    }

    /**
     *  This is a private method to scale/down-sample and blur the input bitmap. We down-sample the image to blur it efficiently.
     *
     * @param inputBitmap The given source bitmap
     * @param blurRadius  The center blur radius
     * @param targetWidth The target width we want to reduce the given source bitmap to
     * @return scaledBitmap The blurred, scaled bitmap
     */
    private Bitmap scaleAndBlur(Bitmap inputBitmap, float blurRadius, int targetWidth) {
        // The target width is converted from dp to pixels. For example, at density 3, 50dp becomes
        // 150px; with a 1080px input the scale ratio is 0.139.
        float targetDensity = UiUtil.dipToPixels(getContext(), targetWidth);
        float originalDensity = inputBitmap.getWidth();
        double scaleRatio = (double) targetDensity / originalDensity;
        int originalWidth = inputBitmap.getWidth();
        int originalHeight = inputBitmap.getHeight();
        // The height uses the same ratio as the width, so the aspect ratio is preserved. The int
        // cast truncates, and a result of 0 would throw.
        Bitmap smallBitmap = Bitmap.createScaledBitmap(inputBitmap, (int) (originalWidth * scaleRatio), (int) (originalHeight * scaleRatio), false);
        Bitmap blurredSmallScaledBitmap = blurBitmap(smallBitmap, blurRadius);
        // The blurred bitmap is scaled back up to full size and blurred a second time to smooth
        // out the upscaling blocks.
        Bitmap blurredScaledBitmap = Bitmap.createScaledBitmap(blurredSmallScaledBitmap, originalWidth, originalHeight, false);
        Bitmap scaledBitmap = blurBitmap(blurredScaledBitmap, blurRadius);
        // blurredSmallScaledBitmap is not recycled here; it is left to the garbage collector.
        smallBitmap.recycle();
        blurredScaledBitmap.recycle();
        return scaledBitmap;
    }

    /**
     * This method is used to create blurring affect to input image.
     *
     * @param inputBitmap source input image
     * @param blurRadius  Specifies the size of the blurring effect.
     * @return  bitMap The blurred bitmap, the same size as the input, after the gaussian filtering is applied.
     */
    private Bitmap blurBitmap(Bitmap inputBitmap, float blurRadius) {
        Bitmap blurredBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // A new RenderScript context is created and destroyed on every call.
        RenderScript rs = RenderScript.create(getContext());
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpAllocation = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation outputAllocation = Allocation.createFromBitmap(rs, blurredBitmap);
        // ScriptIntrinsicBlur accepts a radius only in the range (0, 25]; values outside it throw.
        blurScript.setRadius(blurRadius);
        blurScript.setInput(tmpAllocation);
        blurScript.forEach(outputAllocation);
        outputAllocation.copyTo(blurredBitmap);
        rs.destroy();
        return blurredBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (blurredBitmap != null) {
            canvas.drawBitmap(blurredBitmap, 0, 0, null);
            // The overlay color is drawn over the whole canvas, on top of the bitmap.
            canvas.drawColor(overlayColor);

        } else if (capturedBitmap != null) {
            canvas.drawBitmap(capturedBitmap, 0, 0, null);
            canvas.drawColor(overlayColor);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed, and a click fires on the finger lift.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            callOnClick();
        }
        return true;

    }
}
