package epic.mychart.android.library.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Size;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads images from the server, caches them and reports the results to an {@link ImageLoadListener}.
 */
public class ImageLoader2 {
    /**
     * Pixel size requested for non-blob provider photos; other loads pass 0 by 0.
     */
    private static final Size defaultSize = new Size(400, 400);
    // Ids of images that have already tried and failed to be loaded.
    private static final Set<String> failedIds = new HashSet<>();

    /**
     * Returns a boolean representing whether or not an image request has the information needed to request the image.
     * @param request The image to be requested.
     * @return Whether an image request with the given information should be able to load successfully or not.
     */
    public static boolean isLoadable(ImageRequest request) {
        if (request == null) {
            return false;
        }

        // ImageSource2 is checked before ImageSource, so the more specific provider rules apply
        // first if one type extends the other.
        if (request instanceof ImageSource2) {
            return isProviderLoadable((ImageSource2) request);
        }

        if (request instanceof ImageSource) {
            return isPhotoLoadable((ImageSource) request);
        }

        return isBasicLoadable(request);
    }

    private static boolean isPhotoLoadable(ImageSource request) {
        if (StringUtil.isNullOrEmpty(request.getImageKey())) {
            return false;
        }
        return !StringUtil.isNullOrEmpty(request.getImageUrl()) && !failedIds.contains(request.getImageUrl());
    }

    private static boolean isBasicLoadable(ImageRequest request) {
        return !StringUtil.isNullOrEmpty(request.getImageUrl()) && !failedIds.contains(request.getImageUrl());
    }

    private static boolean isProviderLoadable(ImageSource2 request) {
        if (StringUtil.isNullOrEmpty(request.getImageKey())) {
            return false;
        } else {
            // Blob requests need only a SerId and skip the failed-ID list, because blob failures
            // are never recorded in it.
            if (request.hasPhotoOnBlob()) {
                return !StringUtil.isNullOrEmpty(request.getSerId());
            } else {
                return !StringUtil.isNullOrEmpty(request.getImageUrl()) && !failedIds.contains(request.getImageUrl());
            }
        }
    }

    /**
     * Loads a photo with an ImageSource request, using the cached image when there is one.
     * @param context A context with which to request the photo.
     * @param request The information required to request the photo.
     * @param imageLoadListener The listener responsible for responding to the eventual load or failure.
     */
    public static void loadPhoto(Context context, ImageSource request, ImageLoadListener imageLoadListener) {
        // Verify that the id isn't null/empty and that it hasn't already tried and failed to load; if so, return an error.
        if (!isLoadable(request)) {
            if (imageLoadListener != null) {
                imageLoadListener.onError(request);
            }
            return;
        }

        // Cached images are reported synchronously, before this method returns.
        if (ImageCache.isCached(request.getImageKey())) {
            BitmapDrawable drawable = ImageCache.getCachedDrawable(request.getImageKey());
            if (imageLoadListener != null) {
                imageLoadListener.onResponse(drawable, request);
            }

            return;
        }

        startLoad(context, request, imageLoadListener, true);
    }

    /**
     * Sends an asynchronous service request to load a new image.
     * @param context The context from which the image is loaded.
     * @param request The data required to retrieve the image.
     * @param imageLoadListener The {@link ImageLoadListener} to be called when image retrieval has completed, or null.
     */
    public static void loadImage(Context context, ImageRequest request, ImageLoadListener imageLoadListener) {
        // Verify that the id isn't null/empty and that it hasn't already tried and failed to load; if so, return an error.
        if (!isLoadable(request)) {
            if (imageLoadListener != null) {
                imageLoadListener.onError(request);
            }
            return;
        }

        startLoad(context, request, imageLoadListener, false);
    }

    /**
     * The cache flag decides whether BitmapCallback stores the result under the request's cache
     * key.
     */
    private static void startLoad(Context context, ImageRequest request, ImageLoadListener imageLoadListener, boolean cache) {
        executeLoad(context, request, imageLoadListener, cache, new Size(0, 0));
    }

    private static void executeLoad(Context context, ImageRequest input, ImageLoadListener imageLoadListener, boolean cache, Size size) {
        CustomAsyncTask<Bitmap> imageTask = new CustomAsyncTask<>(new BitmapCallback(context, input, imageLoadListener, cache));
        imageTask.getImageFromUrl(input.getImageUrl(), size.getWidth(), size.getHeight(), true);
    }

    /**
     * Loads a new provider photo.
     * @param context The context from which the image is loaded.
     * @param input The data required to retrieve the image.
     * @param imageLoadListener The {@link ImageLoadListener} to be called when image retrieval has completed successfully, or null.
     */
    public static void loadProviderPhoto(Context context, ImageSource2 input, ImageLoadListener imageLoadListener) {
        if (!isLoadable(input)) {
            if (imageLoadListener != null) {
                imageLoadListener.onError(input);
            }
            return;
        }

        if (ImageCache.isCached(input.getImageKey())) {
            BitmapDrawable drawable = ImageCache.getCachedDrawable(input.getImageKey());
            if (imageLoadListener != null) {
                imageLoadListener.onResponse(drawable, input);
            }

            return;
        }

        // A blob request falls back to the URL load at defaultSize when the provider photo feature
        // is off.
        boolean hasProviderPhotosFeature = SessionStore.hasFeature2016(AuthenticateResponse.Available2016Features.PROVIDER_PHOTOS);
        if (input.hasPhotoOnBlob() && hasProviderPhotosFeature) {
            loadProviderBlob(context, input, imageLoadListener);
        } else {
            executeLoad(context, input, imageLoadListener, true, defaultSize);
        }
    }

    private static void loadProviderBlob(Context context, ImageSource2 input, ImageLoadListener imageLoadListener) {
        CustomAsyncTask<String> imageTask = new CustomAsyncTask<>(new ProviderPhotoCallback(context, input, imageLoadListener));
        imageTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        ProviderPhotoRequest providerPhotoRequest = new ProviderPhotoRequest(input.getSerId(), input.getOrganization());
        try {
            imageTask.postWithFlags("Shared/GetProviderBlobPhoto", providerPhotoRequest.toRequestXml(), SessionStore.getLocalUserIndex(), true);
        } catch (IOException e) {
            if (imageLoadListener != null) {
                imageLoadListener.onError(input);
            }
        }
    }

    /**
     * Handles URL image loads; a failure adds the ID to failedIds, so later requests for it are
     * refused without a server call.
     */
    private static class BitmapCallback implements ResponseCallback<Bitmap> {
        private Context context;
        private ImageRequest request;
        private ImageLoadListener listener;
        private boolean shouldCache;

        private BitmapCallback(Context context, ImageRequest request, ImageLoadListener listener, boolean shouldCache) {
            this.context = context;
            this.request = request;
            this.listener = listener;
            this.shouldCache = shouldCache;
        }

        @Override
        public void onError(ServiceError error) {
            failedIds.add(request.getImageUrl());
            if (listener != null) {
                listener.onError(request);
            }
        }

        @Override
        public void onSuccess(Bitmap response) {
            // A null bitmap is treated like a service error, including recording the failed ID.
            if (response == null) {
                onError(null);
                return;
            }

            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), response);

            if (shouldCache) {
                // The cast is only reached when shouldCache is true, which happens for loadPhoto
                // and provider loads, whose requests are ImageSource types.
                ImageCache.cacheDrawable(((ImageSource) request).getImageKey(), drawable);
            }

            if (listener != null) {
                listener.onResponse(drawable, request);
            }
        }
    }

    /**
     * Handles blob responses; failures here do not add to failedIds.
     */
    private static class ProviderPhotoCallback implements ResponseCallback<String> {
        private Context context;
        private ImageSource2 request;
        private ImageLoadListener listener;

        private ProviderPhotoCallback(Context context, ImageSource2 request, ImageLoadListener listener) {
            this.context = context;
            this.request = request;
            this.listener = listener;
        }

        @Override
        public void onError(ServiceError error) {
            if (listener != null) {
                listener.onError(request);
            }
        }

        @Override
        public void onSuccess(String response) {
            if (response == null) {
                onError(null);
                return;
            }

            ProviderBlobImageResponse imageResponse = new ProviderBlobImageResponse();

            try {
                XmlPullParser xpp = XmlUtil.createPullParser(response);
                // The namespace argument is the response element name passed through to
                // parseFromXml.
                imageResponse.parseFromXml(xpp, "GetProviderPhotoBlobResponse");
            } catch (XmlPullParserException | IOException e) {
                onError(null);
                return;
            }

            BitmapDrawable drawable = imageResponse.toDrawable(context);

            ImageCache.cacheDrawable(request.getImageKey(), drawable);

            if (listener != null) {
                listener.onResponse(drawable, request);
            }
        }
    }

    /**
     * Exposes the live set, not a copy.
     */
    static Set getFailedIds() {
        return failedIds;
    }
}
