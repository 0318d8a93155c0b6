package epic.mychart.android.library.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.EGL14;
import android.opengl.GLES10;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Loads bitmap images from an input stream. This is normally a simply task, but becomes significantly
 * more complex when the image dimensions are too big to decode.
 */
public final class BitmapDecoder {

    // Fallback value when the maximum texture size cannot be queried from the system.
    private static final int ABSOLUTE_MAX_TEXTURE_SIZE = 1024;

    /**
     * Decodes and subsamples the given image stream if it's too big for display in the UI. By default it
     * is assumed any width and height can be accepted. This method will calculate the largest texture dimension
     * reported by the system and apply that limit.
     * <p/>
     * OUTPUT PROPERTIES <br/>
     * The output is a SampledBitmap object, or null if the bounds of the image could not be decoded.
     * An actual bitmap will only be available if the stream could be reset and decoded.
     * <p/>
     * RECYCLING <br/>
     * If an older valid SampledBitmap is supplied, the sample size used previously is reapplied
     * to the new source. When recycling the size parameters are ignored and the caller
     * should dispose of the old bitmap.
     * <p/>
     * IMPORTANT <br/>
     * The caller OWNS the stream and must close it when disposing of output.
     *
     * @param inputStream         The source of the image. The stream will be reset.
     * @param maxOutputWidth      The desired width. Set to 0 resample to any width.
     * @param maxOutputHeight     The desired height. Set to 0 resample to any height.
     * @param previous            A previously sampled bitmap whose sample size is reused, or null.
     * @return A sampled bitmap, or null.
     * @throws java.io.IOException Thrown if the stream cannot be read.
     */
    public static SampledBitmap decodeSampled(InputStream inputStream, int maxOutputWidth, int maxOutputHeight,
                                              SampledBitmap previous) throws IOException {

        BitmapFactory.Options options = new BitmapFactory.Options();

        // Have we sampled this bitmap before?
        if (previous == null || !previous.isValid()) {

            // Mark before performing the initial bounds inspection so the stream can be reset afterwards.
            if (inputStream.markSupported()) {
                // The read limit is unbounded so the stream can be reset however many bytes the
                // bounds inspection consumes.
                inputStream.mark(Integer.MAX_VALUE);
            }

            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            // Is it possible to decode bitmap data? A failed bounds decode leaves -1 in the output size.
            if (options.outHeight == -1) {
                return null;
            }
            if (options.outWidth == -1) {
                return null;
            }

            // Compute the best subsample size based on the requested forcing values. A value
            // of 0 indicates any size.
            int finalSampleSize = 1;
            if (maxOutputWidth > 0 || maxOutputHeight > 0) {
                // Zero for one dimension means no limit, so that side is set to MAX_VALUE and the
                // other side's sample size wins in the min below.
                int w = finalSampleSize, h = Integer.MAX_VALUE;

                if (maxOutputWidth > 0) {
                    w = computeCeilSampleSize(options.outWidth, maxOutputWidth);
                } else {
                    w = Integer.MAX_VALUE;
                }

                if (maxOutputHeight > 0) {
                    h = computeCeilSampleSize(options.outHeight, maxOutputHeight);
                }

                // Maximum is the least sample difference
                finalSampleSize = Math.min(h, w);
            }

            // Now factor in the maximum texture size.
            final int maxSystemTextureSize = queryMaxTextureSize();
            int requiredSampleSize = 1;
            // The texture limit is a hard floor on the sample size; it overrides the caller's
            // looser choice in the max that follows.
            requiredSampleSize = Math.max(computeFloorSampleSize(options.outWidth, maxSystemTextureSize), requiredSampleSize);
            requiredSampleSize = Math.max(computeFloorSampleSize(options.outHeight, maxSystemTextureSize), requiredSampleSize);

            // This should be the smallest sample size required for our device to handle the image.
            finalSampleSize = Math.max(finalSampleSize, requiredSampleSize);

            // Holds the computed sample size without a decoded bitmap.
            previous = new SampledBitmap(finalSampleSize, null);

            // Reset to the initial position before the bounds are read. If this fails, only the
            // sample size is returned.
            try {
                inputStream.reset();
            } catch (IOException ex) {
                return previous;
            }

            // Ensure to decode the bitmap itself below.
            options.inJustDecodeBounds = false;
        }

        // Decode with the chosen sample size.
        options.inSampleSize = previous.getSampleSize();

        // On the recycling path the stream is decoded from where it currently is; it is not reset
        // first.
        return new SampledBitmap(previous.getSampleSize(), BitmapFactory.decodeStream(inputStream, null, options));
    }

    /**
     * Acquires the maximum supported texture size by the current graphics system. Values returns by
     * {@link android.opengl.GLES10#GL_MAX_TEXTURE_SIZE} are assumed correct, but this may not always be the case.
     *
     * @return The maximum supported texture size. If the value cannot be acquired it returns
     * {@link #ABSOLUTE_MAX_TEXTURE_SIZE}.
     */
    private static int queryMaxTextureSize() {
        // We need to use pBuffer to create an offscreen render target in order to
        // obtain an OpenGL context.

        // Create an EGL context.
        EGL10 egl = (EGL10) EGLContext.getEGL();

        // Initialize to the default display.
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        egl.eglInitialize(display, version);

        // Create our configuration: an RGB color buffer at level 0 that supports pixel buffer surfaces.
        int[] configAttr = {
                EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                EGL10.EGL_LEVEL, 0,
                EGL10.EGL_SURFACE_TYPE, 1,
                EGL10.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfig = new int[1];
        egl.eglChooseConfig(display, configAttr, configs, 1, numConfig);

        if (numConfig[0] == 0) {
            return ABSOLUTE_MAX_TEXTURE_SIZE;
        }

        EGLConfig config = configs[0];

        // Create a buffer surface and context.
        int[] surfAttr = {
                EGL10.EGL_WIDTH, 64,
                EGL10.EGL_HEIGHT, 64,
                EGL10.EGL_NONE
        };

        EGLSurface surf = egl.eglCreatePbufferSurface(display, config, surfAttr);

        int[] ctxAttr = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 1,
                EGL10.EGL_NONE
        };

        EGLContext ctx = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, ctxAttr);
        egl.eglMakeCurrent(display, surf, surf, ctx);

        //
        // Query the maximum texture size.
        //
        int[] maxSize = new int[1];
        // A GL context must be current for this query; otherwise the value stays 0 and the
        // fallback below is used.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);

        //
        // Tear down EGL.
        //
        {
            // Reset the display to null.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

            // Destroy the main context.
            egl.eglDestroySurface(display, surf);
            egl.eglDestroyContext(display, ctx);

            // Shutdown EGL.
            egl.eglTerminate(display);
        }

        // Ensure we get a value back.
        int maxTextureSize = ABSOLUTE_MAX_TEXTURE_SIZE;
        if (maxSize[0] != 0) {
            maxTextureSize = maxSize[0];
        }

        // Return the found value.
        return maxTextureSize;
    }

    /**
     * Calculates the best fitting image subsample size to match the desired output size. The result
     * is in power of 2.
     *
     * @param sourceSize The size from the source.
     * @param maxOutputSize The desired maximum size.
     * @return A sample size.
     */
    private static int computeCeilSampleSize(int sourceSize, int maxOutputSize) {
        int subsample = 1;
        if (maxOutputSize > 0 && sourceSize > maxOutputSize) {
            int olddev = (sourceSize / 2);
            // The loop starts from half the source size, so the result is the largest power of two
            // that still keeps the output at or above the maximum. For example, source 1000 with
            // max 300: 500/1=500, 500/2=250, so the result is 2 and the output is 500.
            while ((olddev / subsample) >= maxOutputSize) {
                subsample *= 2;
            }
        }
        return subsample;
    }

    /**
     * Calculates the best fitting image subsample size to match the desired output size. The result
     * is in power of 2. This method will guarantee the sampled size is equal to or smaller than
     * the desired max output size.
     *
     * @param sourceSize The size from the source.
     * @param maxOutputSize The desired maximum size.
     * @return A sample size.
     */
    private static int computeFloorSampleSize(int sourceSize, int maxOutputSize) {
        int subsample = 1;
        if (maxOutputSize > 0 && sourceSize > maxOutputSize) {
            // The loop doubles until the output fits within the maximum. For example, source 5000
            // with max 2048: 5000, then 2500, then 1250, so the result is 4.
            while ((sourceSize / subsample) > maxOutputSize) {
                subsample *= 2;
            }
        }
        return subsample;
    }

    /**
     * A container class to hold a sample size and a sampled bitmap. The bitmap may be null.
     */
    public static class SampledBitmap {
        private final int sampleSize;
        private final Bitmap bitmap;

        /**
         * Creates a new instance of a sample bitmap.
         *
         * @param sampleSize The size for the sample. This must be at least 1.
         * @param bitmap The bitmap image that has been subsampled. This can be null.
         */
        public SampledBitmap(int sampleSize, Bitmap bitmap) {
            this.sampleSize = sampleSize;
            this.bitmap = bitmap;
        }

        /**
         * Returns the encapsulated bitmap image.
         *
         * @return This may be null if the input stream was assumed invalid.
         */
        public Bitmap getBitmap() {
            return this.bitmap;
        }

        /**
         * Returns the sampling ratio used for {@link #getBitmap()}.
         *
         * @return The sample size.
         */
        public int getSampleSize() {
            return this.sampleSize;
        }

        /**
         * Determines if the underlying bitmap is loaded or not.
         *
         * @return True if the underlying bitmap is not null, false otherwise.
         */
        public boolean hasBitmap() {
            return this.bitmap != null;
        }

        /**
         * Returns the validity of the encapsulated sample.
         *
         * @return True if the sample ratio is at least 1, false otherwise.
         */
        public boolean isValid() {
            // A sample size below 1 marks the instance as invalid, and decodeSampled then repeats
            // the bounds inspection.
            return this.sampleSize >= 1;
        }
    }
}
