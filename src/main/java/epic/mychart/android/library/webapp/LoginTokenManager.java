package epic.mychart.android.library.webapp;

import android.content.Context;
import android.os.AsyncTask;

import com.brivitra.patientengagement.core.mychartweb.CookieAllowListManager;
import com.brivitra.patientengagement.core.mychartweb.HttpHeaderFieldsManager;
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Used to request LoginToken URLs for MyChart.
 */
@SuppressWarnings("unused, RedundantSuppression")
public final class LoginTokenManager {

    private static WebSessionManager.IWebSessionEventListener sessionListener;

    /**
     * Allows cookies to be added to the list of authorized cookies.
     */
    public static void addAllowedCookie(String allowedCookieRegex) {
        CookieAllowListManager.getInstance().addAllowedCookie(allowedCookieRegex);
    }

    /**
     * Clears the cookie allow list.
     */
    public static void clearAllowedCookies() {
        CookieAllowListManager.getInstance().clearAllowedCookies();
    }

    /**
     * Request a custom mode token.
     * @param context - the calling activity's context
     * @param customModeKey - the custom mode key
     * @param parameters - the custom mode parameters
     * @param callback - the callback to handle errors and successful responses
     */
    public static void requestCustomModeToken(Context context, String customModeKey, Map<String, String> parameters, LoginTokenCallback callback) {
        requestLoginToken(context, "custommode", customModeKey, parameters, SessionStore.getLocalUserIndex(), callback);
    }

    /**
     * token becomes the login token mode; a non-blank paramString is sent first as the "mode"
     * parameter, before the map entries.
     */
    public static void requestLoginToken(Context context, String token, String paramString, Map<String,String> parameters,  int patientIndex, LoginTokenCallback callback) {
        List<Parameter> params = new ArrayList<>();
        if (!StringUtils.isBlank(paramString)) params.add(new Parameter("mode", paramString));
        for (String parameter : parameters.keySet()) {
            params.add(new Parameter(parameter, parameters.get(parameter)));
        }
        // Goes on only when no web session is running; otherwise the caller gets a failure and
        // nothing is started.
        if (!WebSessionManager.isSessionEnded()) {
            callback.onUrlCreationFailed(new ServiceError(new Exception("Failed to have jump token lock")));
            return;
        }
        // The session is opened before the listener is made, and the token request runs only after
        // the session is idle and refreshed.
        WebSessionHelper.openWebSessionUrl(context, patientIndex);
        // Held in a static field, so only the listener from the latest request is kept.
        sessionListener = new WebSessionManager.IWebSessionEventListener() {
            @Override
            public void onComplete(boolean loginSuccessful) {
                try {
                    // Always includes the locale parameter, and no Activity is tied to the task.
                    createLoginTokenTaskWithoutActivity(token, params, true, patientIndex, new TokenResponseCallback() {
                        @Override
                        public void onError(ServiceError error) {
                            callback.onUrlCreationFailed(error);
                        }

                        @Override
                        public void onResponse(String rsp, boolean isExternal) {
                            // Parses the raw XML here; isExternal is ignored on this path.
                            GetLoginTokenResponse tokenRsp = XmlUtil.parseSingleObject(rsp, "GetMyChartLoginTokenResponse", GetLoginTokenResponse.class);
                            callback.onUrlCreated(tokenRsp);
                        }
                    });
                } catch (IOException e) {
                    ServiceError err = new ServiceError();
                    err.setException(e);
                    callback.onUrlCreationFailed(err);
                }
            }
        };
        WebSessionManager.awaitSessionIdleAndRefresh(sessionListener);

    }

    /**
     * Request additional HTTP Headers for the web session around MyChart.
     */
    public static Map<String, String> getHttpHeaders() {
        return HttpHeaderFieldsManager.getInstance().getHeaders();
    }

    /**
     * Gets the set of cookies that are allowed for this helper.
     *
     * @return A set of the allowed cookies.
     */
    public static Set<String> getAllowedCookies() {
        return CookieAllowListManager.getInstance().getAllowedCookies();
    }

    private static AsyncTask createLoginTokenTaskForActivity(MyChartActivity activity,
                                                            String loginTokenMode,
                                                            List<Parameter> externalParameters,
                                                            boolean includeLocale,
                                                            int patientIndex,
                                                            final TokenResponseCallback callback)
            throws IOException {
        return createLoginTokenTask(activity, loginTokenMode, externalParameters, includeLocale, patientIndex, callback, false, "");
    }

    /**
     * Creates a LoginToken AsyncTask for MyChart.
     * @param activity the activity that is making the call to create the task
     * @param loginTokenMode the request type for the token
     * @param externalParameters any parameters to be associated with the custom
     * @param includeLocale whether or not to include the device locale and language parameter
     * @param patientIndex the index of the current acting user. If the index is not valid, then local user is used instead
     * @param callback The callback to run.
     * @return the createdAsyncTask
     * @throws IOException if parameters are invalid and cause an XML error
     */
    public static AsyncTask createLoginTokenTask(MyChartActivity activity,
                                                    String loginTokenMode,
                                                    List<Parameter> externalParameters,
                                                    boolean includeLocale,
                                                    int patientIndex,
                                                    final TokenResponseCallback callback,
                                                    final boolean isExternal,
                                                    final String externalOrgId)
                throws IOException {

        // A null mode or a logged-out session returns null with no callback, so callers must
        // handle a null task.
        if(loginTokenMode == null || !SessionUtil.isLoggedIn()) {
            return null;
        }
        CustomAsyncTask<String> task = new CustomAsyncTask<>(activity, new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError error) {
                if (callback != null)
                    callback.onError(error);
            }

            @Override
            public void onSuccess(String response) {
                if (callback != null)
                    callback.onResponse(response, isExternal);
            }
        });

        // An index that is not valid falls back to the local user before both the method choice
        // and the post.
        if (!SessionStore.isValidPatientIndex(patientIndex)) {
            patientIndex = SessionStore.getLocalUserIndex();
        }
        // Only the "localeawaremainpage" mode asks for access level "7"; every other mode uses
        // "2".
        String loginVersion = loginTokenMode.equals("localeawaremainpage") ? "7" : "2";

        String method;
        // Only index -1 with mobile-optimized web uses the 2018 NPP method; the request body is
        // still built against the 2015 namespace.
        if (patientIndex == -1 && isMobileOptimizedWebAvailable()) {
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2018_Service);
            method = "GetMyChartLoginTokenForNpp";
        } else {
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);
            method = "GetMyChartLoginToken";
        }

        String xml = buildLoginTokenRequest(loginTokenMode, externalParameters, includeLocale, loginVersion, isExternal, externalOrgId);
        task.postWithTimeout(method, xml, patientIndex);

        return task;
    }

    /**
     * Creates a LoginToken AsyncTask for MyChart.
     * @param loginTokenMode the request type for the token
     * @param externalParameters any parameters to be associated with the custom
     * @param includeLocale whether or not to include the device locale and language parameter
     * @param patientIndex the index of the current acting user. If the index is not valid, then local user is used instead
     * @param callback The callback to run.
     * @return the createdAsyncTask
     * @throws IOException if parameters are invalid and cause an XML error
     */
    public static AsyncTask createLoginTokenTaskWithoutActivity(String loginTokenMode,
                                                     List<Parameter> externalParameters,
                                                     boolean includeLocale,
                                                     int patientIndex,
                                                     final TokenResponseCallback callback)
            throws IOException {
        // Passes a null activity, so isExternal is false and the org ID is "".
        return createLoginTokenTaskForActivity(null,loginTokenMode, externalParameters, includeLocale, patientIndex, callback);
    }

    /**
     * Gets whether the key is valid to be sent as an Http header field.
     * @param key The key of the field
     * @return Whether the key is valid to be sent as an Http header field.
     */
    public static boolean hasHttpHeader(String key) {
        return HttpHeaderFieldsManager.getInstance().isAllowedHeader(key);
    }

    /**
     * @return Whether or not the patient's org allows Mobile-optimized web to be used
     */
    public static boolean isMobileOptimizedWebAvailable() {
        return SessionStore.hasFeature2015(AuthenticateResponse.Available2015Features.MobileOptimizedWeb);
    }

    /**
     * Checks if a feature for NPP Mobile Optimized Jump is available. Also checks if mobile-optimized web is enabled.
     * @param NPP True if an NPP patient, false otherwise.
     * @return True if NPP Mobile Optimized Jump is available, false otherwise.
     */
    public static boolean isNppMobileOptimizedJumpAvailable(boolean NPP) {
        if (NPP) {
            // An NPP patient needs both the NPP jump feature and mobile-optimized web; others need
            // only the latter.
            return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.NPP_MOBILE_OPTIMIZED_JUMP) && isMobileOptimizedWebAvailable();
        }
        return isMobileOptimizedWebAvailable();
    }
    /**
     * Removes all Http headers from being sent on web session requests.
     */
    public static void clearHttpHeaders() {
        HttpHeaderFieldsManager.getInstance().clear();
    }

    /**
     * Removes the cookie allow list that was previously added.
     *
     * @param allowedCookieRegex Cookie to remove
     */
    public static void removeAllowedCookie(String allowedCookieRegex) {
        CookieAllowListManager.getInstance().removeAllowedCookie(allowedCookieRegex);
    }

    /**
     * Removes the Http header to not be sent with web requests.
     *
     * @param key The key value to remove
     */
    public static void removeHttpHeader(String key) {
        HttpHeaderFieldsManager.getInstance().remove(key);
    }

    /**
     * Sets the header to be sent as an Http header with web session requests.
     *
     * @param key The key of the field
     * @param value The value of the field
     * @return Whether the Http header field was set as valid and will be sent on the request.
     */
    public static boolean isHttpHeaderValueSet(String key, String value) {
        // Despite the name, this adds the header. The return value says whether the header was
        // accepted.
        return HttpHeaderFieldsManager.getInstance().addHeader(key, value);
    }

    /**
     * Builds the login token request.
     */
    private static String buildLoginTokenRequest(String mode,
                                                 List<Parameter> parameters,
                                                 boolean includeDeviceIdentifier,
                                                 String access,
                                                 boolean isExternal,
                                                 String orgId)
            throws IOException {
        SoapRequestBuilder xml = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2015_Service);

        xml.startDocument();
        xml.startElement("GetMyChartLoginTokenRequest");
        xml.addElement("Mode", mode);

        // Add all parameters to request packet
        xml.startElement("Parameters");
        // The Parameters element is always written, and may be empty, even when the list is null
        // or empty.
        if (parameters != null && parameters.size() != 0) {
            for (Parameter param : parameters) {
                xml.startElement("Parameter");
                xml.addElement("Name", param.getName());
                xml.addElement("Value", param.getValue());
                xml.endElement("Parameter");
            }
        }

        if (includeDeviceIdentifier) {
            xml.startElement("Parameter");
            xml.addElement("Name", "lang");

            String packetValue = LocaleUtil.getLocaleString();
            // Any locale string holding "mn" in any case, anywhere, is sent as "zz-Epic" rather
            // than its own value.
            if (packetValue.toLowerCase().contains("mn")) {
                packetValue = "zz-Epic";
            }

            xml.addElement("Value", packetValue);
            xml.endElement("Parameter");
        }
        xml.endElement("Parameters");
        xml.addElement("Access", access);
        xml.addElement("WebsiteName", SessionStore.getWebsiteName());
        xml.addElement("IsExternal", Boolean.toString(isExternal));
        xml.addElement("OrgID", orgId);
        xml.endElement("GetMyChartLoginTokenRequest");
        xml.endDocument();

        return xml.toString();
    }

    /**
     * Interface for handling the result of a LoginToken AsyncTask
     */
    public interface TokenResponseCallback {
        /**
         * When the response returns an error.
         * @param error the service error
         */
        void onError(ServiceError error);

        /**
         * When the response is returned successfully.
         * @param rsp the xml response
         * @param isExternal whether there is an external organization or not
         */
        void onResponse(String rsp, boolean isExternal);
    }

    /**
     * Interface for when a LoginToken is successfully requested.
     */
    public interface LoginTokenResult {
        /**
         * Whether or not a post is needed.
         * @return true if a post is needed, false otherwise
         */
        boolean isSsoPost();

        /**
         * Gets a list of allowed hosts.
         * @return the list of allowed hosts
         */
        List<String> getAllowedHosts();

        /**
         * Gets the MyChartUrl to jump to.
         * @return the myChartUrl String
         */
        String getMyChartUrl();

        /**
         * Gets the encoded SSO post data.
         * @return the URI encoded SSO post data
         */
        String getUriEncodedSsoPostData();
    }

    /**
     * Callback interface to provide the result of requesting a custom mode token.
     */
    public interface LoginTokenCallback {

        /**
         * Will be called if requesting the token failed.
         * @param e the error that occurred.
         */
        void onUrlCreationFailed(ServiceError e);

        /**
         * Will be called when the Url was created, and is ready to be loaded into a WebView.
         * @param res a LoginTokenResult object, as returned from the server.
         */
        void onUrlCreated(LoginTokenResult res);
    }
}
