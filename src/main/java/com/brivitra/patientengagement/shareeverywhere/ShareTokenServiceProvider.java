package com.brivitra.patientengagement.shareeverywhere;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * This class is used to provide an instance of {@link ShareTokenService} for fetching a share everywhere token.
 */
public class ShareTokenServiceProvider {
    /**
     * Lazily created shared instance. It is not synchronized, so it is expected to be called from
     * one thread.
     */
    private static ShareTokenService service;

    /**
     * A service implementation you can use to create share everywhere token requests.
     */
    public static ShareTokenService getInstance() {
        if (service == null) {
            service = new DefaultShareTokenService();
        }
        return service;
    }

    /**
     * The default implementation of {@link ShareTokenService}.
     */
    private static class DefaultShareTokenService implements ShareTokenService {

        /**
         * This method creates a share everywhere token request
         * @param patientContext The patient context used to create the provider token request
         * @param accessorName The name of the user that is accessing the data
         * @return the web service request to run
         */
        @Override
        public IWebService<ShareEverywhereToken> createShareTokenRequest(PatientContext patientContext, String accessorName) {

            // Built fresh for each call. Only the URL, headers and the accessor name parameter
            // vary.
            WebService<ShareEverywhereToken> request = new WebService<>(false);

            String interconnectUrl = null;
            // The patient's Interconnect URL is preferred, then the user's, and then the global
            // one from UrlProvider when both are blank.
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    interconnectUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(interconnectUrl) && patientContext.getUser() != null) {
                    interconnectUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            // Build up the URL.
            Uri.Builder uriBuilder = new Uri.Builder();
            // The "_2017" suffix is appended to whichever base URL is chosen before the path is
            // added.
            uriBuilder.encodedPath(((StringUtils.isBlank(interconnectUrl)) ? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : interconnectUrl) + "_2017");
            String url;
            // The placeholder is filled only when the patient exposes an index. Otherwise the
            // literal "{PatientIndex}" segment stays in the path.
            if (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                url = "{PatientIndex}/ShareEverywhere/GetShareToken".replace("{PatientIndex}",
                        String.valueOf(((IPEPatientIndex)patientContext.getPatient()).getPatientIndex()));
            } else {
                url = "{PatientIndex}/ShareEverywhere/GetShareToken";
            }
            uriBuilder.appendEncodedPath(url);

            request.setUrl(uriBuilder.build().toString());

            // Authorize the request.
            request.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // Unlike the URL lookup, these lines assume a non-null context, user and organization.
            request.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            request.addHeader("X-Epic-Locale", patientContext.getUser().getLocaleString());
            request.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());
            request.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            // Format the request as Json.
            request.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            request.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ShareEverywhereToken.class, patientContext));

            // Set the service parameters
            request.addParameter("AccessorName", accessorName);

            return request;
        }
    }
}
