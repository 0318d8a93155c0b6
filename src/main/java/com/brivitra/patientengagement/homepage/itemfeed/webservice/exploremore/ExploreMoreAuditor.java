/*
 * Builds the homepage/auditexploremore request with the ids as its only parameter, CctIds, and
 * reads the reply as Void because no body is used. auditUser and auditPatient share buildAudit: a
 * PatientContext is accepted where a UserContext is expected, so both audits send the same request
 * shape.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.ExploreMoreAuditData;

/**
 * Tells the server which Explore More items a user or patient was shown.
 */
public class ExploreMoreAuditor {

    private static ExploreMoreAuditor instance;

    public static ExploreMoreAuditor getInstance() {
        if (instance == null) {
            instance = new ExploreMoreAuditor();
        }
        return instance;
    }

    private IWebService<Void> buildAudit(UserContext context, ExploreMoreAuditData data) {
        // The version is a literal with the same value as FeedWebServiceProvider.VERSION rather
        // than that constant. data must not be null, because its getter is called on it directly.
        WebService<Void> request = WebServiceRequestFactory.createService(context, "2019", "homepage/auditexploremore", Void.class);
        request.addParameter("CctIds", data.getCctIds());
        return request;
    }

    public IWebService<Void> auditUser(UserContext context, ExploreMoreAuditData data) {
        return buildAudit(context, data);
    }

    public IWebService<Void> auditPatient(PatientContext context, ExploreMoreAuditData data) {
        return buildAudit(context, data);
    }
}
