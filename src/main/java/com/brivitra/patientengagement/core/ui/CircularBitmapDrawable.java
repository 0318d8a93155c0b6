/*
 * Draws a circular avatar: a bitmap scaled to cover the inner circle, or a filled circle with one
 * centred letter, then an optional ring stroked just inside the bounds. The constructors fix the
 * colours and the ring width once, so draw only places shapes against the current bounds. The
 * bitmap reaches the canvas through a shader whose matrix is reset on every draw, so a change of
 * bounds needs no extra setup.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Draws a bitmap cropped to a circle with a coloured ring around it. Without a bitmap it draws the initial
 * on the background colour.
 */
public class CircularBitmapDrawable extends Drawable {
    private final Bitmap bitmap;
    private final char initial;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float ringWidth;

    /**
     * The ring takes the background colour.
     */
    public CircularBitmapDrawable(Context context, @Nullable Bitmap bitmap, char initial, int color, float ringWidthDp) {
        this(context, bitmap, initial, color, color, ringWidthDp);
    }

    public CircularBitmapDrawable(Context context, @Nullable Bitmap bitmap, char initial, int backgroundColor, int ringColor, float ringWidthDp) {
        this.bitmap = bitmap;
        this.initial = initial;
        // Converts dp to pixels; 2 dp on a density of 3 gives a 6 px ring.
        this.ringWidth = ringWidthDp * context.getResources().getDisplayMetrics().density;
        backgroundPaint.setColor(backgroundColor);
        ringPaint.setColor(ringColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        // The letter is painted in the ring colour, not the background colour.
        textPaint.setColor(ringColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (bitmap != null) {
            // CLAMP repeats edge pixels, but draw scales the bitmap to cover the whole inner
            // circle, so no clamped edge shows.
            bitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        float radius = size / 2f;
        float centerX = bounds.exactCenterX();
        float centerY = bounds.exactCenterY();
        // Clamped at zero so a ring wider than the radius leaves an empty inner circle instead of
        // a negative radius.
        float innerRadius = Math.max(0, radius - ringWidth);
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // Scales the shorter side to the inner diameter and centres the result, cropping the
            // longer side: inner radius 46 and a 200 by 100 bitmap give scale 0.92, a 184 by 92
            // image with 46 px cut from each side.
            float scale = (innerRadius * 2) / Math.min(bitmap.getWidth(), bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(centerX - bitmap.getWidth() * scale / 2f, centerY - bitmap.getHeight() * scale / 2f);
            bitmapPaint.getShader().setLocalMatrix(matrix);
            canvas.drawCircle(centerX, centerY, innerRadius, bitmapPaint);
        } else {
            canvas.drawCircle(centerX, centerY, innerRadius, backgroundPaint);
            if (!Character.isWhitespace(initial)) {
                textPaint.setTextSize(innerRadius);
                // Ascent is negative, so subtracting half of ascent plus descent moves the
                // baseline down until the glyph is centred on centerY.
                canvas.drawText(String.valueOf(initial), centerX, centerY - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
            }
        }
        if (ringWidth > 0) {
            // A stroke straddles its path, so this radius keeps the ring between the inner circle
            // and the edge of the bounds.
            canvas.drawCircle(centerX, centerY, radius - ringWidth / 2f, ringPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        backgroundPaint.setAlpha(alpha);
        ringPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        // Only the bitmap paint takes the filter; the fill, ring and letter keep their colours.
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Everything outside the circle is left transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
