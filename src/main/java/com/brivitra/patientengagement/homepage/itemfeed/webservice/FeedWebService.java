/*
 * Declares the feed's web requests: each method marked @WebRequest returns an IWebService typed by
 * its response, and the @Context parameter gives the session the request runs under. FeedLiveModel
 * calls getFeed and getActionItem with these arguments through FeedWebServiceProvider.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

public interface FeedWebService {

    @WebRequest
    IWebService<FeedResponse> getFeed(@Context UserContext context, FeedRequestParams feedRequestParams);

    @WebRequest
    IWebService<RespondToOfferResponse> respondToOffer(@Context PatientContext context, String urlSuffix);

    @WebRequest
    IWebService<AccountLinks> getActionItem(@Context UserContext context, String urlSuffix);

    @WebRequest
    IWebService<AuditResult> getAuditResult(@Context UserContext context, AuditRequest request);
}
