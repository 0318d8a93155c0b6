package com.brivitra.patientengagement.core.utilities;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;

import java.util.List;

/**
 * The {@link IAuditWebServiceAPI} sent to the organization's server.
 */
class GeneratedAuditWebServiceAPI implements IAuditWebServiceAPI {
    private static final String VERSION = "2019";
    private static final GeneratedAuditWebServiceAPI instance = new GeneratedAuditWebServiceAPI();

    static GeneratedAuditWebServiceAPI getInstance() {
        return instance;
    }

    @Override
    public IWebService<E1MLogServiceResponse> submitE1MAuditLog(UserContext context, List<AuditUtil.E1MAuditLogEntry> auditLogEntryList) {
        WebService<E1MLogServiceResponse> service = WebServiceRequestFactory.createService(context, VERSION, "Audit/SubmitE1MAuditLog", E1MLogServiceResponse.class);
        service.addParameter("AuditLogEntries", auditLogEntryList);
        return service;
    }

    @Override
    public IWebService<FeatureTrackingServiceResponse> submitFeatureTracking(UserContext context, int groupId, List<AuditUtil.SummaryLevelTargetAndCount> summaryLevelTargetAndCountList) {
        WebService<FeatureTrackingServiceResponse> service = WebServiceRequestFactory.createService(context, VERSION, "Audit/SubmitFeatureTracking", FeatureTrackingServiceResponse.class);
        service.addParameter("GroupId", groupId);
        service.addParameter("SummaryLevelTargetsAndCounts", summaryLevelTargetAndCountList);
        return service;
    }
}
