/*
 * Shows an image that is fetched asynchronously through ImageLoader, with an indeterminate
 * progress bar laid over it until a result arrives. A load call stores the requested source,
 * placeholder and optional processor, shows the default image, and registers this view as the
 * loader's listener. The success and failure callbacks compare the source they receive with the
 * stored one, so only the most recent request can change what is shown. On success the bitmap may
 * first pass through the processor, and the child image is then sized to the maximum width if one
 * is set. On failure the placeholder is shown and the loading listener is notified.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * A ImageView implementation that takes care of asynchronous image loading
 */
public class ImageLoaderImageView extends RelativeLayout implements IImageLoaderListener {
    public ImageLoaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ImageLoaderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }
    /**
     * Field initializers run after the super constructor and before initView, so getContext() is
     * already set here and both children exist when initView adds them.
     */
    private final ImageView imageView = new ImageView(getContext());
    private final ProgressBar progressBar = new ProgressBar(getContext());
    private IImageDataSource imageSource;
    private Drawable placeholder;
    private IImageLoadingListener loadingListener;
    private IImageProcessor imageProcessor;
    private int maxWidth;
    /**
     * Set only by a successful load, so setMaxWidth can tell whether there is a loaded image to
     * resize now or should wait for onImageLoaded.
     */
    private boolean imageLoaded;

    private void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    private void initView() {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.addView(imageView);

        progressBar.setLayoutParams(layoutParams);
        progressBar.setIndeterminate(true);
        this.addView(progressBar);

        // The progress bar starts hidden and appears only when a load with progress is requested.
        progressBar.setVisibility(INVISIBLE);
    }

    private void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * A maxWidth of zero or less means no limit, and the layout is left as it is.
     */
    private void resizeToMaxWidth() {
        if(maxWidth > 0) {
            Drawable imageViewDrawable = imageView.getDrawable();
            if(imageViewDrawable != null) {
                // Height follows the image's aspect ratio. For example, maxWidth 300 and an
                // intrinsic size of 400x200 give a ratio of 2.0 and a layout of 300x150. A zero
                // intrinsic width gives a ratio of 0, which the check below skips.
                float imageViewRatio = (float) imageViewDrawable.getIntrinsicWidth() / imageViewDrawable.getIntrinsicHeight();
                if(imageViewRatio > 0) {
                    float imageViewHeight = maxWidth / imageViewRatio;
                    LayoutParams params = new LayoutParams(maxWidth, (int) imageViewHeight);
                    imageView.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Same as loadImageWithProgress, with the progress bar always shown.
     */
    public void loadImage(IImageDataSource imageSource, PatientContext patientContext, Drawable placeholder, Drawable defaultImage, IImageProcessor imageProcessor) {
        loadImageWithProgress(imageSource,patientContext,placeholder,defaultImage,imageProcessor, true);
    }

    public void loadImageWithProgress(IImageDataSource imageSource, PatientContext patientContext, Drawable placeholder, Drawable defaultImage, IImageProcessor imageProcessor, boolean showProgressTemp) {
        // The default image is shown right away and stays until a callback replaces it. A null
        // source skips the loader and goes straight to the failure path, where the identity check
        // passes because the stored source is also null, so the placeholder appears.
        imageView.setImageDrawable(defaultImage);
        this.imageSource = imageSource;
        this.placeholder = placeholder;
        this.imageProcessor = imageProcessor;
        if(imageSource != null) {
            if(showProgressTemp) showProgress();
            ImageLoader.loadImage(getContext(), imageSource, this, patientContext);
        } else {
            onImageLoadFailed(imageSource);
        }
    }

    public Drawable getDrawable() {
        return imageView.getDrawable();
    }

    public Drawable getImage() {
        return imageView.getDrawable();
    }

    @Override
    public void onImageLoadFailed(IImageDataSource source) {
        // Results for any source other than the latest one requested are ignored, so a slow
        // earlier load cannot overwrite a newer one.
        if(imageSource != source) return;
        if(loadingListener != null) loadingListener.onLoadingFailed();
        hideProgress();
        imageView.setImageDrawable(placeholder);
    }

    @Override
    public void onImageLoaded(BitmapDrawable drawable, IImageDataSource source) {
        if(imageSource != source) return;
        hideProgress();
        Drawable drawableToShow = drawable;
        if(imageProcessor != null)  {
            // The processor gets a new, mutated drawable built from the constant state, so its
            // changes do not alter the drawable the loader passed in.
            Drawable.ConstantState constantState = drawable.getConstantState();
            drawableToShow = imageProcessor.processImage((BitmapDrawable) constantState.newDrawable().mutate());
        }
        imageView.setImageDrawable(drawableToShow);

        imageLoaded = true;
        resizeToMaxWidth();
    }

    public void setImage(Drawable drawable) {
        imageView.setImageDrawable(drawable);
        hideProgress();
    }

    public void setLoadingListener(IImageLoadingListener listener) {
        this.loadingListener = listener;
    }

    /**
     * If no image has loaded yet, the new width takes effect when onImageLoaded calls
     * resizeToMaxWidth.
     */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        if(imageLoaded) resizeToMaxWidth();
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    /**
     * Listens to failure notice from image loading
     */
    public interface IImageLoadingListener {
        void onLoadingFailed();
    }

    /**
     * An image processor for processing a loaded image into a new image to display
     */
    public interface IImageProcessor {
        /**
         * Processes image and returns drawable of new image
         *
         * @param bitmapDrawable the image to process
         * @return the processed image as a Drawable
         */
        Drawable processImage(BitmapDrawable bitmapDrawable);
    }
}
