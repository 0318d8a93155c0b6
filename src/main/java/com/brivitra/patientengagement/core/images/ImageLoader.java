/*
 * Loads images for display from three kinds of source: a drawable already in memory, a provider
 * photo fetched through a blob service, or a plain URL. loadImage first checks canLoad and serves
 * local drawables at once. It then looks in a process-wide LRU cache keyed by cacheKey, and only
 * on a miss calls fetchImage, which picks the blob path or the URL path. Successful loads are
 * stored in the cache. Failures add the provider ID or URL to a failure set, which makes later
 * canLoad calls return false for it. URL fetches for matching cacheable sources share one network
 * request through a pending list guarded by its own lock.
 */
package com.brivitra.patientengagement.core.images;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.util.Size;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.BitmapUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static com.brivitra.patientengagement.core.utilities.StringUtils.isBlank;

/**
 * Loads images, includes in memory caching.
 */
public class ImageLoader {

    /**
     * Decode target passed only for provider URL images; other URL sources pass null.
     */
    private static final Size imageSize = new Size(400, 400);

    /**
     * Maximum heap in kilobytes; a 256 MB heap gives 262144.
     */
    private static final int maxCacheKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    /**
     * The cache gets one eighth of the maximum heap, so the 256 MB example gives a limit of 32768
     * KB. sizeOf is overridden to report each bitmap's size in kilobytes, so this caps memory
     * rather than the number of images.
     */
    private static final int cacheSizeKb = maxCacheKb / 8;

    /**
     * Both service handles are static and shared by every call.
     */
    private static URLImageWebServiceAPI urlImageApi = URLImageWebServiceAPI.getInstance();
    private static IBlobImageWebServiceAPI blobImageApi = GeneratedBlobImageWebServiceAPI.getInstance();

    private static LruCache<String, BitmapDrawable> bitmapCache = new LruCache<String, BitmapDrawable>(cacheSizeKb) {
        @Override
        protected int sizeOf(String key, BitmapDrawable value) {
            // Reports size in kilobytes to match cacheSizeKb. A 400 by 400 bitmap at four bytes
            // per pixel is 640000 bytes and counts as 625. Integer division makes a bitmap under
            // 1024 bytes count as zero.
            return value.getBitmap().getByteCount() / 1024;
        }
    };

    /**
     * isLoadable reads these as negative caches: failedUrls for URL sources and failedProviderIds
     * for blob-backed providers. Nothing in this class removes an entry, so a failed image stays
     * unloadable for the life of the process unless a caller clears it through the package
     * accessors.
     */
    private static HashSet<String> failedUrls = new HashSet<>();
    private static HashSet<String> failedProviderIds = new HashSet<>();

    /**
     * In-flight URL requests for cacheable sources. Every read or write of this list happens while
     * synchronized on the list itself.
     */
    private static final List<RedundantCachedImageRequest> pendingRequests = new ArrayList<>();

    /**
     * The PatientContext is passed where an OrganizationContext is expected, so it supplies the
     * organization used for the provider photo feature check.
     */
    public static boolean canLoad(@Nullable IImageDataSource dataSource, @Nullable PatientContext patientContext) {
        return isLoadable(dataSource, patientContext);
    }

    /**
     * With no patient context, a blob-backed provider source fails at canLoad, because isLoadable
     * requires an organization context.
     */
    public static void loadImage(@NonNull final Context context, @Nullable final IImageDataSource source, @NonNull final IImageLoaderListener listener) {
        loadImage(context, source, listener, null);
    }

    public static void loadImage(@NonNull final Context context, @Nullable final IImageDataSource source, @NonNull final IImageLoaderListener listener, @Nullable PatientContext patientContext) {
        // Failure is reported through the listener, synchronously, rather than by a return value.
        if (!ImageLoader.canLoad(source, patientContext)) {
            listener.onImageLoadFailed(source);
            return;
        }
        if (source instanceof LocalImageDataSource) {
            // Local sources never touch the cache or the network.
            listener.onImageLoaded(((LocalImageDataSource)source).getDrawable(), source);
            return;
        }
        if (source instanceof ICacheableImageDataSource) {
            // A blank key skips the cache lookup here, although canLoad has already rejected
            // cacheable sources whose key is blank.
            String key = cacheKey((ICacheableImageDataSource)source);
            if (!isBlank(key)) {
                BitmapDrawable cached = bitmapCache.get(key);
                if (cached != null) {
                    listener.onImageLoaded(cached, source);
                    return;
                }
            }
        }
        fetchImage(context, source, new ILoadingListener() {
											@Override
											public void onImageLoaded(BitmapDrawable drawable) {
												// The key is computed again after the fetch, from
												// the organization that is current at that moment.
												if (source instanceof ICacheableImageDataSource) {
													String key = cacheKey((ICacheableImageDataSource)source);
													if (!isBlank(key)) {
														bitmapCache.put(key, drawable);
													}
												}
												listener.onImageLoaded(drawable, source);
											}

											@Override
											public void onFailure() {
												// The same blob test as fetchImage decides which
												// failure set is updated. A blob source that failed
												// only because no patient context was given is also
												// recorded, so later canLoad calls reject it.
												if (source instanceof IProviderImageDataSource && ((IProviderImageDataSource)source).hasImageOnBlob()) {
													failedProviderIds.add(((IProviderImageDataSource)source).getProviderID());
												} else {
													failedUrls.add(source.getImageURL());
												}
												listener.onImageLoadFailed(source);
											}
										}, patientContext);
    }

    /**
     * Blob-backed provider sources need a patient context and fail at once without one; every
     * other source takes the URL path.
     */
    private static void fetchImage(@NonNull final Context context, @NonNull final IImageDataSource source, @NonNull final ILoadingListener listener, @Nullable PatientContext ctx) {
        if (source instanceof IProviderImageDataSource && ((IProviderImageDataSource)source).hasImageOnBlob()) {
            if (ctx != null) {
                fetchProviderBlob(context, (IProviderImageDataSource)source, ctx, listener);
            } else {
                listener.onFailure();
            }
        } else {
            fetchFromUrl(context, source, listener);
        }
    }

    private static void fetchProviderBlob(@NonNull final Context context, @NonNull final IProviderImageDataSource source, @NonNull final PatientContext ctx, @NonNull final ILoadingListener listener) {
		// The organization ID is null when the source has no organization, and in that case the
		// external flag is false.
		blobImageApi.getProviderPhoto(ctx,
				source.getProviderID(),
				source.getOrganization() == null ? null : source.getOrganization().getOrganizationID(),
				source.getOrganization() != null && source.getOrganization().isExternal(),
				source.isProviderIdEncrypted())
				.setCompleteListener(new OnWebServiceCompleteListener<ProviderBlobPhotoResponse>() {
					@Override
					public void onWebServiceComplete(ProviderBlobPhotoResponse result) {
						// A null response and a response that yields no drawable both count as
						// failure.
						if (result != null) {
							BitmapDrawable drawable = result.getBitmapDrawable(context);
							if (drawable != null) {
								listener.onImageLoaded(drawable);
							} else {
								listener.onFailure();
							}
						} else {
							listener.onFailure();
						}
					}
				})
				.setErrorListener(new OnWebServiceErrorListener() {
					@Override
					public void onWebServiceError(WebServiceFailedException result) {
						listener.onFailure();
					}
				})
				.run();
    }

    private static void fetchFromUrl(@NonNull final Context context, @NonNull final IImageDataSource source, @NonNull ILoadingListener listener) {
        // Only provider sources get the fixed 400 by 400 size; for all other sources, size stays
        // null.
        Size size = null;
        if (source instanceof IProviderImageDataSource) {
            size = imageSize;
        }
        ICacheableImageDataSource cacheableSource = null;
        // Deduplication applies only to cacheable sources; other sources always start their own
        // request.
        if (source instanceof ICacheableImageDataSource) {
            cacheableSource = (ICacheableImageDataSource)source;
            // Search and insert happen under one lock, so two threads asking for matching sources
            // cannot both start a request.
            synchronized (pendingRequests) {
                RedundantCachedImageRequest request = findPendingRequest(cacheableSource);
                if (request != null) {
                    // A later caller for a matching source joins the existing request and makes no
                    // network call of its own. Its listener fires when the first request finishes.
                    request.listeners.add(listener);
                    return;
                }
                // The request object replaces the caller's listener. The web service result then
                // reaches the original listener and every joined listener, and the entry is
                // removed afterwards.
                listener = createRequest(cacheableSource, listener);
            }
        }
        final WebService<BitmapUtil.DecodedBitmap> webService = urlImageApi.getImage(source.getImageURL(), size);
        final ILoadingListener finalListener = listener;
        final Size finalSize = size;
        webService.setCompleteListener(new OnWebServiceCompleteListener<BitmapUtil.DecodedBitmap>() {
											@Override
											public void onWebServiceComplete(BitmapUtil.DecodedBitmap result) {
												// There are three outcomes: a ready bitmap succeeds,
												// a result with only a sample size set triggers a
												// second decode, and anything else fails.
												if (result == null) {
													finalListener.onFailure();
												} else if (result.hasBitmap()) {
													//The bitmap already exists. Use it to move on.
													BitmapDrawable drawable = new BitmapDrawable(context.getResources(), result.getBitmap());
													finalListener.onImageLoaded(drawable);
												} else if (result.isSampleSizeSet()) {
													//The bitmap does not exist but sample size is set. Decode one more time.
													webService.setResponseProcessor(new ImageResponseProcessor(result, finalSize));
													// The complete listener is replaced before the
													// second run, so the second result ends in success
													// or failure instead of entering this branch again.
													webService.setCompleteListener(new OnWebServiceCompleteListener<BitmapUtil.DecodedBitmap>() {
																						@Override
																						public void onWebServiceComplete(BitmapUtil.DecodedBitmap result) {
																							if (result != null && result.hasBitmap()) {
																								//Successfully decoded bitmap, fire success.
																								BitmapDrawable drawable = new BitmapDrawable(context.getResources(), result.getBitmap());
																								finalListener.onImageLoaded(drawable);
																							} else {
																								//Unable to decode stream, fire failure.
																								finalListener.onFailure();
																							}
																						}
																					});
													// Runs the same web service again, now with an
													// ImageResponseProcessor that holds the first result
													// and the same size, so the stream is decoded a
													// second time.
													webService.run();
												} else {
													//Fire a failure, because we have no bitmap to return.
													finalListener.onFailure();
												}
											}
										});
        // This error listener stays in place for the second run as well, so an error on either run
        // reports failure through finalListener.
        webService.setErrorListener(new OnWebServiceErrorListener() {
											@Override
											public void onWebServiceError(WebServiceFailedException result) {
												finalListener.onFailure();
											}
										});
        webService.run();
    }

    /**
     * Checks run in a fixed order: null source, local drawable presence, blank cache key, the blob
     * provider rules, then the URL rules.
     */
    private static boolean isLoadable (@Nullable IImageDataSource source, @Nullable OrganizationContext orgContext) {
        if (source == null) {
            return false;
        }
        if (source instanceof LocalImageDataSource) {
            return ((LocalImageDataSource)source).getDrawable() != null;
        }
        if (source instanceof ICacheableImageDataSource && isBlank(cacheKey((ICacheableImageDataSource)source))) {
            return false;
        }
        if (source instanceof  IProviderImageDataSource && ((IProviderImageDataSource)source).hasImageOnBlob()) {
            // A blob provider needs an organization that offers provider photos, a non-blank
            // provider ID, and no earlier failure for that ID.
            return orgContext != null
                    && orgContext.getOrganization() != null
                    && orgContext.getOrganization().isFeatureAvailable(SupportedFeature.PROVIDER_PHOTOS)
                    && !isBlank(((IProviderImageDataSource)source).getProviderID())
                    && !failedProviderIds.contains(((IProviderImageDataSource) source).getProviderID());
        }
        // Other sources need a non-blank URL that URLUtil accepts and that has not failed before.
        return !isBlank(source.getImageURL())
                && URLUtil.isValidUrl(source.getImageURL())
                && !failedUrls.contains(source.getImageURL());
    }

    @Nullable
    static String cacheKey(@NonNull ICacheableImageDataSource source) {
        String orgId = null;
        if (ContextProvider.getInstance().createOrganizationContext() != null
                && ContextProvider.getInstance().createOrganizationContext().getOrganization() != null) {
            orgId = ContextProvider.getInstance().createOrganizationContext().getOrganization().getIdentifier();
        }
        if (source instanceof IProviderImageDataSource && ((IProviderImageDataSource)source).hasImageOnBlob()) {
            if (isBlank(((IProviderImageDataSource)source).getProviderID())) {
                return null;
            }
            if (((IProviderImageDataSource)source).getOrganization() != null && ((IProviderImageDataSource)source).getOrganization().isExternal()) {
                orgId = ((IProviderImageDataSource)source).getOrganization().getOrganizationID();
            }
            if (isBlank(orgId)) {
                return null;
            }
            return orgPrefix(orgId) + "Provider|" + ((IProviderImageDataSource)source).getProviderID();
        } else {
            if (isBlank(source.getImageURL())) {
                return null;
            }
            if (isBlank(orgId)) {
                return source.getImageURL();
            }
            return orgPrefix(orgId) + source.getImageURL();
        }
    }

    private static String orgPrefix(String orgId) {
        return "ORG|" + orgId + "|";
    }

    /**
     * Callers must hold the pendingRequests lock, as fetchFromUrl does.
     */
    private static RedundantCachedImageRequest createRequest (@NonNull ICacheableImageDataSource dataSource, @NonNull ILoadingListener listener) {
        RedundantCachedImageRequest request = new RedundantCachedImageRequest(dataSource, listener);
        pendingRequests.add(request);
        return request;
    }

    /**
     * Linear scan that returns the first request whose source matches by matchesDataSource; this
     * also expects the caller to hold the lock.
     */
    private static RedundantCachedImageRequest findPendingRequest(@NonNull ICacheableImageDataSource dataSource) {
        for (RedundantCachedImageRequest request : pendingRequests) {
            if (request.dataSource.matchesDataSource(dataSource)) {
                return request;
            }
        }
        return null;
    }

    /**
     * Fans one fetch result out to the listener that started the request, then to each listener
     * that joined later in join order, and then removes itself from pendingRequests. Callbacks run
     * while the lock is held, so a thread trying to join or start a request waits until they
     * finish.
     */
    private static class RedundantCachedImageRequest implements ILoadingListener {
        private ILoadingListener listener;
        private List<ILoadingListener> listeners = new ArrayList<>();
        private ICacheableImageDataSource dataSource;

        public RedundantCachedImageRequest (ICacheableImageDataSource dataSource, ILoadingListener listener) {
            this.dataSource = dataSource;
            this.listener = listener;
        }

        @Override
        public void onImageLoaded(BitmapDrawable drawable) {
            synchronized (pendingRequests) {
                listener.onImageLoaded(drawable);
                for (ILoadingListener listener : listeners) {
                    listener.onImageLoaded(drawable);
                }
                pendingRequests.remove(this);
            }
        }

        @Override
        public void onFailure() {
            synchronized (pendingRequests) {
                listener.onFailure();
                for (ILoadingListener listener : listeners) {
                    listener.onFailure();
                }
                pendingRequests.remove(this);
            }
        }
    }

    /**
     * These package-level accessors return the live static objects, so any change made through
     * them affects the loader directly.
     */
    static LruCache<String, BitmapDrawable> getBitmapCache () {
        return bitmapCache;
    }

    static HashSet<String> getFailedProviderIds () {
        return failedProviderIds;
    }

    static HashSet<String> getFailedUrls () {
        return failedUrls;
    }

    static List<RedundantCachedImageRequest> getPendingRequests () {
        return pendingRequests;
    }

    /**
     * Internal callback between the fetch paths and loadImage; it carries only the drawable, not
     * the source.
     */
    private interface ILoadingListener {
        void onImageLoaded(BitmapDrawable drawable);
        void onFailure();
    }
}
