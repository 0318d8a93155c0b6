/*
 * Shared builder for the get-menus request. getApi makes one instance on first use, and getMenus
 * returns a request for the given user that carries the Version and ApplicationKeys parameters.
 * The caller runs the request, and its reply parses into GetMenusResponse.
 */
package com.brivitra.patientengagement.homepage.menu.webservice;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;

import java.util.List;

/**
 * Loads the home page menus and quick links of the signed-in user and the people they can see.
 */
public class GeneratedMenuWebServiceAPI {

    private static GeneratedMenuWebServiceAPI api;

    /**
     * Creates the instance on the first call and returns that same instance on every call after
     * it.
     */
    public static GeneratedMenuWebServiceAPI getApi() {
        if (api == null) {
            api = new GeneratedMenuWebServiceAPI();
        }
        return api;
    }

    public IWebService<GetMenusResponse> getMenus(UserContext userContext, int version, List<String> applicationKeys) {
        // The request is only built here, not sent. The version argument and the endpoint path go
        // to createService, while the two values from the caller are added as named parameters.
        WebService<GetMenusResponse> request = WebServiceRequestFactory.createService(userContext, "2019", "homepage/getmenus", GetMenusResponse.class);
        request.addParameter("Version", version);
        request.addParameter("ApplicationKeys", applicationKeys);
        return request;
    }
}
