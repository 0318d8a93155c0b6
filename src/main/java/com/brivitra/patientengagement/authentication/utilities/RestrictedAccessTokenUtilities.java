package com.brivitra.patientengagement.authentication.utilities;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.models.RestrictedAccessToken;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * This class provides several utilities for managing restricted access tokens.
 *
 * A restricted access token is stored as an access token, a username and an org id,
 * each under a key built from the token type.
 */

public class RestrictedAccessTokenUtilities {

    /**
     * Retrieves a stored {@link RestrictedAccessToken} of the given {@code tokenType}.
     *
     * @param tokenType - The type of the restricted access token.
     *
     * @return A {@link RestrictedAccessToken} or null, if a valid token could not be retrieved.
     *
     */
    @Nullable
    public static RestrictedAccessToken getRestrictedAccessToken(@NonNull IAuthenticationComponentAPI.RestrictedAccessTokenType tokenType) {
        // The MyChartRef component is the only storage used here; without it no token can be read,
        // so the call yields null rather than failing.
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI == null) {
            return null;
        }
        // Only the access token is read with the second argument true, matching how it is written
        // in storeRestrictedAccessToken; username and org id use false, and reads must use the
        // same flag as the write.
        String accessToken = myChartRefComponentAPI.getStoredString(buildAccessTokenKey(tokenType), true);
        String username = myChartRefComponentAPI.getStoredString(buildUsernameKey(tokenType), false);
        String orgId = myChartRefComponentAPI.getStoredString(buildOrgIdKey(tokenType), false);
        // All three parts must be present and non-empty; a partly stored or partly cleared token
        // is treated as absent, not returned with blanks.
        if (StringUtils.isNullOrEmpty(accessToken) || StringUtils.isNullOrEmpty(username) || StringUtils.isNullOrEmpty(orgId)) {
            return null;
        }
        return new RestrictedAccessToken(tokenType, accessToken, username, orgId);
    }

    /**
     *  Returns the access token key for the restricted access token of given type.
     */
    private static String buildAccessTokenKey(IAuthenticationComponentAPI.RestrictedAccessTokenType tokenType) {
        // Keys combine a fixed prefix, a field tag and the token type's value between '#' marks,
        // so each type keeps its own three entries. Changing any prefix orphans values already
        // stored under the old key.
        return "com.brivitra.patientengagement.authentication.utilities.RestrictedAccessTokenUtilities.#restricted_access_tokens#" + tokenType.getValue() + "#";
    }
    private static String buildUsernameKey(IAuthenticationComponentAPI.RestrictedAccessTokenType tokenType) {
        return "com.brivitra.patientengagement.authentication.utilities.RestrictedAccessTokenUtilities.#restricted_access_token_username#" + tokenType.getValue() + "#";
    }
    private static String buildOrgIdKey(IAuthenticationComponentAPI.RestrictedAccessTokenType tokenType) {
        return "com.brivitra.patientengagement.authentication.utilities.RestrictedAccessTokenUtilities.#restricted_access_token_orgid#" + tokenType.getValue() + "#";
    }

    /**
     * Simple check to see if a stored restricted access token is present for the given {@code tokenType} and {@code orgId}.
     * An empty {@code orgId} matches any stored token of the given type.
     *
     * @param tokenType An {@link com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.RestrictedAccessTokenType}.
     * @param orgId The id of the org for which to check the {@link RestrictedAccessToken}'s availibility.
     *
     * @return True if the given restricted access token is present, false otherwise.
     *
     */
    public static boolean hasRestrictedAccessToken(@NonNull IAuthenticationComponentAPI.RestrictedAccessTokenType tokenType, String orgId) {
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI == null) {
            return false;
        }
        // A token is reused only when getRestrictedAccessToken found all three fields and
        // hasValues agrees.
        RestrictedAccessToken token = getRestrictedAccessToken(tokenType);
        if (token == null || !token.hasValues()) {
            return false;
        }
        // A null or empty orgId matches any stored token of this type; otherwise the stored org id
        // must equal orgId.
        return StringUtils.isNullOrEmpty(orgId) || StringUtils.areEqual(token.getOrgId(), orgId);
    }

    /**
     * Clears all stored information associated with the restricted access token of given type.
     *
     * @param tokenType The type of restricted access token.
     *
     */
    public static void clearRestrictedAccessToken(@NonNull IAuthenticationComponentAPI.RestrictedAccessTokenType tokenType) {
        // StartupDX is cleared first, before the storage check, so it is reset even when the
        // MyChartRef component is unavailable and the stored strings cannot be removed.
        AuthenticationSessionProvider.getInstance().clear();
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI == null) {
            return;
        }
        // All three keys are removed so that no partial token is left behind;
        // getRestrictedAccessToken would ignore one anyway.
        myChartRefComponentAPI.removeStoredString(buildAccessTokenKey(tokenType));
        myChartRefComponentAPI.removeStoredString(buildUsernameKey(tokenType));
        myChartRefComponentAPI.removeStoredString(buildOrgIdKey(tokenType));
    }

    /**
     * Stores the fields of the given restricted access token.
     *
     * @param context An {@link Context}.
     * @param tokenType The type of the restricted access token.
     * @param accessToken The access token value.
     * @param username The username for whom the {@code accessToken} is valid.
     * @param orgId The id of the org server from where this token originates.
     *
     */
    public static void storeRestrictedAccessToken(@NonNull Context context,
                                                  @NonNull IAuthenticationComponentAPI.RestrictedAccessTokenType tokenType,
                                                  @NonNull String accessToken,
                                                  @NonNull String username,
                                                  @NonNull String orgId) {
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI == null) {
            return;
        }
        // Storage is initialized with the given context before any write, since this may be the
        // first use of storage in the process.
        myChartRefComponentAPI.initializeStorage(context);
        // The access token is the only field written with the flag true; getRestrictedAccessToken
        // reads it back with the same flag.
        myChartRefComponentAPI.storeString(accessToken, buildAccessTokenKey(tokenType), true);
        myChartRefComponentAPI.storeString(username, buildUsernameKey(tokenType), false);
        myChartRefComponentAPI.storeString(orgId, buildOrgIdKey(tokenType), false);
    }


}
