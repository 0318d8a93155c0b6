package epic.mychart.android.library.utilities;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import epic.mychart.android.library.images.ImageLoadListener;
import epic.mychart.android.library.images.ImageLoader2;
import epic.mychart.android.library.images.ImageRequest;
import epic.mychart.android.library.springboard.CustomFeature;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility class for loading icons for any number of features
 */
public class FeatureIconLoader {

    /**
     * Interface definition for a callback to be invoked once all requested icons have been processed
     * (either loaded or failed)
     */
    public interface IconLoadCallback {

        /**
         * Called once all requested icons have been processed
         */
        void onComplete();

        /**
         * State of whether or not processing has been cancelled
         *
         * @return false, if processing has NOT been cancelled
         */
        boolean isCancelled();
    }

    /**
     * A zero expected count means idle or done; see isComplete.
     */
    private int expectedCount = 0;
    private AtomicInteger pendingCount = new AtomicInteger(0);
    private IconLoadCallback callback;
    private ImageLoadListener listener = new ImageLoadListener() {

        @Override
        public void onResponse(BitmapDrawable result, ImageRequest request) {
            // Explicitly set the BitmapDrawable icon on the appropriate feature
            if (request instanceof CustomFeature) {
                CustomFeature feature = (CustomFeature)request;
                feature.setBitmap(result.getBitmap());
                // Cache the icon on the underlying BaseFeatureType if applicable
                if (feature.getFeatureType() == CustomFeature.WPFeatureType.STANDARD) {
                    feature.getBaseFeatureType().putWebIcon(result.getBitmap());
                }
            }

            // Both success and failure count toward completion, so one failed icon never stalls
            // the callback.
            FeatureIconLoader.onIconProcessed(FeatureIconLoader.this);
        }

        @Override
        public void onError(ImageRequest request) {
            // This image was not able to be loaded, but we will just move on
            FeatureIconLoader.onIconProcessed(FeatureIconLoader.this);
        }
    };

    public FeatureIconLoader(IconLoadCallback callback) {
        this.callback = callback;
    }

    private synchronized void checkAllLoaded() {
        if (isComplete()) {
            // We're already done, so just return
            return;
        }

        // The count advances only while the callback exists and is not cancelled, so after a
        // cancel the callback never fires and isComplete stays false.
        if (callback != null && !callback.isCancelled() && pendingCount.incrementAndGet() >= expectedCount) {
            // The state is reset before onComplete so that the loader reads as complete and can be
            // reused inside the callback.
            reset();
            // All expected icons have been processed, so notify the listener
            callback.onComplete();
        }
    }

    private void reset() {
        expectedCount = 0;
        pendingCount.set(0);
    }

    /**
     * true if no further processing will occur (e.g. - all requested icons have been processed
     * or none were requested)
     *
     * @return boolean
     */
    public boolean isComplete() {
        return expectedCount == 0
                || pendingCount.get() >= expectedCount;
    }

    /**
     * Load the feature icons from the CustomFeature objects
     *
     * @param context the context to load the image
     * @param features - list of features to load
     */
    public void loadIcons(Context context, ArrayList<CustomFeature> features) {
        if (features != null && features.size() != 0) {
            // Overwriting the count while an earlier batch is still running mixes the two batches'
            // progress.
            expectedCount = features.size();
            for (CustomFeature feature : features) {
                ImageLoader2.loadImage(context, feature, listener);
            }
        } else {
            // There were no features to load, so we are already done.
            expectedCount = 0;
            // An empty or null list completes right away; here a null callback throws.
            callback.onComplete();
        }
    }

    /**
     * Called by the image listener once an icon has been processed
     */
    /* package */ static void onIconProcessed(FeatureIconLoader loader) {
        loader.checkAllLoaded();
    }
}
