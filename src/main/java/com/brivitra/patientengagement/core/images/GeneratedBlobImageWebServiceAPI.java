/*
 * Builds the request for a provider photo that is stored on the server, through one shared
 * instance. getProviderPhoto creates a Providers/GetProviderPhoto service in the patient's context
 * and adds the provider, organization, external and encryption values as request parameters. The
 * caller runs the returned service and receives a ProviderBlobPhotoResponse.
 */
package com.brivitra.patientengagement.core.images;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;

/**
 * The {@link IBlobImageWebServiceAPI} sent to the organization's server.
 */
class GeneratedBlobImageWebServiceAPI implements IBlobImageWebServiceAPI {
    private static final GeneratedBlobImageWebServiceAPI instance = new GeneratedBlobImageWebServiceAPI();

    static GeneratedBlobImageWebServiceAPI getInstance() {
        return instance;
    }

    @Override
    public IWebService<ProviderBlobPhotoResponse> getProviderPhoto(PatientContext patientContext, String providerId, String organizationId, boolean isExternal, boolean isProviderIdEncrypted) {
        // The patient context and the "2019" version go to WebServiceRequestFactory, which shapes
        // the call, rather than being sent as parameters.
        WebService<ProviderBlobPhotoResponse> service = WebServiceRequestFactory.createService(patientContext, "2019", "Providers/GetProviderPhoto", ProviderBlobPhotoResponse.class);
        service.addParameter("ProviderID", providerId);
        service.addParameter("OrganizationID", organizationId);
        service.addParameter("IsExternal", isExternal);
        service.addParameter("IsProviderIDEncrypted", isProviderIdEncrypted);
        return service;
    }
}
