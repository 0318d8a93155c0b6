/*
 * Reports whether the session has the provider photos feature, the same check ImageLoader2 makes
 * before requesting a provider blob photo.
 */
package epic.mychart.android.library.images;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * Feature for provider photo functionality.
 */
public final class ProviderPhotoFeature {
    public static boolean isEnabled() {
        return SessionStore.hasFeature2016(AuthenticateResponse.Available2016Features.PROVIDER_PHOTOS);
    }
}
