/*
 * Plays raw-resource GIFs as android.graphics.Movie objects, decoding each on the AsyncTask thread
 * pool and keeping results in a per-view cache keyed by resource id. playGif records which
 * resource should play and how many extra loops are allowed. It then either starts that GIF from
 * the cache or starts a load, and the load starts playback when it finishes if that GIF is still
 * the one requested. onDraw scales the movie to fit, takes the frame time from getCurrentGifTime
 * and invalidates itself, so it keeps redrawing while a movie is set. release cancels pending
 * loads and drops the cache and the current movie.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import androidx.annotation.RawRes;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * View component to render animated GIFs
 *
 */
public class GifView extends View {

    /**
     * When true, onDraw pushes the scaled GIF against the bottom edge instead of the top.
     */
    public boolean alignToBottom = false;
    private int gifResourceId;
    private Movie movie;
    private long gifStartTime;
    /**
     * Extra plays left after the current one; Animation.INFINITE means loop forever, so a value of
     * 1 gives two plays in total.
     */
    private int loopsRemaining;
    /**
     * Holds a decoded Movie per resource id; a failed decode is stored as null, so playGif neither
     * retries that id nor shows anything for it.
     */
    private Map<Integer, Movie> movieCache = new HashMap<>();
    /**
     * Loads in flight per resource id, checked by loadGif so the same GIF is not decoded twice at
     * once.
     */
    private Map<Integer, GifLoadingTask> loadingTasks = new HashMap<>();

    private static class GifLoadingTask extends AsyncTask<InputStream, Void, Movie> {
        /**
         * Weak reference so a pending decode does not keep a discarded view alive.
         */
        private WeakReference<GifView> viewRef;
        private int resourceId;

        GifLoadingTask(GifView view, @RawRes int resourceId) {
            super();
            viewRef = new WeakReference<>(view);
            this.resourceId = resourceId;
        }

        @Override
        protected Movie doInBackground(InputStream... isarray) {
            Movie m = Movie.decodeStream(isarray[0]);
            isarray[0] = null;
            return m;
        }

        @Override
        protected void onPostExecute(Movie movie) {
            // Runs on the UI thread; the result always goes into the cache, but it becomes the
            // shown movie only if it matches the id last passed to playGif, so preloads and
            // superseded requests stay silent.
            super.onPostExecute(movie);
            GifView view = viewRef.get();
            if (view != null) {
                view.movieCache.put(resourceId, movie);
                view.loadingTasks.remove(resourceId);
                if (view.getGifToPlayResourceId() == resourceId) {
                    view.setMovie(movie);
                }
            }
        }
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayer();
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayer();
    }


    /**
     * Preload GIFs to cache and speed up future requests
     */
    public void preloadGifs(@RawRes int[] resourceIds) {
        for (int id : resourceIds) {
            loadGif(id);
        }
    }

    /**
     * Load a GIF and play it
     */
    public void playGif(@RawRes int resourceId, int loops) {
        // Id and loop count are stored before any load starts, so a load already in flight picks
        // them up when onPostExecute compares ids.
        gifResourceId = resourceId;
        loopsRemaining = loops;
        if (!movieCache.containsKey(resourceId)) {
            loadGif(resourceId);
        } else {
            if (movieCache.get(resourceId) != null) {
                setMovie(movieCache.get(resourceId));
            }
        }
    }

    private void loadGif(@RawRes int resourceId) {
        // Resource id 0 is not a valid resource and is ignored.
        if (resourceId == 0) {
            return;
        }
        if (loadingTasks.containsKey(resourceId)) {
            return;
        }
        // The stream is opened on the calling thread; only the decoding runs on the pool executor,
        // which lets several GIFs decode in parallel.
        InputStream is = this.getResources().openRawResource(resourceId);
        GifLoadingTask task = new GifLoadingTask(this, resourceId);
        loadingTasks.put(resourceId, task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, is);
    }

    /**
     * Call to kill any ongoing loads
     */
    public void release() {
        if (loadingTasks != null) {
            for (Integer key : loadingTasks.keySet()) {
                GifLoadingTask task = loadingTasks.get(key);
                if (task != null) {
                    task.cancel(true);
                }
                loadingTasks.put(key, null);
            }
            loadingTasks = null;
        }
        movie = null;
        movieCache = null;
    }

    private void initLayer() {
        // Movie drawing goes through a software layer because Movie.draw does not render on
        // hardware-accelerated canvases.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Gets the resourceId of the GIF that was requested to play
     */
    public int getGifToPlayResourceId() {
        return gifResourceId;
    }

    private void setMovie(Movie m) {
        movie = m;
        gifStartTime = SystemClock.uptimeMillis();
        this.invalidate();
    }

    /**
     * Paints the GIF to the canvas with proper scaling
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie != null) {
            // Fit-inside scaling: a 200x200 GIF on a 400x300 canvas gives scaleX 2 and scaleY 1.5,
            // so scale 1.5, a 300-wide image and offsetLeft (400-300)/2 = 50.
            float scaleX = canvas.getWidth() / (float)movie.width();
            float scaleY = canvas.getHeight() / (float)movie.height();
            float scale = Math.min(scaleX, scaleY);
            canvas.save();
            canvas.scale(scale, scale);

            float scaledWidth = movie.width() * scale;
            float offsetLeft = (canvas.getWidth() - scaledWidth) / 2;
            if (offsetLeft < 0) {
                offsetLeft = 0;
            }

            float offsetTop = 0;
            if (alignToBottom) {
                offsetTop = canvas.getHeight() - (movie.height() * scale);
                if (offsetTop < 0) {
                    offsetTop = 0;
                }
            }

            movie.setTime(getCurrentGifTime());
            // Offsets are in canvas pixels but the canvas is already scaled, so they are divided
            // by scale; 50 / 1.5 draws at about 33.3 movie units.
            movie.draw(canvas, offsetLeft / scale, offsetTop / scale);
            canvas.restore();
            // Asks for the next frame right away, which drives the animation.
            invalidate();
        }
    }

    /**
     * Returns the frame time in milliseconds. With duration 1000 and one loop left, an elapsed
     * 1200 drops the loop count to 0, restarts the clock from now and returns 200. Once no loops
     * remain, any elapsed time past the duration returns 1000 and freezes on the last frame.
     */
    private int getCurrentGifTime() {
        long currTime = SystemClock.uptimeMillis();
        long increment = currTime - gifStartTime;

        if (increment >= movie.duration()) {
            if (loopsRemaining > 0 || loopsRemaining == Animation.INFINITE) {
                if (loopsRemaining != Animation.INFINITE) {
                    loopsRemaining--;
                }
                gifStartTime = SystemClock.uptimeMillis();
                increment -= movie.duration();
            } else {
                return movie.duration();
            }
        }
        return (int) increment;
    }
}
