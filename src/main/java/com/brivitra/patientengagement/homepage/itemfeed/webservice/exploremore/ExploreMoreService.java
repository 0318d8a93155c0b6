package com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.ExploreMoreRequest;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.ExploreMoreResponse;

/**
 * ExploreMoreService
 *
 * An interface for loading Explore More data from a user or patient's account
 */
public interface ExploreMoreService {
    /**
     * Load Explore More for the user with the given context.
     * @param context The context of the user to load Explore More for.
     * @param req The request containing the necessary information to load Explore More.
     * @return A web service response object.
     */
    @WebRequest
    IWebService<ExploreMoreResponse> loadExploreMoreForUser(@Context UserContext context, ExploreMoreRequest req);

    /**
     * Load Explore More for the patient with the given context.
     * @param context The context of the patient to load Explore More for.
     * @param req The request containing the necessary information to load Explore More.
     * @return A web service response object.
     */
    @WebRequest
    IWebService<ExploreMoreResponse> loadExploreMoreForPatient(@Context PatientContext context, ExploreMoreRequest req);
}
