/*
 * Builds the web service request that sends a batch of home page menu audit events, together with
 * the device source, to the "homepage/auditmenuactions" endpoint. One shared instance is created
 * on first use and reused after that.
 */
package com.brivitra.patientengagement.homepage.audit;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;

/**
 * Sends the batched home page menu audit events to the server.
 */
public class GeneratedHomePageMenuAuditWebServiceAPI {

    private static GeneratedHomePageMenuAuditWebServiceAPI api;

    public static GeneratedHomePageMenuAuditWebServiceAPI getApi() {
        if (api == null) {
            api = new GeneratedHomePageMenuAuditWebServiceAPI();
        }
        return api;
    }

    public IWebService<HomePageMenuAuditResponse> auditMenuActions(UserContext userContext, String deviceSource, HomePageMenuAuditEvent[] events) {
        // The "2019" argument and the endpoint path go to WebServiceRequestFactory as they stand.
        // The response is parsed as HomePageMenuAuditResponse.
        WebService<HomePageMenuAuditResponse> request = WebServiceRequestFactory.createService(userContext, "2019", "homepage/auditmenuactions", HomePageMenuAuditResponse.class);
        request.addParameter("DeviceSource", deviceSource);
        request.addParameter("Events", events);
        // The request is returned with both parameters set, for the caller to run and observe.
        return request;
    }
}
