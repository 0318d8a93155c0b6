/*
 * On success the listener gets the drawable and its source; on failure it gets only the source.
 */
package com.brivitra.patientengagement.core.images;

import android.graphics.drawable.BitmapDrawable;

/**
 * Notified once when the {@link ImageLoader} has loaded an image or failed to.
 */
public interface IImageLoaderListener {

    void onImageLoaded(BitmapDrawable bitmap, IImageDataSource imageData);

    void onImageLoadFailed(IImageDataSource imageData);
}
