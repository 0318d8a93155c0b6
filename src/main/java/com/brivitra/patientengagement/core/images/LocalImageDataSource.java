/*
 * Image source backed by a drawable already in memory; ImageLoader hands it back directly, without
 * caching or network access.
 */
package com.brivitra.patientengagement.core.images;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * Provides a drawable to ImageLoader to display
 */
public class LocalImageDataSource implements IImageDataSource {

    private BitmapDrawable drawable;

    public LocalImageDataSource(@NonNull BitmapDrawable drawable) {
        this.drawable = drawable;
    }

    /**
     * Converts the drawable resource at construction time; if that conversion yields null,
     * ImageLoader treats the source as not loadable.
     */
    public LocalImageDataSource (@NonNull Context context, @DrawableRes int drawableRes) {
        this.drawable = UiUtil.getBitmapDrawableFromResource(context, drawableRes);
    }

    public BitmapDrawable getDrawable() {
        return drawable;
    }

    @Nullable
    @Override
    public String getImageURL() {
        // Always null, because the image never comes from a URL.
        return null;
    }
}
