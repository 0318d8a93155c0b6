/*
 * Lazily creates one shared AppointmentRequestsService and builds JSON web services for
 * GetAppointmentRequests. The base URL comes from the patient, then the user, then the global
 * UrlProvider. The path gets a "_2022" suffix, a patient index segment and the endpoint name. The
 * service then gets its user agent, its MyChart authorization, its locale, device and website
 * headers, and JSON request and response processors bound to the patient context.
 */
package epic.mychart.android.library.appointments;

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

import epic.mychart.android.library.appointments.Services.AppointmentRequestsResponse;

public class AppointmentRequestsServiceProvider {


    /**
     * Created on the first getInstance call and reused afterward.
     */
    private static AppointmentRequestsService instance;

    public static AppointmentRequestsService getInstance() {
        if (instance == null) {
            instance = new DefaultAppointmentRequestsService();
        }
        return instance;
    }

    private static class DefaultAppointmentRequestsService implements AppointmentRequestsService {
        @Override
        public IWebService<AppointmentRequestsResponse> createService(PatientContext patientContext) {
            IWebService<AppointmentRequestsResponse> service = new WebService<>(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            String baseUrl = null;
            // Sources are tried in order, and a blank value moves to the next one; for example, a
            // blank patient URL with a set user URL uses the user's URL.
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    baseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(baseUrl) && patientContext.getUser() != null) {
                    baseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(baseUrl))  {
                baseUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            // The suffix is appended directly to the base, so a base B becomes the path B_2022.
            uriBuilder.encodedPath(baseUrl + "_2022");
            // When the patient implements IPEPatientIndex, the segment is its index, so index 3
            // gives "3/GetAppointmentRequests"; otherwise the literal "{PatientIndex}" text stays
            // in the path.
            String patIdUrl = (patientContext != null) && (patientContext.getPatient() instanceof IPEPatientIndex) ? "{PatientIndex}".replace("{PatientIndex}", "" + ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex()) :  "{PatientIndex}";
            uriBuilder.appendEncodedPath(patIdUrl + "/GetAppointmentRequests");
            service.setUrl(uriBuilder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // The Authorization value is "MyChart " followed by the user's MyChart token.
            service.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patientContext.getUser().getLocaleString());
            service.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());
            service.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The response JSON is parsed into AppointmentRequestsResponse with the patient
            // context passed to the processor.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, AppointmentRequestsResponse.class, patientContext));
            return service;
        }
    }
}
