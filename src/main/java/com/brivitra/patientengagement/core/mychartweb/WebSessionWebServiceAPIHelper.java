/*
 * Assembles web service calls that fetch a MyChart login token or a MyChart URL from
 * MyChartWebArgs. Each builder appends a viewer version and the user's locale to the request
 * parameters, plus a SAML token for login-token calls when one exists. It reads the website name
 * from the user's organization. It then uses the encounter context, else the patient context, else
 * the user context for the call. The returned services are not executed here, and both builders
 * return null when the user context has no user.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that builds calls to the web session web service
 *
 */
public class WebSessionWebServiceAPIHelper {

    /**
     * Shorthand for a token call with no organization info and post type 2, so isOrgFound is false
     * and orgId is empty.
     */
    static IWebService<GetLoginTokenResponse> createLoginTokenService(MyChartWebArgs args){
        return createLoginTokenServiceWithInfo(args, null, false, false);
    }

    static IWebService<GetLoginTokenResponse> createLoginTokenServiceWithInfo(MyChartWebArgs args, PEOrganizationInfo orgInfo, boolean isFakePost, boolean forceExternal) {

        //generic mo view version specifies which version of the viewer we are supporting.
        //an empty version falls back to "1".
        String genericMOViewVersion = "10.3.3";

        IWebSessionWebServiceAPI WebSessionWebServiceAPI = GeneratedWebSessionWebServiceAPI.getInstance();
        // Entries below are added to the list that getParameters returns, or to a new list when it
        // returns null.
        List<Parameter> parameters = args.getParameters();
        if (parameters == null) {
            parameters = new ArrayList<>();
        }

        if (StringUtils.isNullOrEmpty(genericMOViewVersion)) {
            genericMOViewVersion = "1";
        }
        parameters.add(new Parameter("GenericMOViewVersion", genericMOViewVersion));

        // The samltoken parameter is sent only when an authentication component is registered and
        // returns a non-null token.
        IAuthenticationComponentAPI authComponent = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authComponent != null) {
            String samlToken = authComponent.getSamlToken();
            if (samlToken != null) {
                parameters.add(new Parameter("samltoken", samlToken));
            }
        }

        IPEUser user = args.getUserContext().getUser();
        // With no user there is no call, and the caller gets null.
        if (user == null) {
            return null;
        }

        String lang = user.getLocaleString();
        // Any locale containing mn in any letter case, for example mn-MN, is sent as zz-Epic;
        // other locales pass through unchanged.
        if (lang.toLowerCase().contains("mn")) {
            lang = "zz-Epic";
        }
        parameters.add(new Parameter("lang", lang));

        //default post type
        String postType = "2";

        // isFakePost wins over forceExternal, so with both true the post type is 4.
        if (isFakePost) {
            postType = "4";
        } else if (forceExternal){
            postType = "7";
        }

        String websiteName = "";

        IPEOrganization org = args.getUserContext().getOrganization();
        if (org != null) {
            websiteName = org.getWebsiteName();
        }

        boolean isOrgFound = false;
        String orgId = "";

        // Without orgInfo the call gets isOrgFound false and an empty orgId; with it, isOrgFound
        // follows orgInfo.isExternal().
        if (orgInfo != null){
            isOrgFound = orgInfo.isExternal();
            orgId = orgInfo.getOrganizationID();
        }

        // The encounter context takes priority over the patient context, which takes priority over
        // the plain user context.
        if (args.getEncounterContext() != null) {
            return WebSessionWebServiceAPI.getLoginTokenForEncounter(args.getEncounterContext(), args.getPath(), parameters, postType, websiteName, isOrgFound, orgId);
        }
        else if (args.getPatientContext() != null) {
            return WebSessionWebServiceAPI.getLoginTokenForPatient(args.getPatientContext(), args.getPath(), parameters, postType, websiteName, isOrgFound, orgId);
        }
        else {
            return WebSessionWebServiceAPI.getLoginTokenForUser(args.getUserContext(), args.getPath(), parameters, postType, websiteName, isOrgFound, orgId);
        }
    }

    /**
     * Create a MyChart/WebSessionWebService service call for the main MyChart url
     * @param args - A {@link com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs}
     * @return A {@link com.brivitra.patientengagement.core.webservice.IWebService} that has not been executed yet, or null if there is no user.
     */
    public static IWebService<GetMyChartUrlResponse> createMyChartUrlService(MyChartWebArgs args) {
        IWebSessionWebServiceAPI API = GeneratedWebSessionWebServiceAPI.getInstance();

        String websiteName = "";
        IPEOrganization org = args.getUserContext().getOrganization();
        if (org != null) {
            websiteName = org.getWebsiteName();
        }

        // Builds parameters like the token call, but without a SAML token; the post type here is
        // always 2.
        List<Parameter> parameters = args.getParameters();
        if (parameters == null) {
            parameters = new ArrayList<>();
        }

        String genericMOViewVersion = "10.3.3";
        if (StringUtils.isNullOrEmpty(genericMOViewVersion)) {
            genericMOViewVersion = "1";
        }
        parameters.add(new Parameter("GenericMOViewVersion", genericMOViewVersion));

        IPEUser user = args.getUserContext().getUser();
        if (user == null) {
            return null;
        }
        String lang = user.getLocaleString();
        if (lang.toLowerCase().contains("mn")) {
            lang = "zz-Epic";
        }
        parameters.add(new Parameter("lang", lang));

        String postType = "2";
        if (args.getEncounterContext() != null) {
            return API.getMyChartUrlForEncounter(args.getEncounterContext(), args.getPath(), websiteName, postType, parameters);
        }
        else if (args.getPatientContext() != null) {
            return API.getMyChartUrlForPatient(args.getPatientContext(), args.getPath(), websiteName, postType, parameters);
        }
        else {
            return API.getMyChartUrlForUser(args.getUserContext(), args.getPath(), websiteName, postType, parameters);
        }
    }
}
