package com.brivitra.patientengagement.shareeverywhere;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

/**
 * Abstraction over building the share-token request, so a different implementation can replace the
 * default one.
 */
public interface ShareTokenService {
    /**
     * Returns a WebService object which can be run to initiate the web request.
     * <p></p>
     * The default implementation of this method includes the following http headers:
     * <ul>
     *  <li>X-Epic-WebsiteName</li>
     *  <li>X-Epic-Locale</li>
     *  <li>X-Epic-DeviceID</li>
     *  <li>Authorization: in format "MyChart {access_token}"</li>
     * </ul>
     *
     * @param patientContext The patient context used to create the shareEverywhere token request
     * @param accessorName The name of the user that is accessing the data
     * @return A {@link IWebService} object which can be run.
     */
    @WebRequest
    IWebService<ShareEverywhereToken> createShareTokenRequest(
            @Context PatientContext patientContext,
            String accessorName
    );
}
