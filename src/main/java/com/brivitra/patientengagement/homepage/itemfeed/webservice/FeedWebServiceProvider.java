/*
 * Keeps one lazily created FeedWebService, the private DefaultFeedWebService, behind a static
 * getter that FeedRequestManager and ItemFeedWebServiceAPI both call. Each method asks
 * WebServiceRequestFactory for a request typed to its reply class, passing VERSION and an endpoint
 * path. For the feed and audit calls it also copies every field of the parameter object in as a
 * named parameter. These methods only build requests and never send them.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;

/**
 * Provides the {@link FeedWebService} that loads the home page feed and sends its item actions.
 */
public class FeedWebServiceProvider {

    /**
     * Passed as the version argument of every request built here. ExploreMoreAuditor repeats the
     * same value as a literal, so changing one does not change the other.
     */
    static final String VERSION = "2019";

    private static FeedWebService service;

    public static FeedWebService getInstance() {
        if (service == null) {
            service = new DefaultFeedWebService();
        }
        return service;
    }

    private static class DefaultFeedWebService implements FeedWebService {

        @Override
        public IWebService<FeedResponse> getFeed(UserContext context, FeedRequestParams feedRequestParams) {
            // The request sends the keys spelt here, not the SerializedName annotations on
            // FeedRequestParams, so a rename has to be made in both places.
            WebService<FeedResponse> request = WebServiceRequestFactory.createService(context, VERSION, "homepage/getmixeditemfeed", FeedResponse.class);
            request.addParameter("HasPasscode", feedRequestParams.hasPasscode());
            request.addParameter("HasBiometric", feedRequestParams.hasBiometric());
            request.addParameter("InstallableMyChartAppName", feedRequestParams.getInstallableMyChartAppName());
            request.addParameter("OrganizationID", feedRequestParams.getOrganizationId());
            request.addParameter("HamburgerText", feedRequestParams.getHamburgerText());
            request.addParameter("HasPendingLogin", feedRequestParams.hasPendingLogin());
            request.addParameter("MessagingRestricted", feedRequestParams.isMessagingRestricted());
            request.addParameter("NoAccountsMessage", feedRequestParams.getNoAccountsMessage());
            return request;
        }

        @Override
        public IWebService<RespondToOfferResponse> respondToOffer(PatientContext context, String urlSuffix) {
            return WebServiceRequestFactory.createService(context, VERSION, urlSuffix, RespondToOfferResponse.class);
        }

        @Override
        public IWebService<AccountLinks> getActionItem(UserContext context, String urlSuffix) {
            // Also takes its path from the caller; the reply is read as AccountLinks.
            return WebServiceRequestFactory.createService(context, VERSION, urlSuffix, AccountLinks.class);
        }

        @Override
        public IWebService<AuditResult> getAuditResult(UserContext context, AuditRequest auditRequest) {
            WebService<AuditResult> request = WebServiceRequestFactory.createService(context, VERSION, "homepage/auditfeedaction", AuditResult.class);
            request.addParameter("TopicId", auditRequest.getTopicId());
            request.addParameter("OrganizationId", auditRequest.getOrganizationId());
            request.addParameter("ActionId", auditRequest.getActionId());
            request.addParameter("ItemId", auditRequest.getItemId());
            request.addParameter("ActionAuditId", auditRequest.getActionAuditId());
            request.addParameter("ActionAuditExtras", auditRequest.getActionAuditExtras());
            return request;
        }
    }
}
