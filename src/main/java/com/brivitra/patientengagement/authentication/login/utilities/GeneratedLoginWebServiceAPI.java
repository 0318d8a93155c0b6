/*
 * Builds the web request that fetches the patients a logged-in user may access as a proxy. A
 * lazily created shared instance hands out a fresh WebService on each call. That service is set up
 * with the URL, user agent, the user's credentials, locale and device headers, the organization's
 * website header, and JSON request and response processors. The caller then runs the returned
 * service.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import com.brivitra.patientengagement.authentication.login.models.GetPatientAccessesResponse;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * Web requests made for the logged-in user during login.
 */
public class GeneratedLoginWebServiceAPI {

    /**
     * The shared instance is created on the first getApi call and reused after that.
     */
    private static GeneratedLoginWebServiceAPI _instance;

    GeneratedLoginWebServiceAPI() {
    }

    public static GeneratedLoginWebServiceAPI getApi() {
        if (_instance == null) {
            _instance = new GeneratedLoginWebServiceAPI();
        }
        return _instance;
    }

    /**
     * Loads the patients the user can access as a proxy.
     */
    public IWebService<GetPatientAccessesResponse> getPatientAccesses(UserContext userContext) {
        WebService<GetPatientAccessesResponse> service = new WebService<>(false);

        // A null context or user is tolerated: the request is still built, just without the user's
        // token, locale and device headers.
        IPEUser user = userContext != null ? userContext.getUser() : null;
        String interconnectUrl = user != null ? user.getWebServiceUrl(UrlType.Interconnect) : null;
        // A user with no interconnect URL of its own falls back to the app-wide interconnect URL
        // from UrlProvider.
        if (StringUtils.isBlank(interconnectUrl)) {
            interconnectUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
        }
        // The path is joined without a separator, so the base URL must already end where the path
        // starts.
        service.setUrl(interconnectUrl + "_2019/GetPatientAccesses");

        service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        if (user != null) {
            service.setAuthorization("MyChart " + user.getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", user.getLocaleString());
            service.addHeader("X-Epic-DeviceID", user.getDeviceID());
        }
        if (userContext != null && userContext.getOrganization() != null) {
            service.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
        }

        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        // The response processor is given the target class and the user context, and uses them to
        // parse the JSON reply.
        service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetPatientAccessesResponse.class, userContext));
        return service;
    }
}
