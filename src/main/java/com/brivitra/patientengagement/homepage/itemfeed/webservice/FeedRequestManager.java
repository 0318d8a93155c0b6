/*
 * Lazily creates one shared instance and passes each audit on to FeedWebServiceProvider, which
 * builds the homepage/auditfeedaction request. buildRequest only builds that request and returns
 * it; sending it is left to the caller.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

/**
 * Builds the audit requests that feed cells send when an action is chosen.
 */
public class FeedRequestManager {

    private static FeedRequestManager instance;

    public static FeedRequestManager getInstance() {
        if (instance == null) {
            instance = new FeedRequestManager();
        }
        return instance;
    }

    public IWebService<AuditResult> buildRequest(UserContext userContext, AuditRequest request) {
        return FeedWebServiceProvider.getInstance().getAuditResult(userContext, request);
    }
}
