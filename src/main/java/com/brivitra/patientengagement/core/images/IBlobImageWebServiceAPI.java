/*
 * Declares the stored-photo request that GeneratedBlobImageWebServiceAPI implements, with each
 * plain argument becoming a request parameter.
 */
package com.brivitra.patientengagement.core.images;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

/**
 * Loads provider photos stored on the server.
 */
interface IBlobImageWebServiceAPI {

    @WebRequest
    IWebService<ProviderBlobPhotoResponse> getProviderPhoto(@Context PatientContext patientContext, String providerId, String organizationId, boolean isExternal, boolean isProviderIdEncrypted);
}
