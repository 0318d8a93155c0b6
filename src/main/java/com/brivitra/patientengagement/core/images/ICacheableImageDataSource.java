/*
 * Gives cacheable sources a shared test: two sources match when ImageLoader derives the same cache
 * key for both.
 */
package com.brivitra.patientengagement.core.images;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * An image source whose loaded image is kept in the {@link ImageLoader}'s memory cache.
 */
public interface ICacheableImageDataSource extends IImageDataSource {

    /**
     * Whether the other source loads the same image, so a single fetch can serve both.
     */
    default boolean matchesDataSource(@Nullable ICacheableImageDataSource other) {
        // A null other never matches, so cacheKey is never called with null.
        return other != null && StringUtils.areEqual(ImageLoader.cacheKey(this), ImageLoader.cacheKey(other));
    }
}
