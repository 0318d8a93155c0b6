/*
 * Sends the HTTP calls for Google Fit sync: GET requests for fitness data points and form POSTs to
 * the OAuth token endpoint. Every request goes through openConnection, which applies the host
 * override from preferences, optional network binding and timeouts. It then goes through
 * readResponse, which returns the body of a 2xx answer and turns 400 and 401 into
 * GoogleAuthException, so callers can tell refused credentials from other failures. Token answers
 * become a GoogleFitResponse with an absolute expiry time. All calls block and must run off the
 * main thread.
 */
package epic.mychart.android.library.googlefit;

import android.net.Network;

import com.google.android.gms.auth.GoogleAuthException;

import epic.mychart.android.library.trackmyhealth.FlowsheetDataType;
import epic.mychart.android.library.utilities.PreferenceStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to Google over HTTP: the fitness REST API for data points and the OAuth token endpoint for
 * access tokens.
 */
final class GoogleFitRestClient {

    /**
     * Token endpoint; resolve may swap its host.
     */
    private static final String TOKEN_URL = "https://oauth2.googleapis.com/token";
    /**
     * Used for both connecting and reading, in milliseconds: 30 seconds each.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private GoogleFitRestClient() {
    }

    /**
     * Reads the data points of one flowsheet data type between the two dates, or the changes since
     * the page token when one is given.
     *
     * @return the JSON body of the response, or "" for a type that has no Google Fit data source
     * @throws GoogleAuthException when Google refuses the access token
     */
    static String fetchDataPoints(String accessToken, Date startDate, Date endDate, int dataType,
                                  String pageToken, Network network) throws IOException, GoogleAuthException {
        // The flowsheet type builds the full request URL, including the page token when one is
        // given. A type with no Google Fit source yields no URL, and the method returns "" before
        // any network call.
        String url = FlowsheetDataType.toDataType(dataType).getGoogleFitRestRequestUrl(startDate, endDate, pageToken);
        if (url == null || url.isEmpty()) {
            return "";
        }

        HttpURLConnection connection = openConnection(url, network);
        try {
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setRequestProperty("Accept", "application/json");
            return readResponse(connection);
        } finally {
            // Disconnecting in finally releases the connection even when readResponse throws.
            connection.disconnect();
        }
    }

    /**
     * Gets a new access token with the refresh token kept from the sign-in.
     *
     * @throws GoogleAuthException when Google no longer accepts the refresh token
     */
    static GoogleFitResponse fetchAccessToken(String clientId, String clientSecret, String refreshToken,
                                              Network network) throws IOException, GoogleAuthException, JSONException {
        String body = "grant_type=refresh_token"
                + "&client_id=" + encode(clientId)
                + "&client_secret=" + encode(clientSecret)
                + "&refresh_token=" + encode(refreshToken);
        // The refresh token that was sent is the fallback, so a response without refresh_token
        // still yields the token in use.
        return parseTokens(postForm(body, network), refreshToken);
    }

    /**
     * Exchanges the server authorization code of a new sign-in for a refresh token and an access
     * token.
     *
     * @throws GoogleAuthException when Google refuses the code
     */
    static GoogleFitResponse exchangeAuthCode(String clientId, String clientSecret, String authCode)
            throws IOException, GoogleAuthException, JSONException {
        String body = "grant_type=authorization_code"
                + "&client_id=" + encode(clientId)
                + "&client_secret=" + encode(clientSecret)
                + "&code=" + encode(authCode)
                + "&redirect_uri=";
        // No network is passed, so this call always uses the default network. The fallback is ""
        // because a code exchange has no earlier refresh token.
        return parseTokens(postForm(body, null), "");
    }

    private static GoogleFitResponse parseTokens(String json, String currentRefreshToken) throws JSONException {
        JSONObject tokens = new JSONObject(json);
        // A missing access_token becomes "" rather than an error.
        String accessToken = tokens.optString("access_token", "");
        String refreshToken = tokens.optString("refresh_token", currentRefreshToken);
        long expiresInSeconds = tokens.optLong("expires_in", 0L);
        // Converts the lifetime to an absolute time: expires_in 3600 read at time T gives T +
        // 3,600,000 ms. A missing, zero or negative lifetime gives 0.
        long expiration = expiresInSeconds > 0 ? System.currentTimeMillis() + expiresInSeconds * 1000L : 0L;
        return new GoogleFitResponse(accessToken, refreshToken, expiration);
    }

    private static String postForm(String body, Network network) throws IOException, GoogleAuthException {
        HttpURLConnection connection = openConnection(TOKEN_URL, network);
        try {
            // The length comes from the UTF-8 bytes, because fixed-length streaming needs it to
            // match exactly what is written.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setRequestMethod("POST");
            // Output must be enabled, and the fixed length set, before getOutputStream starts the
            // request.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "application/json");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream output = connection.getOutputStream();
            try {
                output.write(bytes);
            } finally {
                output.close();
            }
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The URL on the host the Google API setting names, when it is set (a server that answers these
     * calls in Google's place); otherwise the URL as given.
     */
    private static String resolve(String url) {
        String apiUrl = PreferenceStore.getDefaultString(GoogleFitSync.PREF_KEY_GOOGLE_API_URL);
        return apiUrl == null || apiUrl.isEmpty() ? url : url.replaceFirst("^https://[^/]+", apiUrl);
    }

    private static HttpURLConnection openConnection(String url, Network network) throws IOException {
        URL target = new URL(resolve(url));
        // A given Network opens the connection over that network; null uses the process default.
        HttpURLConnection connection = (HttpURLConnection) (network != null ? network.openConnection(target) : target.openConnection());
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Caching is off, so each token or data request reaches the server.
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Returns the body of a successful response. 400 and 401 answers mean Google refused the
     * credentials; other failures are reported as IOException.
     */
    private static String readResponse(HttpURLConnection connection) throws IOException, GoogleAuthException {
        int status = connection.getResponseCode();
        if (status >= 200 && status < 300) {
            return readStream(connection.getInputStream());
        }
        InputStream errorStream = connection.getErrorStream();
        // The error stream can be null when there is no error body; that becomes an empty part of
        // the message.
        String error = errorStream == null ? "" : readStream(errorStream);
        if (status == HttpURLConnection.HTTP_BAD_REQUEST || status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new GoogleAuthException("Google refused the credentials (" + status + "): " + error);
        }
        throw new IOException("Google Fit request failed (" + status + "): " + error);
    }

    private static String readStream(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            // The bytes are decoded only after all are read, so a multi-byte character split
            // across 4096-byte chunks still decodes correctly.
            return buffer.toString("UTF-8");
        } finally {
            stream.close();
        }
    }

    private static String encode(String value) throws IOException {
        // Null becomes an empty parameter instead of the text "null", and form encoding turns
        // spaces into "+". The declared IOException covers UnsupportedEncodingException, which is
        // a subclass of it.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
