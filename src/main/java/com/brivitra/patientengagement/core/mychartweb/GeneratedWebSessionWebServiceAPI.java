/*
 * Builds the web service requests for two WebSession endpoints: one returns a MyChart page address
 * and the other a login token. Each public method accepts a user, patient or encounter context and
 * forwards its remaining arguments in order to one of two private builders. Those builders take
 * any OrganizationContext, so all three context kinds produce the same request shape. The builders
 * ask WebServiceRequestFactory for a service bound to the context, the shared VERSION and the
 * endpoint path, then attach named parameters and hand the service back as an IWebService.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;

import java.util.List;

/**
 * The {@link IWebSessionWebServiceAPI} sent to the organization's server.
 */
class GeneratedWebSessionWebServiceAPI implements IWebSessionWebServiceAPI {
    /**
     * Passed to the factory for every request built here, so both endpoints share it.
     */
    private static final String VERSION = "2019";
    /**
     * The class has no mutable fields, so one shared instance serves every caller.
     */
    private static final GeneratedWebSessionWebServiceAPI instance = new GeneratedWebSessionWebServiceAPI();

    static GeneratedWebSessionWebServiceAPI getInstance() {
        return instance;
    }

    @Override
    public IWebService<GetMyChartUrlResponse> getMyChartUrlForUser(UserContext userContext, String organizationId, String controller, String action, List<Parameter> params) {
        // The user, patient and encounter variants differ only in the context type they pass; the
        // builder accepts any OrganizationContext.
        return createMyChartUrlService(userContext, organizationId, controller, action, params);
    }

    @Override
    public IWebService<GetMyChartUrlResponse> getMyChartUrlForPatient(PatientContext patientContext, String organizationId, String controller, String action, List<Parameter> params) {
        return createMyChartUrlService(patientContext, organizationId, controller, action, params);
    }

    @Override
    public IWebService<GetMyChartUrlResponse> getMyChartUrlForEncounter(EncounterContext encounterContext, String organizationId, String controller, String action, List<Parameter> params) {
        return createMyChartUrlService(encounterContext, organizationId, controller, action, params);
    }

    @Override
    public IWebService<GetLoginTokenResponse> getLoginTokenForUser(UserContext userContext, String organizationId, List<Parameter> params, String returnURL, String locationId, boolean launchOutsideApp, String caller) {
        return createLoginTokenService(userContext, organizationId, params, returnURL, locationId, launchOutsideApp, caller);
    }

    @Override
    public IWebService<GetLoginTokenResponse> getLoginTokenForPatient(PatientContext patientContext, String organizationId, List<Parameter> params, String locationId, String fallbackLocationId, boolean allowNativeEprocess, String relationship) {
        return createLoginTokenService(patientContext, organizationId, params, locationId, fallbackLocationId, allowNativeEprocess, relationship);
    }

    @Override
    public IWebService<GetLoginTokenResponse> getLoginTokenForEncounter(EncounterContext encounterContext, String organizationId, List<Parameter> params, String locationId, String fallbackLocationId, boolean allowNativeEprocess, String relationship) {
        return createLoginTokenService(encounterContext, organizationId, params, locationId, fallbackLocationId, allowNativeEprocess, relationship);
    }

    /**
     * The callers pass the web path, the website name, the post type and the parameters of the page.
     */
    private IWebService<GetMyChartUrlResponse> createMyChartUrlService(OrganizationContext context, String path, String websiteName, String postType, List<Parameter> params) {
        // Creating the service first fixes the context, version, endpoint and
        // GetMyChartUrlResponse result type; the parameters below attach to that service.
        WebService<GetMyChartUrlResponse> service = WebServiceRequestFactory.createService(context, VERSION, "WebSession/GetMyChartUrl", GetMyChartUrlResponse.class);
        service.addParameter("Path", path);
        service.addParameter("WebsiteName", websiteName);
        service.addParameter("PostType", postType);
        // The whole parameter list is attached as one value under a single name, not as separate
        // entries.
        service.addParameter("Parameters", params);
        return service;
    }

    /**
     * The callers pass the web path, the parameters of the page, the post type, the website name and
     * the remote organization the page belongs to, if any.
     */
    private IWebService<GetLoginTokenResponse> createLoginTokenService(OrganizationContext context, String path, List<Parameter> params, String postType, String websiteName, boolean isOrgFound, String orgId) {
        // Same pattern as the URL builder, but against the GetLoginToken endpoint with a
        // GetLoginTokenResponse result.
        WebService<GetLoginTokenResponse> service = WebServiceRequestFactory.createService(context, VERSION, "WebSession/GetLoginToken", GetLoginTokenResponse.class);
        service.addParameter("Path", path);
        service.addParameter("Parameters", params);
        service.addParameter("PostType", postType);
        service.addParameter("WebsiteName", websiteName);
        service.addParameter("IsOrgFound", isOrgFound);
        service.addParameter("OrgId", orgId);
        return service;
    }
}
