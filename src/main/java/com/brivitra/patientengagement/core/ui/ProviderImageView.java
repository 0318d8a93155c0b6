/*
 * Shows a provider as a circular avatar: a letter placeholder is set at once, then, if the image
 * loader can fetch a photo, the loaded bitmap replaces it. The colour comes from the organisation
 * theme's tint when the patient context has one, and grey otherwise. The view keeps the last
 * requested provider so that only the latest request may change the image.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Shows a provider's photo in a circle, with the provider's initial until the photo has loaded or when
 * there is none.
 */
public class ProviderImageView extends AppCompatImageView {
    /**
     * Zero means the plain setter never draws a ring.
     */
    private static final int DEFAULT_RING_WIDTH = 0;

    private IProviderImageDataSource provider;

    public ProviderImageView(Context context) {
        super(context);
    }

    public ProviderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProviderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Whether the provider has a photo the app can load.
     */
    public static boolean canLoad(@Nullable IProviderImageDataSource provider) {
        // Checks without a patient context.
        return ImageLoader.canLoad(provider, null);
    }

    public void setProvider(@Nullable IProviderImageDataSource provider, @Nullable String name, @Nullable PatientContext patientContext) {
        int color = Color.GRAY;
        if (patientContext != null && patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
            color = patientContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
        }
        showProviderWithColor(provider, name, patientContext, color, DEFAULT_RING_WIDTH);
    }

    public void showProviderWithColor(@Nullable IProviderImageDataSource provider, @Nullable String name, @Nullable PatientContext patientContext, final int color, final int ringWidth) {
        this.provider = provider;
        // A blank or null name gives a space, which the drawable treats as no letter; " ann" gives
        // 'A'.
        final char initial = StringUtils.isBlank(name) ? ' ' : Character.toUpperCase(name.trim().charAt(0));
        // The placeholder paints its letter white on the colour and replaces any earlier photo
        // before the new load starts.
        setImageDrawable(new CircularBitmapDrawable(getContext(), null, initial, color, Color.WHITE, ringWidth));
        if (provider == null || !ImageLoader.canLoad(provider, patientContext)) {
            return;
        }
        final IProviderImageDataSource requested = provider;
        ImageLoader.loadImage(getContext(), provider, new IImageLoaderListener() {
            @Override
            public void onImageLoaded(BitmapDrawable bitmap, IImageDataSource imageData) {
                // The identity check drops a result that arrives after the view was given another
                // provider or null.
                if (ProviderImageView.this.provider == requested && bitmap != null) {
                    // The photo's ring takes the colour itself, unlike the white used for the
                    // placeholder.
                    setImageDrawable(new CircularBitmapDrawable(getContext(), bitmap.getBitmap(), initial, color, color, ringWidth));
                }
            }

            @Override
            public void onImageLoadFailed(IImageDataSource imageData) {
            }
        }, patientContext);
    }
}
