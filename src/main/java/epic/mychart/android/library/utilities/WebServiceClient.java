package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.authentication.models.SessionTicket;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.custominterfaces.RequestBodyWriter;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.customobjects.TrustedSocketFactoryProvider;
import epic.mychart.android.library.general.AuditLog;
import epic.mychart.android.library.general.Authenticate;
import epic.mychart.android.library.general.AuthenticateDeviceRequest2;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.AuthenticateTokenRequest2;
import epic.mychart.android.library.general.BrandingConfigurationLoader;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.TermsConditionsEnum;
import epic.mychart.android.library.personalize.PersonalizeRequests;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.SpringboardDataCache;
import epic.mychart.android.library.timer.IdleTimeoutManager;
import epic.mychart.android.library.timer.SessionTimeoutTimer;
import epic.mychart.android.library.utilities.CustomAsyncTask.Namespace;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Internal client that manages login, session, and XML communication with the server.
 */
public final class WebServiceClient {

    /**
     * Service error used to get any error results from calls to the server.
     */
    private final ServiceError mResultStore = new ServiceError();

    /**
     * Constructs a client with the passed website name.
     * @param websiteName name of the website for which to start up the client.
     */
    public WebServiceClient(String websiteName) {
        mResultStore.setServerName(websiteName);
    }

    private void postXml(URL url, String postData, boolean authenticated, Map<String, String> additionalHeaders) {
        int timeout = 30000; // 30 second default timeout for most requests
        postXmlWithTimeout(url, postData, authenticated, additionalHeaders, timeout);
    }

    private void postXmlWithTimeout(URL url, String postData, boolean authenticated, Map<String, String> additionalHeaders, int timeout) {
        HttpURLConnection connection = createConnection(url, authenticated, timeout);
        if (connection != null) {
            DataOutputStream writeStream = null;
            try {
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // Chunk length 0 selects the platform's default chunk size, so the body is
                // streamed rather than buffered in full to compute a Content-Length.
                connection.setChunkedStreamingMode(0);

                // Setup our headers
                connection.setRequestProperty("Content-Type", "text/xml");
                if (additionalHeaders != null) {
                    Iterator<String> iter = additionalHeaders.keySet().iterator();
                    while(iter.hasNext()) {
                        String key = iter.next();
                        String value = additionalHeaders.get(key);
                        connection.setRequestProperty(key, value);
                    }
                }

                // The method is set to POST explicitly, before the output stream is opened.
                connection.setRequestMethod("POST");

                writeStream = new DataOutputStream(connection.getOutputStream());
                writeStream.write(StringUtil.toBytes(postData));

                // The response is read only after the whole body has been written, and the status
                // and body go into the result store.
                finishConnection(connection);

            } catch(Throwable t) {
                mResultStore.recordError(t);
            } finally {
                SessionUtil.closeQuietly(writeStream);
                // Disconnect runs even on failure; the connection is known to be non-null inside
                // this block.
                connection.disconnect();
            }
        }
    }

    private void applyTrustedSocketFactory(HttpURLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            TrustedSocketFactoryProvider trustedSocketFactory = TrustedSocketFactoryProvider.getInstance();
            if(trustedSocketFactory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(trustedSocketFactory);
            }
        }
    }

    private HttpURLConnection openConnectionDefault(URL url, boolean authenticated) {
        int timeout = 30000; // 30 second default timeout for most requests
        return this.createConnection(url, authenticated, timeout);
    }

    private HttpURLConnection createConnection(URL url, boolean authenticated, int timeout) {
        HttpURLConnection newConnection = null;
        try {
            newConnection = (HttpURLConnection)url.openConnection();
            applyTrustedSocketFactory(newConnection);
            newConnection.setConnectTimeout(timeout);
            newConnection.setReadTimeout(timeout);
            if (authenticated) {
                addRequestHeaders(newConnection);
            } else {
                // For an unauthenticated request, add headers other than the 'Authorization' header.
                addEpicHeaders(newConnection);
            }

        } catch(Throwable t) {
            // Any failure while opening the connection is recorded in the result store and returns
            // null, so every caller must check for null before using the connection.
            mResultStore.recordError(t);
            newConnection = null;
        }

        return newConnection;
    }

    /**
     * Adds standard request headers such as authorization, user agent, locale, etc
     */
    private void addRequestHeaders(HttpURLConnection connection) throws Exception {
        addAuthorizationHeader(connection);
        addEpicHeaders(connection);
    }

    private void addAuthorizationHeader(HttpURLConnection connection) {
        // Define our request properties
        SessionTicket sessionTicket = SessionStore.getSessionTicket();
        // With no session ticket the Authorization header is left off entirely, so an
        // authenticated request goes out with only the general headers.
        if(sessionTicket != null) {
            connection.setRequestProperty("Authorization", "MyChart " + buildAuthorizationValue());
        }
    }

    private void addEpicHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("User-Agent", SessionUtil.getUserAgent());
        connection.setRequestProperty("X-Epic-Copyright", "The contents of this message are copyrighted and confidential. Any use or reproduction of this message other than with Epic's MyChart is strictly prohibited.");
        connection.setRequestProperty("X-Epic-Locale", LocaleUtil.getLocaleString());
        connection.setRequestProperty("X-Epic-WebsiteName", SessionStore.getWebsiteName());
    }

    /**
     * Concatenates the names passed together, dividing them with a slash.
     */
    private String joinPathSegments(String[] pathSegments) {
        // A null array yields an empty string, so the URL is left unchanged.
        String retVal = "";

        if(pathSegments != null) {
            StringBuilder path = new StringBuilder();
            for(String s : pathSegments) {
                // Empty segments are skipped so that no "//" appears in the path. A null element
                // would throw here, so callers must not pass one.
                if(s.length() > 0) {
                    path.append("/").append(s);
                }
            }

            retVal = path.toString();
        }

        return retVal;
    }

    /**
     * Builds the Authorization header value for a web service request
     *
     * @return the Authorization header for a request, or null
     */
    public static String buildAuthorizationValue() {
        SessionTicket sessionTicket = SessionStore.getSessionTicket();
        if(sessionTicket != null) {
            // The value is "username:ticket:method", and the caller adds the "MyChart " scheme
            // prefix in front of it.
            return String.format(
                    "%s:%s:%s",
                    SessionStore.getPatientUsername(),
                    sessionTicket.getValue(),
                    sessionTicket.getEncryptionMethod().getValue());
        } else {
            return null;
        }
    }

    private void fetchWebServiceData(String command, int localUserIndex, Namespace namespace) {
        this.requestData(command, localUserIndex, null, namespace);
    }

    private void sendGetRequest(URL url, boolean authenticated, int timeout) {
        if (url == null) {
            return;
        }

        // A negative timeout selects the 30 second default; zero is passed through unchanged,
        // which HttpURLConnection treats as an infinite timeout.
        int aTimeout = timeout < 0 ? 30000 : timeout; // 30 second default timeout for most requests

        HttpURLConnection connection = createConnection(url, authenticated, aTimeout);
        if (connection != null) {
            try {
                connection.setDoInput(true);
                // There is no request body, so this is sent as a GET.
                connection.setDoOutput(false);
                finishConnection(connection);
            } catch (Throwable t) {
                mResultStore.recordError(t);
            } finally {
                connection.disconnect();
            }
        }
    }

    private void loadImage(String imageUrl, int maxWidthPx, int maxHeightPx,
                           BitmapDecoder.SampledBitmap lastDecode) {
        loadImageWithRetry(imageUrl, maxWidthPx, maxHeightPx, lastDecode, false);
    }

    private void loadImageWithRetry(String imageUrl, int maxWidthPx, int maxHeightPx,
                                    BitmapDecoder.SampledBitmap lastDecode, boolean isRetry) {
        mResultStore.setRequestUrl(imageUrl);

        // Open up the URL
        URL url;
        try {
            url = new URL(imageUrl);
        } catch (MalformedURLException e) {
            mResultStore.recordError(e);
            return;
        }

        // Make the request
        final int serviceTimeoutMillis = 30000;
        HttpURLConnection connection = null;
        BufferedInputStream inputStream = null;
        // Starting from the previous decode keeps its state if this attempt throws before
        // decoding, so the retry check below still sees it.
        BitmapDecoder.SampledBitmap result = lastDecode;
        try {
            // Set up connection
            connection = (HttpURLConnection) url.openConnection();
            applyTrustedSocketFactory(connection);
            connection.setDoInput(true);
            // Only a connect timeout is set here; reads use the connection's default timeout
            // rather than the 30 seconds used elsewhere.
            connection.setConnectTimeout(serviceTimeoutMillis);
            // Image fetches never send the Authorization header.
            addEpicHeaders(connection);

            // Connect and start reading
            connection.connect();

            final int bufferSize = 16384;
            inputStream = new BufferedInputStream(connection.getInputStream(), bufferSize);
            result = BitmapDecoder.decodeSampled(inputStream, maxWidthPx, maxHeightPx, lastDecode);
            // A null decode is turned into an error, and it also skips the retry check below
            // because result is then null.
            if (result == null) {
                throw new Exception("Image could not be decoded");
            }

            // Store the result
            if (result.hasBitmap()) {
                mResultStore.setResult(result.getBitmap());
                mResultStore.logEvent("goodResult", true);
            }
        } catch (Exception e) {
            mResultStore.recordError(e);
        } finally {
            SessionUtil.closeQuietly(inputStream);
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Retry if necessary
        if (result != null && result.isValid() && !result.hasBitmap()) {
            if (isRetry) {
                mResultStore.recordError(new Exception("Image could not be decoded"));
            } else {
                // No bitmap was decoded, retry once
                loadImageWithRetry(imageUrl, maxWidthPx, maxHeightPx, result, true);
            }
        }
    }

    private String buildUrlString(String baseUrl, String command, int localUserIndex, Namespace namespace) {
        String url;
        if (localUserIndex > -1) {
            // A non-negative index becomes a path segment between the namespace and the command,
            // so user 2 calling "patientInformation" gives base + namespace +
            // "/2/patientInformation"; a negative index leaves it out.
            url = String.format(Locale.US, "%s%s/%d/%s", baseUrl, namespace.get(), localUserIndex, command);
        } else
            url = String.format(Locale.US, "%s%s/%s", baseUrl, namespace.get(), command);
        return url;
    }

    private URL buildUrl(String command, int localUserIndex, String[] additionalPathSegments, Namespace namespace) {
        return buildUrlWithBase(null, command, localUserIndex, additionalPathSegments, namespace);
    }

    private URL buildUrlWithBase(String baseUrl, String command, int localUserIndex, String[] additionalPathSegments, Namespace namespace) {
        // Builds the url for sending request based on @param localUserIndex
        String url;
        URL newUrl = null;
        if (StringUtil.isNullOrEmpty(baseUrl)) {
            if (localUserIndex > -1) {
                // A non-negative index selects that patient's own web-services URL; a negative
                // index falls back to the default URL for the organization.
                baseUrl = MyChartManager.getUrlForWebServices(SessionStore.getPatientAccess(localUserIndex));
            } else {
                baseUrl = MyChartManager.getUrlForWebServices();
            }
        }
        url = buildUrlString(baseUrl, command, localUserIndex, namespace);

        // Build all path segments
        mResultStore.setRequestUrl(url);
        url += joinPathSegments(additionalPathSegments);

        try {
            newUrl = new URL(url);
        } catch (MalformedURLException e) {
            mResultStore.recordError(e);
        }
        return newUrl;
    }

    private void saveLoginResponse(AuthenticateResponse response, String samlLogin) {
        // Save to the session's cache
        SessionStore.putCacheValue("login_status", response.getLoginResult());

        // Update the user object
        SessionStore.getUser().setRestricted(false);

        // Update the session's cache
        SessionStore.putCacheValue("keep_sTicket", response.getTicket());
        // The showTerms string is upper-cased with the US locale so that valueOf matches the enum
        // names whatever the device locale. A value with no matching constant throws
        // IllegalArgumentException.
        SessionStore.putCacheValue("keep_login_termsconditions", TermsConditionsEnum.valueOf(response.getShowTerms().toUpperCase(Locale.US)));
        SessionStore.putCacheValue("Keep_allowRxRefill", response.isAllowRxRefill());
        SessionStore.putCacheValue("keep_features2011", response.getAvailable2011Features());
        SessionStore.putCacheValue("keep_features2012", response.getAvailable2012Features());
        SessionStore.putCacheValue("keep_features2013", response.getAvailable2013Features());
        SessionStore.putCacheValue("keep_features2014", response.getAvailable2014Features());
        SessionStore.putCacheValue("keep_features2015", response.getAvailable2015Features());
        SessionStore.putCacheValue("keep_features2016", response.getAvailable2016Features());
        SessionStore.putCacheValue("keep_features2017", response.getAvailable2017Features());
        SessionStore.putCacheValue("keep_features2018", response.getAvailable2018Features());
        SessionStore.putCacheValue("keep_features2019", response.getAvailable2019Features());
        SessionStore.putCacheValue("keep_features2020", response.getAvailable2020Features());
        SessionStore.putCacheValue("keep_features2021", response.getAvailable2021Features());
        SessionStore.putCacheValue("keep_features2022", response.getAvailable2022Features());
        SessionStore.putCacheValue("keep_showNonProductionWarning", response.isShowNonProductionWarning());
        SessionStore.putCacheValue("keep_finlandEnv", response.isFinlandEnv());
        SessionStore.putCacheValue("keep_isUsingBluetoothBeacons", response.isUsingBluetoothBeaconsFlag());
        SessionStore.putCacheValue("keep_requiresCopyrightLink", response.requiresCopyrightLinkFlag());
        // The two-factor fields are cached only when the response carries a two-factor status.
        // Masked contacts are cached only when they are non-blank.
        if (response.getTwoFactorStatus() != null) {
            SessionStore.putCacheValue("keep_status", response.getTwoFactorStatus());
            SessionStore.putCacheValue("keep_allowed", response.getTwoFactorAllowedDestinations());
            SessionStore.putCacheValue("keep_trusted", response.isAllowTrustedDevices());
            if (!StringUtils.isBlank(response.getMaskedEmail())) {
                SessionStore.putCacheValue("keep_maskedemail", response.getMaskedEmail());
            }
            if (!StringUtils.isBlank(response.getMaskedPhone())) {
                SessionStore.putCacheValue("keep_maskedphone", response.getMaskedPhone());
            }
        }
        IdleTimeoutManager.setTimeoutMillis(response.getDeviceTimeout());
        SessionTimeoutTimer.setSessionTimeout(response.getTicketTimeout());
        // Cached springboard data and alerts are cleared so that nothing from an earlier session
        // is shown to the newly logged-in user.
        SpringboardDataCache.clearAll();
        AlertManager.getInstance().clearAll();

        // Fetch the custom strings
        Namespace namespace = Namespace.MyChart_2010_Service;
        String[] pathSegments = null;

        // When the locale needs it, the 2011 namespace is used and the locale string is appended
        // as an extra path segment.
        if (LocaleUtil.shouldUseLocalizedNamespace()) {
            namespace = Namespace.MyChart_2011_Service;
            pathSegments = new String[]{LocaleUtil.getLocaleString()};
        }

        if (!StringUtils.isBlank(response.getMyChartBrandingConfigurationUrl())) {
            // Reset the service error results before loading the branding configuration
            mResultStore.reset();
            SessionStore.setBrandingConfiguration(BrandingConfigurationLoader.loadBrandingConfiguration(
                    response.getMyChartBrandingConfigurationUrl(),
                    SessionStore.hasFeature2020(AuthenticateResponse.Available2020Features.BRANDING_PATHS_LOOKUP),
                    LocaleUtil.getLocaleString()));
        }

        mResultStore.reset();
        // The SAML login string is passed in as the dictionary path argument.
        fetchDictionary("customStrings", samlLogin, namespace, pathSegments);

        // Set the success result
        mResultStore.setResult(AuthenticationService.LoginResult.Success);
    }

    private AuthenticationService.LoginResult getLoginFailureResult() {

        // A security exception takes priority over the status code; HTTP 429 maps to
        // ServerOverload, and every other failure maps to a generic server error.
        if(mResultStore.hasSecurityException()) {
            return AuthenticationService.LoginResult.SecurityException;
        } else if (mResultStore.getStatusCode() == 429) {
            return AuthenticationService.LoginResult.ServerOverload;
        } else {
            return AuthenticationService.LoginResult.LoginServerError;
        }
    }

    private <T extends XmlParsable> void storeParsedResult(Class<T> valueClass, String containingElement) {
        String result = mResultStore.getResult();
        // The result is replaced only on success with a non-blank body; otherwise the raw result
        // and error are left as they are.
        if (mResultStore.isSuccess() && !StringUtils.isBlank(result)) {
            mResultStore.setResult(XmlUtil.parseSingleObject(result, containingElement, valueClass));
        }
    }

    private void finishConnection(HttpURLConnection connection) {
        mResultStore.readResponse(connection, true);
    }

    /**
     * Authenticates the passed credentials and website.
     *
     * @param username The username to authenticate.
     * @param password The password to authenticate.
     * @param serverName The website name to authenticate.
     * @param isBasicAuth TRUE if basic (username/password) auth mode.
     * @param samlLogin A string encoding any relevant SAML login data, or an empty string if not applicable.
     * @param redirectExpected the redirect expected
     */
    public final void authenticate(String username, String password, String serverName, boolean isBasicAuth, String samlLogin, boolean redirectExpected) {
        performAuthentication(username, password, serverName, isBasicAuth, samlLogin, redirectExpected, false, false);
    }

    /**
     * Authenticates the passed credentials and website. Empty username assumes login token is being used.
     *
     * @param username The username to authenticate.
     * @param password The password to authenticate.
     * @param serverName The website name to authenticate.
     * @param isBasicAuth TRUE if basic (username/password) auth mode.
     * @param samlLogin A string encoding any relevant SAML login data, or an empty string if not applicable.
     * @param redirectExpected the redirect expected
     * @param isDeviceAuth TRUE if device authentication mode.
     * @param personalizeProxyInvites used for token authentication and indicates if proxy invites are supported by personalize
     */
    public final void performAuthentication(String username, String password, String serverName, boolean isBasicAuth, String samlLogin, boolean redirectExpected, boolean isDeviceAuth, boolean personalizeProxyInvites) {
        // Build the request
        String path;
        String postData;
        Namespace ns;
        URL url;

        try {
            if (isBasicAuth) {
                // Use basic authentication
                Authenticate auth = new Authenticate(username, password, serverName);
                ns = Namespace.MyChart_2010_Service;
                path = "authenticate";
                postData = auth.buildRequest(ns);
            } else if (isDeviceAuth) {
                // Use device authentication
                AuthenticateDeviceRequest2 auth = new AuthenticateDeviceRequest2(username, password, serverName);
                ns = Namespace.MyChart_2015_Service;
                path = "auth/device/authenticate";
                postData = auth.buildRequest(ns);
            } else {
                // Build the request using token authentication (which could have an empty username)
                AuthenticateTokenRequest2 auth = new AuthenticateTokenRequest2(username, password, serverName, personalizeProxyInvites);
                // A blank username means only a token is used, and that is sent to the newer 2021
                // namespace.
                if(StringUtils.isBlank(username)) {
                    ns = Namespace.MyChart_2021_Service;
                } else {
                    ns = Namespace.MyChart_2016_Service;
                }
                path = "token/authenticate";

                postData = auth.buildRequest(ns);
            }
            // Index -1 keeps a user index out of the URL, since no patient is known before login.
            url = buildUrl(path, -1, null, ns);
        } catch (Exception ex) {
            mResultStore.setResult(AuthenticationService.LoginResult.LoginServerError);
            mResultStore.recordError(ex);
            return;
        }

        // Save off some things to the session store that we will need immediately afterwards
        SessionStore.putCacheValue("keep_websitename", serverName);

        // Make the request
        postXml(url, postData, false, null);
        if (!mResultStore.isSuccess()) {
            // Return an unknown login result
            mResultStore.setResult(getLoginFailureResult());
            return;
        }

        // Try to parse the user
        String resultXml = mResultStore.getResult();
        if (StringUtils.isBlank(resultXml)) {
            mResultStore.setResult(AuthenticationService.LoginResult.LoginServerError);
            return;
        }
        AuthenticateResponse response = XmlUtil.parseSingleObject(resultXml, "AuthenticateResponse", AuthenticateResponse.class);
        if(response == null) {
            mResultStore.setResult(AuthenticationService.LoginResult.LoginServerError);
            return;
        }

        // If a redirect was requested and not already followed, authenticate again against the new home URL
        if (response.getLoginResult() == AuthenticationService.LoginResult.RedirectToHome && !redirectExpected) {
            MyChartManager.setRedirectToHomeUrl(response.getHomeUrl());
            performAuthentication(username, password, serverName, isBasicAuth, samlLogin, true, isDeviceAuth, personalizeProxyInvites);
            return;
        }

        // Validate the result
        if (response.getLoginResult() != AuthenticationService.LoginResult.Success &&
                response.getLoginResult() != AuthenticationService.LoginResult.PasswordExpired) {

            // For a Failed login, the result is refined by whether password reset is allowed and
            // whether the organization has a recovery URL.
            if(response.getLoginResult() == AuthenticationService.LoginResult.Failed)
            {
                // This assumes an organization is set; a null WebServer would throw here when the
                // reset flag is set.
                WebServer webServer = MyChartManager.getOrganization();

                if(response.canRedirectToPasswordResetFlag())
                {
                    if(!StringUtils.isBlank(webServer.getPasswordRecoveryUrl()))
                    {
                        mResultStore.setResult(AuthenticationService.LoginResult.MaxAttemptsExceededCanResetPassword);
                    }
                    else
                    {
                        mResultStore.setResult(AuthenticationService.LoginResult.MaxAttemptsExceededCannotResetPassword);
                    }
                }
                else if(response.isMaxPasswordResetTriesReachedFlag()) {
                    mResultStore.setResult(AuthenticationService.LoginResult.IncorrectPasswordCannotResetPassword);
                }
                else {
                    mResultStore.setResult(response.getLoginResult());
                }
            }
            else {
                mResultStore.setResult(response.getLoginResult());
            }
            return;
        }
        // The password is expired and the Password Services feature is not present
        else if(response.getLoginResult() == AuthenticationService.LoginResult.PasswordExpired &&
                !((response.getAvailable2017Features() & AuthenticateResponse.Available2017Features.PASSWORD_SERVICES.getValue())
                        == AuthenticateResponse.Available2017Features.PASSWORD_SERVICES.getValue())) {
            mResultStore.setResult(response.getLoginResult());
            return;
        }

        if (response.isReadOnlyServer()) {
            mResultStore.setResult(AuthenticationService.LoginResult.ReadOnlyServer);
            return;
        }

        // If the user isn't already redirecting, update the stored URL
        if (!redirectExpected) {
            MyChartManager.setRedirectToHomeUrl(response.getHomeUrl());
        }

        // Clear all session data and leave offline mode
        SessionStore.clearCache();
        CustomAsyncTask.isOfflineMode = false;

        // Store some information
        SessionStore.putCacheValue("keep_user", response);
        SessionStore.putCacheValue("keep_auditLog", new AuditLog());
        // The server's username is used for token logins that have no username, or when proxy
        // invites are on and the server supplies one; otherwise the username that was typed is
        // kept.
        if ((personalizeProxyInvites && !StringUtils.isBlank(response.getAuthUsername())) || StringUtils.isBlank(username)) {
            SessionStore.putCacheValue("keep_sPatientUsername", response.getAuthUsername());
        } else {
            SessionStore.putCacheValue("keep_sPatientUsername", username);
        }
        // Any login that is not basic or device auth is treated as a SAML login.
        SessionStore.putCacheValue("keep_userloggedinwithsaml", !isBasicAuth && !isDeviceAuth);
        if (SessionStore.isLoggedInWithSaml()) {
            WebServer.setSamlLogin(samlLogin);
        }
        SessionStore.putCacheValue("keep_communityconsentstatus", response.getCommunityConsentStatus());

        SessionStore.putCacheValue("keep_websitename", serverName);

        saveLoginResponse(response, samlLogin);
    }

    // Posts data to the given base URL.
    // Includes X-Epic-DeviceID header.
    public final void postWithDeviceId(final String baseUrl, String deviceId, final String command, final String postData, final Namespace namespace) {
        // 30000 * 10 is 300000 ms, which is 5 minutes.
        int timeout = 30000 * 10; // 5 minute timeout for this specific request
        // An empty or null base URL falls back to the default web-services URL in
        // buildUrlWithBase.
        URL url = buildUrlWithBase(baseUrl, command, -1, null, namespace);

        Map<String, String> dictionary = new HashMap<>();
        dictionary.put("X-Epic-DeviceID", deviceId);
        postXmlWithTimeout(url, postData, false, dictionary, timeout);
    }

    /**
     * Sends an arbitrary data stream to the server.
     *
     * @param namePath A path element.
     * @param streamBlock Writes the post data.
     * @param iUserIndex The local user index.
     * @param querySuffix The namespace of the web service to be used.
     */
    void uploadStream(String namePath, RequestBodyWriter streamBlock, int iUserIndex, Namespace querySuffix) {
        HttpURLConnection connection;
        try {
            // buildUrl can return null on a malformed URL, in which case openConnection throws and
            // the error is caught here.
            connection = this.openConnectionDefault(buildUrl(namePath, iUserIndex, null, querySuffix), true);
        } catch (Exception e) {
            mResultStore.recordError(e);
            return;
        }
        if (connection != null) {
            DataOutputStream writeStream = null;
            try {
                // Setup our connection
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setChunkedStreamingMode(0);
                connection.setRequestMethod("POST");

                // Define our request properties
                connection.setRequestProperty("Content-Type", "text/xml");

                // Open the connection and stream it
                try {
                    writeStream = new DataOutputStream(connection.getOutputStream());
                    streamBlock.writeBody(writeStream);
                } catch (Throwable t) {
                    mResultStore.recordError(t);
                } finally {
                    SessionUtil.closeQuietly(writeStream);
                }

                // Start
                finishConnection(connection);
            } catch(Throwable t) {
                mResultStore.recordError(t);
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * <p>Takes a full url and the data that needs to be posted to the server and posts it using an unauthenticated
     * POST request. The response is stored in the ServiceError.</p>
     *
     * @param iFullUrl the full URL to post to.
     * @param iPostData Data in the form of a string that will be posted to the server.
     * @param additionalHeaders If defined, each key/value pair in the dictionary will be added as a header name & value
     */
    public final void postFormData(String iFullUrl, String iPostData, HashMap<String, String> additionalHeaders) {
        URL url;
        try {
            url = new URL(iFullUrl);
        } catch (MalformedURLException e) {
            mResultStore.recordError(e);
            return;
        }
        postXml(url, iPostData, false, additionalHeaders);
    }

    /**
     * Performs a call to the server that requires authentication.
     *
     * @param path The path to hit on the server. For example, "patientinformation".
     * @param postData Data in the form of a string that will be posted to the server. Is posted using a POST request.
     * @param bsAbsoluteUrl The base URL to use. If empty, the web services URL is used.
     * @param patientIndex The patient's local index.
     * @param namespace the namespace of the web service to be used
     */
    final void postAuthenticated(String path, String postData, String bsAbsoluteUrl, int patientIndex,
                                 Namespace namespace) {
        URL url = buildUrlWithBase(bsAbsoluteUrl, path, patientIndex, null, namespace);
        postXml(url, postData, true, null);
    }

    public void setSessionFlag(boolean debugMode) {
        mResultStore.setSessionFlag(debugMode);
    }

    /**
     * Returns the result store.
     *
     * @return the {@link ServiceError}.
     */
    public ServiceError getResultStore() {
        return mResultStore;
    }

    /**
     * Fetches the custom strings, localized if the locale requires it.
     *
     * @param command the dictionary path passed on to the custom strings.
     */
    void fetchCustomStrings(String command) {
        Namespace namespace = Namespace.MyChart_2010_Service;
        String[] pathSegments = null;

        if (LocaleUtil.shouldUseLocalizedNamespace()) {
            namespace = Namespace.MyChart_2011_Service;
            pathSegments = new String[]{LocaleUtil.getLocaleString()};
        }

        fetchDictionary("customStrings", command, namespace, pathSegments);
    }

    /**
     * Reads the result from the passed command name into a dictionary for faster lookups.
     *
     * @param commandName The path to receive the dictionary from.
     * @param dictionaryPath The path to return the dictionary to.
     * @param namespace the namespace of the web service to be used
     * @param pathSegments additional segments to be added to the path
     */
    void fetchDictionary(String commandName, String dictionaryPath, Namespace namespace, String[] pathSegments) {
        this.requestData(commandName, -1, pathSegments, namespace);

        String result = mResultStore.getResult();
        if (mResultStore.isSuccess() && !StringUtils.isBlank(result)) {
            CustomStrings customStrings = CustomStrings.parse(dictionaryPath);
            XmlUtil.parseDictionary("dict", "key", "string", result, customStrings);
        }
    }

    final void requestData(String command, int localUserIndex, String[] additionalPathSegments, Namespace namespace) {
        sendRequest(buildUrl(command, localUserIndex, additionalPathSegments, namespace), true);
    }

    /**
     * Sends an unauthenticated GET request to the given URL. The response is stored in the ServiceError.
     *
     * @param urlStr the full URL to request.
     * @param timeout the timeout in milliseconds; a negative value uses the default timeout.
     */
    void sendGetToUrl(String urlStr, int timeout) {
        URL url;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException ex) {
            mResultStore.recordError(ex);
            return;
        }
        sendGetRequest(url, false, timeout);
    }

    public void sendRequest(URL cmdServiceUrl, boolean isAuthCall) {
        int defaultTimeoutMillis = 30000;
        // 30 second default timeout for most requests
        sendGetRequest(cmdServiceUrl, isAuthCall, defaultTimeoutMillis);
    }

    /**
     * Attempt to fetch an image.
     *
     * @param command The full URL of the image.
     * @param maxWidthPx The maximum width (in pixels) that the image is allowed to be downscaled to.
     * @param maxHeightPx The maximum height (in pixels) that the image is allowed to be downscaled to.
     */
    final void fetchImage(String command, int maxWidthPx, int maxHeightPx) {
        this.loadImage(command, maxWidthPx, maxHeightPx, null);
    }

    public final <T extends XmlParsable> void requestObject (
            String command,
            String[] pathSegments,
            Class<T> valueClass,
            String containingElement,
            Namespace namespace,
            int userNumber) {
        requestData(command, userNumber, pathSegments, namespace);

        String result = mResultStore.getResult();
        if (!StringUtils.isBlank(result) && mResultStore.isSuccess()) {
            mResultStore.setResult(XmlUtil.parseCustomObjectList(result, containingElement, valueClass));
        }
    }

    /**
     * Sends a request and stores the parsed result in the {@link ServiceError}.
     * @param command the command to send to the server
     * @param pathSegments (optional) any parameters to be appended in the URL.
     * @param valueClass class used to instantiate the type of parsable to store. (ex: Encounter.class)
     * @param containingElement nested tag from XML representation to be parsed out (ex: "Encounter")
     * @param userNumber (optional) local user index; use negative numbers to not include this in the URL
     * @param namespace the namespace of the web service to be used to request the data from
     */
    public final <T extends XmlParsable> void requestObjectAndStore (String command, String[] pathSegments,
                                                                     Class<T> valueClass, String containingElement, int userNumber, Namespace namespace) {
        requestData(command, userNumber, pathSegments, namespace);
        storeParsedResult(valueClass, containingElement);
    }

    final <T extends XmlParsable> void requestObjectAndStoreWithTimeout(String command, String[] pathSegments,
                                                                         Class<T> valueClass, String containingElement, int userNumber, Namespace namespace, int timeout) {
        sendGetRequest(buildUrl(command, userNumber, pathSegments, namespace), true, timeout);
        storeParsedResult(valueClass, containingElement);
    }

    final <T extends XmlParsable> void requestObjectAndStoreWithBase(String baseUrl, String command, String[] pathSegments,
                                                                      Class<T> valueClass, String containingElement, int userNumber, Namespace namespace) {
        sendRequest(buildUrlWithBase(baseUrl, command, userNumber, pathSegments, namespace), true);
        storeParsedResult(valueClass, containingElement);
    }

    /**
     * Load the patient access from the server.
     */
    public final void loadPatientAccesses() {
        // Retrieve our proxy access correctly
        List<PatientAccess> accesses = new ArrayList<>();
        AuthenticateResponse user = SessionStore.getUser();
        // With no cached user from login, no accesses can be built, so this is reported as a
        // server error.
        if (user == null) {
            mResultStore.logEvent("NULLACCESS", true);
            mResultStore.setResult(AuthenticationService.LoginResult.LoginServerError);
            return;
        }

        // Add users own information as first proxy (if not proxy only)
        if (user.isPatient()) {
            accesses.add(new PatientAccess(user));
        }

        // Make a call to see if any are available
        if (user.getEnabledFeatures().contains("PROXYACCESS")) {
            // The result store is reset so that the outcome of the access fetch is not mixed with
            // earlier results.
            mResultStore.reset();
            fetchWebServiceData("patientAccesses", -1, Namespace.MyChart_2010_Service);

            if (!mResultStore.isSuccess()) {
                mResultStore.setResult(getLoginFailureResult());
                return;
            }

            // Parse the result
            String result = mResultStore.getResult();
            if (StringUtils.isBlank(result)) {
                mResultStore.setResult(AuthenticationService.LoginResult.LoginServerError);
                return;
            }
            accesses.addAll(XmlUtil.parseCustomObjectList(
                    result, "PatientAccess", PatientAccess.class).getItems());
        }

        // No access? We're done
        if (accesses.size() == 0) {
            mResultStore.logEvent("NOACCESS", true);
            mResultStore.setResult(AuthenticationService.LoginResult.NoPatientAccess);
            return;
        }

        // Load each one's account ID
        int nCount = 0;
        for (PatientAccess pa : accesses) {
            // Only accesses without an account ID are looked up. The lookup runs under that
            // access's local index, so iLocalUserIndex is set to match first.
            if (pa.getAccountId().length() == 0) {
                SessionStore.putCacheValue("iLocalUserIndex", nCount);
                mResultStore.reset();
                fetchWebServiceData("patientInformation", nCount, Namespace.MyChart_2010_Service);

                // Retrieve via 'PatientInformation' web service
                String sAccountId;
                String result = mResultStore.getResult();
                if (mResultStore.isSuccess() && !StringUtils.isBlank(result)) {
                    sAccountId = XmlUtil.getElementText(result, "AccountID");
                } else {
                    // When the lookup fails, a placeholder such as "tempWPR1" is used so that
                    // every access still has a non-empty, index-unique ID.
                    sAccountId = "tempWPR" + nCount;
                    mResultStore.logEvent(sAccountId, true);
                }

                pa.setAccountId(sAccountId);
            }

            // Add the patient index
            pa.setPatientIndex(nCount);

            if (!PersonalizeRequests.canEditPreferences()) {
                // When preferences cannot be edited, the nickname is derived from the account ID.
                pa.setNickname(DensityUtil.hashAccountId(pa.getAccountId()));
            }

            // Increment
            nCount += 1;
        }

        // Store the accesses
        SessionStore.putCacheValue("iLocalUserIndex", SessionStore.isUserProxy() ? -1 : 0);
        SessionStore.putCacheValue("keep_sPatientAccess", accesses);

        // Populate the ContextProvider object
        ContextProvider.getInstance().setOrganization(SessionStore.getServer());
        List<IPEUser> users = new ArrayList<>();
        users.add(SessionStore.getUser());
        ContextProvider.getInstance().setUsers(SessionStore.getServer(), users);
        // A raw list is used here so that the PatientAccess items can be passed where the patients
        // collection type is expected.
        List patients = new ArrayList<>();
        patients.addAll(accesses);
        ContextProvider.getInstance().setPatients(SessionStore.getServer(), SessionStore.getUser(), patients);

        UrlProvider.getInstance().setUrl(UrlType.Interconnect, MyChartManager.getUrlForWebServices());

        mResultStore.logEvent("SUCCESS", true);
        mResultStore.setResult(AuthenticationService.LoginResult.Success);
    }
}
