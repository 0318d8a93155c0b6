/*
 * Assembles a ready-to-configure WebService from a session context. It resolves the base URL
 * through a fallback chain and builds the path, then sets the user agent, authorization, headers
 * and the request and response processors. The runtime type of the context decides what is used: a
 * PatientContext supplies the patient, an EncounterContext the encounter, and a UserContext the
 * user and token. Callers then add parameters to the returned service.
 */
package com.brivitra.patientengagement.core.webservice;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * Builds the {@link WebService} behind a {@link com.brivitra.patientengagement.core.webservice.annotation.WebRequest}
 * method for the session context passed as its {@link com.brivitra.patientengagement.core.webservice.annotation.Context}.
 * <p>
 * The URL is {@code <Interconnect URL>_<version>/<path>}, with the patient index inserted before the path
 * for a patient or encounter context: {@code <Interconnect URL>_<version>/<patientIndex>/<path>}.
 * The Interconnect URL is the encounter's, else the patient's, else the user's, else the one set in the
 * {@link UrlProvider}. The request is authorized with the user's token and carries the locale, device and
 * website headers; parameters added with {@link WebService#addParameter} are sent as JSON.
 */
public final class WebServiceRequestFactory {

    private WebServiceRequestFactory() {
    }

    /**
     * Convenience overload that sends parameters as JSON.
     */
    public static <T> WebService<T> createService(@Nullable OrganizationContext context, @Nullable String version, String path, Class<T> responseClass) {
        return createService(context, version, path, responseClass, RequestFormat.JSON);
    }

    public static <T> WebService<T> createService(@Nullable OrganizationContext context, @Nullable String version, String path, Class<T> responseClass, RequestFormat requestFormat) {
        WebService<T> service = new WebService<>(true);
        // These are independent instanceof checks. One context object that implements several of
        // these types supplies user, patient and encounter together, and any that don't apply stay
        // null.
        UserContext userContext = context instanceof UserContext ? (UserContext) context : null;
        IPEUser user = userContext != null ? userContext.getUser() : null;
        IPEPatient patient = context instanceof PatientContext ? ((PatientContext) context).getPatient() : null;

        // StringUtils.isBlank guards each fallback, so a blank URL at one level is treated like a
        // missing one and the next level is tried.
        String baseUrl = null;
        if (context instanceof EncounterContext) {
            IPEEncounter encounter = ((EncounterContext) context).getEncounter();
            if (encounter != null) {
                baseUrl = encounter.getWebServiceUrl(UrlType.Interconnect);
            }
        }
        if (StringUtils.isBlank(baseUrl) && patient != null) {
            baseUrl = patient.getWebServiceUrl(UrlType.Interconnect);
        }
        if (StringUtils.isBlank(baseUrl) && user != null) {
            baseUrl = user.getWebServiceUrl(UrlType.Interconnect);
        }
        if (StringUtils.isBlank(baseUrl)) {
            baseUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
        }

        Uri.Builder uriBuilder = new Uri.Builder();
        // The version is joined to the base with an underscore, and the result is set as an
        // already-encoded path, so the base is not escaped. Example: base B, version 2019, patient
        // index 7 and path Education/GetPatientEducation give
        // B_2019/7/Education/GetPatientEducation; with a blank version the result is
        // B/7/Education/GetPatientEducation.
        uriBuilder.encodedPath(StringUtils.isBlank(version) ? baseUrl : baseUrl + "_" + version);
        // Only patients that implement IPEPatientIndex add an index segment; for any other patient
        // the path follows the base directly.
        if (patient instanceof IPEPatientIndex) {
            uriBuilder.appendEncodedPath(String.valueOf(((IPEPatientIndex) patient).getPatientIndex()));
        }
        uriBuilder.appendEncodedPath(path);
        service.setUrl(uriBuilder.build().toString());

        service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        // Without a user, the request carries no Authorization, locale or device headers, only the
        // user agent and, when there is an organization, the website name.
        if (user != null) {
            service.setAuthorization("MyChart " + user.getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", user.getLocaleString());
            service.addHeader("X-Epic-DeviceID", user.getDeviceID());
        }
        IPEOrganization organization = context != null ? context.getOrganization() : null;
        if (organization != null) {
            service.addHeader("X-Epic-WebsiteName", organization.getWebsiteName());
        }

        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(requestFormat));
        // The response format is fixed to JSON, and the UserContext, which may be null, is handed
        // to the response processor.
        service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, responseClass, userContext));
        return service;
    }
}
