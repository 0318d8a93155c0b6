/*
 * Every image source exposes one nullable URL string through getImageURL.
 */
package com.brivitra.patientengagement.core.images;

import androidx.annotation.Nullable;

/**
 * A source of an image that the {@link ImageLoader} can load.
 */
public interface IImageDataSource {

    @Nullable
    String getImageURL();
}
