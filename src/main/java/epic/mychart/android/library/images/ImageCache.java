package epic.mychart.android.library.images;

import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UrlUtil;

/**
 * This class handles and manages caching image data.
 */
public class ImageCache {
    /**
     * Heap ceiling in kilobytes; the LruCache below is sized in these same units.
     */
    private static final int maxCacheKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    /**
     * One eighth of the heap, e.g. a 256 MB heap gives 262144 KB and a 32768 KB limit.
     */
    private static final int cacheSize = maxCacheKb / 8;
    /**
     * sizeOf reports each bitmap's size in kilobytes, so cacheSize caps memory rather than the
     * number of drawables held.
     */
    private static LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>(cacheSize) {
        @Override
        protected int sizeOf(String key, BitmapDrawable value) {
            return value.getBitmap() == null ? 0 : value.getBitmap().getByteCount() / 1024;
        }
    };

    private static String makeOrgKey(String orgId) {
        return "ORG|" + orgId + "|";
    }

    public static BitmapDrawable getCachedDrawable(String key) {
        return cache.get(key);
    }

    /**
     * Prefixes the item key with the session organization, so different organizations never share
     * a cached image; returns null for an empty key.
     */
    public static String makeKey(String itemKey) {
        if (StringUtil.isNullOrEmpty(itemKey)) {
            return null;
        }

        if (SessionStore.getServer() == null) {
            // Don't add the organization
            return itemKey;
        }

        return makeOrgKey(SessionStore.getServer().getOrgId()) + itemKey;
    }

    private static String makeProviderKeyPrefix(String orgId) {
        return makeOrgKey(orgId) + "PROVIDER|";
    }

    /**
     * Returns null when there is no key or no server, and cacheDrawable skips blank keys, so
     * nothing is cached without an organization.
     */
    public static String makeProviderKey(String provKey, OrganizationInfo organization) {
        if (StringUtil.isNullOrEmpty(provKey)) {
            return null;
        }

        if (SessionStore.getServer() == null) {
            return null;
        }

        // The organization's own ID is used to construct the cache key for external providers.
        // Prefer it over the internal organization ID.
        String orgId = SessionStore.getServer().getOrgId();
        String cacheOrgId = orgId;
        // The external organization's own ID is used only when the session organization ID is
        // non-empty.
        if (organization != null && organization.isExternal() && !StringUtil.isNullOrEmpty(orgId)) {
            cacheOrgId = organization.getOrganizationId();
        }
        return makeProviderKeyPrefix(cacheOrgId) + provKey;
    }

    /**
     * @return the address a provider's blob photo is requested and cached under: the provider's ID
     * within its organization
     */
    public static String buildSerIdImageUrl(String serId, OrganizationInfo organization) {
        return makeProviderKey(serId, organization);
    }

    /**
     * @return the address of a photo given by URL, with an https scheme when it has none
     */
    public static String buildPhotoImageUrl(String photoUrl) {
        return UrlUtil.ensureHttpScheme(photoUrl);
    }

    /**
     * A cached null counts as not cached.
     */
    public static boolean isCached(String cacheKey) {
        return cache.get(cacheKey) != null;
    }

    public static void cacheDrawable(String cacheKey, BitmapDrawable drawable) {
        if (!StringUtils.isBlank(cacheKey)) {
            cache.put(cacheKey, drawable);
        }
    }
}
