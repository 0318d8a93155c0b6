/*
 * Callback pair for an image load: onResponse gets the drawable together with the request that
 * produced it, and onError gets only the request.
 */
package epic.mychart.android.library.images;

import android.graphics.drawable.BitmapDrawable;

/**
 * Receives the image an {@link ImageLoader2} request loaded, or the request that failed.
 */
public interface ImageLoadListener {
    void onResponse(BitmapDrawable drawable, ImageRequest request);

    void onError(ImageRequest request);
}
