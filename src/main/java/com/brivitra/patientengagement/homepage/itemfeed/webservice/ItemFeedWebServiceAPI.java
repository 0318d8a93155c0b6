/*
 * Lazily creates one shared instance. Its respondToOffer passes the caller's urlSuffix unchanged
 * to FeedWebServiceProvider, where it becomes the full endpoint path; the returned request is only
 * built here, not sent.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

/**
 * Sends the posts a feed item makes on behalf of a patient.
 */
public class ItemFeedWebServiceAPI {

    private static ItemFeedWebServiceAPI instance;

    public static ItemFeedWebServiceAPI getInstance() {
        if (instance == null) {
            instance = new ItemFeedWebServiceAPI();
        }
        return instance;
    }

    public IWebService<RespondToOfferResponse> respondToOffer(PatientContext context, String urlSuffix) {
        return FeedWebServiceProvider.getInstance().respondToOffer(context, urlSuffix);
    }
}
