/*
 * Carries the result of one OAuth token request as immutable values. Only code in this package can
 * create them, and callers read them through getters.
 */
package epic.mychart.android.library.googlefit;

/**
 * The tokens Google's OAuth token endpoint returns: the access token, the refresh token (only when
 * an authorization code is exchanged) and when the access token expires.
 */
public class GoogleFitResponse {

    private final String accessToken;
    private final String refreshToken;
    private final long expiration;

    GoogleFitResponse(String accessToken, String refreshToken, long expiration) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiration = expiration;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * After a refresh whose response names no new refresh token, this holds the one that was sent;
     * after a code exchange without one, it is empty.
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * When the access token expires, in milliseconds since the epoch; 0 when the server gave no
     * lifetime.
     */
    public long getExpiration() {
        return expiration;
    }
}
