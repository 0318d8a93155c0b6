package com.brivitra.patientengagement.core.utilities;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

import java.util.List;

/**
 * This is a private API that users of the SDK should not access.
 */

interface IAuditWebServiceAPI
{
    /**
     * Provides the response at the API level.
     */
    class E1MLogServiceResponse {}

    /**
     * Provides the response at the API level.
     */
    class FeatureTrackingServiceResponse {}

    /**
     * The response classes are empty, so a call's result carries no data beyond success or
     * failure.
     */
    @WebRequest
    IWebService<E1MLogServiceResponse> submitE1MAuditLog(@Context UserContext context,
                                                         List<AuditUtil.E1MAuditLogEntry> auditLogEntryList);

    /**
     * groupId is sent along with the list of summary-level targets and counts.
     */
    @WebRequest
    IWebService<FeatureTrackingServiceResponse> submitFeatureTracking(@Context UserContext context,
                                                                      int groupId,
                                                                      List<AuditUtil.SummaryLevelTargetAndCount> summaryLevelTargetAndCountList);
}
