/*
 * Decodes images from streams or byte arrays, shrinking large ones by power-of-two sampling, and
 * paints a logo onto a themed background. Decoding a stream toward a size takes two calls: the
 * first reads only the bounds and returns a result holding the sample size, and passing that
 * result back with a stream at the start of the image decodes it. Byte arrays need no such split,
 * since the same array can be read twice.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPETheme;

import java.io.InputStream;

/**
 * Decodes and combines bitmaps.
 */
public class BitmapUtil {

    /**
     * The result of decoding an image stream: the bitmap, or the sample size to decode it with when the
     * first pass only read the image bounds.
     */
    public static class DecodedBitmap {
        private final Bitmap bitmap;
        private final int sampleSize;

        DecodedBitmap(@Nullable Bitmap bitmap, int sampleSize) {
            this.bitmap = bitmap;
            this.sampleSize = sampleSize;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public boolean hasBitmap() {
            return bitmap != null;
        }

        public boolean isSampleSizeSet() {
            // Zero marks a bitmap decoded without sampling, so passing such a result back is not
            // taken as a request for the second pass.
            return sampleSize > 0;
        }
    }

    /**
     * Decodes a stream toward the given size. Without a size the stream is decoded whole. With a size, the
     * first pass reads only the bounds and returns the sample size; passing that result back decodes the
     * image with it.
     */
    @Nullable
    public static DecodedBitmap decodeStreamSampled(InputStream stream, int width, int height, @Nullable DecodedBitmap previous) {
        // Second pass: decodes with the saved sample size; the width and height arguments are not
        // used.
        if (previous != null && previous.isSampleSizeSet()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = previous.sampleSize;
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            return bitmap == null ? null : new DecodedBitmap(bitmap, previous.sampleSize);
        }
        if (width <= 0 || height <= 0) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            return bitmap == null ? null : new DecodedBitmap(bitmap, 0);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        // Bounds that could not be read give null instead of a sample size.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new DecodedBitmap(null, calculateSampleSize(options.outWidth, options.outHeight, width, height));
    }

    /**
     * Decodes image data scaled down toward a square of the given size.
     */
    @Nullable
    public static Bitmap decodeScaledBitmap(@Nullable byte[] data, int size) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // The same square target serves both sides: a 4000 by 3000 image at size 500 samples by 4,
        // decoding 1000 by 750.
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, size, size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Draws the logo on the theme's header background colour.
     */
    public static Bitmap combineWithLogo(Bitmap logo, @Nullable IPETheme theme, Context context) {
        if (logo == null || theme == null || context == null) {
            // Returns the given logo itself when anything is missing, so the result may be the
            // caller's own bitmap.
            return logo;
        }
        Bitmap combined = Bitmap.createBitmap(logo.getWidth(), logo.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combined);
        canvas.drawColor(theme.getBrandedColor(context, IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR));
        // Transparent parts of the logo show the header colour underneath.
        canvas.drawBitmap(logo, 0, 0, null);
        return combined;
    }

    private static int calculateSampleSize(int width, int height, int requiredWidth, int requiredHeight) {
        int sampleSize = 1;
        if (requiredWidth <= 0 || requiredHeight <= 0) {
            return sampleSize;
        }
        // Doubles while a further halving would still meet both targets, so the result never falls
        // below them: for 4000 by 3000 toward 500, 8 would give 375 rows, so 4 stays.
        while (width / (sampleSize * 2) >= requiredWidth && height / (sampleSize * 2) >= requiredHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
