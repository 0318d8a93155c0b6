/*
 * Builds login web services: performLogin picks an endpoint URL and a request type from the login
 * request's auth type, then hands both to the private login method. That method sets up the
 * WebService with JSON request and response processors, the user agent, and locale and
 * website-name headers. It also wraps the completion listener so that a RedirectToHome status is
 * followed once. Neither method runs the service it returns, so the caller must run it. A single
 * instance is shared through getApi.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.res.Resources;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateDeviceRequest;
import com.brivitra.patientengagement.authentication.login.models.AuthenticatePasswordRequest;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateRequest;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateTokenRequest;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;

/**
 * Utility class for interacting with APIs related to login.
 */
public class LoginWebServiceAPI {
    /**
     * Created lazily by getApi; the constructor is package-private, so other code in this package
     * can still create separate instances.
     */
    private static LoginWebServiceAPI _instance;

    LoginWebServiceAPI() {
    }

    /**
     * Initializes (if needed) and returns the singleton of this class.
     */
    public static LoginWebServiceAPI getApi() {
        // The first call creates the instance, and every later call returns that same object.
        if (_instance == null) {
            _instance = new LoginWebServiceAPI();
        }
        return _instance;
    }

    /**
     * Builds the authentication web service for the given URL. If the server answers with a redirect to home and no
     * redirect has been followed yet, the login is repeated once against the returned home URL.
     */
    private WebService<AuthenticateResponse> login(final String testing, final AuthenticateRequest request, final String webSiteName, final OnWebServiceCompleteListener<AuthenticateResponse> onComplete, final OnWebServiceErrorListener onError, final boolean loggedIn) {
        WebService<AuthenticateResponse> service = new WebService<>(false);
        // The testing parameter holds the endpoint URL; on the redirect retry it is the home URL
        // taken from the response.
        service.setUrl(testing);
        // The same request object is reused on the retry, so the second call sends the same
        // parameters to the new URL.
        request.addParameters(service);

        service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, AuthenticateResponse.class));

        // The MyChartRef component must be registered, since its result is used directly to read
        // the locale.
        IMyChartRefComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        service.addHeader("X-Epic-Locale", api.getDefaultLanguageTag());
        service.addHeader("X-Epic-WebsiteName", webSiteName);

        service.setCompleteListener(new OnWebServiceCompleteListener<AuthenticateResponse>() {
            @Override
            public void onWebServiceComplete(AuthenticateResponse object) {
                // The first call passes loggedIn as false, and the retry passes true. So with two
                // RedirectToHome answers in a row, the first is followed and the second goes to
                // onComplete unchanged.
                if (object.getStatus() == AuthenticateResponse.LoginStatus.RedirectToHome && !loggedIn) {
                    // The retried service reports to the same listeners as this one.
                    login(object.getHomeUrl(), request, webSiteName, onComplete, onError, true).run();
                } else {
                    // Any other status, or a redirect seen on the retry, is delivered as received.
                    onComplete.onWebServiceComplete(object);
                }
            }
        }).setErrorListener(onError);
        // Returned without being run; only the redirect retry is started from inside the listener.
        return service;
    }

    /**
     * Builds the login web service for the given request, choosing the endpoint by the request's entry type.
     */
    public WebService<AuthenticateResponse> performLogin(IAuthenticationComponentAPI.LoginRequest loginRequest,
                                                         final OnWebServiceCompleteListener<AuthenticateResponse> onComplete, OnWebServiceErrorListener onError) {
        String url = null;
        AuthenticateRequest request = null;
        String trainingUrl = loginRequest.getPhonebookEntry().getUrl();
        String webSiteName = loginRequest.getPhonebookEntry().getWebsiteName();
        // Screen size in pixels from the system Resources; it is sent with every auth type.
        int nativeScreenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int nativeScreenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

        IApplicationComponentAPI application = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        String appId = application.getAppId();
        String deviceId = application.getDeviceId();
        switch (loginRequest.getAuthType()) {
            case PASSWORD:
                // Only the password path adds a slash. The other suffixes are appended directly,
                // so a base ending in "/api" becomes "/api_2015/auth/device/authenticate".
                url = trainingUrl + "/authenticate";
                request = new AuthenticatePasswordRequest(loginRequest.getUsername(), loginRequest.getPassword(), deviceId, appId, webSiteName, nativeScreenWidth, nativeScreenHeight, loginRequest.isRemembered());
                break;
            case DEVICE_TOKEN:
                url = trainingUrl + "_2015/auth/device/authenticate";
                request = new AuthenticateDeviceRequest(loginRequest.getUsername(), loginRequest.getPassword(), deviceId, appId, webSiteName, nativeScreenWidth, nativeScreenHeight, loginRequest.isRemembered());
                break;
            case TOKEN:
                // A null or empty username selects the _2021 token endpoint, and any other
                // username selects _2016; both use the token request class.
                url = StringUtils.isNullOrEmpty(loginRequest.getUsername()) ? trainingUrl + "_2021/token/authenticate" : trainingUrl + "_2016/token/authenticate";
                request = new AuthenticateTokenRequest(loginRequest.getUsername(), loginRequest.getPassword(), deviceId, appId, webSiteName, nativeScreenWidth, nativeScreenHeight, loginRequest.isRemembered());
                break;
            case OAUTH_TOKEN:
                // OAuth tokens use the same request class as plain tokens and differ only in the
                // endpoint.
                url = trainingUrl + "_2021/oauthtoken/authenticate";
                request = new AuthenticateTokenRequest(loginRequest.getUsername(), loginRequest.getPassword(), deviceId, appId, webSiteName, nativeScreenWidth, nativeScreenHeight, loginRequest.isRemembered());
                break;
        }

        // The website name is read again from the phonebook entry, which gives the same value as
        // webSiteName. Passing false allows one redirect to be followed.
        return login(url, request, loginRequest.getPhonebookEntry().getWebsiteName(), onComplete, onError, false);
    }
}
